package in.ac.brivozo;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Looper;

import in.ac.brivozo.core.SqLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splash() throws Exception {
        new SqLite(RuntimeEnvironment.getApplication()).setValues("API", "http://127.0.0.1:9/");
        Robolectric.buildActivity(SplashActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
