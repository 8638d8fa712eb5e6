/*
 * Shows and changes the fan mode of a device reached through the shared TWLorveRio connection, and
 * shows the CPU temperature beside it. The fan mode is a single fanType code: 0 is always on, 1–5
 * start on volume, 6–14 start on temperature and 15 is off. Each toggle or dialog choice writes a
 * new code on type 267. Codes that arrive in messages of type 267 and 515 update the toggles and
 * the fan icon, through a Handler that also polls the CPU temperature every 3 seconds while the
 * activity is resumed. onResume registers the handler, asks for both types and starts polling;
 * onPause undoes all three.
 */
package com.tw.lorverio;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener, FanStartConditionDialog.OnItemClickListener {

    private static final String TAG = "LorveRio_MainActivity";
    private ToggleButton tg_fan_open;
    private ToggleButton tg_fan_start_temp;
    private ToggleButton tg_fan_start_volume;
    private ToggleButton tg_fan_close;
    /**
     * Last fan mode code received; -1 until the first 267 message, and updateFanUI has no case for
     * -1, so the screen keeps its layout defaults until then.
     */
    int fanType = -1;
    /**
     * Last CPU reading in degrees, shared by the polling case and updateFanUI to choose the fan
     * icon in temperature modes.
     */
    float cpuTemp;
    /**
     * Last volume from a 515 message; compared with the volume threshold in volume modes.
     */
    int deviceVolume;
    private TextView tv_fan_start_temp;
    private TextView tv_fan_start_volume;
    private TextView tv_cpu_temp;
    private ImageView iv_cpu_state;

    private TWLorveRio mTW;
    /**
     * Kept apart from 267 and 515 so that one handler can serve both the connection messages and
     * its own poll.
     */
    private static final int MSG_QUERY_CPU_TEMP = 0XFF00;
    private FanStartConditionDialog fanStartConditionDialog;
    private ImageView iv_fan_state;
    /**
     * Set in onCreate when the system version starts with "V8.1". It switches the running-fan icon
     * from the animation to level 1 of the static drawable, and it keeps CPU readings from being
     * divided by 1000.
     */
    boolean isT3Platform = false;

    /**
     * Returning true marks each message as handled. Any exception while decoding or drawing is
     * logged, so that a bad payload cannot end the activity.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 267: //主页风扇实际工作信息显示
                        byte[] obj = (byte[]) msg.obj;
                        if (obj == null) return true;

                        // The first byte of the payload is the mode code, and the rest of the
                        // bytes are only logged.
                        fanType = obj[0];

                        updateFanUI();

                        Log.d(TAG, "handleMessage:arg1: " + Arrays.toString(obj));
                        break;
                    case 515: //手机音量信息
                        // The low 31 bits are the volume and the top bit is a flag; for example,
                        // arg1 0x80000012 gives deviceVolume 18 with the flag set.
                        deviceVolume = msg.arg1 & 0x7fffffff;
                        boolean testMode = (msg.arg1 & 0x80000000) == 0x80000000;

                        int volumePercent = msg.arg2 & 0x7fffffff;
                        // Only volume modes react to volume changes. Here the fan icon is redrawn
                        // without touching the toggles, which are set only by 267 messages.
                        if (fanType >= 1 && fanType <= 5) {
                            if (deviceVolume >= getVolumeConditionByType()) {
                                if (isT3Platform) {//具有唯一platform
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(1);
                                } else {
                                    iv_fan_state.setBackgroundResource(R.drawable.anim_fan_2);
                                    ((AnimationDrawable) iv_fan_state.getBackground()).start();
                                }
                            } else {
                                if (isT3Platform) {//具有唯一platform
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(0);
                                } else {
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(0);
                                }
                            }
                        }
                        break;
                    case MSG_QUERY_CPU_TEMP:
                        cpuTemp = ReadCpuUtils.getCpuTemp();
                        // Unless isT3Platform is set, the raw reading is scaled down by 1000; for
                        // example, 45000 becomes 45.0.
                        if (!isT3Platform)
                            cpuTemp = cpuTemp / 1000;
                        Log.d(TAG, "MSG_QUERY_CPU_TEMP: cpuTemp:" + cpuTemp);

                        // A reading of 0 or less (the value getCpuTemp returns on failure) leaves
                        // the old text and level in place. Above 100 gives level 2, above 80 gives
                        // level 1, and anything else gives level 0, so 85 shows level 1.
                        if (cpuTemp > 0) {
                            tv_cpu_temp.setText(String.format("CPU: %s", cpuTemp + "℃"));
                            if (cpuTemp > 100) {
                                iv_cpu_state.getDrawable().setLevel(2);
                            } else if (cpuTemp > 80) {
                                iv_cpu_state.getDrawable().setLevel(1);
                            } else {
                                iv_cpu_state.getDrawable().setLevel(0);
                            }
                        }

                        // In temperature modes the fan icon follows the new reading against the
                        // threshold of that mode.
                        if (fanType >= 6 && fanType <= 14) {
                            if (cpuTemp >= getTempConditionByType()) {
                                if (isT3Platform) {//具有唯一platform
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(1);
                                } else {
                                    iv_fan_state.setBackgroundResource(R.drawable.anim_fan_2);
                                    ((AnimationDrawable) iv_fan_state.getBackground()).start();
                                }
                            } else {
                                if (isT3Platform) {//具有唯一platform
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(0);
                                } else {
                                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                                    iv_fan_state.getBackground().setLevel(0);
                                }
                            }
                        }
                        // Clearing any pending poll first keeps just one poll queued, even though
                        // onResume also sends an immediate poll.
                        mHandler.removeMessages(MSG_QUERY_CPU_TEMP);
                        mHandler.sendEmptyMessageDelayed(MSG_QUERY_CPU_TEMP, 3000);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "handleMessage: " + e.getMessage());
            }
            return true;
        }
    });
    private ImageView iv_fan_state_logo;
    /**
     * Read once when the activity is constructed; an image at FileName_SD replaces the fan logo in
     * onResume.
     */
    private String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String FileName_SD = externalStoragePath + "/fanlogo.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window format and status bar flags are set before super.onCreate and before any content
        // view is attached.
        translucentStatusBar();
        super.onCreate(savedInstanceState);
        // getSystemVersion caches its result, so calling it twice reads the system version sources
        // only once.
        if (getSystemVersion().contains("DoFunV6")) {
            setContentView(R.layout.activity_main_port);
        } else
            setContentView(R.layout.activity_main);
        // open() returns null when the connection cannot be opened; callers guard on mTW before
        // they write.
        mTW = TWLorveRio.open();

        initView();

        if (getSystemVersion().startsWith("V8.1")) {
            isT3Platform = true;//唯一！
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestMyPermissions();
        // The logo changes only when the file exists and decodes; otherwise the layout's image
        // stays.
        if (loadImg() != null)
            iv_fan_state_logo.setImageBitmap(loadImg());

        if (mTW != null) {
            // The handler is added before the writes, so that the messages of types 267 and 515
            // that follow reach it. Writing 0xFF on both types asks for the current mode and
            // volume.
            mTW.addHandler(TAG, mHandler);
            mTW.write(267, 0xFF);
            mTW.write(515, 0xFF);
        }
        // Starts the poll loop at once; it then re-arms itself every 3000 ms until onPause removes
        // it.
        mHandler.sendEmptyMessage(MSG_QUERY_CPU_TEMP);
    }

    private void initView() {
        tg_fan_open = findViewById(R.id.tg_fan_open);
        tg_fan_start_temp = findViewById(R.id.tg_fan_start_temp);
        tv_fan_start_temp = findViewById(R.id.tv_fan_start_temp);
        tg_fan_start_volume = findViewById(R.id.tg_fan_start_volume);
        tv_fan_start_volume = findViewById(R.id.tv_fan_start_volume);
        tg_fan_close = findViewById(R.id.tg_fan_close);
        tv_cpu_temp = findViewById(R.id.tv_cpu_temp);
        iv_cpu_state = findViewById(R.id.iv_cpu_state);
        iv_fan_state = findViewById(R.id.iv_fan_state);
        iv_fan_state_logo = findViewById(R.id.iv_fan_state_logo);

        tg_fan_open.setOnCheckedChangeListener(this);
        tg_fan_start_temp.setOnCheckedChangeListener(this);
        tg_fan_start_volume.setOnCheckedChangeListener(this);
        tg_fan_close.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // updateFanUI calls setChecked on these toggles, and that also fires this listener.
        // Checking isPressed lets only a user touch send a write, so a mode update from the device
        // is not echoed back.
        if (!buttonView.isPressed()) return;//判断是否是触摸开关
        int id = buttonView.getId();
        switch (id) {
            case R.id.tg_fan_open:
                // Mode code 0, the same code updateFanUI shows as always on.
                mTW.write(267, 0, 0);//开机风扇开启,模式一直一档
                break;
            case R.id.tg_fan_close:
                // Mode code 15, shown by updateFanUI as fan off.
                mTW.write(267, 0, 15);//开机风扇关闭，关闭后模式一直一档
                break;
            case R.id.tg_fan_start_temp:
                // The current fanType is passed in to preselect its row.
                fanStartConditionDialog = new FanStartConditionDialog(this, FanStartConditionDialog.FAN_TYPE_TEMP, fanType, this);
                fanStartConditionDialog.show();
                // Whether or not a row was chosen, closing the dialog asks for the mode again. The
                // reply then resets the toggles, including one the user turned on without choosing
                // a threshold.
                fanStartConditionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {//dismiss后的事件
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mTW.write(267, 0xFF);
                    }
                });
                break;
            case R.id.tg_fan_start_volume:
                // Same flow as the temperature dialog, but it lists volume thresholds.
                fanStartConditionDialog = new FanStartConditionDialog(this, FanStartConditionDialog.FAN_TYPE_VOLUME, fanType, this);
                fanStartConditionDialog.show();

                fanStartConditionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mTW.write(267, 0xFF);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 根据fanType更新UI
     */
    private void updateFanUI() {

        // Sets exactly one toggle per mode range, fills in the condition text, and then picks the
        // fan icon. Codes outside 0–15 match no case and change nothing.
        Log.d(TAG, "updateFanUI: fanType:" + fanType);
        switch (fanType) {
            case 0://开机风扇开启，模式一直一档
                tg_fan_open.setChecked(true);
                tg_fan_start_temp.setChecked(false);
                tg_fan_start_volume.setChecked(false);
                tg_fan_close.setChecked(false);

                // In mode 0, getFanStartConditionByType takes its default branch, so both labels
                // show the "current condition" prefix followed by " --".
                String condition = getFanStartConditionByType();
                tv_fan_start_temp.setText(condition);
                tv_fan_start_volume.setText(condition);

                if (isT3Platform) {//具有唯一platform
                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                    iv_fan_state.getBackground().setLevel(1);
                } else {
                    iv_fan_state.setBackgroundResource(R.drawable.anim_fan_2);
                    ((AnimationDrawable) iv_fan_state.getBackground()).start();
                }
                break;
            case 1://音量达到xxx风扇开启
            case 2:
            case 3:
            case 4:
            case 5:
                tg_fan_open.setChecked(false);
                tg_fan_start_temp.setChecked(false);
                tg_fan_start_volume.setChecked(true);
                tg_fan_close.setChecked(false);

                tv_fan_start_temp.setText(String.format("%s--", getString(R.string.current_condition)));
                tv_fan_start_volume.setText(getFanStartConditionByType());

                // The icon shows running only when the last reported volume has reached the
                // threshold of this mode; for example, mode 3 needs a volume of 18 or more.
                if (deviceVolume >= getVolumeConditionByType()) {
                    if (isT3Platform) {//具有唯一platform
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(1);
                    } else {
                        iv_fan_state.setBackgroundResource(R.drawable.anim_fan_2);
                        ((AnimationDrawable) iv_fan_state.getBackground()).start();
                    }
                } else {
                    if (isT3Platform) {//具有唯一platform
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(0);
                    } else {
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(0);
                    }
                }
                break;
            case 6://温度达到xxx风扇开启
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                tg_fan_open.setChecked(false);
                tg_fan_start_temp.setChecked(true);
                tg_fan_start_volume.setChecked(false);
                tg_fan_close.setChecked(false);

                tv_fan_start_volume.setText(String.format("%s--", getString(R.string.current_condition)));
                tv_fan_start_temp.setText(getFanStartConditionByType());

                // The icon shows running only when the last CPU reading has reached this mode's
                // threshold; for example, mode 8 needs 80 degrees.
                if (cpuTemp >= getTempConditionByType()) {
                    if (isT3Platform) {//具有唯一platform
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(1);
                    } else {
                        iv_fan_state.setBackgroundResource(R.drawable.anim_fan_2);
                        ((AnimationDrawable) iv_fan_state.getBackground()).start();
                    }
                } else {
                    if (isT3Platform) {//具有唯一platform
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(0);
                    } else {
                        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                        iv_fan_state.getBackground().setLevel(0);
                    }
                }
                break;

            case 15://开机风扇关闭，关闭后模式一直一档
                tg_fan_open.setChecked(false);
                tg_fan_start_temp.setChecked(false);
                tg_fan_start_volume.setChecked(false);
                tg_fan_close.setChecked(true);

                tv_fan_start_temp.setText(String.format("%s--", getString(R.string.current_condition)));
                tv_fan_start_volume.setText(String.format("%s--", getString(R.string.current_condition)));

                if (isT3Platform) {//具有唯一platform
                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                    iv_fan_state.getBackground().setLevel(0);
                } else {
                    iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
                    iv_fan_state.getBackground().setLevel(0);
                }
                break;

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTW != null)
            mTW.removeHandler(TAG);
        mHandler.removeMessages(MSG_QUERY_CPU_TEMP);
        // Setting the static drawable as the background replaces any running fan animation while
        // the activity is not visible.
        iv_fan_state.setBackgroundResource(R.drawable.lev_fan_state);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close() only gives up this activity's share of the reference-counted connection. Setting
        // mTW to null makes the later null checks skip writes.
        if (mTW != null) {
            mTW.close();
            mTW = null;
        }
        // A null token removes every pending message, including the queued CPU poll.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 沉浸式状态栏
     */
    private void translucentStatusBar() {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // From Lollipop on, content is laid out under a transparent status bar. Older versions
        // fall back to the translucent status and navigation flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();//获取window
            View decorView = window.getDecorView();//获取decorView
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;//全屏
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//由应用绘制系统栏背景
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            final Window window = getWindow();//获取window
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;//透明导航栏
            window.setAttributes(lp);
        }
    }

    @Override
    public void onItemClick(FanStartConditionDialog.FanStartCondition conditionData) {
        Log.d(TAG, "onItemClick:  conditionType:" + conditionData.conditionType + " text:" + conditionData.text + " fanType:" + conditionData.fanType);
        if (mTW != null)
            mTW.write(267, 0, conditionData.fanType);
    }


    /**
     * Maps the mode to its label by position: volume codes 1–5 use indices 0–4 and temperature
     * codes 6–14 use indices 0–8. For example, mode 8 reads fan_start_temp_arrays[2], so the
     * arrays need 5 and 9 entries.
     */
    private String getFanStartConditionByType() {
        String[] fanStartConditionArrays;
        switch (fanType) {
            case 1://音量达到xxx风扇开启
            case 2:
            case 3:
            case 4:
            case 5:
                fanStartConditionArrays = getResources().getStringArray(R.array.fan_start_volume_arrays);
                return getString(R.string.current_condition) + fanStartConditionArrays[fanType - 1];

            case 6://温度达到xxx风扇开启
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                fanStartConditionArrays = getResources().getStringArray(R.array.fan_start_temp_arrays);
                return getString(R.string.current_condition) + fanStartConditionArrays[fanType - 6];
            default://其他没有选中的情况
                return getString(R.string.current_condition) + " --";
        }

    }

    /**
     * Temperature thresholds rise 5 degrees per step: 70 + 5 × (fanType − 6), so mode 9 gives 85.
     * Other codes give 0, but callers check that the mode is in 6–14 first.
     */
    private int getTempConditionByType() {
        int condition = 0;
        switch (fanType) {
            case 6://温度达到xxx风扇开启
                condition = 70;
                break;
            case 7:
                condition = 75;
                break;
            case 8:
                condition = 80;
                break;
            case 9:
                condition = 85;
                break;
            case 10:
                condition = 90;
                break;
            case 11:
                condition = 95;
                break;
            case 12:
                condition = 100;
                break;
            case 13:
                condition = 105;
                break;
            case 14:
                condition = 110;
                break;
        }

        return condition;
    }

    /**
     * Volume thresholds rise 3 per step: 12 + 3 × (fanType − 1), so mode 4 gives 21. Other codes
     * give 0, and callers check that the mode is in 1–5 first.
     */
    private int getVolumeConditionByType() {
        int condition = 0;
        switch (fanType) {
            case 1://音量达到xxx风扇开启
                condition = 12;
                break;
            case 2:
                condition = 15;
                break;
            case 3:
                condition = 18;
                break;
            case 4:
                condition = 21;
                break;
            case 5:
                condition = 24;
                break;
        }

        return condition;
    }


    /**
     * Holds the last non-empty version string; an empty result is not cached and is looked up
     * again on the next call.
     */
    private static String systemVersion = "";

    public static String getSystemVersion() {
        if (!TextUtils.isEmpty(systemVersion))
            return systemVersion;
        String result = "";
        try {
            // The system property is the fallback. A non-empty first line of /system/etc/version
            // takes its place.
            result = SystemProperties.get("ro.tw.version");

            BufferedReader br = null;
            try {
                FileReader fr = new FileReader("/system/etc/version");
                br = new BufferedReader(fr);
                String s = "";
                if ((s = br.readLine()) != null) {
                    if (s.length() > 0) {
                        result = s;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (Exception e) {
            // Also catches a failure of br.close(), so the method returns whatever result it has
            // reached.
            Log.e(TAG, e.getMessage());
        }

        systemVersion = result;
        return result;
    }

    private Bitmap loadImg() {
        Bitmap bitmap = null;
        try {
            // decodeFile gives null when the file is missing or cannot be decoded, and loadImg
            // passes that null on.
            bitmap = BitmapFactory.decodeFile(FileName_SD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 申请读写SD卡权限
     */
    private void requestMyPermissions() {
        // The two permissions are requested one at a time, and both requests use code 100.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        } else {
            Log.d(TAG, "requestMyPermissions: 有写SD权限");
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            Log.d(TAG, "requestMyPermissions: 有读SD权限");
        }
    }

}
