/*
 * Stand-in for the head unit's framework class android.tw.john.TWUtil, which talks to the fan
 * controller, a device that is not here. It holds one value a type it was opened with and reports
 * it to the added handlers as the device would: what = type, arg1 = value, obj = {value}.
 */
package android.tw.john;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class TWUtil {
    private final Map<Integer, Integer> values = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private boolean started;

    public TWUtil() {
    }

    public TWUtil(int val) {
    }

    /** Returns 0 when it opened. */
    public int open(short[] types) {
        values.clear();
        for (short type : types) {
            values.put((int) type, 0);
        }
        return 0;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void close() {
        handlers.clear();
    }

    public void addHandler(String key, Handler handler) {
        handlers.put(key, handler);
    }

    public void removeHandler(String key) {
        handlers.remove(key);
    }

    /** Asks for the value held for this type. */
    public int write(int what, int arg1) {
        return report(what);
    }

    /** Stores arg2 as the value of this type and reports it. */
    public int write(int what, int arg1, int arg2) {
        if (!values.containsKey(what)) return -1;
        values.put(what, arg2);
        return report(what);
    }

    private int report(int type) {
        Integer value = values.get(type);
        if (value == null) return -1;
        if (started) {
            for (Handler handler : handlers.values()) {
                handler.obtainMessage(type, value, 0, new byte[]{value.byteValue()}).sendToTarget();
            }
        }
        return 0;
    }
}
