/*
 * Lists the users stored in SqLite and lets one of them become the active user. Add New User opens
 * LoginActivity with no transition animation. Tapping a person runs unActiveAndDeletePerson(0,
 * null), then ActivePerson with that person's login code, then opens the dashboard as a fresh
 * task.
 */
package in.ac.brivozo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import in.ac.brivozo.adapter.PersonAdapter;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Person;

import java.util.Objects;

public class UsersFragment extends Fragment implements PersonAdapter.OnPersonClickListener {
    private SqLite sqLite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Objects.requireNonNull(getActivity()).setTitle("Change/Add User");
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        sqLite = new SqLite(getActivity());
        ListView listViewPerson = view.findViewById(R.id.listView);
        TextView textViewAddNew = view.findViewById(R.id.textViewAddNew);
        textViewAddNew.setText(AppUtility.getHTMLText("<u><font color='blue'>Add New User</font></u>"));
        textViewAddNew.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            Objects.requireNonNull(getActivity()).overridePendingTransition(0, 0);
        });
        listViewPerson.setAdapter(new PersonAdapter(sqLite.getPersons(), this));
        return view;
    }

    @Override
    public void onClickPerson(Person person) {
        // These two SqLite calls must run in this order and before the dashboard starts, so
        // ActivePerson acts after the shared reset.
        sqLite.unActiveAndDeletePerson(0, null);
        sqLite.ActivePerson(person.getLoginCode());
        Intent intent = new Intent(getActivity(), DashboardActivity.class);
        // The clear-task flags drop the current stack, so Back from the dashboard does not return
        // to this list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        Objects.requireNonNull(getActivity()).overridePendingTransition(0, 0);
    }
}
