/*
 * Shows an mm:ss stopwatch in a TextView, driven by a java.util.Timer. The timer's task posts a
 * message to a Handler, which updates the text on the Handler's thread. Each run posts the current
 * count, sleeps a second, keeps sleeping while paused, and only then increments, so pause freezes
 * the count without stopping the timer. stop cancels both objects and resets the count to 1, and
 * start after stop builds a fresh timer and task.
 */
package com.talsavel.calm.util;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TimerDisplay {
    private TextView textView;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Handler handler;
    private volatile boolean paused = false;
    /**
     * Static, so every instance shares this count and resets it together.
     */
    private static long elapsedSeconds = 1;
    private static int initialDelay = 1000;
    private static int period = 1000;

    public TimerDisplay(TextView textView) {
        this.textView = textView;
        // The no-argument Handler binds to the constructing thread's Looper. The object must be
        // created on a thread with a Looper, such as the main thread, so that updateText touches
        // the view there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    updateText();
                }
            }
        };
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private void updateText() {
        // Minutes wrap at 60 and hours are dropped: 75 shows "01:15" and 3,661 shows "01:01".
        CharSequence time = String.format("%02d:%02d", elapsedSeconds / 60 % 60, elapsedSeconds % 60);
        textView.setText(String.valueOf(time));
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void start() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    postMessage(0);
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    } while (paused);
                    elapsedSeconds++;
                }
            };
        }
        if (timer != null && timerTask != null) {
            // The first run comes after 1 s, and each later run 1 s after the previous one began.
            // Because a run itself blocks at least 1 s, the updates arrive about once a second.
            timer.schedule(timerTask, initialDelay, period);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Lets a task held in its paused wait end, so the timer thread can exit.
        paused = false;
        elapsedSeconds = 1;
    }

    public void postMessage(int what) {
        if (handler != null) {
            Message message = Message.obtain(handler, what);
            handler.sendMessage(message);//把数据传递过去
        }
    }


}
