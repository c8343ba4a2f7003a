/*
 * Shows a centered 24-hour time picker filled in from saved preferences. When OK is pressed it
 * stores the picked time and passes it to a listener. The type given to the constructor picks the
 * preference keys: 1 reads and writes the sleep keys, and any other value uses the getup keys. The
 * picker's own current time is the default when a key has no saved value. The constructor builds
 * and shows the dialog immediately, so setOnTimeSelectLister is called on a dialog that is already
 * visible, before the user can tap OK.
 */
package com.talsavel.calm.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.R;
import com.talsavel.calm.util.CommonUtils;

public class TimeSelectDialog extends Dialog implements View.OnClickListener {

    /**
     * Compared only against 1 when loading and saving, so every other value behaves as the getup
     * type.
     */
    private int type ;
    private TextView tv_cancel, tv_ok;
    private Context context;
    private TimePicker timePicker;
    private OnTimeSelectLister timeSelectLister;

    public TimeSelectDialog(Context context, int type) {
        super(context);
        this.context = context;
        this.type = type;
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setWindowAnimations(R.style.dialogWindowAnim);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The layout is set on the window before the lookups that follow, because findViewById
        // searches that content and would find nothing earlier.
        getWindow().setContentView(R.layout.alarm_clock_time_select);
        tv_ok = getWindow().findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
        tv_cancel = getWindow().findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        timePicker = getWindow().findViewById(R.id.time_picker);

        // Hours stay on the 0–23 scale throughout: in the saved keys, in the picker, and in what
        // the listener receives.
        timePicker.setIs24HourView(true);
        int hour;
        int minute;
        // Missing keys fall back to whatever the picker shows on creation, so a first-time user
        // starts at the current time.
        if (type == 1) {
            hour = PrefsHelper.getFansInt(context, "sleep_time_hour", timePicker.getCurrentHour());
            minute = PrefsHelper.getFansInt(context, "sleep_time_minute", timePicker.getCurrentMinute());
        } else {
            hour = PrefsHelper.getFansInt(context, "getup_time_hour", timePicker.getCurrentHour());
            minute = PrefsHelper.getFansInt(context, "getuo_time_minute", timePicker.getCurrentMinute());
        }
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        show();
    }

    @Override
    public void onClick(View v) {
        // Taps that CommonUtils.isFastClick reports as too quick are dropped, so a double tap
        // cannot save and report twice.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_ok:
                this.dismiss();
                // With no listener set, OK only closes the dialog and nothing is saved.
                if (timeSelectLister != null) {
                    if (type == 1){
                        PrefsHelper.saveFansInt(context, "sleep_time_hour", timePicker.getCurrentHour());
                        PrefsHelper.saveFansInt(context, "sleep_time_minute", timePicker.getCurrentMinute());
                    }else {
                        PrefsHelper.saveFansInt(context, "getup_time_hour", timePicker.getCurrentHour());
                        PrefsHelper.saveFansInt(context, "getuo_time_minute", timePicker.getCurrentMinute());
                    }
                    // Builds an AM/PM prefix followed by the unconverted 24-hour time with the
                    // minute padded to two digits: 14:05 gives "PM 14:05" and 9:30 gives "AM
                    // 9:30", with the hour never padded.
                    StringBuffer sBuffer = new StringBuffer();
                    if (timePicker.getCurrentHour()>=12) {
                        sBuffer.append("PM");
                    }else {
                        sBuffer.append("AM");
                    }
                    if (timePicker.getCurrentMinute()<10){
                        sBuffer.append(" "+timePicker.getCurrentHour()+":0"+timePicker.getCurrentMinute());
                    }else {
                        sBuffer.append(" "+timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute());
                    }

                    // The listener receives the label together with the raw hour and minute, so
                    // callers can compute with the numbers instead of parsing the text.
                    timeSelectLister.timeSelectClick(sBuffer.toString(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
                }
                break;
            case R.id.tv_cancel:
                this.dismiss();
                break;
        }
    }

    public void setOnTimeSelectLister(OnTimeSelectLister timeSelectLister) {
        this.timeSelectLister = timeSelectLister;
    }

    public interface OnTimeSelectLister {
        void timeSelectClick(String timeStr, int hour, int minute);
    }
}
