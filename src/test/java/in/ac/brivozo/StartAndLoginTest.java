package in.ac.brivozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Person;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Start-up, login, version check, the hidden API address and the password eye. */
public class StartAndLoginTest extends AppTestSupport {

    @Test
    public void startUpRetriesABadReplyThenOpensLogin() throws Exception {
        // Pointing the stored address at an unreachable port makes the start-up request fail,
        // which raises the error dialog.
        new SqLite(app).setValues("API", "http://127.0.0.1:9/");
        SplashActivity splash = start(SplashActivity.class, new Intent());
        AlertDialog dialog = waitForDialog();
        assertEquals("Something is wrong", title(dialog));

        // The address is corrected before the retry button is pressed, so the retried request
        // reaches utility/dashboard and the login screen opens.
        new SqLite(app).setValues("API", server.url());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests().contains("GET utility/dashboard"));
        follow(splash, LoginActivity.class);
    }

    @Test
    public void firstRunStoresTheDefaultAddress() {
        // An empty stored address counts as a first run, and the splash screen then stores the
        // default from the api string resource.
        new SqLite(app).setValues("API", "");
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(splash.getString(R.string.api), new SqLite(app).getValues("API"));
    }

    @Test
    public void storedPersonGoesToPinAfterHalfASecond() throws Exception {
        Person person = new Person();
        person.setLoginCode("STU001");
        person.setLoginType('S');
        person.setPrimaryContact("9123456780");
        new SqLite(app).insertNewPerson(person, new ArrayList<>());
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Nothing is started at once because the move to the PIN screen is delayed; nextIntent
        // then picks up the launch that follows.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent intent = nextIntent(splash);
        assertEquals(PinActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("STU001", intent.getStringExtra("EmployeeId"));
        assertEquals('S', intent.getCharExtra("UserType", ' '));
        // A stored person is not treated as a first-time login, and this path sends no request to
        // the server.
        assertFalse(intent.getBooleanExtra("FirstTime", false));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void loginOpensPinForTheOtp() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((TextView) login.findViewById(R.id.editTextLoginCode)).setText(" stu001 ");
        ((TextView) login.findViewById(R.id.editTextPassword)).setText("stu@123");
        // The code is typed with spaces and in lower case, and the intent must carry it trimmed
        // and upper-cased as STU001.
        login.findViewById(R.id.buttonLogin).performClick();
        Intent intent = nextIntent(login);
        assertEquals(PinActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("FirstTime", false));
        assertEquals("STU001", intent.getStringExtra("EmployeeId"));
        // Login asks the server to issue a six-digit OTP for this person.
        assertEquals(6, server.lastOtp("STU001").length());
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        TextView code = login.findViewById(R.id.editTextLoginCode);
        TextView password = login.findViewById(R.id.editTextPassword);
        // With both fields empty the click is refused on the device with an immediate toast, so
        // the toast is read without waiting.
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals("Please enter credentials !", ShadowToast.getTextOfLatestToast());

        code.setText("EMP001");
        password.setText("wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        waitForToast("Invalid User Id or Password.");

        // An unknown code gets its own message. No OTP is issued for EMP001 either, because its
        // attempt used a wrong password.
        code.setText("NOBODY");
        login.findViewById(R.id.buttonLogin).performClick();
        waitForToast("Invalid Login Code");
        assertNull(server.lastOtp("EMP001"));
    }

    @Test
    public void versionCheckSavesTheAppIdAndForcesANewerVersion() {
        // The server reports version 5 as a forced update.
        server.setVersion(5, true);
        LoginActivity login = start(LoginActivity.class, new Intent());
        AlertDialog dialog = waitForDialog();
        // The version reply also stores 7 under the spnCalorieRange key of the default shared
        // preferences.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("spnCalorieRange", -1));
        assertEquals("Faster live classes.", message(dialog));
        // A forced update shows no later button and cannot be cancelled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
        // Pressing update opens the store page for the package and leaves the dialog on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("market://details?id=in.ac.brivozo", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionCheckOffersALaterChoiceAndIgnoresTheSameVersion() {
        // A newer version that is not forced offers a later button, and pressing it only closes
        // the dialog.
        server.setVersion(2, false);
        start(LoginActivity.class, new Intent());
        AlertDialog dialog = waitForDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());

        // Resetting ShadowDialog drops the first dialog from the record, so the next check sees
        // only dialogs raised by the second start.
        ShadowDialog.reset();
        server.setVersion(1, false);
        start(LoginActivity.class, new Intent());
        // Two logged requests show the second start's version check has been sent; the short pause
        // lets its reply arrive before the check that no dialog was shown.
        waitFor(() -> server.requests().size() == 2);
        idle(300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hiddenDialogChangesTheApiAddress() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        Dialog dialog = openApiDialog(login);
        EditText editText = dialog.findViewById(R.id.editTextApiUssd);
        // The passphrase the dialog expects replaces the field's text with the stored address,
        // ready for editing.
        editText.setText("AKSU8IT");
        dialog.findViewById(R.id.buttonOK).performClick();
        assertEquals(server.url(), editText.getText().toString());

        // An address that does not answer is refused with a toast, and the dialog stays open for
        // another try.
        editText.setText("http://127.0.0.1:9/api");
        dialog.findViewById(R.id.buttonOK).performClick();
        waitForToast("URL not Working...");
        assertTrue(dialog.isShowing());

        // A second server gives a working address to switch to, and it is stopped in the finally
        // block even if an assertion fails.
        ApiServer other = ApiServer.start(0);
        try {
            // The address is typed without its last character, yet the stored value must equal the
            // full URL.
            editText.setText(other.url().substring(0, other.url().length() - 1));
            dialog.findViewById(R.id.buttonOK).performClick();
            waitForToast("Success...");
            assertEquals(other.url(), new SqLite(app).getValues("API"));
            assertFalse(dialog.isShowing());
            // The new address is checked with a utility/checkapi request sent to it.
            assertTrue(other.requests().contains("GET utility/checkapi"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void hiddenDialogClosesOnAWrongPassphrase() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        Dialog dialog = openApiDialog(login);
        ((EditText) dialog.findViewById(R.id.editTextApiUssd)).setText("guess");
        // Any other text closes the dialog and leaves the stored address as it was.
        dialog.findViewById(R.id.buttonOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(server.url(), new SqLite(app).getValues("API"));
    }

    /**
     * Opens the hidden dialog: the first two long presses on imageViewAKS show nothing, and the
     * third shows it.
     */
    private static Dialog openApiDialog(LoginActivity login) {
        login.findViewById(R.id.imageViewAKS).performLongClick();
        login.findViewById(R.id.imageViewAKS).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        login.findViewById(R.id.imageViewAKS).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        EditText password = login.findViewById(R.id.editTextPassword);
        // A touch two pixels in from the right edge of the measured field lands on the eye icon at
        // its end, while x = 5 at the left edge lands away from it.
        float onEye = password.getMeasuredWidth() - 2;
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, onEye, 5, 0));
        // The tag records the state: "2" while the password is shown and "1" while it is hidden.
        assertEquals("2", password.getTag());
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, onEye, 5, 0));
        assertEquals("1", password.getTag());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // A touch away from the icon leaves the state unchanged.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("1", password.getTag());
    }
}
