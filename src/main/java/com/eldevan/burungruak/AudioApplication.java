/*
 * Runs once per process before any activity or service is created, so NetworkUtil.context is set
 * before other components run.
 */
package com.eldevan.burungruak;

import android.app.Application;

/**
 * The app's process-wide start: hands NetworkUtil the application context.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.context = getApplicationContext();
    }
}
