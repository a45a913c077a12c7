/*
 * Supplies spinner rows for a list of key/value items, showing each item's value text in the
 * spinner layout, and finds an item's position by its string or integer key so a caller can
 * preselect it. The closed spinner uses a white, single-line row, while drop-down rows are plain.
 * Both kinds of row are inflated anew on every call instead of reusing convertView.
 */
package in.ac.brivozo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import in.ac.brivozo.R;
import in.ac.brivozo.model.SpinnerItem;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    private final Context mContext;
    private final List<SpinnerItem> mValues;

    public SpinnerAdapter(Context context, List<SpinnerItem> values) {
        super(context, R.layout.spinner, values);
        mContext = context;
        mValues = values;
    }

    /**
     * Case-insensitive search by string key that returns the first match, or 0 when nothing
     * matches, so a missing key selects the first item just as a match at position 0 would. For
     * keys "A" and "B", a lookup of "b" gives 1 and "c" gives 0.
     */
    public int getPos(String key) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getStringKey().equalsIgnoreCase(key)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search by integer key, with the same fallback to position 0.
     */
    public int getPos(int key) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getKey() == key) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mValues.size();
    }

    @Override
    public SpinnerItem getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The closed spinner view always comes from getCustomView, which ignores convertView.
        return getCustomView(position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.spinner, parent, false);
        TextView main_text = mySpinner.findViewById(R.id.textViewValue);
        main_text.setText(mValues.get(position).getValue());

        return mySpinner;
    }

    private View getCustomView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.spinner, parent, false);
        TextView main_text = mySpinner.findViewById(R.id.textViewValue);
        // The white background and single-line limit apply only to the selected-item view, not to
        // drop-down rows.
        mySpinner.findViewById(R.id.linearLayout).setBackgroundColor(Color.WHITE);
        main_text.setSingleLine(true);
        main_text.setMaxLines(1);
        main_text.setText(mValues.get(position).getValue());

        return mySpinner;
    }

}
