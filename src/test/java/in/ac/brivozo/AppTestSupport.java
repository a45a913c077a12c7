package in.ac.brivozo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import in.ac.brivozo.core.SqLite;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * The phone for the tests: Robolectric with Wi-Fi on, the API stand-in started in-process and
 * stored as the "API" address, and helpers that wait while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ToastWithView.class)
public abstract class AppTestSupport {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reports it.
        server = ApiServer.start(0);
        new SqLite(app).setValues("API", server.url());
        setNetwork(true);
    }

    @After
    public void stopPhone() {
        server.stop();
        // Drops any handler a test installed so it cannot carry into the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The flag is static, so it is reset for the next test.
        ToastWithView.withView = true;
    }

    /** Wi-Fi on, or no network at all. */
    protected void setNetwork(boolean connected) {
        // Both types are set so no earlier mobile state stays connected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
        }
    }

    /** Runs the main looper, with its clock, until the condition holds (15 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time, because idle also sleeps.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    protected static void idle(long millis) {
        // Advances the looper's own clock, then sleeps the same real time so the server and
        // background requests can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static AlertDialog waitForDialog() {
        // Must be an AlertDialog that is showing; an earlier dismissed dialog does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the intent that the activity starts next. */
    protected static Intent nextIntent(Activity from) {
        Intent[] next = new Intent[1];
        // A one-element array carries the result out of the lambda.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the given one starts next, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent intent = nextIntent(from);
        assertNotNull(intent.getComponent());
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (!expected.equals(type)) {
            throw new AssertionError("started " + type + ", expected " + expected);
        }
        return start((Class<T>) type, intent);
    }

    /** Taps the keys of the PIN screen. */
    protected static void typeKeys(Activity pinActivity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is found by a tag equal to its digit.
            pinActivity.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in from the login screen with code, password, the OTP the server sent, and a new PIN. */
    protected DashboardActivity signIn(String code, String password, String pin) throws Exception {
        // Drains intents left by earlier screens so follow sees only this login's.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier screens' intents are not this login's
        }
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.editTextLoginCode)).setText(code);
        ((TextView) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        PinActivity pinActivity = follow(login, PinActivity.class);
        typeKeys(pinActivity, server.lastOtp(code));
        // The title switches to "set new PIN" only after the OTP has been accepted.
        waitFor(() -> text(pinActivity, R.id.textViewTitlePin).equals(pinActivity.getString(R.string.set_new_pin)));
        idle(600);
        typeKeys(pinActivity, pin);
        // The dialog after the first PIN entry is confirmed, then the PIN is typed again to
        // confirm it.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(600);
        typeKeys(pinActivity, pin);
        return follow(pinActivity, DashboardActivity.class);
    }

    /**
     * On a phone that targets API 29, Toast.makeText gives a LinearLayout holding the TextView;
     * with withView off, it gives no view, as for an app that targets API 30 or later.
     */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        /**
         * Static and shared by all tests; stopPhone puts it back to true.
         */
        public static boolean withView = true;

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setText(text);
            if (!withView) {
                return toast;
            }
            LinearLayout layout = new LinearLayout(context);
            TextView textView = new TextView(context);
            textView.setText(text);
            layout.addView(textView);
            toast.setView(layout);
            return toast;
        }
    }
}
