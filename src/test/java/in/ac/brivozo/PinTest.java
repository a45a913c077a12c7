/*
 * Drives the PIN screen through the first-login OTP steps, PIN login for a returning person, the
 * refusal messages, the forgot-PIN logout and the ASP code. Each test talks to the inherited
 * server object, which records requests and the OTPs it issues. Most tests begin with signIn,
 * which leaves a stored person with a chosen PIN. PinActivity is then reached by following the
 * splash or login screen, or started directly with the extras from returning. Each typed code is
 * judged against the state the previous step left, so the order of steps inside a test matters.
 */
package in.ac.brivozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** First login with OTP and a new PIN, PIN login, forgot PIN and the ASP code. */
public class PinTest extends AppTestSupport {

    @Test
    public void firstLoginStoresThePersonAndMenus() throws Exception {
        // signIn takes the login code, the password and the PIN; the assertions below check what
        // that first login left in SqLite.
        signIn("EMP001", "emp@123", "1234");
        SqLite sqLite = new SqLite(app);
        Person person = sqLite.getPerson();
        assertEquals("EMP001", person.getLoginCode());
        assertTrue(person.getStatus());
        // The API key kept for the person must be exactly 32 characters long.
        assertEquals(32, person.getApiKey().length());
        List<String> names = new ArrayList<>();
        for (Menu menu : sqLite.getPersonServiceList()) {
            names.add(menu.getMenuName());
        }
        // List equality also compares order, so the stored menus must come back in exactly this
        // sequence.
        assertEquals(List.of("Live Classes", "Live Class Archive", "Library"), names);
    }

    @Test
    public void firstLoginRefusesAWrongOtpAndADifferentPin() throws Exception {
        // The login fields are filled by hand here instead of with signIn, so the OTP stage can be
        // checked before any PIN exists.
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((android.widget.TextView) login.findViewById(R.id.editTextLoginCode)).setText("STU001");
        ((android.widget.TextView) login.findViewById(R.id.editTextPassword)).setText("stu@123");
        login.findViewById(R.id.buttonLogin).performClick();
        PinActivity pin = follow(login, PinActivity.class);
        assertEquals("OTP sent to mobile number ending with 80\nWaiting for OTP...", text(pin, R.id.textViewSecurityCode));
        String otp = server.lastOtp("STU001");
        // Adds one to the real OTP and wraps at a million, so the wrong code still has six digits:
        // 123456 becomes 123457, and 999999 becomes 000000.
        typeKeys(pin, String.format("%06d", (Integer.parseInt(otp) + 1) % 1000000));
        waitForToast("Invalid OTP");
        // A refused OTP leaves the screen on the enter-OTP step.
        assertEquals(pin.getString(R.string.enter_otp), text(pin, R.id.textViewTitlePin));

        idle(600);
        typeKeys(pin, otp);
        waitForToast("OTP Verified");
        // The correct OTP moves the screen on to choosing a new PIN.
        assertEquals(pin.getString(R.string.set_new_pin), text(pin, R.id.textViewTitlePin));
        idle(600);
        typeKeys(pin, "1234");
        // A new PIN first raises a dialog, and its positive button leads to the confirm step.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(600);
        assertEquals(pin.getString(R.string.confirm_pin), text(pin, R.id.textViewTitlePin));
        typeKeys(pin, "4321");
        waitForToast("Please enter same pin");
        // A confirmation that differs from the new PIN is refused before anything reaches the
        // server, so no setpinnew request appears in the log.
        assertFalse(server.requests().stream().anyMatch(r -> r.startsWith("GET setpinnew")));

        // During a first login the forgot link returns to choosing a new PIN and then hides
        // itself.
        pin.findViewById(R.id.textViewForgot).performClick();
        assertEquals(pin.getString(R.string.set_new_pin), text(pin, R.id.textViewTitlePin));
        assertEquals(View.GONE, pin.findViewById(R.id.textViewForgot).getVisibility());
    }

    @Test
    public void returningPersonLogsInWithThePin() throws Exception {
        signIn("STU001", "stu@123", "2468");
        // With a person already stored, the splash screen leads to the PIN screen in enter-PIN
        // mode.
        SplashActivity splash = start(SplashActivity.class, new Intent());
        PinActivity pin = follow(splash, PinActivity.class);
        assertEquals(pin.getString(R.string.enter_pin), text(pin, R.id.textViewTitlePin));
        typeKeys(pin, "2468");
        follow(pin, DashboardActivity.class);
    }

    @Test
    public void pinLoginRefusals() throws Exception {
        signIn("STU001", "stu@123", "2468");
        // Starting PinActivity with the extras from returning puts the screen in the state of a
        // returning student.
        PinActivity pin = start(PinActivity.class, returning("STU001", 'S'));
        typeKeys(pin, "1111");
        waitForToast("Enter Correct PIN");

        // While the server reports a technical issue, even the correct PIN gets the maintenance
        // text, which is fetched from utility/custommessage.
        server.setTechnicalIssue(true);
        idle(600);
        typeKeys(pin, "2468");
        waitForToast("Server under maintenance, please try after 30 minutes.");
        assertTrue(server.requests().contains("GET utility/custommessage?KeyCode=YOUR_KEY_CODE"));

        // With the network off, the missing connection is reported as soon as the screen opens,
        // before any key is typed.
        setNetwork(false);
        start(PinActivity.class, returning("STU001", 'S'));
        waitForToast("Please Check your Internet Connection");
    }

    @Test
    public void forgotPinLogsOut() throws Exception {
        signIn("STU001", "stu@123", "2468");
        PinActivity pin = start(PinActivity.class, returning("STU001", 'S'));
        pin.findViewById(R.id.textViewForgot).performClick();
        // Confirming the forgot-PIN dialog logs out: the screen returns to login, the person is no
        // longer active and no stored persons remain.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(pin, LoginActivity.class);
        assertFalse(new SqLite(app).getPerson().getStatus());
        assertTrue(new SqLite(app).getPersons().isEmpty());
    }

    @Test
    public void aspCodeShowsOnThePinScreenForAnAspPerson() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        // The shown code is derived from the stored API key, so the key is read after sign-in and
        // passed to AppUtility.getCode to build the expected text.
        String apiKey = new SqLite(app).getPerson().getApiKey();
        PinActivity pin = start(PinActivity.class, returning("EMP001", 'E'));
        // waitFor polls because the code appears only after the screen has opened; text can throw
        // a checked exception, so it is wrapped to fit inside the lambda.
        waitFor(() -> {
            try {
                return text(pin, R.id.textViewSecurityCode).equals("ASP - " + AppUtility.getCode(apiKey));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A student sign-in replaces the active person, and after a pause the code view is still
        // hidden for that person.
        signIn("STU001", "stu@123", "2468");
        PinActivity student = start(PinActivity.class, returning("STU001", 'S'));
        idle(1500);
        assertEquals(View.GONE, student.findViewById(R.id.textViewSecurityCode).getVisibility());
    }

    /**
     * Builds the extras PinActivity reads for a returning person: the login code under EmployeeId,
     * the one-letter user type and a fixed mobile number.
     */
    private static Intent returning(String code, char type) {
        return new Intent().putExtra("EmployeeId", code).putExtra("UserType", type).putExtra("Number", "9000000000");
    }
}
