/*
 * Holds one lazily created shared instance that carries an alarm ValueCallback, so one component
 * can set it and another fetch it later.
 */
package com.talsavel.calm.manager;

import com.talsavel.calm.util.ValueCallback;

public class ConfigManager {
    private static ConfigManager instance;

    public ValueCallback getAlarmCallback() {
        return alarmCallback;
    }

    public void setAlarmCallback(ValueCallback alarmCallback) {
        this.alarmCallback = alarmCallback;
    }

    private ValueCallback alarmCallback;

    private ConfigManager(){

    }
    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized ConfigManager getInstance(){
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
}
