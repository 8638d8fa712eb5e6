/*
 * A reference-counted singleton for the connection: the first open() opens message types 267 and
 * 515 and starts it. Later calls share that instance, and only the last matching close() stops and
 * closes it.
 */
package com.tw.lorverio;

import android.tw.john.TWUtil;

public class TWLorveRio extends TWUtil {
    String TAG = "TWSetting";
    private static TWLorveRio mTW = new TWLorveRio();
    private static int mCount = 0;

    public TWLorveRio() {
    }

    public TWLorveRio(int val) {
        super(val);
    }

    /* *************************************所有公共handler和方法****************************************/

    public static TWLorveRio open() {
        // If opening fails, the count is undone and null returned, so the next call tries again.
        // Extra close() calls at count 0 do nothing.
        if (mCount++ == 0) {
            short[] types = {267, 515};
            if(mTW.open(types) != 0) {
                mCount--;
                return null;
            }
            mTW.start();
        }
        return mTW;
    }

    @Override
    public void close() {
        if (mCount > 0) {
            mCount--;
            if (mCount == 0) {
                this.stop();
                super.close();
            }
        }
    }

}
