/*
 * Lets the user edit one of two alarm clocks, chosen by the integer type passed to start() and
 * reused as the clock's id: type 1 is the sleep reminder and any other value the get-up reminder.
 * onCreate loads the matching clock from AlarmClockStore or, if none is stored, builds a default
 * one, then fills the views from it. Each user edit (on/off switch, time picker, weekday toggles)
 * changes the shared alarmClock field and goes through saveAlarmClock(), which stores it,
 * schedules or cancels the alarm and sends a local broadcast. An RxBus subscription, released in
 * onDestroy, lets a bus event with code 15 push a stored off state back into the screen.
 */
package com.talsavel.calm.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talsavel.calm.data.PrefsHelper;
import com.talsavel.calm.data.AlarmClockStore;
import com.talsavel.calm.R;
import com.talsavel.calm.bean.AlarmClock;
import com.talsavel.calm.event.BusEvent;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.ui.base.BaseActivity;
import com.talsavel.calm.util.BlurTransformation;
import com.talsavel.calm.util.AlarmHelper;
import com.talsavel.calm.util.FileUtil;
import com.talsavel.calm.util.ViewSlideToggle;
import com.talsavel.calm.util.CommonUtils;
import com.talsavel.calm.widget.TimeSelectDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import rx.Subscription;

public class AlarmClockSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Context mContext;
    private ImageView ivLeft;
    private LinearLayout llRepeat;
    private ImageView ivClockPic;
    private TextView tvTip;
    private TextView tvTitle;
    private TextView tvRepeat, tvTime;
    private CheckBox cbOff;
    /**
     * Both the selected clock id and the switch between sleep and get-up texts, images and
     * preference keys; taken from the "alarm_clock_type" extra.
     */
    private int alarmType;
    private AlarmClock alarmClock;
    private StringBuilder repeatBuilder;
    private ToggleButton togBtnMonday, togBtnTuesday, togBtnWednesday, togBtnThursday, togBtnFriday, togBtnSaturday, togBtnSunday;
    /**
     * Per-day flags kept in step with the toggles by onCheckedChanged; updateRepeatState reads
     * them all together to classify the selection.
     */
    private Boolean mondayChecked = false;
    private Boolean tuesdayChecked = false;
    private Boolean wednesdayChecked = false;
    private Boolean thursdayChecked = false;
    private Boolean fridayChecked = false;
    private Boolean saturdayChecked = false;
    private Boolean sundayChecked = false;
    private ImageView ivBlur;
    /**
     * Display names of checked days keyed 1 = Monday up to 7 = Sunday, so the TreeMap's sorted
     * values list the days Monday first when building the repeat label.
     */
    private TreeMap<Integer, String> weekMap;
    /**
     * saveCount counts updateRepeatState calls, and weekDayCount is the number of days restored by
     * refreshViews; together they suppress saves caused by restoring the stored days.
     */
    private int saveCount = 0;
    private int weekDayCount = 0;
    private Subscription settingSubscription;

    /**
     * The extra name must match the one read in onCreate, which falls back to 1 (sleep reminder)
     * when it is missing.
     */
    public static void start(Context context, int clockType) {
        Intent intent = new Intent(context, AlarmClockSettingActivity.class);
        intent.putExtra("alarm_clock_type", clockType);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_setting);
        CommonUtils.makeStatusBarTransparent(this);
        setToolbarVisible(false);
        mContext = this;
        // Looks up the stored clock whose id equals the type; alarmClock stays null when the list
        // is null, empty or has no match.
        alarmType = getIntent().getIntExtra("alarm_clock_type", 1);
        List<AlarmClock> alarmClocks = AlarmClockStore.getInstance().getClocks(mContext);
        if (alarmClocks != null && alarmClocks.size() > 0) {
            for (AlarmClock storedClock : alarmClocks) {
                if (storedClock.getId() == alarmType) {
                    alarmClock = storedClock;
                    break;
                }
            }
        }
        // initViews must run before initAlarmClock, which writes to tvTime, and before
        // refreshViews, whose setChecked calls rely on the weekday listeners already being
        // attached.
        initViews();
        if (alarmClock == null) {
            initAlarmClock();
        }
        refreshViews();
        settingSubscription = RxBus.getInstance().observeOfType(BusEvent.class).subscribe(busEvent -> onSettingEvent(busEvent));
    }

    /**
     * Handles code 15 by re-reading the store and adopting the stored clock for this type only
     * when it is switched off, then hiding the repeat row. The setChecked here is not a press, so
     * onSwitchChanged ignores it and nothing is saved again.
     */
    private void onSettingEvent(BusEvent event) {
        switch (event.code) {
            case 15:
                List<AlarmClock> alarmClocks = AlarmClockStore.getInstance().getClocks(mContext);
                if (alarmClocks != null && alarmClocks.size() > 0) {
                    for (AlarmClock storedClock : alarmClocks) {
                        if (storedClock.getId() == alarmType) {
                            if (!storedClock.isOnOff()) {
                                alarmClock = storedClock;
                                boolean isOn = alarmClock.isOnOff();
                                cbOff.setChecked(isOn);
                                if (isOn) {
                                    llRepeat.setVisibility(View.VISIBLE);
                                } else {
                                    llRepeat.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    private void initViews() {
        mContext = this;
        ivBlur = findViewById(R.id.blurview);
        // Returning true consumes every touch on the blur layer, so touches do not pass through to
        // views underneath it.
        ivBlur.setOnTouchListener((v, event) -> true);
        loadBlurBackground();
        tvTime = findViewById(R.id.tv_time);
        tvTime.setOnClickListener(this);
        ivLeft = findViewById(R.id.iv_left);
        ivLeft.setOnClickListener(this);
        ivClockPic = findViewById(R.id.iv_clock_pic);
        tvTip = findViewById(R.id.tv_tip);
        tvTitle = findViewById(R.id.tv_title);
        if (alarmType == 1) {
            ivClockPic.setImageResource(R.mipmap.ic_alarm_clock_pic);
            tvTip.setText(getResources().getString(R.string.clock_tip));
            tvTitle.setText(getResources().getString(R.string.sleep_reminder));
        } else {
            ivClockPic.setImageResource(R.mipmap.ic_getup_alarm_clock_pic);
            tvTip.setText(getResources().getString(R.string.clock_getup_tip));
            tvTitle.setText(getResources().getString(R.string.get_up_reminder));
        }
        tvRepeat = findViewById(R.id.repeat_describe);
        repeatBuilder = new StringBuilder();
        llRepeat = findViewById(R.id.ll_zhouqi);
        cbOff = findViewById(R.id.cb_off);
        // The switch has two listeners: the touch listener plays the press animation, and the
        // change listener applies the new state.
        cbOff.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
        cbOff.setOnTouchListener((v, event) -> onItemTouch(v, event));
        weekMap = new TreeMap<>();
        togBtnMonday = findViewById(R.id.tog_btn_monday);
        togBtnTuesday = findViewById(R.id.tog_btn_tuesday);
        togBtnWednesday = findViewById(R.id.tog_btn_wednesday);
        togBtnThursday = findViewById(R.id.tog_btn_thursday);
        togBtnFriday = findViewById(R.id.tog_btn_friday);
        togBtnSaturday = findViewById(R.id.tog_btn_saturday);
        togBtnSunday = findViewById(R.id.tog_btn_sunday);
        // The activity itself handles all seven weekday toggles in onCheckedChanged.
        togBtnMonday.setOnCheckedChangeListener(this);
        togBtnTuesday.setOnCheckedChangeListener(this);
        togBtnWednesday.setOnCheckedChangeListener(this);
        togBtnThursday.setOnCheckedChangeListener(this);
        togBtnFriday.setOnCheckedChangeListener(this);
        togBtnSaturday.setOnCheckedChangeListener(this);
        togBtnSunday.setOnCheckedChangeListener(this);
    }

    /**
     * isPressed() is false for changes made from code (refreshViews, onSettingEvent), so only a
     * real user tap saves. The switch is made unclickable for 500 ms after a tap, and the repeat
     * row is slid open or closed to match.
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        cbOff.setClickable(false);
        buttonView.setChecked(isChecked);
        alarmClock.setOnOff(isChecked);
        ViewSlideToggle.create(mContext, llRepeat, 90).toggle();
        saveAlarmClock();
        new Handler().postDelayed(() -> enableSwitch(), 500);
    }

    private void enableSwitch() {
        cbOff.setClickable(true);
    }

    /**
     * Returning false leaves the touch unconsumed, so the check box still receives it and toggles
     * normally after the animation starts.
     */
    private boolean onItemTouch(View itemView, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.itemdown);
            itemView.startAnimation(animation);
        }
        return false;
    }

    /**
     * Builds a default clock, switched off, that repeats every day. The time comes from the type's
     * saved preference hour and minute, or from the current time when both are -1.
     */
    private void initAlarmClock() {
        alarmClock = new AlarmClock();
        alarmClock.setOnOff(false);
        int savedHour;
        int savedMinute;
        if (alarmType == 1) {
            savedHour = PrefsHelper.getFansInt(this, "sleep_time_hour", -1);
            savedMinute = PrefsHelper.getFansInt(this, "sleep_time_minute", -1);
        } else {
            savedHour = PrefsHelper.getFansInt(this, "getup_time_hour", -1);
            savedMinute = PrefsHelper.getFansInt(this, "getuo_time_minute", -1);
        }
        if (savedHour == -1 && savedMinute == -1) {
            Calendar calendar = Calendar.getInstance();
            savedHour = calendar.get(Calendar.HOUR_OF_DAY);
            savedMinute = calendar.get(Calendar.MINUTE);
        }
        // Time is shown as an AM/PM prefix followed by the 24-hour value with a zero-padded
        // minute: hour 9 minute 5 gives "AM 9:05", hour 21 minute 30 gives "PM 21:30".
        StringBuffer showTimeStr = new StringBuffer();
        if (savedHour >= 12) {
            showTimeStr.append("PM");
        } else {
            showTimeStr.append("AM");
        }
        if (savedMinute < 10) {
            showTimeStr.append(" " + savedHour + ":0" + savedMinute);
        } else {
            showTimeStr.append(" " + savedHour + ":" + savedMinute);
        }
        tvTime.setText(showTimeStr.toString());
        alarmClock.setId(alarmType);
        alarmClock.setHour(savedHour);
        alarmClock.setMinute(savedMinute);
        alarmClock.setTimeLong(1);
        alarmClock.setNap(false);
        alarmClock.setNapInterval(0);
        alarmClock.setNapTimes(0);
        if (alarmType == 1) {
            alarmClock.setTag(mContext.getString(R.string.sleep_reminder));
        } else {
            alarmClock.setTag(mContext.getString(R.string.get_up_reminder));
        }
        // Requires at least one ringtone path that contains "clock/". Otherwise get(0) or the [1]
        // index throws. The name is the text after "clock/", passed through removeFileExtension.
        List<String> ringDirs = CommonUtils.listClockRingtones(mContext);
        String ringtoneUrl = ringDirs.get(0);
        String ringtoneName = ringtoneUrl.split("clock/")[1];
        ringtoneName = CommonUtils.removeFileExtension(ringtoneName);
        alarmClock.setRingName(ringtoneName);
        alarmClock.setRingUrl(ringtoneUrl);
        alarmClock.setVibrate(true);
        alarmClock.setRepeat(mContext.getString(R.string.every_day));
        // Weekdays are stored as numbers with Sunday = 1 and Monday = 2 through Saturday = 7, the
        // same values as Calendar's day-of-week constants. This differs from weekMap's Monday = 1
        // keys.
        alarmClock.setWeeks("2,3,4,5,6,7,1");
        alarmClock.setVolume(22);
    }

    /**
     * Pushes alarmClock's state into the views. Hour and minute of -1 fall back to the current
     * time for display only; alarmClock itself keeps -1.
     */
    private void refreshViews() {
        boolean isOn = alarmClock.isOnOff();
        cbOff.setChecked(isOn);
        if (isOn) {
            llRepeat.setVisibility(View.VISIBLE);
        } else {
            llRepeat.setVisibility(View.GONE);
        }
        int savedHour = alarmClock.getHour();
        int savedMinute = alarmClock.getMinute();
        if (savedHour == -1 && savedMinute == -1) {
            Calendar calendar = Calendar.getInstance();
            savedHour = calendar.get(Calendar.HOUR_OF_DAY);
            savedMinute = calendar.get(Calendar.MINUTE);
        }
        StringBuffer showTimeStr = new StringBuffer();
        if (savedHour >= 12) {
            showTimeStr.append("PM");
        } else {
            showTimeStr.append("AM");
        }
        if (savedMinute < 10) {
            showTimeStr.append(" " + savedHour + ":0" + savedMinute);
        } else {
            showTimeStr.append(" " + savedHour + ":" + savedMinute);
        }
        tvTime.setText(showTimeStr.toString());
        String localPath = alarmClock.getRingUrl();
        if (!FileUtil.fileExists(localPath)) {
            CommonUtils.listClockRingtones(mContext);
        }
        // Empty weeks means a one-time alarm, so the "repeat once" label is shown instead of
        // checked toggles.
        String weeks = alarmClock.getWeeks();
        if (!TextUtils.isEmpty(weeks)) {
            tvRepeat.setVisibility(View.GONE);
            String[] weeksArr = weeks.split(",");
            // split drops trailing empty strings, so a stored value like "2,4," counts as 2 days.
            // Each setChecked(true) below fires onCheckedChanged, which raises saveCount by one,
            // and none of them saves until saveCount passes this count.
            weekDayCount = weeksArr.length;
            for (String week : weeksArr) {
                switch (Integer.parseInt(week)) {
                    case 1:
                        togBtnSunday.setChecked(true);
                        break;
                    case 2:
                        togBtnMonday.setChecked(true);
                        break;
                    case 3:
                        togBtnTuesday.setChecked(true);
                        break;
                    case 4:
                        togBtnWednesday.setChecked(true);
                        break;
                    case 5:
                        togBtnThursday.setChecked(true);
                        break;
                    case 6:
                        togBtnFriday.setChecked(true);
                        break;
                    case 7:
                        togBtnSaturday.setChecked(true);
                        break;
                }
            }
        } else {
            tvRepeat.setVisibility(View.VISIBLE);
            tvRepeat.setText(mContext.getResources().getString(R.string.repeat_once));
        }
    }

    @Override
    public void onClick(View v) {
        // isFastClick drops rapid repeated taps before any handling.
        if (CommonUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_time:
                showTimePicker();
                break;
        }
    }

    /**
     * The dialog gets the alarm type. Its callback shows the formatted time string and saves the
     * new hour and minute right away.
     */
    private void showTimePicker() {
        TimeSelectDialog timePickerDialog = new TimeSelectDialog(this, alarmType);
        timePickerDialog.setOnTimeSelectLister((time, hour, minute) -> onTimeSelected(time, hour, minute));
    }

    private void onTimeSelected(String time, int hour, int minute) {
        tvTime.setText(time);
        alarmClock.setHour(hour);
        alarmClock.setMinute(minute);
        saveAlarmClock();
    }

    private void saveAlarmClock() {
        Log.e("AlarmClock", "saveInfo-->" + alarmClock.toString());
        AlarmClockStore.getInstance().saveClock(mContext, alarmClock);
        // The alarm is scheduled when the clock is on and cancelled when it is off. The store
        // write and the local broadcast happen either way, carrying the on/off state and the
        // formatted time.
        if (mContext != null && alarmClock.isOnOff()) {
            AlarmHelper.setAlarm(mContext, alarmClock);
        } else if (mContext != null) {
            AlarmHelper.cancelAlarm(mContext, alarmClock.getId());
        }
        Intent intent = new Intent();
        intent.putExtra("isOnOff", alarmClock.isOnOff());
        intent.putExtra("clockTime", AlarmHelper.formatTime(alarmClock.getHour(), alarmClock.getMinute()));
        intent.setAction("clock_setting_action");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Each toggle sets its day flag and adds or removes its weekMap entry, then updateRepeatState
     * recomputes the label and weeks string from all seven flags.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.tog_btn_monday) {
            if (isChecked) {
                mondayChecked = true;
                weekMap.put(1, mContext.getString(R.string.one_h));
                updateRepeatState();
            } else {
                mondayChecked = false;
                weekMap.remove(1);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_tuesday) {
            if (isChecked) {
                tuesdayChecked = true;
                weekMap.put(2, mContext.getString(R.string.two_h));
                updateRepeatState();
            } else {
                tuesdayChecked = false;
                weekMap.remove(2);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_wednesday) {
            if (isChecked) {
                wednesdayChecked = true;
                weekMap.put(3, mContext.getString(R.string.three_h));
                updateRepeatState();
            } else {
                wednesdayChecked = false;
                weekMap.remove(3);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_thursday) {
            if (isChecked) {
                thursdayChecked = true;
                weekMap.put(4, mContext.getString(R.string.four_h));
                updateRepeatState();
            } else {
                thursdayChecked = false;
                weekMap.remove(4);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_friday) {
            if (isChecked) {
                fridayChecked = true;
                weekMap.put(5, mContext.getString(R.string.five_h));
                updateRepeatState();
            } else {
                fridayChecked = false;
                weekMap.remove(5);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_saturday) {
            if (isChecked) {
                saturdayChecked = true;
                weekMap.put(6, mContext.getString(R.string.six_h));
                updateRepeatState();
            } else {
                saturdayChecked = false;
                weekMap.remove(6);
                updateRepeatState();
            }
        } else if (buttonView.getId() == R.id.tog_btn_sunday) {
            if (isChecked) {
                sundayChecked = true;
                weekMap.put(7, mContext.getString(R.string.day1));
                updateRepeatState();
            } else {
                sundayChecked = false;
                weekMap.remove(7);
                updateRepeatState();
            }
        }
    }

    /**
     * Classifies the seven flags into four named patterns (every day, weekdays, weekend, none) and
     * otherwise builds a custom list. Each pattern sets both the text in repeat and the numeric
     * weeks string in the Sunday = 1 scheme.
     */
    private void updateRepeatState() {
        if (mondayChecked & tuesdayChecked & wednesdayChecked & thursdayChecked & fridayChecked & saturdayChecked & sundayChecked) {
            tvRepeat.setVisibility(View.GONE);
            tvRepeat.setText(mContext.getResources().getString(R.string.every_day));
            alarmClock.setRepeat(mContext.getString(R.string.every_day));
            alarmClock.setWeeks("2,3,4,5,6,7,1");
        } else if (mondayChecked & tuesdayChecked & wednesdayChecked & thursdayChecked & fridayChecked & !saturdayChecked & !sundayChecked) {
            // 周中
            tvRepeat.setVisibility(View.GONE);
            tvRepeat.setText(mContext.getResources().getString(R.string.week_day));
            alarmClock.setRepeat(mContext.getString(R.string.week_day));
            alarmClock.setWeeks("2,3,4,5,6");
        } else if (!mondayChecked & !tuesdayChecked & !wednesdayChecked & !thursdayChecked & !fridayChecked & saturdayChecked & sundayChecked) {
            tvRepeat.setVisibility(View.GONE);
            tvRepeat.setText(mContext.getResources().getString(R.string.week_end));
            alarmClock.setRepeat(mContext.getString(R.string.week_end));
            // Saturday is 7 and Sunday is 1 in the weeks numbering.
            alarmClock.setWeeks("7,1");
        } else if (!mondayChecked & !tuesdayChecked & !wednesdayChecked & !thursdayChecked & !fridayChecked & !saturdayChecked & !sundayChecked) {
            // With no day checked, the alarm becomes one-time: empty weeks string and a visible
            // "repeat once" label.
            tvRepeat.setVisibility(View.VISIBLE);
            tvRepeat.setText(mContext.getResources().getString(R.string.repeat_once));
            alarmClock.setRepeat(mContext.getResources().getString(R.string.repeat_once));
            alarmClock.setWeeks("");
        } else {
            // Reached only when at least one day is checked, so weekMap holds at least one name.
            // The label is the "week" prefix followed by each name and a separator, with the final
            // separator trimmed by the setLength call.
            tvRepeat.setVisibility(View.GONE);
            repeatBuilder.setLength(0);
            repeatBuilder.append(mContext.getString(R.string.week));
            for (String day : weekMap.values()) {
                repeatBuilder.append(day).append(mContext.getResources().getString(R.string.caesura));
            }
            repeatBuilder.setLength(repeatBuilder.length() - 1);
            tvRepeat.setText(repeatBuilder.toString());
            alarmClock.setRepeat(repeatBuilder.toString());
            repeatBuilder.setLength(0);
            // Builds the weeks string in Monday-to-Sunday order with a trailing comma, for example
            // Monday and Wednesday give "2,4,". refreshViews tolerates the trailing comma because
            // split drops the empty tail.
            if (mondayChecked) {
                repeatBuilder.append("2,");
            }
            if (tuesdayChecked) {
                repeatBuilder.append("3,");
            }
            if (wednesdayChecked) {
                repeatBuilder.append("4,");
            }
            if (thursdayChecked) {
                repeatBuilder.append("5,");
            }
            if (fridayChecked) {
                repeatBuilder.append("6,");
            }
            if (saturdayChecked) {
                repeatBuilder.append("7,");
            }
            if (sundayChecked) {
                repeatBuilder.append("1,");
            }

            alarmClock.setWeeks(repeatBuilder.toString());
        }
        // skip saving for the toggles checked while restoring the stored days
        saveCount++;
        // Example: restoring "2,3,4,5,6,7,1" sets weekDayCount to 7. The seven restore callbacks
        // bring saveCount to 7 without saving, and the user's first toggle makes it 8 and saves.
        // With an empty weeks string, weekDayCount is 0, so every toggle saves.
        if (saveCount > weekDayCount) {
            saveAlarmClock();
        }
    }

    @SuppressLint("CheckResult")
    public void loadBlurBackground() {
        // Loads home_bg blurred through BlurTransformation into the full-screen blur view.
        Glide.with(this)
                .load(R.mipmap.home_bg)
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(40, 10)))
                .into(ivBlur);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops bus events from reaching onSettingEvent and touching this activity's
        // views after it is destroyed.
        if (settingSubscription != null) {
            settingSubscription.unsubscribe();
        }
    }
}
