/*
 * Binds one row per scheduled live class, showing the batch, the time range and, for login type
 * "E", a total, with a section header above the first row only. getView reads the login type from
 * the stored SqLite person record. It turns the class start and end into epoch milliseconds and
 * compares them with the current minute. That comparison sets the join button's colour and decides
 * what a tap does. A tap before the join window or after the end shows a toast; inside the window
 * it sends a GET request and opens the URL that comes back. The field Ismoderator is written on
 * every bind and read when the request is built.
 */
package in.ac.brivozo.onlineliveclasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class JoinLiveClassListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Held by reference, not copied, so addAll and clear change the caller's list as well.
     */
    private List<JoinLiveClass> joinLiveClasses;
    String IP;
    /**
     * Set to 1 for login type "E" and 0 otherwise on each getView call. Every row reads the same
     * login type, so all rows leave the same value, and the tap lambda reads it when the request
     * is built.
     */
    int Ismoderator;

    JoinLiveClassListAdapter(Context context, List<JoinLiveClass> joinLiveClasses, String IP) {
        this.joinLiveClasses = joinLiveClasses;
        this.context = context;
        this.IP = IP;
    }

    /**
     * notifyDataSetChanged makes the attached list view bind its rows again with the new contents.
     */
    public void addAll(Collection<? extends JoinLiveClass> collection) {
        joinLiveClasses.addAll(collection);
        notifyDataSetChanged();
    }

    public void clear() {
        joinLiveClasses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return joinLiveClasses.size();
    }

    @Override
    public JoinLiveClass getItem(int position) {
        return joinLiveClasses.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates the row layout only when no recycled view is offered and stores the looked-up
        // children in a ViewHolder tag. A recycled row reuses the tag and skips the findViewById
        // calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.join_live_class_list_admin, parent, false);
            holder.textposition = convertView.findViewById(R.id.textposition);
            holder.textViewBatchName = convertView.findViewById(R.id.textViewBatchName);
            holder.textViewTotal = convertView.findViewById(R.id.textViewTotal);
            holder.textViewdate = convertView.findViewById(R.id.textViewdate);
            holder.textviewheadername = convertView.findViewById(R.id.textviewheadername);
            holder.linearLayouttotal = convertView.findViewById(R.id.linearLayoutTotal);
            holder.linearLayoutHeader = convertView.findViewById(R.id.linearLayoutHeader);
            holder.viewHeader = convertView.findViewById(R.id.viewHeader);
            holder.btnjoinclass = convertView.findViewById(R.id.btnjoinclass);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final JoinLiveClass liveClass = getItem(position);
        SqLite sqLite = new SqLite(context);
        // Read again on every bind; "E" selects the staff behaviour: the early join, the visible
        // total and moderator flag 1.
        final String loginType = String.valueOf(sqLite.getPerson().getLoginType());
        // A recycled view may have been row 0 before, so visibility is set in both branches.
        if (position == 0) {
            holder.linearLayoutHeader.setVisibility(View.VISIBLE);
            holder.viewHeader.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayoutHeader.setVisibility(View.GONE);
            holder.viewHeader.setVisibility(View.GONE);
        }
        holder.textposition.setText((position + 1) + ".");

        // The five strings come from the same server format. The "MM/dd/yyyy hh:mm aa" forms exist
        // only to be parsed back into milliseconds below.
        String date = AppUtility.convertDate(liveClass.getTimeFrom(), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy");
        String starttime = AppUtility.convertDate(liveClass.getTimeFrom(), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa");
        final String endtime = AppUtility.convertDate(liveClass.getTimeTo(), "yyyy-MM-dd'T'HH:mm:ss", "hh:mm aa");
        final String starttimeandate = AppUtility.convertDate(liveClass.getTimeFrom(), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy hh:mm aa");
        final String endtimeandate = AppUtility.convertDate(liveClass.getTimeTo(), "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy hh:mm aa");
        // Stays 0 if parsing fails, and with a start of 0 the "not yet started" test below can
        // never hold.
        Long expirestartTimeInMillis = 0L;
        if (loginType.equals("E")) {
            Ismoderator = 1;
            // staff may join ten minutes before the scheduled start
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
            try {
                Date mDate = sdf.parse(starttimeandate);
                Calendar cal = Calendar.getInstance();
                cal.setTime(mDate);
                // Example: a 10:00 AM start gives an early-join time of 09:50 AM. Formatting and
                // parsing again keeps only whole minutes.
                cal.add(Calendar.MINUTE, -10);
                String mDate2 = sdf.format(cal.getTime());
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
                Date date1 = sdf2.parse(mDate2);
                expirestartTimeInMillis = date1.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            Ismoderator = 0;
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");

            try {
                // Non-staff rows use the scheduled start itself as the earliest moment they can
                // join.
                Date date1 = sdf.parse(starttimeandate);
                expirestartTimeInMillis = date1.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Formatting now to the minute and parsing it back drops seconds and milliseconds. So
        // 09:49:59 compares as 09:49 against start and end values that are also whole minutes.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm aa");
        String currentDateTime = sdf.format(cal.getTime());
        Long currentDateTimeInMillis = 0L;
        try {
            Date date1 = sdf.parse(currentDateTime);
            currentDateTimeInMillis = date1.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If the end fails to parse it stays 0, which is below any current time, so the row falls
        // into the "over" case.
        Long expireendDate = 0L;
        String endTimeTo = endtimeandate;
        SimpleDateFormat sdfend = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        try {
            Date endDate = sdfend.parse(endTimeTo);
            expireendDate = endDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        holder.textViewBatchName.setText(String.format(" : %s", liveClass.getBatchName().trim()));
        holder.textViewdate.setText(String.format(" : %s", starttime + " - " + endtime));
        holder.textviewheadername.setText("Scheduled Class Detail of : " + date);
        if (loginType.equals("E")) {
            holder.textViewTotal.setText(String.format(" : %s", liveClass.getTotal()));
            holder.linearLayouttotal.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayouttotal.setVisibility(View.GONE);
        }
        // Gray before the earliest join time or after the end, green otherwise, with both bounds
        // inclusive. Example: staff, 10:00 AM start: at 09:50 AM, 09:50 > 09:50 is false and the
        // end has not passed, so the button is green.
        if (expirestartTimeInMillis > currentDateTimeInMillis) {
            holder.btnjoinclass.setImageResource(R.drawable.ic_video_gray);

        }
        else if (expireendDate < currentDateTimeInMillis) {
            holder.btnjoinclass.setImageResource(R.drawable.ic_video_gray);
        }
        else
        {
            holder.btnjoinclass.setImageResource(R.drawable.ic_video_green);
        }



        // The lambda needs effectively final copies. These times are fixed when the row is bound,
        // so a tap is judged by the clock at bind time until the row is bound again.
        final long finalExpirestartTimeInMillis = expirestartTimeInMillis;
        final Long finalCurrentDateTimeInMillis = currentDateTimeInMillis;
        final Long finalExpireenddate = expireendDate;
        holder.btnjoinclass.setOnClickListener(v -> {
            if (finalExpirestartTimeInMillis > finalCurrentDateTimeInMillis) {
                Toast toast = Toast.makeText(context, "Online Class Scheduled to Start from " + starttime, Toast.LENGTH_LONG);
                View view = toast.getView();

                // getView may return null for text toasts on newer platform versions, and then the
                // default look is kept. The cast assumes the default toast layout holds its text
                // as the first child.
                if (view != null) {
                    view.setBackgroundResource(R.drawable.toast_blur_box_blue);

                    TextView text = ((TextView) ((LinearLayout) toast.getView()).getChildAt(0));
                    text.setPadding(30, 10, 10, 10);
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                }


                toast.setGravity(Gravity.BOTTOM, 10, 10);
                toast.show();
            } else if (finalExpireenddate < finalCurrentDateTimeInMillis) {
                Toast toast = Toast.makeText(context, "Online Class over @ : " + endtime, Toast.LENGTH_LONG);
                View view = toast.getView();

                if (view != null) {
                    view.setBackgroundResource(R.drawable.toast_blur_box_blue);
                    TextView text = ((TextView) ((LinearLayout) toast.getView()).getChildAt(0));
                    text.setPadding(30, 10, 10, 10);
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                }


                toast.setGravity(Gravity.BOTTOM, 10, 10);
                toast.show();
            } else {
                // The path carries the URL-encoded batch name, the IP given to the constructor,
                // the allotment id and the Ismoderator field as read at tap time.
                new AsyncRequest((String response, int requestCode) -> {
                    try {
                        JSONObject reader = new JSONObject(response);
                        // A true status means "message" holds the class URL. A false status does
                        // nothing at all.
                        if (reader.getBoolean("status")) {
                            String url = reader.getString("message");
                            // A browser-specific scheme is tried first. If no activity resolves
                            // it, the intent falls back to the plain URL.
                            Uri webpage = Uri.parse("googlechrome://navigate?url=" + url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(context.getPackageManager()) == null) {
                                intent.setData(Uri.parse(url));
                            }
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        // Reached when the response is not the expected JSON or opening the URL
                        // throws. Known response fragments choose a fixed message; otherwise the
                        // exception text is shown.
                        if (response.contains("{\"Message\":\"Data not found !\"}"))
                            Toast.makeText(context, "Data not found", Toast.LENGTH_LONG).show();
                        else if (response.contains("portal.university.example"))
                            Toast.makeText(context, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, context, "Get", null, null, 9).execute(new String[]{"onlineclass/startonlineteachingclass?RoomName=" + Uri.encode(liveClass.getBatchName()) + "&IP=" + IP + "&crsDurBatchAllotID=" + liveClass.getCrsDurBatchAllotID() + "&isModerator=" + Ismoderator});

            }


        });

        return convertView;
    }

    @Override
    public void onClick(View v) {

    }

    public static class ViewHolder {
        TextView textViewBatchName;
        TextView textViewTotal;
        TextView textViewdate;
        TextView textposition;
        TextView textviewheadername;
        LinearLayout linearLayouttotal;
        LinearLayout linearLayoutHeader;
        View viewHeader;
        ImageButton btnjoinclass;

    }


}
