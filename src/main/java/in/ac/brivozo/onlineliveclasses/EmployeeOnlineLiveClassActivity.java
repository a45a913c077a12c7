/*
 * Shows a paged list of archived online class videos loaded from the server, filtered by a date
 * choice and a class name. When the search button is pressed, SetConditionForVideoDate turns the
 * spinner choice into a From/To date pair; a range choice instead has search() read the two date
 * fields. search() posts the page number, the dates and the class name as JSON through
 * AsyncRequest, tagging each request with an increasing number. asyncResponse applies only the
 * reply to the newest request and passes its rows to updateList, which replaces the list on page
 * 1, appends otherwise and advances page. Scrolling near the end, resuming the activity and the
 * adapter's unpublish callback all call search(), which sends nothing while boolScroll is false.
 */
package in.ac.brivozo.onlineliveclasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's unpublish listener, as the click listener for both date fields and as the
 * receiver of AsyncRequest replies, so all three flows share the paging and date fields below.
 */
public class EmployeeOnlineLiveClassActivity extends AppCompatActivity implements EmployeeOnlineLiveClassListAdapter.OnVideoUnPublishListener, View.OnClickListener, AsyncRequest.OnAsyncRequestComplete {

    private ListView listViewLiveClassList;

    /**
     * Next page to request. It starts at 1, is reset to 1 for a fresh search and is raised by
     * updateList once for every applied reply, including an empty one.
     */
    private int page = 1;
    ImageButton imageButtonSearch, imageButtonclear;

    String CrsSubjAllotCode, cloudapiurl, BatchName, dateChoice;
    EmployeeOnlineLiveClassListAdapter onlineLiveClassListAdapter;
    Spinner spinnerVideoDate;
    /**
     * Bounds sent with each request. A null value goes out as an empty string. A range choice
     * resets both to null until search() parses the two fields.
     */
    private Date FromDate, ToDate;
    /**
     * Gates search(). It is set on a successful response, a new search or by clear(), and dropped
     * when a response fails to parse, so scrolling stops requesting after an error.
     */
    private boolean boolScroll;
    /**
     * Number of the latest list request. Only its reply is applied, so page is still the page
     * that the reply was requested for.
     */
    private int latestRequest;
    LinearLayout linearLayoutDateRange, linearLayoutLink;
    EditText txtDateFrom, txtDateTo, editTextClassname;
    TextView textViewError, textViewtotal;
    int DailyTopicID = 0;
    /**
     * Holds the same trimmed spinner text as dateChoice. It stays null until the spinner reports a
     * selection, and search() only treats the choice as a range when it is non-null.
     */
    String spinnervideodatevalue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_online_live_class_uploading);

        Toolbar toolbar = findViewById(R.id.toolbarimage);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Online Class Archive Video");
        textViewtotal = findViewById(R.id.textViewtotal);
        editTextClassname = findViewById(R.id.editTextClassname);

        linearLayoutDateRange = findViewById(R.id.linearLayoutDateRange);
        linearLayoutLink = findViewById(R.id.linearLayoutLink);


        listViewLiveClassList = findViewById(R.id.listViewLiveClassList);
        listViewLiveClassList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastInScreen = listViewLiveClassList.getCount(); // number of items in the list
                // A request is made only when scrolling stops. Positions are zero-based, so with
                // 20 rows loaded a last visible position of 15 or more triggers search(). Several
                // stops near the end can send several requests, but only the newest reply is
                // applied.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (listViewLiveClassList.getLastVisiblePosition() >= lastInScreen - 5) {  // within five items of the end
                        search();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        onlineLiveClassListAdapter = new EmployeeOnlineLiveClassListAdapter(this, new ArrayList<>(), this);
        listViewLiveClassList.setAdapter(onlineLiveClassListAdapter);

        spinnerVideoDate = findViewById(R.id.spinnerVideoDate);
        spinnerVideoDate.setSelection(0);
        spinnerVideoDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking "Range" clears the stored dates and shows the date fields. Any other
                // choice only hides them, and its dates are worked out later, when the search
                // button runs SetConditionForVideoDate.
                dateChoice = spinnerVideoDate.getSelectedItem().toString().trim();
                spinnervideodatevalue = spinnerVideoDate.getSelectedItem().toString().trim();
                if (dateChoice.contains("Range")) {
                    FromDate = null;
                    ToDate = null;
                    linearLayoutDateRange.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutDateRange.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        txtDateTo = findViewById(R.id.txtDateTo);
        txtDateTo.setText(GetCurrentDate());
        txtDateTo.setOnClickListener(this);

        textViewError = findViewById(R.id.textViewError);

        txtDateFrom = findViewById(R.id.txtDateFrom);
        txtDateFrom.setText(GetCurrentDate());
        txtDateFrom.setOnClickListener(this);

        if (getIntent().hasExtra("cloudapiurl"))
            cloudapiurl = getIntent().getStringExtra("cloudapiurl");

        if (getIntent().hasExtra("dailytopicid")) {
            DailyTopicID = getIntent().getIntExtra("dailytopicid", 0);
        }
        if (getIntent().hasExtra("CrsSubjAllotCode"))
            CrsSubjAllotCode = getIntent().getStringExtra("CrsSubjAllotCode");

        imageButtonSearch = findViewById(R.id.imageButtonSearch);
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting page and re-arming boolScroll lets a new search send again after a
                // failed reply had stopped requests. Page 1 also makes the reply replace the
                // current rows.
                SetConditionForVideoDate(dateChoice);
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
        // Runs after both date fields were filled with today, so they start empty. It also sets
        // boolScroll, so the search() in onResume sends the first request.
        clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the activity reloads the first page with the current filters. It sends
        // nothing if a failed reply has left boolScroll false.
        page = 1;
        search();
    }


    /**
     * Sets FromDate and ToDate from the spinner text, keeping the current time of day. "Today"
     * spans now to 24 hours later, "Yesterday" puts both at the same instant one day back, "Week"
     * spans the last seven days, and "Month" runs from the first of this month to now. Text
     * matching no branch leaves the earlier dates in place.
     */
    private void SetConditionForVideoDate(String dateChoice) {
        Calendar calendar = Calendar.getInstance();
        linearLayoutDateRange.setVisibility(View.GONE);
        if (dateChoice.contains("Today")) {
            FromDate = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            ToDate = calendar.getTime();
        } else if (dateChoice.contains("Yesterday")) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            FromDate = calendar.getTime();
            ToDate = calendar.getTime();
        } else if (dateChoice.contains("Week")) {
            ToDate = calendar.getTime();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -7);
            FromDate = cal.getTime();
        } else if (dateChoice.contains("Month")) {
            ToDate = calendar.getTime();
            // Moves back to day 1 of the current month. On day 17 this adds -17 + 1 = -16 days.
            calendar.add(Calendar.DATE, -calendar.get(Calendar.DAY_OF_MONTH) + 1);
            FromDate = calendar.getTime();
        } else if (dateChoice.contains("Range")) {
            FromDate = null;
            ToDate = null;
            linearLayoutDateRange.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Uses the default locale, unlike the fixed locales used elsewhere in this class for parsing
     * and sending dates.
     */
    private String GetCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(c.getTime());
    }

    @Override
    public void onClick(View v) {
        // Both date fields register this activity as their click listener. Each opens its own
        // picker.
        switch (v.getId()) {
            case R.id.txtDateFrom:
                setDateFrom();
                break;
            case R.id.txtDateTo:
                setDateTo();
                break;
        }
    }

    private void setDateFrom() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this,
                (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                    // Day and month are written without zero padding, for example 5-2-yyyy.
                    // Parsing with dd-MM-yyyy still reads them, because SimpleDateFormat does not
                    // tie digit counts to pattern letters when fields are separated.
                    String date = selectedDay + "-" + (selectedMonth + 1) + "-" + selectedYear;
                    txtDateFrom.setText(date);
                    txtDateFrom.clearFocus();
                }, year, month, day);
        dialog.show();
    }

    private void setDateTo() {
        final Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this,
                (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                    String date = selectedDay + "-" + (selectedMonth + 1) + "-" + selectedYear;
                    txtDateTo.setText(date);
                    txtDateTo.clearFocus();
                }, year, month, day);
        try {
            // The To picker cannot go earlier than the From date when that field is filled, and
            // otherwise not earlier than now. An unparsable From text ends in a toast and the
            // picker is not shown.
            if (!txtDateFrom.getText().toString().equals("")) {
                Date firstDate = sdf.parse(txtDateFrom.getText().toString());
                calendar.setTime(firstDate);
                dialog.getDatePicker().setMinDate(firstDate.getTime());
            } else {
                dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            }
            txtDateTo.setError(null);
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dd-MM-yyyy text to yyyy-MM-dd. It returns null when the input cannot be parsed.
     */
    private String parseDateToYyyyMmDd(String time) {
        String inputPattern = "dd-MM-yyyy";
        String outputPattern = "yyyy-MM-dd";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.US);
        String str = null;
        try {
            str = outputFormat.format(inputFormat.parse(time));
        } catch (Exception ignored) {
        }
        return str;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void updateList(ArrayList<OnlineLiveClass> cloudVideoList) {
        // Page 1 means a fresh search, so earlier rows are dropped before the new ones are added.
        if (page == 1) {
            onlineLiveClassListAdapter.clear();
        }
        // Raised before adding, so a scroll after the page 1 reply asks for page 2. An empty reply
        // still advances the page.
        page++;
        onlineLiveClassListAdapter.addAll(cloudVideoList);
        onlineLiveClassListAdapter.notifyDataSetChanged();
    }

    @Override
    public void asyncResponse(String output, int taskCode) {
        // Only the reply to the latest list request sent by search() is handled here; a reply to an
        // earlier one still pending is dropped.
        if (taskCode == latestRequest && output != null) {
            try {
                JSONObject jsonObject = new JSONObject(output);
                boolean status = jsonObject.getBoolean("status");
                if (status) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Gson maps each element of the "data" array onto OnlineLiveClass through this
                    // generic list type. The "message" field is shown as the total count.
                    Type listType = new TypeToken<ArrayList<OnlineLiveClass>>() {
                    }.getType();
                    ArrayList<OnlineLiveClass> cloudList = new Gson().fromJson(jsonArray.toString(), listType);
                    boolScroll = true;
                    updateList(cloudList);
                    textViewError.setVisibility(View.GONE);
                    textViewtotal.setText(" Total Classes : " + jsonObject.getString("message"));
                    textViewtotal.setVisibility(View.VISIBLE);
                } else {
                    // A false status still goes through updateList. On page 1 this empties the
                    // list, and only an empty list shows the error.
                    updateList(new ArrayList<>());
                    textViewError.setText("No Record Found");
                    textViewError.setVisibility(onlineLiveClassListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
                    textViewtotal.setText(" Total Classes : " + jsonObject.getString("message"));
                    textViewtotal.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // On a failed parse, page 1 is emptied and boolScroll is dropped, so scrolling
                // sends no more requests until search or clear sets it again.
                updateList(new ArrayList<>());
                boolScroll = false;
                // This checks the raw reply text, not the exception. Any other failure is told
                // apart by whether the exception message contains the api string resource.
                if (output.contains("{\"Message\":\"Data not found !\"}")) {
                    @SuppressLint("ShowToast") Toast toast = Toast.makeText(this, " Oops !  No Data Found", Toast.LENGTH_LONG);
                    // When getView() returns null, the styling is skipped and only the gravity
                    // applies.
                    if (toast.getView() != null) {
                        toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                        LinearLayout group = (LinearLayout) toast.getView();
                        TextView messageTextView = (TextView) group.getChildAt(0);
                        messageTextView.setPadding(30, 10, 10, 10);
                        messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    toast.setGravity(Gravity.BOTTOM, 10, 10);
                    toast.show();
                } else {
                    if (Objects.requireNonNull(e.getMessage()).contains(getString(R.string.api))) {
                        @SuppressLint("ShowToast") Toast toast = Toast.makeText(this, " Server Connection Lost.Please try again ", Toast.LENGTH_LONG);
                        if (toast.getView() != null) {
                            toast.getView().setBackgroundResource(R.drawable.toast_blur_box_red);
                            LinearLayout group = (LinearLayout) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setPadding(30, 10, 10, 10);
                            messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        toast.setGravity(Gravity.BOTTOM, 10, 10);
                        toast.show();
                    } else {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private void search() {
        try {
            // Hides the keyboard before sending. When nothing has focus, a new View supplies the
            // window token, and any failure here is ignored so that the search still runs.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            if (inputMethodManager != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }

        if (boolScroll) {
            try {
                // The range rule only applies when both fields are filled. If either is empty, the
                // dates stay null from the range choice and go out as empty strings.
                if (spinnervideodatevalue != null && spinnervideodatevalue.contains("Range")) {
                    if (txtDateFrom.getText().toString().length() > 0 && txtDateTo.getText().toString().length() > 0) {
                        SimpleDateFormat formatF = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        FromDate = formatF.parse(txtDateFrom.getText().toString());
                        ToDate = formatF.parse(txtDateTo.getText().toString());
                        long days = Daybetween(txtDateFrom.getText().toString(), txtDateTo.getText().toString(), "dd-MM-yyyy");
                        // A From date 31 days before To gives 31 and is refused without sending. A
                        // gap of 30 days is allowed, and so is a negative gap.
                        if (days > 30) {
                            @SuppressLint("ShowToast") Toast toast = Toast.makeText(this, " Date should not be Greater than 30 days ", Toast.LENGTH_LONG);
                            if (toast.getView() != null) {
                                toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                                LinearLayout group = (LinearLayout) toast.getView();
                                TextView messageTextView = (TextView) group.getChildAt(0);
                                messageTextView.setPadding(30, 10, 10, 10);
                                messageTextView.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            toast.setGravity(Gravity.BOTTOM, 10, 10);
                            toast.show();
                            return;
                        }
                    }
                }

                JSONObject obj = new JSONObject();
                obj.accumulate("PageNum", page);
                // A missing date is sent as an empty string. Present dates go out as dd-MMM-yyyy with
                // English month names, unlike the dd-MM-yyyy used in the text fields.
                obj.accumulate("StartDate", FromDate == null ? "" : new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(FromDate));
                obj.accumulate("EndDate", ToDate == null ? "" : new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(ToDate));
                obj.accumulate("BatchName", editTextClassname.getText().toString().trim());
                // The counter is raised before sending, so this request's tag is the one
                // asyncResponse accepts. Only page 1 shows the "Please wait..." message.
                AsyncRequest request = new AsyncRequest(this, "post", obj.toString(), page == 1 ? "Please wait..." : null, ++latestRequest);
                request.execute("onlineclass/liveclassvideolist");

            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns the whole days from one date to the other, truncated toward zero. It is negative if
     * the second is earlier.
     */
    public long Daybetween(String from, String to, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);

        Date fromDate = null;
        Date toDate = null;
        try {
            fromDate = format.parse(from);
            toDate = format.parse(to);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If either string fails to parse, its date stays null after the stack trace is printed.
        long diff = toDate.getTime() - fromDate.getTime();

        // The divisor is 86,400,000 ms per day. A 36-hour gap gives 1.
        return diff / (24 * 60 * 60 * 1000);
    }

    private void clear() {
        // Re-arms requests and empties all three inputs. It leaves the spinner choice, the stored
        // dates and the current rows as they are.
        page = 1;
        boolScroll = true;
        txtDateFrom.getText().clear();
        txtDateTo.getText().clear();
        editTextClassname.getText().clear();
    }

    @Override
    public void onvideounpublish() {
        page = 1;
        search();
    }

}
