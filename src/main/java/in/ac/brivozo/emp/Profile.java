/*
 * Shows the signed-in user's profile in a fragment. After inflation, init wires the photo view,
 * then onViewCreated reads the stored Person from SqLite and fills the code, name and mobile rows
 * and the photo. The photo's tag is the signal shared by onViewCreated and the click handler: a
 * tagged view holds the placeholder and only shows a toast, while an untagged one opens ImagePopUp
 * with the Base64 text kept in imagestring. setData maps a one-element JSON array of employee
 * details onto the detail rows, and showMenuDialog offers a list of numbers to call through
 * AppUtility.
 */
package in.ac.brivozo.emp;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.ac.brivozo.R;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.custom.ImagePopUp;
import in.ac.brivozo.model.Person;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile extends Fragment implements AsyncRequest.OnAsyncRequestComplete {
    private TextView txtEmployeePrimaryPhoneValue, txtEmployeePrimaryMobileValue, txtEmployeeCodeValue, txtEmployeeEmailValue, txtEmployeeFatherNameValue, txtEmployeeAddressValue, txtNameValue, txtEmployeeMobile;
    private ImageView imgEmployeeImg;
    /**
     * Scroll container of the detail rows; setData makes it visible when it receives at least one
     * record, checking it for null first.
     */
    private View viewDetailVisible;
    private Button btnCalling;

    /**
     * Taken from the record's PersonID in setData, or 0 when that key is null or absent.
     */
    private int personID;
    /**
     * Base64 image text from the stored Person, kept so the click handler can pass it to
     * ImagePopUp; it stays null when the person has no image.
     */
    String imagestring;
    public Profile() {
        // Required empty public constructor
    }

    /**
     * Packs the login code and profile flag into the argument bundle rather than into fields, so
     * the framework can hand them back when it recreates the fragment through the empty
     * constructor.
     */
    public static Profile newInstance(String loginCode, boolean isProfile) {
        Profile profile = new Profile();
        Bundle arg = new Bundle();
        arg.putString("loginCode", loginCode);
        arg.putBoolean("isProfile", isProfile);
        profile.setArguments(arg);
        return profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as imagestring and
        // personID outlive a rotation while the views are re-inflated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Objects.requireNonNull(getActivity()).setTitle("Profile");
        // init must run here, before onViewCreated, because onViewCreated writes to
        // imgEmployeeImg, which init assigns.
        return init(inflater.inflate(R.layout.fragment_student_new_profile, container, false));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SqLite sqLite = new SqLite(getActivity());
        // The three text rows are looked up by id each time rather than cached, and each value
        // gets the same colon prefix; a stored code of E12 shows as "  :    E12".
        Person person = sqLite.getPerson();
        ((TextView) Objects.requireNonNull(getView()).findViewById(R.id.txtEmployeePrimaryMobileValue)).setText(String.format("  :    %s", person.getPrimaryContact()));
        ((TextView) getView().findViewById(R.id.txtEmployeeCodeValue)).setText(String.format("  :    %s", person.getLoginCode()));
        ((TextView) getView().findViewById(R.id.txtEmployeeNameValue)).setText(String.format("  :    %s", person.getUserName()));
        // An empty image string, which is also Person's constructor default, means no photo, so
        // the placeholder drawable is shown and tagged.
        if (person.getImage().equals("")) {
            imgEmployeeImg.setImageResource(R.drawable.ic_profile_picture);
            // The click listener checks this tag; without it a tap on the placeholder would open
            // the popup with a null imagestring.
            imgEmployeeImg.setTag("ic_profile_picture");
        } else {
            imagestring = person.getImage();
            // The stored text is decoded from Base64 to bytes and then to a bitmap, and the view
            // is left untagged so a tap opens the popup.
            byte[] imageAsBytes = Base64.decode(person.getImage().getBytes(), Base64.DEFAULT);
            imgEmployeeImg.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
        }
    }

    /**
     * Stores the view references used later and attaches the photo click handler, returning the
     * same view so onCreateView can hand it straight back.
     */
    private View init(View view) {
        viewDetailVisible = view.findViewById(R.id.scrollViewDetail);

        imgEmployeeImg = view.findViewById(R.id.imgStudentImage);
        imgEmployeeImg.setOnClickListener((v) -> {
            // A null tag means a decoded photo is showing, because only the placeholder path sets
            // a tag.
            if (imgEmployeeImg.getTag() == null) {
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                ImagePopUp imagePopUp = ImagePopUp.newInstance(imagestring);
                imagePopUp.show(fm, "Image");
            } else {
                Toast.makeText(getActivity(), "Image not available", Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }

    /**
     * Builds a dialog whose body is a ListView with one row for each given string.
     */
    private void showMenuDialog(final String[] contact) {


        AlertDialog alertDialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity())).create();
        alertDialog.setTitle("Select Number");

        ListView myList = new ListView(getActivity());
        myList.setDividerHeight(1);
        alertDialog.setView(myList);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, contact);

        myList.setAdapter(adapter);
        myList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Only the first two rows start a call; tapping a third or later row does nothing and
            // leaves the dialog open, so with {A, B, C} only A or B is dialled through
            // AppUtility.makeCall.
            if (i == 0 || i == 1) {
                alertDialog.dismiss();
                AppUtility appUtility = new AppUtility(getActivity());
                appUtility.makeCall((String) adapterView.getItemAtPosition(i));
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Fills the employee detail rows from the first JSON object. A null or empty array changes
     * nothing, and any exception raised while reading, such as a JSONException, is shown as a
     * toast with its message.
     */
    private void setData(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                if (viewDetailVisible != null)
                    viewDetailVisible.setVisibility(View.VISIBLE);
                JSONObject jsonObj = jsonArray.getJSONObject(0);
                // Exactly one record is expected; two or more only show a toast, though the detail
                // container has already been made visible.
                if (jsonArray.length() == 1) {
                    // isNull is true both for a missing key and for JSON null, and a value of only
                    // spaces is treated as absent as well.
                    if (!jsonObj.isNull("PrimaryPhoneNo") && !jsonObj.getString("PrimaryPhoneNo").trim().equals("")) {
                        txtEmployeePrimaryPhoneValue.setVisibility(View.VISIBLE);
                        txtEmployeeMobile.setVisibility(View.VISIBLE);
                        // The call button appears only when the hosting activity's intent lacks
                        // the employeeCodeProfile extra.
                        if (!Objects.requireNonNull(getActivity()).getIntent().hasExtra("employeeCodeProfile"))
                            btnCalling.setVisibility(View.VISIBLE);
                        txtEmployeePrimaryPhoneValue.setText(String.format(": %s", jsonObj.getString("PrimaryPhoneNo").trim()));
                    } else {
                        txtEmployeePrimaryPhoneValue.setVisibility(View.INVISIBLE);
                    }

                    // This runs after the phone check, so a null mobile number hides the call
                    // button even if a phone number has just shown it.
                    if (jsonObj.isNull("PrimaryMobileNo")) {
                        btnCalling.setVisibility(View.INVISIBLE);
                        txtEmployeeMobile.setVisibility(View.INVISIBLE);
                        txtEmployeePrimaryMobileValue.setVisibility(View.INVISIBLE);
                    } else {
                        txtEmployeePrimaryMobileValue.setText(String.format(": %s", jsonObj.getString("PrimaryMobileNo").trim()));
                    }

                    // Email, father name and address fall back to the not_available string;
                    // present values are trimmed and get the ": " prefix.
                    if (jsonObj.isNull("PrimaryEmail"))
                        txtEmployeeEmailValue.setText(getString(R.string.not_available));
                    else
                        txtEmployeeEmailValue.setText(String.format(": %s", jsonObj.getString("PrimaryEmail").trim()));

                    if (jsonObj.isNull("FatherName"))
                        txtEmployeeFatherNameValue.setText(getString(R.string.not_available));
                    else
                        txtEmployeeFatherNameValue.setText(String.format(": %s", jsonObj.getString("FatherName").trim()));

                    if (jsonObj.isNull("PostalAddress"))
                        txtEmployeeAddressValue.setText(getString(R.string.not_available));
                    else
                        txtEmployeeAddressValue.setText(String.format(": %s", jsonObj.getString("PostalAddress").trim()));

                    // Name and employee code are shown trimmed but without the ": " prefix that
                    // the other rows use.
                    if (jsonObj.isNull("Name"))
                        txtNameValue.setText(getString(R.string.not_available));
                    else
                        txtNameValue.setText(jsonObj.getString("Name").trim());

                    if (jsonObj.isNull("EmployeeCode"))
                        txtEmployeeCodeValue.setText(getString(R.string.not_available));
                    else
                        txtEmployeeCodeValue.setText(jsonObj.getString("EmployeeCode").trim());

                    if (jsonObj.isNull("PersonID"))
                        personID = 0;
                    else
                        personID = jsonObj.getInt("PersonID");

                } else {
                    Toast.makeText(getActivity(), "No data !", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void asyncResponse(String result, int serviceCode) {

    }


}
