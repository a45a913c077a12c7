/*
 * Shows a list of online live classes for staff. Each row shows its number, batch name, class date
 * and video URL, and the publish date when the class is published. The adapter keeps the caller's
 * list by reference, so addAll and clear change that same list and then refresh the view. The play
 * button fetches the live-class URLs from the server and opens the publish screen with them and
 * the row's details. The unpublish button opens a dialog that requires a remark, sends the
 * unpublish request, and on success tells the owner through OnVideoUnPublishListener.
 */
package in.ac.brivozo.onlineliveclasses;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class EmployeeOnlineLiveClassListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * This is the list passed to the constructor, not a copy, so the caller and the adapter see
     * the same changes. Changes made outside addAll and clear show only after
     * notifyDataSetChanged.
     */
    private List<OnlineLiveClass> liveClasses;
    private Context context;

    /**
     * Called only after the server confirms an unpublish, so the owner can reload the list.
     */
    private OnVideoUnPublishListener onVideoUnPublishListener;

    EmployeeOnlineLiveClassListAdapter(Context context, List<OnlineLiveClass> liveClasses, OnVideoUnPublishListener onVideoUnPublishListener) {
        this.liveClasses = liveClasses;
        this.context = context;
        this.onVideoUnPublishListener = onVideoUnPublishListener;
    }

    /**
     * Appends to the shared list, then notifies so the ListView calls getCount and getView again.
     */
    public void addAll(Collection<? extends OnlineLiveClass> collection) {
        liveClasses.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list. The ListView then shows no rows, because getCount returns 0.
     */
    public void clear() {
        liveClasses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return liveClasses.size();
    }

    @Override
    public OnlineLiveClass getItem(int position) {
        return liveClasses.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled. A new row is inflated and its child views are looked up once and
        // stored in the tag. A reused row takes them from the tag, so every visibility and text
        // below must be set on both branches.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.employee_live_class_list, parent, false);

            holder.linearLayoutpublishdate = convertView.findViewById(R.id.linearLayoutpublishdate) ;
            holder.textViewdatepublish = convertView.findViewById(R.id.textViewdatepublish) ;
            holder.textposition = convertView.findViewById(R.id.textposition);
            holder.textViewvideoName = convertView.findViewById(R.id.textViewvideoName);
            holder.textViewdate = convertView.findViewById(R.id.textViewdate);
            holder.textViewvideourl = convertView.findViewById(R.id.textViewvideourl);

            holder.linearLayoutHeader = convertView.findViewById(R.id.linearLayoutHeader);
            holder.viewHeader = convertView.findViewById(R.id.viewHeader);
            holder.btnPlayLectireVideo = convertView.findViewById(R.id.btnPlayLectireVideo);
            holder.btnunpublish = convertView.findViewById(R.id.btnunpublish);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OnlineLiveClass liveClass = liveClasses.get(position);
        // Only published classes get an unpublish button. Setting GONE stops a recycled row from
        // keeping the button of a published item.
        if (liveClass.isPublish()) {
            holder.btnunpublish.setVisibility(View.VISIBLE);
        } else {
            holder.btnunpublish.setVisibility(View.GONE);
        }

        // The column header shows only above the first row. Position 0 shows it, and every later
        // position hides it.
        if (position == 0) {
            holder.linearLayoutHeader.setVisibility(View.VISIBLE);
            holder.viewHeader.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayoutHeader.setVisibility(View.GONE);
            holder.viewHeader.setVisibility(View.GONE);
        }

        // The sum is worked out before the string joins, so position 0 gives "1." and position 4
        // gives "5.".
        holder.textposition.setText((position) + 1 + ".");
        // Reformats the server timestamp from the ISO-style pattern into a day, short month, year
        // and 12-hour time with AM/PM.
        String strDate = AppUtility.convertDate(liveClass.getClassDate(), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy hh:mm aa");

        // The batch name and video URL are trimmed, so both must be non-null.
        holder.textViewvideoName.setText(String.format(" : %s", liveClass.getBatchName().trim()));
        holder.textViewdate.setText(String.format(" : %s", strDate));
        holder.textViewvideourl.setText(String.format(" : %s", liveClass.getVideoUrl().trim()));
        if (liveClass.isPublish()) {

            // When published but with no publish date, the date row is hidden, so a recycled row
            // never keeps showing the previous item's date.
            if (liveClass.getPublishedOn() != null) 
            {
                String strDate1 = AppUtility.convertDate(liveClass.getPublishedOn(), "yyyy-MM-dd'T'HH:mm:ss",
                        "dd-MMM-yyyy hh:mm aa");
                holder.textViewdatepublish.setText(String.format(" : %s", strDate1));
                holder.linearLayoutpublishdate.setVisibility(View.VISIBLE);
            } else {
                holder.linearLayoutpublishdate.setVisibility(View.GONE);
            }
        } else {
            holder.linearLayoutpublishdate.setVisibility(View.GONE);
        }

        // Every bind sets a new listener that captures this row's liveClass. A recycled view
        // therefore never plays the previous item's class.
        holder.btnPlayLectireVideo.setOnClickListener(v -> {
            AsyncRequest request = new AsyncRequest((result, requestCode) -> {
                try {
                    // A response that is not JSON, or has no "status" or "dataObject", goes to the
                    // catch block below.
                    JSONObject jObject = new JSONObject(result);


                    // When status is false, nothing is opened and no message is shown.
                    if (jObject.getBoolean("status")) {
                        JSONObject jdata = jObject.getJSONObject("dataObject");
                        // Passes the two URLs from the server together with this row's class
                        // details. The keys must match the names the publish activity reads.
                        Intent intent = new Intent(context, EmployeeOnlineLiveClassVideoPublishActivity.class);
                        intent.putExtra("liveclassurl", jdata.getString("liveclassurl"));
                        intent.putExtra("liveclassurlbackup", jdata.getString("liveclassurlbackup"));
                        intent.putExtra("videourl", liveClass.getVideoUrl());

                        intent.putExtra("videodate", liveClass.getClassDate());
                        intent.putExtra("batchName", liveClass.getBatchName());
                        intent.putExtra("LiveClassID", liveClass.getId());
                        intent.putExtra("VideoPublishID", liveClass.getVideoPublishID());
                        intent.putExtra("StartFrom", liveClass.getStartFrom());
                        intent.putExtra("EndTo", liveClass.getEndTo());
                        intent.putExtra("VideoDuration", liveClass.getVideoDuration());
                        intent.putExtra("VideoName", liveClass.getName());
                        context.startActivity(intent);


                    }
                } catch (Exception e) {
                    // Picks the message by matching the raw response text. A specific not-found
                    // body gives "Data not found", and a match on the host string gives a
                    // connection message. Anything else shows the exception message.
                    if (result.contains("{\"Message\":\"Data not found !\"}")) {
                        Toast.makeText(context, "Data not found", Toast.LENGTH_LONG).show();
                    } else if (result.contains("portal.campus.example")) {
                        Toast.makeText(context, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }, context, "Get", null, null, 9);
            request.execute("onlineclass/liveclassurl");
        });

        // Unpublishes by the row's VideoPublishID, not by its LiveClassID.
        holder.btnunpublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unpublish(liveClass.getVideoPublishID());
            }
        });
        return convertView;
    }

    public void onClick(View view) {

    }

    /**
     * Holds the child views found once per inflated row, so getView does not call findViewById on
     * every bind.
     */
    public static class ViewHolder {
        LinearLayout linearLayoutHeader, linearLayoutpublishdate;
        View viewHeader;
        TextView textposition, textViewdatepublish;
        TextView textViewdate;
        TextView textViewvideourl;
        TextView textViewvideoName;
        ImageButton btnPlayLectireVideo, btnunpublish;
    }

    /**
     * Builds a dialog that cannot be cancelled, with a remark field. The request is sent only when
     * the remark is non-empty. The dialog closes on success or on Cancel.
     */
    private void unpublish(String VideoPublishID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(context));
        builder.setTitle("Unpublished Video");
        LayoutInflater layoutInflaterAndroid = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This layout only gives layout parameters during inflation. With attachToRoot false, the
        // dialog view is not added to it.
        final LinearLayout linearLayout = new LinearLayout(context);
        View dialogView = layoutInflaterAndroid.
                inflate(R.layout.video_unpublish_dialog, linearLayout, false);
        EditText input = dialogView.findViewById(R.id.editTextRemark);
        builder.setPositiveButton("UnPublish", null); //Set to null. We override the onclick
        builder.setNegativeButton("Cancel",null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();


        alertDialog.setCancelable(false);
        // getButton returns the buttons only after show. Setting the click listener here replaces
        // the default one, so a press with an empty remark leaves the dialog open.
        alertDialog.show();

        Button unpublish = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        unpublish.setOnClickListener(v -> {
            // Only an exactly empty remark is refused. A remark of just spaces, such as " ",
            // passes and is sent.
            if (!input.getText().toString().equals("")) {
                // Hides the keyboard before the request runs.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                AsyncRequest request = new AsyncRequest((result, requestCode) -> {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        // The success toast, the listener and the dismiss run only when status is
                        // true. Otherwise the dialog stays open and the remark can be sent again.
                        if (jObject.getBoolean("status")) {
                            Toast toast = Toast.makeText(context, " Video UnPublished successfully ", Toast.LENGTH_LONG);
                            // Styles the default view, a LinearLayout with the text as first
                            // child; where text toasts have no view, the toast shows unstyled.
                            if (toast.getView() != null) {
                                toast.getView().setBackgroundResource(R.drawable.toast_blur_box_green);
                                TextView text = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
                                text.setPadding(30, 10, 10, 10);
                                text.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            toast.setGravity(Gravity.BOTTOM, 10, 10);
                            toast.show();

                            // The owner is told before the dialog is dismissed, so it can reload
                            // while the dialog is still open.
                            onVideoUnPublishListener.onvideounpublish();
                            alertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        // Uses the same fallback as the play button, but the host text to match
                        // comes from a string resource.
                        if (result.contains("{\"Message\":\"Data not found !\"}")) {
                            Toast.makeText(context, "Data not found", Toast.LENGTH_LONG).show();
                        } else if (result.contains(context.getString(R.string.api))) {
                            Toast.makeText(context, "Server Connection Lost.Please try again", Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, context, "Get", null, "", 3);

                // The remark is encoded for the query string, so characters like '&', '#' or
                // spaces reach the server as typed.
                request.execute("onlineclass/unpublishliveclass?VideoPublishID=" + VideoPublishID + "&UnpublishRemark="+Uri.encode(input.getText().toString()));

            }
            else {
                // Empty remark: only a styled reminder is shown, and the dialog stays open.
                Toast toast = Toast.makeText(context, " Please Enter Remark ", Toast.LENGTH_LONG);
                if (toast.getView() != null) {
                    toast.getView().setBackgroundResource(R.drawable.toast_blur_box_blue);
                    TextView text = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
                    text.setPadding(30, 10, 10, 10);
                    text.setTypeface(Typeface.DEFAULT_BOLD);
                }
                toast.setGravity(Gravity.BOTTOM, 10, 10);
                toast.show();
            }
        });

        // Cancel only dismisses the dialog and sends no request.
        Button cancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * Callback to the owner when a video is unpublished, so the list can be refreshed.
     */
    public interface OnVideoUnPublishListener
    {
        void onvideounpublish();
    }
}
