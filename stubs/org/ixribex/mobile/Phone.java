/*
 * Plays the phone for the start command: builds MainActivity under Robolectric, runs the main
 * looper (the UI and GL thread here) for a few seconds of its clock while the install worker
 * runs, so that the install, the splash and frames happen, then pauses, stops and destroys it.
 * Run it with: mvn -q test -Dtest=Phone -Drobolectric.logging=stdout
 */
package org.ixribex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void start() throws InterruptedException {
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        // One display frame per step, about five seconds of the phone's clock.
        for (int step = 0; step < 330; step++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
        phone.pause();
        shadowOf(Looper.getMainLooper()).idle();
        phone.stop().destroy();
    }
}
