/*
 * Turns clicks on music notification or widget buttons into broadcasts for the music service.
 * onReceive reads the clicked view id from the intent data and maps it to an integer action code:
 * prev 0, play/pause 1, next 2, like 6, delete 7. sendAction then broadcasts that code under
 * MusicService's action string and extra key. The provider lifecycle callbacks do nothing.
 */
package com.talsavel.calm.manager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talsavel.calm.R;
import com.talsavel.calm.service.MusicService;

/**
 * 处理通知的广播接收
 */
public class MusicNotifyActionManager extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent data must hold the view id as a decimal number in its scheme-specific part;
        // otherwise parseInt throws.
        int viewId = Integer.parseInt(intent.getData().getSchemeSpecificPart());
        switch (viewId) {
            case R.id.prev_song:
                Log.e("ACTION_MUSIC", "MusicWidget---prev_song");
                sendAction(context, 0);
                break;
            case R.id.play_pause:
                Log.e("ACTION_MUSIC", "MusicWidget---play_pause");
                sendAction(context, 1);
                break;
            case R.id.next_song:
                Log.e("ACTION_MUSIC", "MusicWidget---next_song");
                sendAction(context, 2);
                break;
            case R.id.iv_like:
                Log.e("ACTION_MUSIC", "MusicWidget---like");
                sendAction(context, 6);
                break;
            case R.id.iv_delet:
                Log.e("ACTION_MUSIC", "MusicWidget---delet");
                sendAction(context, 7);
                break;

        }
        // Ids not listed send nothing, and the base class still handles standard widget actions.
        super.onReceive(context, intent);
    }

    private void sendAction(Context context, int action) {
        Intent intent = new Intent(MusicService.serviceAction);
        intent.putExtra(MusicService.actionExtraKey, action);
        context.sendBroadcast(intent);
    }
}
