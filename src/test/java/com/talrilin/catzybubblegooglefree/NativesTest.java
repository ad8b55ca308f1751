/*
 * Checks that launching Natives leaves it resumed and stored in GpTouchActivity.myActivity, which
 * onCreate sets.
 */
package com.talrilin.catzybubblegooglefree;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {
    @Test
    public void launchedNativesIsTheRunningGameActivity() {
        // setup takes the activity through create, start and resume.
        Natives natives = Robolectric.buildActivity(Natives.class).setup().get();
        assertTrue(natives.isResumed());
        assertSame(natives, GpTouchActivity.myActivity);
    }
}
