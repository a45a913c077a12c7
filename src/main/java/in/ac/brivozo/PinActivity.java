/*
 * Runs the keypad screen that either signs a stored user in with a 4-digit PIN or, when the
 * FirstTime extra is set, takes a new user through an OTP check and PIN setup. Key taps build the
 * digits string in onClick, and once it is full fire() picks the server call from firstTime and
 * pinAttempt. asyncResponse then handles each reply by its request code. The first-time path sends
 * the OTP (6 digits, code 1), then takes a new PIN, a confirm dialog and a re-entry (pinAttempt 1
 * then 2), then calls setpinnew (code 2), whose success sends loginbypin (code 3). Each loginbypin
 * reply goes through validate(), which stores the person and menus in SqLite and opens the
 * dashboard, while in PIN mode a timer refreshes an ASP code once a second.
 */
package in.ac.brivozo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.ExceptionHandler;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinActivity extends AppCompatActivity implements View.OnClickListener, AsyncRequest.OnAsyncRequestComplete {
    /**
     * Six digit boxes: all six show during OTP entry, and showPin() hides the last two for PIN
     * entry. onClick indexes this array by digits.length(), so it must hold at least the largest
     * max of 6.
     */
    private final TextView[] textView = new TextView[6];
    public static String host;
    public static String password;
    public static String username;
    public TextView textViewMessage;
    String CustomMessage;
    boolean IsOnline = false;
    boolean IsSurveyTaken = false;
    int AppID;
    SharedPreferences sharedPreferences;
    /**
     * Login type from the UserType extra, 'S' when absent; it is sent as LoginType in the JSON
     * bodies and as a path segment in the OTP and set-PIN URLs.
     */
    private char user_type;
    /**
     * Step of the first-time flow: 0 while the OTP is typed, 1 while a new PIN is typed, 2 while
     * that PIN is typed again to confirm it.
     */
    private int pinAttempt;
    /**
     * The 6 digits taken at step 0, kept after the match so that setpinnew can send them with the
     * new PIN.
     */
    private String otp;
    private String digits, employee_id, previousPin, number;
    private TextView textViewTitlePin, textViewCode, textViewForgot, textViewSecurityCode;
    private CountDownTimer countDownTimer;
    private SqLite sqLite;
    /**
     * Taken from the FirstTime extra and false by default, so a launch without it, as from
     * SplashActivity, goes straight to PIN entry.
     */
    private boolean firstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        sqLite = new SqLite(this);
        // The extras must be read before setState(), which upper-cases employee_id and would throw
        // if EmployeeId were missing.
        if (getIntent() != null) {
            employee_id = getIntent().getStringExtra("EmployeeId");
            user_type = getIntent().getCharExtra("UserType", 'S');
            number = getIntent().getStringExtra("Number");
            firstTime = getIntent().getBooleanExtra("FirstTime", false);
        }
        // When offline the method returns before any keypad listener is bound, so the screen shows
        // its layout with a toast and accepts no taps.
        if (!checkConnection()) {
            Toast.makeText(this, "Please Check your Internet Connection", Toast.LENGTH_LONG).show();
            return;
        }
        textViewTitlePin = findViewById(R.id.textViewTitlePin);
        textViewCode = findViewById(R.id.textViewCode);
        textViewForgot = findViewById(R.id.textViewForgot);
        textViewSecurityCode = findViewById(R.id.textViewSecurityCode);
        try {
            // Hides any soft keyboard because digits come only from the on-screen keypad; a
            // failure here does not stop the screen from loading.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ignore) {
        }

        // The link's label decides its action: setText(true) writes the Forgot pin label, which
        // opens the logout dialog, and setText(false) writes Back, which returns from PIN
        // confirmation to new-PIN entry.
        textViewForgot.setOnClickListener(view -> {
            if (textViewForgot.getText().toString().contains("Forgot pin")) {
                forgot();
            } else {
                back();
            }
        });

        // All eleven keypad cells share onClick; each digit cell's tag supplies the character that
        // is appended to digits.
        findViewById(R.id.linearLayout1).setOnClickListener(this);
        findViewById(R.id.linearLayout2).setOnClickListener(this);
        findViewById(R.id.linearLayout3).setOnClickListener(this);
        findViewById(R.id.linearLayout4).setOnClickListener(this);
        findViewById(R.id.linearLayout5).setOnClickListener(this);
        findViewById(R.id.linearLayout6).setOnClickListener(this);
        findViewById(R.id.linearLayout7).setOnClickListener(this);
        findViewById(R.id.linearLayout8).setOnClickListener(this);
        findViewById(R.id.linearLayout9).setOnClickListener(this);
        findViewById(R.id.linearLayout0).setOnClickListener(this);
        findViewById(R.id.linearLayoutDelete).setOnClickListener(this);

        textView[0] = findViewById(R.id.textView1);
        textView[1] = findViewById(R.id.textView2);
        textView[2] = findViewById(R.id.textView3);
        textView[3] = findViewById(R.id.textView4);
        textView[4] = findViewById(R.id.textView5);
        textView[5] = findViewById(R.id.textView6);
        setState();
        // The version check runs with no progress message, and its reply arrives as request code
        // 4.
        String api = "appversion?id=" + getPackageName();
        new AsyncRequest(this, "get", null,
                null, 4)
                .execute(api);

    }

    /**
     * Chooses between the OTP layout (six boxes, hidden link, masked phone hint) and the PIN
     * layout (four boxes, Forgot pin link). The hint shows only the last two digits: for number
     * 9876543210, substring(8) gives 10. A number of two characters or fewer shows mobile_error,
     * and so does a null number, whose exception is caught.
     */
    private void setState() {
        textViewCode.setVisibility(View.VISIBLE);
        textViewCode.setText(employee_id.toUpperCase());
        if (firstTime) {
            pinAttempt = 0;
            textViewTitlePin.setText(R.string.enter_otp);
            showOTP();
            try {
                if (number.length() > 2) {
                    textViewSecurityCode.setText(String.format("%s%s\nWaiting for OTP...", getString(R.string.mobile_no), number.substring(number.length() - 2)));
                } else {
                    textViewSecurityCode.setText(R.string.mobile_error);
                }
            } catch (Exception e) {
                textViewSecurityCode.setText(R.string.mobile_error);
            }
            textViewForgot.setVisibility(View.GONE);
        } else {
            showPin();
            textViewTitlePin.setText(R.string.enter_pin);
            textViewForgot.setVisibility(View.VISIBLE);
            setText(true);
        }
    }

    private void setText(boolean forgot) {
        textViewForgot.setText(AppUtility.getHTMLText(forgot ? "<u>Forgot pin</u>" : "<u>Back</u>"));
    }

    @Override
    public void onClick(View view) {
        if (view instanceof LinearLayout) {
            // OTP entry takes 6 digits, PIN entry takes 4
            int max = (firstTime && pinAttempt == 0) ? 6 : 4;
            // digits holds the digits typed so far. It is null before the first key and "" after
            // clear().
            int i = digits == null ? 0 : digits.length();
            // Delete removes the last digit and blanks its box; with nothing typed it does
            // nothing.
            if (view.getId() == R.id.linearLayoutDelete) {
                if (i > 0) {
                    digits = digits.substring(0, i - 1);
                    textView[i - 1].setText("");
                }
            } else if (i < max) {
                // Taps past max are ignored. Example with max 4: digits 123 plus a tap on a cell
                // tagged 4 gives 1234 and a star in box 3, and since 3 + 1 equals 4, fire() runs.
                digits = (digits == null) ? view.getTag().toString() : String.format("%s%s", digits, view.getTag().toString());
                textView[i].setText("*");
                // fire() runs once per full entry. Its clear() resets digits only after 500 ms,
                // and until then i equals max, so further digit taps are dropped.
                if (i + 1 == max) {
                    fire();
                }
            }
        }
    }

    private void fire() {
        if (firstTime) {
            // AppID comes from the default preferences key spnCalorieRange, -1 when unset, and is
            // the last path segment of both first-time calls.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            AppID = sharedPreferences.getInt("spnCalorieRange", -1);

            // OTP step: the digits are saved in otp before clear() empties them. Only a reply with
            // status true, arriving as code 1, moves pinAttempt to 1.
            if (pinAttempt == 0) {
                otp = digits;
                clear();
                new AsyncRequest(this, "get", null,
                        "Please Wait...", 1)
                        .execute("matchotpnew/" + employee_id + "/" + user_type + "/" + otp + "/" + AppID);
            } else if (pinAttempt == 1) {
                // New PIN typed: Ok stores it in previousPin and moves on to re-entry with a Back
                // link, and Cancel stays at step 1 and empties the boxes. digits is read inside
                // the Ok listener while it still holds the PIN, because clear() runs only from the
                // listeners.
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(getString(R.string.Pin_Confirmation));
                dialog.setMessage(getString(R.string.confirm_this_pin));
                dialog.setIcon(R.drawable.ic_info);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    pinAttempt = 2;
                    previousPin = digits;
                    textViewForgot.setVisibility(View.VISIBLE);
                    setText(false);
                    textViewTitlePin.setText(R.string.confirm_pin);
                    clear();
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    pinAttempt = 1;
                    textViewTitlePin.setText(R.string.set_new_pin);
                    clear();
                });
                dialog.show();
            } else if (pinAttempt == 2) {
                if (!digits.equals(previousPin)) {
                    show(getString(R.string.Please_enter_same_pin));
                } else {
                    clear();
                    // Matching entries go to setpinnew with the saved OTP and the new PIN; the
                    // reply arrives as code 2.
                    new AsyncRequest(this, "get", null,
                            "Please wait..", 2)
                            .execute("setpinnew/" + employee_id + "/" + user_type + "/" + otp + "/" + previousPin + "/" + AppID);
                }
            }
        } else {
            try {
                // PIN mode posts the 4 digits as JSON to loginbypin with IsFirst false, and the
                // reply reaches validate() through code 3.
                JSONObject jsonObject = new JSONObject();
                jsonObject.accumulate("Code", employee_id);
                jsonObject.accumulate("LoginType", user_type);
                jsonObject.accumulate("Pin", digits);
                jsonObject.accumulate("IsFirst", false);
                jsonObject.accumulate("NameSpace", getPackageName());
                // clear() runs after a 500 ms delay, so the last asterisk stays visible briefly.
                // The JSON body has already captured digits before it is reset.
                clear();
                new AsyncRequest(this, "POST", jsonObject.toString(),
                        "Please Wait...", 3)
                        .execute("loginbypin");
            } catch (Exception e) {
                Toast.makeText(this, "Something is wrong. Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Defers the reset by 500 ms on the Handler's thread, so callers read digits before it runs,
     * as fire() and the dialog listeners do. It blanks all six boxes, including the two hidden in
     * PIN mode.
     */
    private void clear() {
        new Handler().postDelayed(() -> {
            digits = "";
            for (int i = 0; i < 6; i++) {
                textView[i].setText("");
            }
        }, 500);
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void asyncResponse(String response, int requestCode) {
        // Matches each reply to the request code passed to its AsyncRequest: 1 OTP match, 2 set
        // PIN, 3 login, 4 version check, 5 custom message, 7 a reply that opens the dashboard.
        if (requestCode == 1) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A status true reply switches to 4-box new-PIN entry. The server message is shown
                // under either capitalisation whether or not the OTP matched, and on failure
                // pinAttempt stays 0, so the next 6 digits are sent as a new OTP.
                if (jsonObject.has("status") && jsonObject.getBoolean("status")) {
                    pinAttempt = 1;
                    showPin();
                    textViewTitlePin.setText(R.string.set_new_pin);
                    textViewSecurityCode.setText("");
                }
                if (jsonObject.has("Message")) {
                    show(jsonObject.getString("Message"));
                } else if (jsonObject.has("message")) {
                    show(jsonObject.getString("message"));
                }
            } catch (Exception e) {
                show("Error " + e.getLocalizedMessage());
            }
        } else if (requestCode == 2) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Once the PIN is saved the user is signed in with it straight away, with IsFirst
                // true, through the same code-3 path into validate().
                if (jsonObject.has("status") && jsonObject.getBoolean("status")) {
                    try {
                        JSONObject data = new JSONObject();
                        data.accumulate("Code", employee_id);
                        data.accumulate("LoginType", user_type);
                        data.accumulate("Pin", previousPin);
                        data.accumulate("IsFirst", true);
                        data.accumulate("NameSpace", getPackageName());
                        new AsyncRequest(this, "POST", data.toString(),
                                "Please wait...", 3)
                                .execute("loginbypin");
                    } catch (Exception e) {
                        Toast.makeText(this, "Something is wrong. Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (jsonObject.has("message")) {
                    show(jsonObject.getString("message"));
                } else if (jsonObject.has("Message")) {
                    show(jsonObject.getString("Message"));
                }
            } catch (Exception e) {
                show("Error " + e.getLocalizedMessage());
            }
        } else if (requestCode == 3) {
            validate(response);
        } else if (requestCode == 4) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                // Version data is the first element of data. Any parse error is swallowed, so this
                // check shows nothing to the user when it fails.
                if (jsonObject.getBoolean("status")) {
                    JSONObject obj = jsonObject.getJSONArray("data").getJSONObject(0);
                    AppUtility appUtility = new AppUtility(this);
                    appUtility.compareVersionCode(obj.optInt("VersionCode"),
                            obj.optBoolean("ForceUpdate"),
                            obj.optString("WhatsNew"));
                }
            } catch (Exception ignored) {
            }
        } else if (requestCode == 5) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Shows the first MessageText from status_message and keeps it in CustomMessage;
                // on a parse error the previously kept text is shown again.
                if (jsonObject.getBoolean("status")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("status_message");
                    CustomMessage = jsonArray.getJSONObject(0).getString("MessageText");
                    show(CustomMessage);
                }
            } catch (Exception ex) {
                show(CustomMessage);
            }
        } else if (requestCode == 7) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // On status true the dashboard opens as a fresh task. A reply that fails to parse
                // is matched against known text to choose the toast.
                if (jsonObject.getBoolean("status")) {
                    Toast.makeText(getApplicationContext(), "Detail Inserted", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception ex) {
                if (response.contains("{\"Message\":\"Data not found !\"}")) {
                    Toast.makeText(this, "Data not found", Toast.LENGTH_LONG).show();
                } else if (response.contains("portal.university.example")) {
                    Toast.makeText(this, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Hides boxes 4 and 5 so that only four show; in PIN mode max is 4, so onClick never writes to
     * them.
     */
    private void showPin() {
        for (int i = 0; i < 6; i++) {
            if (i < 4) {
                textView[i].setVisibility(View.VISIBLE);
            } else {
                textView[i].setVisibility(View.GONE);
            }
        }
    }

    private void showOTP() {
        for (int i = 0; i < 6; i++) {
            textView[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects status plus dataObject, a JSON object whose APILogin object maps onto Person through
     * Gson. Its MenuList holds the menu entries.
     */
    private void validate(String response) {
        try {
            if (!response.equals("")) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("status")) {
                    // dataObject and MenuList arrive as strings holding JSON, so each is parsed a
                    // second time.
                    JSONObject dataObj = new JSONObject(jsonObject.getString("dataObject"));
                    JSONObject obj = dataObj.getJSONObject("APILogin");
                    IsSurveyTaken = obj.getBoolean("IsSurveyTaken");
                    Gson gson = new Gson();
                    Person person = gson.fromJson(obj.toString(), Person.class);
                    person.setPassword("");
                    JSONArray menuJSONArray = new JSONArray(dataObj.getString("MenuList"));
                    ArrayList<Menu> menuArrayList = new ArrayList<>();
                    for (int j = 0; j < menuJSONArray.length(); j++) {
                        JSONObject menuJObj = menuJSONArray.getJSONObject(j);
                        Menu menu = new Menu();
                        // Entries named Reporting Application are skipped. Other fields are copied
                        // only when they are not JSON null, so the Menu keeps its defaults for the
                        // rest.
                        if (!menuJObj.getString("MenuName").equals("Reporting Application")) {
                            if (!menuJObj.isNull("AppID")) {
                                menu.setAppId(menuJObj.getInt("AppID"));
                            }
                            if (!menuJObj.isNull("ActivityName")) {
                                menu.setActivityName(menuJObj.getString("ActivityName"));
                            }
                            if (!menuJObj.isNull("MenuName")) {
                                menu.setMenuName(menuJObj.getString("MenuName"));
                            }
                            if (!menuJObj.isNull("Image")) {
                                menu.setImage(menuJObj.getString("Image"));
                            }

                            if (!menuJObj.isNull("NavigateURL")) {
                                menu.setNavigateURL(menuJObj.getString("NavigateURL"));
                            }

                            if (!menuJObj.isNull("AssociatedApp")) {
                                menu.setAssociatedApp(menuJObj.getInt("AssociatedApp"));
                            }

                            // Only menus with an activity to open are kept
                            ArrayList<Menu> subMenuArrayList = new ArrayList<>();
                            if ((menuJObj.isNull("ActivityName") || menuJObj.getString("ActivityName").equals(""))
                                    && subMenuArrayList.size() > 0 || !menuJObj.isNull("ActivityName")
                                    && !menuJObj.getString("ActivityName").equals("")) {
                                menuArrayList.add(menu);
                            }

                        }
                    }

                    // The person is passed to unActiveAndDeletePerson before insertNewPerson
                    // stores it with its menus, and then onSuccess opens the dashboard.
                    sqLite.unActiveAndDeletePerson(0, person);
                    sqLite.insertNewPerson(person, menuArrayList);
                    onSuccess(person);
                } else if (jsonObject.getString("message").contains("connect timed out")) {
                    show("Server Connection lost. Try after sometimes");
                } else if (jsonObject.getString("message").contains("Technical issue")) {
                    CallPhpAPi();
                } else if (jsonObject.getString("message").contains("INVALID LOGIN")) {
                    show("Enter Correct PIN");
                } else {
                    show("Server Connection lost. Please Try again");
                }
            } else {
                show("Response is null.");
            }
        } catch (Exception e) {
            // Each exception is passed to ExceptionHandler before its toast is shown.
            new ExceptionHandler(this).caughtException(e);
            // String.valueOf turns a missing exception message into "null", so the check cannot
            // throw.
            if(String.valueOf(e.getMessage()).contains("portal.university.example")){
                Toast.makeText(this, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
            }else {
                show(e.getMessage());
            }
        }
    }

    private void CallPhpAPi() {
        // Builds the custom message endpoint from a string resource plus a KeyCode query
        // parameter; the reply arrives as code 5.
        String api = getString(R.string.customemessageapi) + "?KeyCode=YOUR_KEY_CODE";
        try {
            new AsyncRequest(this, "get", null,
                    "Please Wait...", 5)
                    .execute(api);

        } catch (Exception e) {
            Toast.makeText(this, "Something is wrong. Error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true when either Wi-Fi or mobile data is connected and stores the result in
     * IsOnline; no other network type is checked, so any other counts as offline.
     */
    public boolean checkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mWifi != null && mWifi.isConnected()) {
            IsOnline = true;
        } else {
            IsOnline = mMobile != null && mMobile.isConnected();
        }
        return IsOnline;
    }

    private void onSuccess(Person person) throws InterruptedException {
        // Coming from validate, person is never null here, because validate has already called
        // setPassword on it.
        if (person != null) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "Error in login", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes back from confirmation to new-PIN entry by resetting the step to 1 and hiding the Back
     * link; previousPin is replaced when the next PIN is confirmed.
     */
    private void back() {
        pinAttempt = 1;
        textViewTitlePin.setText(R.string.set_new_pin);
        textViewForgot.setVisibility(View.GONE);
    }

    private void forgot() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.forgot_pin));
        dialog.setMessage(getString(R.string.logout_automatically));
        dialog.setIcon(R.drawable.ic_info);
        // Ok logs the user out through AppUtility, and Cancel only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialogInterface, whichButton) -> {
            dialog.dismiss();
            Logout();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, whichButton) -> dialog.dismiss());
        dialog.show();
    }

    private void Logout() {
        // Reads the same spnCalorieRange preference as fire() and passes it with employee_id to
        // AppUtility.Logout.
        AppID = PreferenceManager.getDefaultSharedPreferences(this).getInt("spnCalorieRange", -1);
        AppUtility appUtility = new AppUtility(this);
        appUtility.Logout(employee_id, AppID);
    }


    /**
     * The null check makes repeated onResume calls reuse a running timer. finishCounter() sets it
     * back to null, so a later call can build a new one.
     */
    private void startCounter() {
        if (countDownTimer == null) {
            // Refreshes the security code every second, restarting endlessly
            countDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateCode();
                }

                @Override
                public void onFinish() {
                    countDownTimer.start();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Reads the stored person through a new SqLite on every tick. The ASP code shows only for a
     * non-empty API key with ASP enabled; any exception, for example from a null key, cancels the
     * timer until onResume builds a new one.
     */
    private void updateCode() {
        try {
            Person person = new SqLite(this).getPerson();
            if (!person.getApiKey().equals("") && person.isASPEnable()) {
                textViewSecurityCode.setVisibility(View.VISIBLE);
                // Locale.UK keeps %d in ASCII digits whatever the device locale is.
                textViewSecurityCode.setText(String.format(Locale.UK, "ASP - %d", AppUtility.getCode(person.getApiKey())));
            } else {
                textViewSecurityCode.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            finishCounter();
        }
    }

    private void finishCounter() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only PIN mode shows the ASP code, because the first-time flow uses textViewSecurityCode
        // for the phone hint.
        if (!firstTime) {
            startCounter();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that its ticks stop updating views of the destroyed activity.
        finishCounter();
    }
}
