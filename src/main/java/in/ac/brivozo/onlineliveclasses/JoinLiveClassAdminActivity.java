/*
 * Lets an admin page through live classes filtered by a spinner status and a batch name. The
 * search button and the end-of-list scroll listener both call search, which posts the page number,
 * status and name and numbers each request. asyncResponse applies only the reply to the newest
 * request: Gson turns its data array into JoinLiveClassAdmin rows, and updateList appends them and
 * moves page on. The fields page, boolScroll and latestRequest are shared by these paths and keep
 * paging in order. The device IPv4 address is worked out once and given to the single adapter.
 */
package in.ac.brivozo.onlineliveclasses;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AsyncRequest;

import java.lang.reflect.Type;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinLiveClassAdminActivity extends AppCompatActivity implements AsyncRequest.OnAsyncRequestComplete {

    /**
     * The 1-based page that the next search asks for; updateList adds one after each applied
     * reply.
     */
    private int page = 1;
    /**
     * Gates search(). It is false after a failed response, so scrolling sends no more requests
     * until a new success, a new search or clear() sets it back to true.
     */
    private boolean boolScroll;
    /**
     * Number of the latest page request. Only its reply is applied, so page is still the page
     * that the reply was requested for.
     */
    private int latestRequest;
    private ListView listViewLiveClassList;
    TextView textViewtotal;
    Spinner spinnerVideoclass;
    EditText editTextClassname;
    JoinLiveClassListAdminAdapter joinLiveClassListAdminAdapter;
    ImageButton imageButtonSearch,imageButtonclear;
    /**
     * The spinner's selected item id, sent as Status. It stays at its default 0 until the
     * selection listener runs.
     */
    long classstatus;
    /**
     * Computed once in onCreate, before the adapter is built.
     */
    String IP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_live_class_admin);
        Toolbar topToolBar = findViewById(R.id.toolbarimage);
        setSupportActionBar(topToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Live Classes");
        IP = getDeviceIpAddress();
        textViewtotal = findViewById(R.id.textViewtotal);
        spinnerVideoclass = findViewById(R.id.spinnerVideoclass);
        editTextClassname = findViewById(R.id.editTextClassname);
        listViewLiveClassList = findViewById(R.id.listViewLiveClassList);
        listViewLiveClassList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last visible row within five of the end, the next
                // page is requested. For example, with 20 rows and row 15 last visible, 15 >= 20 -
                // 5, so search runs.
                int threshold = 5;
                int count = listViewLiveClassList.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listViewLiveClassList.getLastVisiblePosition() >= count - threshold) {
                        search();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // One adapter for the life of the screen; updateList clears and refills it instead of
        // replacing it.
        joinLiveClassListAdminAdapter = new JoinLiveClassListAdminAdapter(this, new ArrayList<JoinLiveClassAdmin>(), IP);
        listViewLiveClassList.setAdapter(joinLiveClassListAdminAdapter);
        spinnerVideoclass.setSelection(0);
        spinnerVideoclass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only stores the choice; nothing is fetched until the next search.
                classstatus = spinnerVideoclass.getSelectedItemId();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        imageButtonSearch = findViewById(R.id.imageButtonSearch);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting at page 1 makes updateList clear the old results, and a new search
                // is sent even after a failed response.
                page = 1;
                boolScroll = true;
                search();
            }
        });
        imageButtonclear = findViewById(R.id.imageButtonclear);
        imageButtonclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        // Sets the paging state for a first search but sends no request, so the list stays empty
        // until the user searches.
        clear();
    }
    /**
     * Same order as in the student screen: the Wi-Fi address, then the first non-loopback IPv4
     * interface address, then the loopback text.
     */
    private String getDeviceIpAddress() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String wifiAddress = null;
        // getNetworkInfo may return null on devices without a Wi-Fi network type; those go on to
        // the local network address.
        if (connManager != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            wifiAddress = getWifiIp();
        }
        if (TextUtils.isEmpty(wifiAddress)) {
            wifiAddress = getNetworkInterfaceIpAddress();
        }
        return TextUtils.isEmpty(wifiAddress) ? "127.0.0.1" : wifiAddress;
    }

    private String getWifiIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) +
                    "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
        }
        return null;
    }
    /**
     * Returns the first IPv4 address, in enumeration order, that is not loopback. Any exception
     * gives null.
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
        } catch (Exception ignore) {

        }
        return null;
    }
    /**
     * Resets paging and the name filter but keeps the shown rows and the spinner; the next reply
     * to page 1 clears the rows in updateList.
     */
    private void clear() {
        page = 1;
        boolScroll = true;
        editTextClassname.getText().clear();
    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Runs for every applied reply, even an empty one, so page always moves on. For example, a
     * page-1 reply with 10 rows replaces the list with those 10 rows and sets page to 2 for the
     * next scroll.
     */
    private void updateList(ArrayList<JoinLiveClassAdmin> liveClasses) {
        if (page == 1)
            joinLiveClassListAdminAdapter.clear();
        page = page + 1;
        joinLiveClassListAdminAdapter.addAll(liveClasses);
        joinLiveClassListAdminAdapter.notifyDataSetChanged();
    }

    @Override
    public void asyncResponse(String response, int requestCode) {
        // Only the reply to the latest request that search() sent is handled, so a page requested
        // twice is added once; a null response is ignored and page does not change.
        if (requestCode == latestRequest) {
            if (response != null) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    if (mainObject.getBoolean("status")) {
                        JSONArray details = mainObject.getJSONArray("data");
                        // The anonymous TypeToken subclass keeps the element type, which the
                        // ArrayList class alone loses at run time.
                        Type type = new TypeToken<ArrayList<JoinLiveClassAdmin>>() {
                        }.getType();
                        ArrayList<JoinLiveClassAdmin> liveClasses = new Gson().fromJson(details.toString(), type);
                        boolScroll = true;
                        updateList(liveClasses);
                        // The reply's message text is shown as the total count.
                        textViewtotal.setText(" Total Classes : "+mainObject.getString("message"));
                        textViewtotal.setVisibility(View.VISIBLE);

                    } else {
                        // A false status still goes through updateList, so page 1 empties the list
                        // and page advances. boolScroll is left as it is, so scrolling keeps
                        // asking for later pages.
                        updateList(new ArrayList<JoinLiveClassAdmin>());
                        textViewtotal.setText(" Total Classes : "+mainObject.getString("message"));
                        textViewtotal.setVisibility(View.VISIBLE);
                    }
                } catch (Exception exception) {
                    // Kept before updateList increments page, so the toast can tell a first page
                    // from a later one.
                    int requestedPage = page;
                    updateList(new ArrayList<JoinLiveClassAdmin>());
                    // Stops scroll-driven requests until a search button press or clear() allows
                    // them again.
                    boolScroll = false;
                    if (response.contains("{\"Message\":\"Data not found !\"}")) {
                        // The same server text means there are no results on page 1 and that the
                        // end of the list was reached on later pages.
                        if (requestedPage == 1) {
                            Toast.makeText(JoinLiveClassAdminActivity.this, "Data not found", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(JoinLiveClassAdminActivity.this, "No More Data", Toast.LENGTH_LONG).show();
                        }
                    }else if (Objects.requireNonNull(exception.getMessage()).contains(getString(R.string.api))) {
                        Toast.makeText(this, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    /**
     * Hides the soft keyboard before sending anything. With no focused view it uses a new,
     * unattached View, and any failure while hiding is ignored.
     */
    private void search() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v;
            if (getCurrentFocus() == null) {
                v = new View(this);
            } else {
                v = getCurrentFocus();
            }
            Objects.requireNonNull(imm).hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {

        }
        if (boolScroll) {
            try {
                JSONObject json = new JSONObject();
                // On a fresh object accumulate stores each key once, the same as put.
                json.accumulate("PageIndex", page);
                json.accumulate("Status", classstatus);
                json.accumulate("BatchName", editTextClassname.getText().toString().trim());
                String progress = null;
                AsyncRequest asyncRequest;
                // Only the first page passes a progress text; later pages pass null.
                if (page == 1)
                    progress = "Please wait...";
                // The pre-increment gives every request a new number, so replies to earlier
                // requests no longer match latestRequest in asyncResponse.
                asyncRequest = new AsyncRequest(JoinLiveClassAdminActivity.this, "post", json.toString(), progress, ++latestRequest);
                asyncRequest.execute("onlineclass/joinlivveclasslistforadmin");
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
