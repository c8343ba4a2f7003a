package com.talsavel.calm.manager;

import com.talsavel.calm.util.ValueCallback;

public class ConfigManager {
    private static ConfigManager instance;

    public ValueCallback getUtil() {
        return util;
    }

    public void setUtil(ValueCallback util) {
        this.util = util;
    }

    private ValueCallback util;

    private ConfigManager(){

    }
    public static synchronized ConfigManager getInstance(){
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
}
