/*
 * Shows the signed-in person's contact number, login code, name and photo, all read from one
 * Person in the local SqLite store. onCreateView inflates the layout and passes it to init, which
 * finds the image view and attaches its click handler. onViewCreated then fills the text fields
 * and sets either the placeholder or a Base64-decoded bitmap. The click handler depends on that
 * step: the placeholder's tag blocks the popup, and ImageString supplies the popup with the
 * encoded photo.
 */
package in.ac.brivozo.std;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.custom.ImagePopUp;
import in.ac.brivozo.model.Person;

import java.util.Objects;

public class Profile extends Fragment implements AsyncRequest.OnAsyncRequestComplete {

    private ImageView imgStudent;
    private int personID = 0;
    /**
     * Holds the Base64 text of the photo; it is set only when the stored image is non-empty, and
     * stays null otherwise.
     */
    private String ImageString = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init runs here, before onViewCreated, so imgStudent is already assigned when
        // onViewCreated sets its image.
        return init(inflater.inflate(R.layout.fragment_student_new_profile, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SqLite db = new SqLite(getActivity());
        Person person = db.getPerson();

        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.txtEmployeePrimaryMobileValue)).setText(String.format("  :    %s", person.getPrimaryContact()));
        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.txtEmployeeCodeValue)).setText(String.format("  :    %s", person.getLoginCode()));
        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.txtEmployeeNameValue)).setText(String.format("  :    %s", person.getUserName()));

        // An empty string means there is no photo; getImage must not return null, or equals
        // throws.
        if (person.getImage().equals("")) {
            // The tag marks the placeholder, so tapping it shows no popup
            imgStudent.setImageResource(R.drawable.ic_profile_picture);
            imgStudent.setTag("ic_profile_picture");
        } else {
            ImageString = person.getImage();
            // Decodes the Base64 text to raw bytes, which BitmapFactory then turns into a bitmap.
            byte[] imageAsBytes = Base64.decode(person.getImage().getBytes(), Base64.DEFAULT);
            imgStudent.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        }

    }


    @Override
    public void asyncResponse(String jsonString, int type) {
    }

    private View init(View view) {
        // requireNonNull throws if the fragment has no activity at this point.
        Objects.requireNonNull(getActivity()).setTitle("Profile");

        imgStudent = view.findViewById(R.id.imgStudentImage);

        imgStudent.setOnClickListener(view1 -> {
            // A null tag means a decoded photo was set, so the popup opens with ImageString; the
            // placeholder has a tag, so a toast is shown instead.
            if (imgStudent.getTag() == null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ImagePopUp.newInstance(ImageString).show(fm, "Image");
            } else {
                Toast.makeText(getActivity(), "Image not available", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }
}
