/*
 * Application class that names MainActivity as the main activity for its ActivityHelper base. At
 * startup it works out whether it is running in the app's main process, then applies stored
 * settings through SessionHelper with that result.
 */
package com.jalriro.tplayer;

import android.app.Activity;
import android.content.Context;

import app.activity.ActivityHelper;

import com.jalriro.tplayer.main.MainActivity;

import org.apache.commons.lang3.StringUtils;

import storage.SessionHelper;

import app.util.SystemUtils;

public class PlayerApplication extends ActivityHelper {

    /**
     * Stays true when the process name cannot be read.
     */
    protected boolean mainProcess = true;

    //from context
    public static PlayerApplication fromContext(Context context) {
        // Works only when this class is the declared application class; otherwise the cast fails.
        return (PlayerApplication) context.getApplicationContext();
    }

    //是否主包名
    public static boolean isTplayerPackage(Context context) {
        // A substring test, so any package name containing tplayer counts.
        return context.getPackageName().contains("tplayer");
    }

    //主activity class
    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    //init application
    @Override
    public void onCreate() {
        super.onCreate();
        String process = SystemUtils.getProcessName(getApplicationContext(), android.os.Process.myPid());
        if (StringUtils.isNotEmpty(process)) {
            // Secondary processes are named package:suffix, so a name such as <package>:remote
            // sets mainProcess to false.
            mainProcess = !process.contains(getPackageName() + ":");
        }

        //applySettings
        SessionHelper.applySettings(this, mainProcess);
    }
}
