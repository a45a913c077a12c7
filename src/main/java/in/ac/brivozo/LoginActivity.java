/*
 * Collects the login code and password and posts them with device details to loginfirst as request
 * 1. On success it builds a Person from the reply with Gson and moves to PinActivity. On creation
 * it also requests appversion for this package as request 2. That reply's ID is saved in default
 * SharedPreferences under spnCalorieRange and sent by the next login as AndroidAppID, and its
 * version fields go to compareVersionCode. Both replies arrive in asyncResponse and are told apart
 * by result code, while a long-press dialog on the logo can replace the API base URL held in
 * SqLite.
 */
package in.ac.brivozo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.ExceptionHandler;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {
    private SqLite sqLite;
    private EditText editTextLoginCode, editTextPassword;
    /**
     * Counts long presses on the logo; it runs from 0 to 2 and is reset when the dialog opens.
     */
    private int inc = 0;
    /**
     * Read from preferences on each login press; it stays -1 until a version reply has stored an
     * ID.
     */
    int AppID;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sqLite = new SqLite(this);
        editTextLoginCode = findViewById(R.id.editTextLoginCode);
        editTextPassword = findViewById(R.id.editTextPassword);
        // The field's tag holds the display state: "1" means masked and "2" means visible. The
        // layout must give it a tag and a right-hand compound drawable, because both are read
        // without null checks.
        editTextPassword.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Touches left of the right icon fall through to normal editing. For example, with
                // a 600 px field and a 48 px icon, a release at x 500 is ignored and one at x 560
                // toggles.
                if (event.getX() < (editTextPassword.getMeasuredWidth() - editTextPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    return false;
                }
                if (editTextPassword.getTag().toString().equals("1")) {
                    editTextPassword.setTag("2");
                    // Reveals the text and swaps in the crossed-eye icon; the else branch masks
                    // the text again and restores the open-eye icon.
                    editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editTextPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_eye_invisible, 0);
                } else {
                    editTextPassword.setTag("1");
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editTextPassword.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_password, 0, R.drawable.ic_eye_visible, 0);
                }
                // Consuming the release keeps the field from also treating a tap on the icon as an
                // ordinary tap.
                return true;
            }
            return false;
        });
        findViewById(R.id.buttonLogin).setOnClickListener(view -> {
            // Both fields need at least one non-whitespace character before any request is sent.
            if (!(editTextLoginCode.getText().toString().trim().length() > 0 && editTextPassword.getText().toString().trim().length() > 0)) {
                Toast.makeText(LoginActivity.this, "Please enter credentials !", Toast.LENGTH_LONG).show();
            } else {
                JSONObject jsonObject = new JSONObject();
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                AppID = sharedPreferences.getInt("spnCalorieRange", -1);
                try {
                    // The device details replace the empty object. If DeviceDetail throws, the
                    // exception is ignored and the empty object is posted.
                    jsonObject = new AppUtility(LoginActivity.this).DeviceDetail();
                    // The login code is upper-cased and trimmed; the password is only trimmed.
                    jsonObject.accumulate("LoginCode", editTextLoginCode.getText().toString().toUpperCase().trim());
                    jsonObject.accumulate("Password", editTextPassword.getText().toString().trim());
                    jsonObject.accumulate("GcmRegID", "");
                    jsonObject.accumulate("AndroidAppID", AppID);
                } catch (Exception ignored) {
                }
                // Result code 1 sends the reply to the login branch of asyncResponse.
                AsyncRequest asyncRequest = new AsyncRequest(this, "Post", jsonObject.toString(), "Signing in..", 1);
                asyncRequest.execute("loginfirst");
            }
        });
        // Every third long press on the logo opens a hidden dialog for changing the API base URL
        findViewById(R.id.imageViewAKS).setOnLongClickListener(v -> {
            // The first two presses move inc from 0 to 1 and then to 2. The third press sees 2,
            // resets inc and builds the dialog.
            switch (inc) {
                case 2:
                    inc = 0;
                    final Dialog dialog = new Dialog(LoginActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Not cancelable, so the OK button is the only way to close the dialog.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.edit_api_dialog);
                    final EditText editText = dialog.findViewById(R.id.editTextApiUssd);
                    dialog.findViewById(R.id.buttonOK).setOnClickListener(view -> {
                        // The edit text's tag drives a two-step flow. With "1", a wrong passphrase
                        // closes the dialog, and the right one switches to URL entry pre-filled
                        // with the stored API value and sets "2". With "2", the typed URL is
                        // checked.
                        switch (editText.getTag().toString()) {
                            case "1":
                                if (editText.getText().toString().equals(getString(R.string.api_passphrase))) {
                                    editText.setHint("Enter Api");
                                    editText.setText(sqLite.getValues("API"));
                                    editText.setTag("2");
                                } else dialog.dismiss();
                                break;
                            case "2":
                                try {
                                    // A trailing slash is added when missing, so a URL ending in
                                    // /api becomes /api/ and relative endpoint names append
                                    // cleanly.
                                    String URL = editText.getText().toString() + (editText.getText().toString().endsWith("/") ? "" : "/");
                                    // The new URL is stored only when the check replies with
                                    // exactly "true". Any other reply keeps the dialog open so the
                                    // URL can be corrected.
                                    AsyncRequest asyncRequest = new AsyncRequest((Response, ResCode2) -> {
                                        if (Response.equals("true")) {
                                            sqLite.setValues("API", URL);
                                            Toast.makeText(this, "Success...", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(this, "URL not Working...", Toast.LENGTH_SHORT).show();
                                        }
                                    }, this, "GET", "", "Please Wait...", 1);
                                    // The check runs against the typed URL before anything is
                                    // saved.
                                    asyncRequest.execute(URL + "utility/checkapi");
                                } catch (Exception error) {
                                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                dialog.dismiss();
                                break;
                        }
                    });
                    dialog.show();
                    break;
                default:
                    inc += 1;
                    break;
            }
            return false;
        });
        // Sent on every creation with result code 2, so the app ID and version check are refreshed
        // before the user logs in.
        String myURL = "appversion?id=" + getPackageName();
        AsyncRequest asyncRequest2 = new AsyncRequest(this, "get", null, null, 2);
        asyncRequest2.execute(myURL);
    }

    /**
     * From API 23, collects whichever of the six listed permissions are not yet granted and
     * requests them together with request code 0. On older versions nothing is requested.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int callPhonePermission = checkSelfPermission(Manifest.permission.CALL_PHONE);
            int fineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            List<String> listPermissionsNeeded = new ArrayList<>();

            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CAMERA);
            }
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                requestPermissions(listPermissionsNeeded.toArray(new String[0]), 0);
            }
        }
    }

    @Override
    public void asyncResponse(String Response, int ResCode) {
        if (ResCode == 1) {
            try {
                JSONObject jobj = new JSONObject(Response);
                if (jobj.getBoolean("status")) {
                    // dataObject arrives as a string holding JSON, so it is parsed a second time.
                    // Its APILogin object is mapped onto Person by Gson.
                    JSONObject dataObject = new JSONObject(jobj.getString("dataObject"));
                    Gson gson = new Gson();
                    Person person = gson.fromJson(dataObject.getJSONObject("APILogin").toString(), Person.class);
                    if (person != null) {
                        Login(person);
                    } else {
                        Toast.makeText(LoginActivity.this, "Error in login", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A message containing the login-attempt warning is shown to the user as a
                    // plain invalid-credentials notice. Every other failure status is logged with
                    // the whole response and its message is shown in a toast.
                    if (jobj.getString("message").contains("5 invalid Login attempts will block your Login"))
                        Toast.makeText(this, "Invalid User Id or Password.", Toast.LENGTH_SHORT).show();
                    else {
                        Exception Ex = new Exception(Response);
                        new ExceptionHandler(this).caughtException(Ex);
                        Toast.makeText(LoginActivity.this, jobj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // When parsing fails, a response containing the server's generic error text shows
                // "Invalid Login", and anything else shows the exception message; both cases are
                // logged.
                if (Response.contains("An error has occurred.")) {
                    new ExceptionHandler(this).caughtException(e);
                    Toast.makeText(this, "Invalid Login", Toast.LENGTH_SHORT).show();
                } else {
                    new ExceptionHandler(this).caughtException(e);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (ResCode == 2) {
            // Handles the version reply. Only a true status stores the ID and runs the version
            // comparison, and exceptions are logged.
            try {
                JSONObject response = new JSONObject(Response);
                if (response.getBoolean("status")) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // optInt yields 0 when ID is missing, so 0 rather than -1 is stored and later
                    // sent as AndroidAppID.
                    editor.putInt("spnCalorieRange", jsonObject.optInt("ID"));
                    editor.apply();
                    AppUtility appUtility = new AppUtility(this);
                    appUtility.compareVersionCode(jsonObject.optInt("VersionCode"), jsonObject.optBoolean("ForceUpdate"), jsonObject.optString("WhatsNew"));
                }
            } catch (Exception ex) {
                new ExceptionHandler(this).caughtException(ex);
            }
        }
    }

    /**
     * Passes the login code, login type, primary contact and FirstTime true to PinActivity. The
     * clear-task flags plus finish() remove the login screen from the back stack.
     */
    private void Login(Person person) {
        Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra("EmployeeId", person.getLoginCode());
        intent.putExtra("UserType", person.getLoginType());
        intent.putExtra("Number", person.getPrimaryContact());
        intent.putExtra("FirstTime", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
