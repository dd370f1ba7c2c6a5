/*
 * Publishes itself through a static getter and initialises the QR scanning library and the X5 web
 * engine once per process, before any activity starts.
 */
package com.ralnevex.aidangjian;

import android.app.Application;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import util.X5WebUtils;

public class BaseApplication extends Application {
    private static BaseApplication mInstance;//当前Application
    private String mCurrentFragment;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        mInstance = this;
        ZXingLibrary.initDisplayOpinion(this);
        X5WebUtils.X5Init(this);
    }

    public static BaseApplication getInstance() {
        return mInstance;
    }

    public String getCurrentFragment() {
        return mCurrentFragment;
    }
    public void setCurrentFragment(String currentFragment) {
        mCurrentFragment = currentFragment;
    }

}
