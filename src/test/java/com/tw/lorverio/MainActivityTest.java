/*
 * Drives MainActivity through Robolectric and checks the fan and CPU screen against device
 * reports, taps, dialog choices and CPU readings. Each test calls launch, which sets the shared
 * controller and activity. It then feeds input through deviceReports, tap, the condition dialog's
 * rows, or ShadowReadCpuUtils with pollAfter3s. Results are read back as the four toggles' states,
 * the fan picture's drawable and level, and label texts. tearDown closes the controller and clears
 * the activity's static systemVersion.
 */
package com.tw.lorverio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.close();
        // systemVersion is static, since it is set with a null receiver, so it outlives each test
        // instance; clearing it stops one test's ro.tw.version override from carrying into the
        // next.
        Field version = MainActivity.class.getDeclaredField("systemVersion");
        version.setAccessible(true);
        version.set(null, "");
    }

    /** Starts the manifest's launcher activity as the system would. */
    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        // Launching from the launcher intent ties the test to the manifest's launcher entry; if
        // that entry names another activity, assigning controller.get() to activity throws
        // ClassCastException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tw.lorverio");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible; the idle that
        // follows delivers what those steps posted, such as the device's answer checked in the
        // first test.
        controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs the tasks due now on the main looper, so posted handler messages are handled before
        // a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's tap: the view is pressed while it is clicked. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    /** The fan controller sets a value and reports it, as it does when the head unit changes it. */
    private static void deviceReports(int type, int value) {
        // Opened and closed on each call, separately from the activity's own handle; the idle
        // afterwards delivers the resulting report to the activity.
        TWLorveRio device = TWLorveRio.open();
        device.write(type, 0, value);
        device.close();
        idle();
    }

    private boolean[] checkedToggles() {
        int[] ids = {R.id.tg_fan_open, R.id.tg_fan_start_temp, R.id.tg_fan_start_volume, R.id.tg_fan_close};
        boolean[] checked = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            checked[i] = ((ToggleButton) activity.findViewById(ids[i])).isChecked();
        }
        return checked;
    }

    private Drawable fanPicture() {
        return ((ImageView) activity.findViewById(R.id.iv_fan_state)).getBackground();
    }

    private boolean fanRuns() {
        // A running AnimationDrawable background means the fan is shown turning; fanStands instead
        // expects a LevelListDrawable at level 0.
        return fanPicture() instanceof AnimationDrawable && ((AnimationDrawable) fanPicture()).isRunning();
    }

    private boolean fanStands() {
        return fanPicture() instanceof LevelListDrawable && fanPicture().getLevel() == 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int rootOrientation() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout's root is the content frame's first child; its HORIZONTAL or VERTICAL
        // orientation is how these tests tell the two layouts apart.
        return ((LinearLayout) content.getChildAt(0)).getOrientation();
    }

    @Test
    public void launcherShowsMainScreenAsksTheDeviceAndLetsGoOnPause() throws Exception {
        launch();
        assertEquals(LinearLayout.HORIZONTAL, rootOrientation());
        // The device answered the ask for the mode with 0, always on.
        assertArrayEquals(new boolean[]{true, false, false, false}, checkedToggles());
        assertTrue(fanRuns());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // After pause, the report of 15 leaves the toggles in the always-on state, while the fan
        // picture is at rest instead of turning.
        controller.pause();
        deviceReports(267, 15);
        assertArrayEquals(new boolean[]{true, false, false, false}, checkedToggles());
        assertTrue(fanStands());
    }

    @Test
    public void systemVersionPicksPortraitLayoutAndT3Picture() throws Exception {
        // DoFunV6 gives the vertical root and a turning fan; V8.1.0 gives the horizontal root and
        // a level-list fan picture at level 1.
        ShadowSystemProperties.override("ro.tw.version", "DoFunV6");
        launch();
        assertEquals(LinearLayout.VERTICAL, rootOrientation());
        assertTrue(fanRuns());
        tearDown();

        ShadowSystemProperties.override("ro.tw.version", "V8.1.0");
        launch();
        assertEquals(LinearLayout.HORIZONTAL, rootOrientation());
        assertTrue(fanPicture() instanceof LevelListDrawable);
        assertEquals(1, fanPicture().getLevel());
    }

    @Test
    public void tapsOnOffAndAlwaysOnWriteTheirModes() throws Exception {
        launch();
        // Off unchecks the other three toggles, stops the fan picture and blanks both condition
        // labels to --.
        tap(activity.findViewById(R.id.tg_fan_close));
        assertArrayEquals(new boolean[]{false, false, false, true}, checkedToggles());
        assertTrue(fanStands());
        assertEquals("Condition: --", text(R.id.tv_fan_start_temp));
        assertEquals("Condition: --", text(R.id.tv_fan_start_volume));

        tap(activity.findViewById(R.id.tg_fan_open));
        assertArrayEquals(new boolean[]{true, false, false, false}, checkedToggles());
        assertTrue(fanRuns());
        assertEquals("Condition:  --", text(R.id.tv_fan_start_temp));
    }

    @Test
    public void reportedTemperatureModeChecksItsToggleAndRunsFanFromThreshold() throws Exception {
        launch();
        // cpuTemp is set directly in degrees, bypassing the CPU poll; in mode 9 the fan turns at
        // 85 and rests at 84.9, so 85 itself reaches the threshold.
        activity.cpuTemp = 85;
        deviceReports(267, 9);
        assertArrayEquals(new boolean[]{false, true, false, false}, checkedToggles());
        assertEquals("Condition: 85℃", text(R.id.tv_fan_start_temp));
        assertEquals("Condition: --", text(R.id.tv_fan_start_volume));
        assertTrue(fanRuns());

        activity.cpuTemp = 84.9f;
        deviceReports(267, 9);
        assertTrue(fanStands());
    }

    @Test
    public void reportedVolumeRunsFanOnlyInVolumeModesFromThreshold() throws Exception {
        launch();
        // In mode 15 a volume of 24 leaves the fan at rest; mode 3 with volume 10 then checks the
        // volume toggle, shows an 18 threshold and still rests.
        deviceReports(267, 15);
        deviceReports(515, 24);
        assertTrue(fanStands());

        deviceReports(515, 10);
        deviceReports(267, 3);
        assertArrayEquals(new boolean[]{false, false, true, false}, checkedToggles());
        assertEquals("Condition: 18", text(R.id.tv_fan_start_volume));
        assertTrue(fanStands());
        // Bit 31 of arg1 is a flag, not part of the volume.
        deviceReports(515, 0x80000000 | 18);
        // 0x80000000 | 18 turns the fan, so only the low bits are compared with 18; 17 then falls
        // below and stops it.
        assertTrue(fanRuns());
        deviceReports(515, 17);
        assertTrue(fanStands());
    }

    private FanStartConditionDialog openDialog(int toggleId) {
        tap(activity.findViewById(toggleId));
        idle();
        // The cast expects the newest dialog to be the one the tapped toggle opened.
        return (FanStartConditionDialog) ShadowDialog.getLatestDialog();
    }

    private static int rowLevel(RecyclerView list, int row) {
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        // Level 1 marks the row of the current mode and 0 any other, as the dialog tests check.
        return ((ImageView) item.findViewById(R.id.iv_condition)).getDrawable().getLevel();
    }

    @Test
    public void temperatureDialogListsNineInTwoColumnsAndWritesTheTappedMode() throws Exception {
        launch();
        // Mode 14 marks row 8, the last of nine; tapping row 5 writes its mode, shows 95℃ and
        // moves the mark from row 8 to row 5.
        deviceReports(267, 14);
        FanStartConditionDialog dialog = openDialog(R.id.tg_fan_start_temp);
        RecyclerView list = dialog.findViewById(R.id.rv_condition);
        assertEquals(9, list.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(1, rowLevel(list, 8));

        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        idle();
        assertEquals("Condition: 95℃", text(R.id.tv_fan_start_temp));
        assertEquals(1, rowLevel(list, 5));
        assertEquals(0, rowLevel(list, 8));

        dialog.findViewById(R.id.iv_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertArrayEquals(new boolean[]{false, true, false, false}, checkedToggles());
    }

    @Test
    public void volumeDialogListsFiveInOneColumnAndClosingFollowsTheDevice() throws Exception {
        launch();
        // At launch the mode is 0, so row 0 of the volume list reads level 0, unmarked.
        FanStartConditionDialog dialog = openDialog(R.id.tg_fan_start_volume);
        RecyclerView list = dialog.findViewById(R.id.rv_condition);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(0, rowLevel(list, 0));
        // Closed with no choice: the toggles follow the device's mode, still 0.
        dialog.findViewById(R.id.iv_close).performClick();
        idle();
        assertArrayEquals(new boolean[]{true, false, false, false}, checkedToggles());

        dialog = openDialog(R.id.tg_fan_start_volume);
        list = dialog.findViewById(R.id.rv_condition);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertArrayEquals(new boolean[]{false, false, true, false}, checkedToggles());
        assertEquals("Condition: 18", text(R.id.tv_fan_start_volume));
    }

    /** Stands in for the thermal zones, so that no test depends on the machine's own. */
    @Implements(ReadCpuUtils.class)
    public static class ShadowReadCpuUtils {
        /**
         * Static, so a test sets it before launch and between polls; the app shows it divided by
         * 1000, so 87000 appears as 87.0℃.
         */
        static float reading;

        @Implementation
        public static float getCpuTemp() {
            return reading;
        }
    }

    private void pollAfter3s(float reading) {
        ShadowReadCpuUtils.reading = reading;
        // Advances the main looper's clock by 3 s, so the CPU poll due in that time runs with the
        // new reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private int cpuLevel() {
        return ((ImageView) activity.findViewById(R.id.iv_cpu_state)).getDrawable().getLevel();
    }

    /**
     * instrumentedPackages makes Robolectric instrument the app's own package; without it the
     * ReadCpuUtils shadow would not replace the real method.
     */
    @Test
    @Config(shadows = ShadowReadCpuUtils.class, instrumentedPackages = "com.tw.lorverio")
    public void cpuPollShowsTemperatureAndLevelEvery3sUntilPause() throws Exception {
        ShadowReadCpuUtils.reading = 87000;
        launch();
        assertEquals("CPU: 87.0℃", text(R.id.tv_cpu_temp));
        // Levels traced here: 80.0 gives 0, 87.0 and 100.0 give 1, and 100.5 gives 2, so 100 still
        // counts as level 1.
        assertEquals(1, cpuLevel());
        pollAfter3s(100000);
        assertEquals("CPU: 100.0℃", text(R.id.tv_cpu_temp));
        assertEquals(1, cpuLevel());
        pollAfter3s(100500);
        assertEquals(2, cpuLevel());
        pollAfter3s(80000);
        assertEquals(0, cpuLevel());
        // No cpu zone: the label keeps its text.
        pollAfter3s(0);
        assertEquals("CPU: 80.0℃", text(R.id.tv_cpu_temp));

        // In mode 9 with polled readings, 85000 (85.0) turns the fan and 84000 (84.0) stops it,
        // the same threshold as setting cpuTemp directly.
        deviceReports(267, 9);
        pollAfter3s(85000);
        assertTrue(fanRuns());
        pollAfter3s(84000);
        assertTrue(fanStands());

        // Pause stops the poll: 90000 is never shown and the label keeps 84.0.
        controller.pause();
        pollAfter3s(90000);
        assertEquals("CPU: 84.0℃", text(R.id.tv_cpu_temp));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownLogoFileReplacesLayoutLogo() throws Exception {
        launch();
        ImageView logo = activity.findViewById(R.id.iv_fan_state_logo);
        assertEquals(96, logo.getDrawable().getIntrinsicWidth());
        controller.close();

        File file = new File(Environment.getExternalStorageDirectory(), "fanlogo.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file);
        launch();
        logo = activity.findViewById(R.id.iv_fan_state_logo);
        assertEquals(7, logo.getDrawable().getIntrinsicWidth());
    }
}
