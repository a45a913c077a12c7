/*
 * Shows people as rows with name, login code, a role label, an active marker and a round profile
 * picture, and reports a tapped person to the listener. The list passed in is held directly, not
 * copied, so whoever owns it controls the rows. Each bind fills every child view, falling back to
 * a bundled placeholder picture whenever the stored image is missing, not valid Base64 or not a
 * decodable bitmap.
 */
package in.ac.brivozo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.hdodenhof.circleimageview.CircleImageView;

import in.ac.brivozo.R;
import in.ac.brivozo.model.Person;

import java.util.List;

public class PersonAdapter extends BaseAdapter {

    /**
     * Shared with the caller rather than copied, so its size and order are whatever the caller's
     * list holds at bind time.
     */
    private final List<Person> persons;
    private final OnPersonClickListener onClickListenerPerson;

    public interface OnPersonClickListener {
        void onClickPerson(Person person);
    }

    static class ViewHolder {
        TextView textViewName, textViewCode, textViewType, textViewActive;
        CircleImageView circleImageView;
    }

    public PersonAdapter(List<Person> persons, OnPersonClickListener onClickListenerPerson) {
        this.onClickListenerPerson = onClickListenerPerson;
        this.persons = persons;
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Person getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        final Person person = persons.get(position);

        if (view == null) {

            viewHolder = new ViewHolder();

            // The inflater comes from the parent's context, since this adapter keeps no context of
            // its own.
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.person, parent, false);
            viewHolder.circleImageView = view.findViewById(R.id.circleImageView);
            viewHolder.textViewActive = view.findViewById(R.id.textViewActive);
            viewHolder.textViewName = view.findViewById(R.id.textViewName);
            viewHolder.textViewType = view.findViewById(R.id.textViewType);
            viewHolder.textViewCode = view.findViewById(R.id.textViewCode);
            view.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) view.getTag();

        viewHolder.textViewName.setText(person.getUserName().trim());
        // Maps the login type character: 'S' gives Student, 'P' gives Parent, and any other value,
        // for example 'E' or 'X', gives Employee.
        viewHolder.textViewType.setText(person.getLoginType() == 'S' ? "Student" : (person.getLoginType() == 'P' ? "Parent" : "Employee"));
        viewHolder.textViewCode.setText(person.getLoginCode().trim());

        // GONE rather than INVISIBLE removes the marker's space for inactive people, and setting
        // visibility both ways keeps a recycled row from showing a stale marker.
        if (person.getStatus())
            viewHolder.textViewActive.setVisibility(View.VISIBLE);
        else
            viewHolder.textViewActive.setVisibility(View.GONE);

        try {
            final String strImage = person.getImage();

            // A null or empty string skips decoding and shows the placeholder.
            if (strImage == null || strImage.equals(""))
                viewHolder.circleImageView.setImageResource(R.drawable.ic_profile_picture);
            else {
                // The text is decoded as Base64 into raw image bytes; malformed Base64 throws and
                // lands in the catch below.
                final byte[] imageBytes = Base64.decode(person.getImage().getBytes(), Base64.DEFAULT);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // decodeByteArray returns null when the bytes are not a recognisable image, which
                // also falls back to the placeholder.
                if (bitmap == null)
                    viewHolder.circleImageView.setImageResource(R.drawable.ic_profile_picture);
                else
                    viewHolder.circleImageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            viewHolder.circleImageView.setImageResource(R.drawable.ic_profile_picture);
        }

        // Rebinding the listener each time makes a reused row report the person it now shows.
        view.setOnClickListener(view1 -> onClickListenerPerson.onClickPerson(person));

        return view;
    }

}
