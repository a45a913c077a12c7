/*
 * Fetches a list of live classes once and shows it. When the screen is created it first works out
 * an IPv4 address for the device, then sends a single GET request. asyncResponse parses the JSON
 * reply into JoinLiveClass objects and gives them, with that address, to a new
 * JoinLiveClassListAdapter. A reply whose status is false hides the list and shows a toast. A
 * reply that fails to parse shows a toast chosen from the response text and leaves the list as it
 * was.
 */
package in.ac.brivozo.onlineliveclasses;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.ExceptionHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinLiveClassActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {

    private ListView listViewLiveClassList;
    /**
     * Replaced by a new adapter on every successful reply and never reused.
     */
    JoinLiveClassListAdapter joinLiveClassListAdapter;
    /**
     * Set once in onCreate, before the request is sent, so every adapter gets the same address.
     */
    String IP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_live_class);
        Toolbar topToolBar = findViewById(R.id.toolbarimage);
        setSupportActionBar(topToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Live Classes ");
        // Works out the address before apiCall, so IP is already set when a reply arrives.
        IP = getDeviceIpAddress();
        listViewLiveClassList = findViewById(R.id.listViewLiveClassList);
        // Sends the only request this screen makes; the list stays empty until asyncResponse
        // handles its reply.
        apiCall();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow behaves the same as the Back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Tries the Wi-Fi address first, then the first non-loopback IPv4 address of any interface,
     * and returns the fixed loopback text when both give null or empty.
     */
    private String getDeviceIpAddress() {
        // Try to get the Wi-Fi IP address first
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        String wifiAddress = null;
        // getNetworkInfo returns null on devices without a Wi-Fi network type; those go on to the
        // local network address.
        if (connManager != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            wifiAddress = getWifiIp();
        }

        // If Wi-Fi IP address is not available or not connected, try to get the local network IP
        if (TextUtils.isEmpty(wifiAddress)) {
            wifiAddress = getNetworkInterfaceIpAddress();
        }

        // If not connected to any network, return a default or placeholder IP address
        return TextUtils.isEmpty(wifiAddress) ? "127.0.0.1" : wifiAddress;
    }

    private String getWifiIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
                    + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
        }
        return null;
    }

    /**
     * Walks every interface in enumeration order and returns the first IPv4 address that is not
     * loopback. Any exception while listing them gives null, the same as finding none.
     */
    public String getNetworkInterfaceIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        String ipv4Address = address.getHostAddress();
                        if (!TextUtils.isEmpty(ipv4Address)) {
                            return ipv4Address;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private void apiCall() {
        // Sends no body. The last argument is the request code, and asyncResponse acts only on
        // code 1.
        AsyncRequest asyncRequest = new AsyncRequest(this, "GET", null, "Fetching Data", 1);
        asyncRequest.execute("onlineclass/joinliveclasslist");
    }

    @Override
    public void asyncResponse(String response, int requestCode) {
        // Expects a JSON object with a boolean "status" and a "data" array when status is true. A
        // missing key or a wrong type throws and falls into the catch below.
        if (requestCode == 1) {
            JSONObject mainObject;
            JSONArray details;
            try {
                // Rows are collected here and shown only after the whole array has parsed, so one
                // bad element discards them all.
                ArrayList<JoinLiveClass> joinLiveClassArrayList = new ArrayList<>();
                mainObject = new JSONObject(response);
                if (mainObject.getBoolean("status")) {
                    details = mainObject.getJSONArray("data");
                    JSONObject reportObject;
                    // Each element must have all five keys; for example, an element without
                    // "Total" throws, and no rows are shown.
                    for (int index = 0; index < details.length(); index++) {
                        reportObject = details.getJSONObject(index);
                        joinLiveClassArrayList.add(new JoinLiveClass(
                                reportObject.getString("BatchName"),
                                reportObject.getString("TimeFrom"),
                                reportObject.getString("TimeTo"),
                                reportObject.getString("CrsDurBatchAllotID"),
                                reportObject.getInt("Total")
                        ));
                    }

                    // A fresh adapter is built around the new list rather than the old one being
                    // refilled.
                    joinLiveClassListAdapter = new JoinLiveClassListAdapter(this, joinLiveClassArrayList, IP);
                    listViewLiveClassList.setAdapter(joinLiveClassListAdapter);
                    joinLiveClassListAdapter.notifyDataSetChanged();
                    listViewLiveClassList.setVisibility(View.VISIBLE);

                } else {
                    // With status false the old list is hidden, not emptied.
                    listViewLiveClassList.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(this, " Oops ! No Data Found ", Toast.LENGTH_LONG);
                    // The default toast view is a LinearLayout with a TextView as its first
                    // child; where text toasts have no view, the toast shows unstyled.
                    if (toast.getView() != null) {
                        toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
                        messageTextView.setPadding(30, 10, 10, 10);
                        messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    toast.setGravity(Gravity.BOTTOM, 10, 10);
                    toast.show();
                }
            }catch (Exception exception) {
                // Matches the raw response text, because a reply of this shape has no "status" key
                // and so throws.
                if (response.contains("{\"Message\":\"Data not found !\"}")) {
                    Toast toast = Toast.makeText(this, " Oops ! No Data Found ", Toast.LENGTH_LONG);
                    if (toast.getView() != null) {
                        toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
                        messageTextView.setPadding(30, 10, 10, 10);
                        messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    toast.setGravity(Gravity.BOTTOM, 10, 10);
                    toast.show();
                }else if (response.contains(getString(R.string.api))) {
                    Toast toast = Toast.makeText(this,"Server Connection Lost.Please try again ", Toast.LENGTH_LONG);
                    if (toast.getView() != null) {
                        toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                        LinearLayout linearLayout = (LinearLayout) toast.getView();
                        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
                        messageTextView.setPadding(30, 10, 10, 10);
                        messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    toast.setGravity(Gravity.BOTTOM,10,10);
                    toast.show();
                } else {
                    // Any other failure is shown as its message and also passed to
                    // ExceptionHandler.
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    ExceptionHandler exceptionHandler = new ExceptionHandler(this);
                    exceptionHandler.caughtException(exception);
                }
            }
        }
    }
}
