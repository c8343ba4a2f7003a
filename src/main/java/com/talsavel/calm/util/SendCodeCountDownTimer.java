/*
 * Drives a countdown on a Button: each tick disables the button and shows the remaining whole
 * seconds. Finishing restores the send label and makes the button clickable again.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import com.talsavel.calm.R;

public class SendCodeCountDownTimer extends CountDownTimer {
    private Context context;
    private Button button;

    public SendCodeCountDownTimer(Context context, Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        this.context = context;
    }

    @Override
    public void onFinish() {
        button.setText(context.getResources().getString(R.string.send));
        button.setClickable(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setClickable(false);
        // Integer division truncates, so 59,500 ms remaining shows "59s" and 900 ms shows "0s".
        button.setText(millisUntilFinished / 1000 + "s");
        SpannableString spannableString = new SpannableString(button.getText().toString());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
        // Colors the first two characters white. That covers the two digits of "59s", but the
        // whole of "9s"; the text is never shorter than two characters.
        spannableString.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        button.setText(spannableString);

    }
}
