/*
 * A minimal service that logs its creation, refuses binding, and on destroy closes any TWUtil
 * handle it holds.
 */
package com.tw.lorverio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.tw.john.TWUtil;
import android.util.Log;

public class LorveRioService extends Service {

    public static final String TAG="FAN_Service";

    private TWUtil mTW;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 0 is the START_STICKY_COMPATIBILITY value.
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate:");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTW != null){
            mTW.close();
            mTW = null;
        }
    }
}
