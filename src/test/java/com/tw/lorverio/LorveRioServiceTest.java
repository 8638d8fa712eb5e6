/*
 * Checks that the manifest declares LorveRioService and that the service gets through create, one
 * start and destroy without throwing.
 */
package com.tw.lorverio;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorveRioServiceTest {
    @Test
    public void declaredServiceStartsAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LorveRioService.class);
        // resolveService returns null when no manifest entry matches the intent, so this fails for
        // an undeclared service.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildService(LorveRioService.class, intent).create().startCommand(0, 1).destroy();
    }
}
