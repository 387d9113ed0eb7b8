/*
 * Checks that the activity Launcher resolves from the manifest's launcher intent, run through
 * Robolectric's full setup, is MainActivity.
 */
package com.renlavex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theManifestsLauncherIntentStartsMainActivity() throws Exception {
        assertTrue(Launcher.launch(RuntimeEnvironment.getApplication()) instanceof MainActivity);
    }
}
