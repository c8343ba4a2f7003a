/*
 * A bottom tab item that inflates special_tab into itself. Each time setChecked runs, it switches
 * the icon, the title colour and the selected state of its layout. initialize should come before
 * the first setChecked, because both icon ids are 0 until then, and both text colours start as
 * 0x56000000. setMessageNumber and setHasMessage do nothing, so this tab shows no badge.
 */
package com.talsavel.calm.bean;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavel.calm.R;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

/**
 * BottomTab
 */
public class SpecialTab extends BaseTabItem {

    private final RelativeLayout flTab;
    private final ImageView mIcon;
    private final TextView mTitle;

    private int mDefaultDrawable;
    private int mCheckedDrawable;

    private int mDefaultTextColor = 0x56000000;
    private int mCheckedTextColor = 0x56000000;


    public SpecialTab(Context context) {
        this(context, null);
    }

    public SpecialTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpecialTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With attachToRoot set to true, the layout becomes this view's child, which
        // setOnClickListener later reaches as getChildAt(0).
        LayoutInflater.from(context).inflate(R.layout.special_tab, this, true);
        flTab = (RelativeLayout) findViewById(R.id.fl_tab);
        mIcon = (ImageView) findViewById(R.id.icon);
        mTitle = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // The listener is set on the inflated child instead of on this view, so taps on that child
        // fire it; with no child, the listener is dropped.
        View root = getChildAt(0);
        if (root != null) {
            root.setOnClickListener(l);
        }
    }

    /**
     * 设置图标和文字
     *
     * @param defaultResId 未选中时图标
     * @param checkedResId 选中时图标
     * @param title        文字标题
     */
    public void initialize(@DrawableRes int defaultResId, @DrawableRes int checkedResId,
                           String title) {
        mDefaultDrawable = defaultResId;
        mCheckedDrawable = checkedResId;
        mTitle.setText(title);
    }

    @Override
    public void setChecked(boolean checked) {
        // Selecting flTab lets a state-list background on flTab follow the check state.
        flTab.setSelected(checked);
        if (checked) {
            mIcon.setImageResource(mCheckedDrawable);
            mTitle.setTextColor(mCheckedTextColor);
        } else {
            mIcon.setImageResource(mDefaultDrawable);
            mTitle.setTextColor(mDefaultTextColor);
        }
    }

    @Override
    public void setMessageNumber(int number) {
    }

    @Override
    public void setHasMessage(boolean hasMessage) {
    }

    @Override
    public String getTitle() {
        return mTitle.getText().toString();
    }

    /**
     * 设置标题默认颜色
     */
    public void setTextDefaultColor(@ColorInt int color) {
        // The colour is only stored here; the visible colour changes on the next setChecked call.
        mDefaultTextColor = color;
    }

    /**
     * 设置标题选中颜色
     */
    public void setTextCheckedColor(@ColorInt int color) {
        mCheckedTextColor = color;
    }

    public void setCheckedBackground(int resId) {
        // A resId of 0 or below clears the background, so setCheckedBackground(0) removes it.
        if (resId <= 0) {
            flTab.setBackground(null);
        } else {
            flTab.setBackgroundResource(resId);
        }
    }
}
