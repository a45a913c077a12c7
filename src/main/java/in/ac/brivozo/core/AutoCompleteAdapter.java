/*
 * Backs a filterable list of people fetched from the API for the typed text. The Filter calls
 * findNameValues for each constraint, and the published results replace resultList. getView then
 * shows each entry's name and, when present, its code. resultList is the shared state:
 * publishResults writes it and the adapter methods read it.
 */
package in.ac.brivozo.core;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.ac.brivozo.R;
import in.ac.brivozo.model.PersonList;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * The list is refilled in place and never reassigned, so the adapter methods always read the
     * latest published results.
     */
    private final ArrayList<PersonList> resultList = new ArrayList<>();
    private final String URL;

    public AutoCompleteAdapter(Context context,String URL) {
        this.context = context;
        this.URL=URL;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PersonList getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not follow a person when the results change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.autocomplete, parent, false);
        }
        ((TextView) view.findViewById(R.id.textViewName)).setText(getItem(position).getName());
        // A recycled row may still have the code hidden from an earlier item, so the else branch
        // must set it visible again.
        if(getItem(position).getCode()==null||getItem(position).getCode().equals(""))
            view.findViewById(R.id.textViewValue).setVisibility(View.GONE);
        else {
            ((TextView) view.findViewById(R.id.textViewValue)).setText(getItem(position).getCode());
            view.findViewById(R.id.textViewValue).setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    ArrayList<PersonList> Names = findNameValues(context, constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = Names;
                    filterResults.count = Names.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result leaves resultList as it was and only invalidates the view, so
                // the previous suggestions stay in the list.
                if (results != null && results.count > 0) {
                    ArrayList<? extends Object> filteredList = (ArrayList<? extends Object>) results.values;
                    resultList.clear();
                    // The instanceof check keeps only PersonList entries from the unchecked cast.
                    for (Object object : filteredList) {
                        if (object instanceof PersonList) {
                            resultList.add((PersonList) object);
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * The request URL is the stored "API" base, then the adapter's path, then the trimmed and
     * URI-encoded text; e.g. "  Ann Lee " is sent as "Ann%20Lee". Any failure leaves an empty
     * list, including a reply that is a JSON object rather than an array.
     */
    private ArrayList<PersonList> findNameValues(Context context, String name) {
        ArrayList<PersonList>  list = new ArrayList<>();

        try{
            SqLite db= new SqLite(context);
            String apiKey = db.getPerson().getApiKey();
            String MAC = AppUtility.getMac();
            String Serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            //call api to get Person List
            String url= db.getValues("API")+ URL +Uri.encode(name.trim());
            String apiResponse=Connection.getAPIResponse(url, apiKey, MAC, Serial);

            Type type = new TypeToken<ArrayList<PersonList>>() {}.getType();

            Gson gson = new Gson();

            // Gson yields null for an empty response, which is read as an empty list.
            list = gson.fromJson(apiResponse, type);
            if (list == null) list = new ArrayList<>();

        }
        catch (Exception ex){}

        return list;
    }
}
