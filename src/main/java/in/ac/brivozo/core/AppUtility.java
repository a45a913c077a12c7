package in.ac.brivozo.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import in.ac.brivozo.LoginActivity;
import in.ac.brivozo.model.Person;

import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: device details, dates, the ASP code, the update dialog, logout
 * and calls.
 */
public class AppUtility {
    private final Context context;

    public AppUtility(Context context) {
        this.context = context;
    }

    /**
     * This device's details, sent with a login.
     */
    public JSONObject DeviceDetail() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.accumulate("DeviceName", Build.MODEL);
        jsonObject.accumulate("Manufacturer", Build.MANUFACTURER);
        jsonObject.accumulate("OSVersion", Build.VERSION.RELEASE);
        jsonObject.accumulate("MAC", getMac());
        // Sent under the key "Serial", but the value is the ANDROID_ID.
        jsonObject.accumulate("Serial", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        jsonObject.accumulate("AppVersion", versionCode());
        return jsonObject;
    }

    /**
     * Rewrites a date from one pattern to another; "" when it does not parse.
     */
    public static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe; a
            // null date or a bad pattern also ends in "".
            Date parsed = new SimpleDateFormat(fromPattern).parse(date);
            return new SimpleDateFormat(toPattern).format(parsed);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The 6-digit ASP code of an API key for the current 30-second step: HMAC-SHA1 of the step
     * number under the key, truncated as in RFC 4226.
     */
    public static int getCode(String apiKey) throws Exception {
        // One step is 30 s of wall-clock time, e.g. 95,000 ms gives step 3, so the code changes
        // every 30 s and phone and server must agree on the time.
        long step = System.currentTimeMillis() / 30000;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The step goes in as an 8-byte big-endian counter, the ByteBuffer default; another byte
        // order or width gives other codes.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last byte pick an offset of 0 to 15; with the 20-byte SHA-1
        // result, offset + 3 is at most 18, so the reads stay in range.
        int offset = hash[hash.length - 1] & 0xf;
        // The top bit is masked off so the 31-bit value is never negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Keeps the last six decimal digits, e.g. 1234567890 gives 567890; as an int, a code below
        // 100000 prints with fewer than six digits.
        return binary % 1000000;
    }

    public static Spanned getHTMLText(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // N and later take the explicit legacy mode; older releases only have the one-argument
            // form.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The Wi-Fi interface's hardware address, or "" when it cannot be read.
     */
    public static String getMac() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Only the interface named wlan0 counts, and only when it reports an address; the
                // first such interface is returned.
                if (networkInterface.getName().equalsIgnoreCase("wlan0") && address != null) {
                    StringBuilder builder = new StringBuilder();
                    for (byte b : address) {
                        // Bytes 0x02, 0x1A give "02:1A": every byte after the first gets a colon
                        // before it.
                        builder.append(builder.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    return builder.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Offers the update when the server's version code is newer than this app's. A forced update
     * leaves no way past the dialog.
     */
    public void compareVersionCode(int versionCode, boolean forceUpdate, String whatsNew) {
        // A server version equal to or older than this one shows nothing.
        if (versionCode <= versionCode()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Update Available");
        builder.setMessage(whatsNew);
        // Back and outside taps cannot close the dialog, so a forced update has no exit.
        builder.setCancelable(false);
        builder.setPositiveButton("Update", null);
        if (!forceUpdate) {
            builder.setNegativeButton("Later", (dialog, which) -> dialog.dismiss());
        }
        AlertDialog dialog = builder.show();
        // Set after show() so that the tap does not dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            // Needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // A forced update leaves the dialog up, so it is still there on return from the store.
            if (!forceUpdate) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes the stored person of this login code and opens the login screen.
     */
    public void Logout(String code, int appId) {
        Person person = new Person();
        person.setLoginCode(code);
        // Status 0 goes to every stored person, then this login code is deleted, so nobody stays
        // active.
        new SqLite(context).unActiveAndDeletePerson(0, person);
        Intent intent = new Intent(context, LoginActivity.class);
        // Clears the task so Back cannot reach screens of the old login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void makeCall(String number) {
        // With CALL_PHONE granted the call starts at once; without it the dialer opens with the
        // number filled in.
        String action = context.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        context.startActivity(new Intent(action, Uri.parse("tel:" + number.trim())));
    }

    private int versionCode() {
        try {
            // An unreadable version counts as 0, so any positive server version looks newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
