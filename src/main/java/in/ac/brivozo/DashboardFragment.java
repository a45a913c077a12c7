/*
 * Shows a grid of service menus read from the local SqLite store, and opens a menu's child items
 * when it has any; otherwise it passes the choice to DashboardActivity. While the fragment is
 * resumed, a CountDownTimer rereads the stored Person every second. It then either shows a code
 * computed from the person's API key, in a card and in a prebuilt dialog, or hides the card and
 * shows the person's Base64 profile image. The menu field records which parent menu is open, and
 * onViewCreated and Back() use it to choose between the child grid and the top-level grid and to
 * notify menuClickedListener. The bottom navigation leads to the profile or code dialog, an about
 * dialog, sharing, the users list, or finishing the activity.
 */
package in.ac.brivozo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import in.ac.brivozo.adapter.ChildMenuAdapter;
import in.ac.brivozo.adapter.MenuAdapter;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements MenuAdapter.OnClickListenerMenu, ChildMenuAdapter.OnClickListenerChildMenu, DashboardActivity.BackClick, AsyncRequest.OnAsyncRequestComplete {
    /**
     * Local store created in init; it supplies the top-level service list each time that grid is
     * rebuilt.
     */
    private SqLite sqLite;
    private GridView gridView;
    /**
     * Parent menu whose children the grid currently shows; null means the top-level grid is shown.
     * It outlives the view, so a rebuilt view reopens the same child grid.
     */
    private Menu menu;
    private TextView textViewASP, textViewDialogASP;
    private CardView cardViewASP;
    private CircleImageView circleImageView;
    private CountDownTimer countDownTimer;
    /**
     * Called by onClickMenu, Back and onViewCreated without a null check, so it must be set
     * through setMenuClickedListener before any menu is opened or the back action runs.
     */
    private MenuClickedListener menuClickedListener;
    /**
     * Built once in init and reused by showASP; updateCode writes the current code into its text
     * view on every tick, even while it is hidden.
     */
    private AlertDialog alertDialog;

    void setMenuClickedListener(MenuClickedListener menuClickedListener) {
        this.menuClickedListener = menuClickedListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        Objects.requireNonNull(getActivity()).setTitle("Dashboard");
        return init(inflater.inflate(R.layout.fragment_dashboard, container, false));
    }

    private View init(View view) {
        sqLite = new SqLite(getActivity());
        gridView = view.findViewById(R.id.gridVewList);

        ((DashboardActivity) Objects.requireNonNull(getActivity())).setBackClick(this);
        BottomNavigationView navigationView = view.findViewById(R.id.bottomNavigationView);
        navigationView.setOnNavigationItemSelectedListener(item -> onNavigationItemSelected(item));

        textViewASP = view.findViewById(R.id.textViewASP);
        cardViewASP = view.findViewById(R.id.cardViewASP);

        LayoutInflater layoutInflater = (LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against a throwaway FrameLayout with attachToRoot false lets the layout params
        // resolve without adding the dialog view to any parent.
        @SuppressLint("InflateParams") View dialogViewASP = layoutInflater.inflate(R.layout.asp, new FrameLayout(getActivity()), false);
        textViewDialogASP = dialogViewASP.findViewById(R.id.textViewDialogASP);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogViewASP);
        builder.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialog = builder.create();

        circleImageView = view.findViewById(R.id.circleImageView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCounter does nothing if a timer already exists, so repeated resumes never stack
        // timers.
        startCounter();
    }

    /**
     * Stops the timer while the dashboard is hidden, such as under another fragment; onResume
     * starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        finishCounter();
    }

    /**
     * Clearing the field after cancel lets the next startCounter build a fresh timer; a second
     * call finds null and does nothing.
     */
    private void finishCounter() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finishCounter();
    }

    private void startCounter() {
        if (countDownTimer == null) {
            // 30000 ms total with a 1000 ms interval gives about one refresh per second. When the
            // 30 s run ends, onFinish restarts the same timer, so the loop continues until
            // finishCounter cancels it.
            countDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateCode();
                }

                @Override
                public void onFinish() {
                    countDownTimer.start();
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Reads the Person through a new SqLite on every tick, so changes to the stored API key, ASP
     * flag or image show up within a second. Any exception from reading the person or updating
     * views cancels the timer, so a failure is not repeated every tick.
     */
    private void updateCode() {
        try {
            Person person = new SqLite(getActivity()).getPerson();
            // The code is shown only when the API key is non-empty and ASP is enabled; the same
            // test in onNavigationItemSelected decides whether the first tab opens the code
            // dialog.
            if (!person.getApiKey().equals("") && person.isASPEnable()) {
                cardViewASP.setVisibility(View.VISIBLE);
                circleImageView.setVisibility(View.GONE);
                // The code is computed once for the card and once more for the dialog on the same
                // tick.
                textViewASP.setText(String.valueOf(AppUtility.getCode(person.getApiKey())));
                if (alertDialog != null)
                    textViewDialogASP.setText(String.valueOf(AppUtility.getCode(person.getApiKey())));
            } else {
                textViewASP.setText("N/A");
                cardViewASP.setVisibility(View.GONE);
                circleImageView.setVisibility(View.VISIBLE);

                try {
                    String image = person.getImage();
                    // A null or empty image string falls back to the launcher icon instead of
                    // attempting a decode.
                    if (image == null || image.equals("")) {
                        circleImageView.setImageResource(R.mipmap.ic_launcher);
                    } else {
                        // The stored image is a Base64 string.
                        byte[] imageBytes = Base64.decode(person.getImage().getBytes(), Base64.DEFAULT);
                        circleImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                    }
                } catch (Exception e) {
                    // Any failure while decoding the Base64 text or the bitmap also leaves the
                    // launcher icon showing.
                    circleImageView.setImageResource(R.mipmap.ic_launcher);
                }
            }
        } catch (Exception ex) {
            finishCounter();
        }
    }

    /**
     * Returns false for every item, so BottomNavigationView never marks a tapped item as selected
     * and each tab acts like a one-shot button.
     */
    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemAks:
                Person person = new SqLite(getActivity()).getPerson();
                // If the code is available, the dialog opens. Otherwise login types 'S' and 'P'
                // get the std Profile, and every other type gets the emp Profile built from the
                // login code and true.
                if (!person.getApiKey().equals("") && person.isASPEnable()) {
                    showASP();
                } else if (person.getLoginType() == 'S' || person.getLoginType() == 'P')
                    ((DashboardActivity) getActivity()).openFragment(new in.ac.brivozo.std.Profile());
                else
                    ((DashboardActivity) getActivity()).openFragment(in.ac.brivozo.emp.Profile.newInstance(person.getLoginCode(), true));
                break;
            case R.id.itemInfo:
                @SuppressLint("InflateParams") View dialogView = ((LayoutInflater) Objects.requireNonNull(getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aboutus_dialog, new FrameLayout(getActivity()), false);
                TextView txtVersion = dialogView.findViewById(R.id.txtVersion);
                TextView txtlblWebsite = dialogView.findViewById(R.id.txtWebsite);
                Linkify.addLinks(txtlblWebsite, Linkify.ALL);
                txtVersion.setText(String.format("Version BrivoZo %s", "1.02"));
                AlertDialog.Builder aboutUs = new AlertDialog.Builder(getActivity());
                aboutUs.setView(dialogView)
                        .setPositiveButton("OK", (dialog, id) -> dialog.cancel())
                        .show();
                break;
            case R.id.itemLogout:
                Objects.requireNonNull(getActivity()).finish();
                break;
            case R.id.itemShare:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The share chooser target is started with FLAG_ACTIVITY_NEW_TASK as plain text.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Hey, check out AKS app at: https://play.google.com/store/apps/details?id=in.ac.aksuniversity");
                startActivity(intent);
                break;
            case R.id.itemUsers:
                ((DashboardActivity) Objects.requireNonNull(getActivity())).openFragment(new UsersFragment());
                break;
        }
        return false;
    }

    private void showASP() {
        // The isShowing check stops a second tap from showing the dialog again while it is already
        // open.
        if (alertDialog != null && !alertDialog.isShowing())
            alertDialog.show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time a view is built. A menu kept from an earlier view restores its child grid
        // and title and fires onOpenMenu again; otherwise the top-level list is loaded from
        // sqLite.
        if (menu != null) {
            ChildMenuAdapter adapter = new ChildMenuAdapter(Objects.requireNonNull(getActivity()), menu.getChildMenu(), this);
            gridView.setAdapter(adapter);
            Objects.requireNonNull(getActivity()).setTitle(menu.getMenuName());
            menuClickedListener.onOpenMenu();
        } else {
            MenuAdapter adapter = new MenuAdapter(Objects.requireNonNull(getActivity()), sqLite.getPersonServiceList(), this);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void Back() {
        // At the child level, one back step returns to the top-level grid and fires onCloseMenu;
        // at the top level, back finishes the activity.
        if (menu != null) {
            menu = null;
            MenuAdapter adapter = new MenuAdapter(Objects.requireNonNull(getActivity()), sqLite.getPersonServiceList(), this);
            gridView.setAdapter(adapter);
            menuClickedListener.onCloseMenu();
        } else {
            Objects.requireNonNull(getActivity()).finish();
        }
    }

    @Override
    public void onClickMenu(Menu menu) {
        // Only a non-null, non-empty child list opens the child grid. For example, a menu with 3
        // children shows those 3 tiles, while a menu with 0 children or a null list goes straight
        // to onNavItemSelected.
        if (menu.getChildMenu() != null) {
            if (menu.getChildMenu().size() > 0) {
                this.menu = menu;
                Objects.requireNonNull(getActivity()).setTitle(menu.getMenuName());
                ChildMenuAdapter adapter = new ChildMenuAdapter(Objects.requireNonNull(getActivity()), menu.getChildMenu(), this);
                gridView.setAdapter(adapter);
                menuClickedListener.onOpenMenu();
            } else ((DashboardActivity) Objects.requireNonNull(getActivity())).onNavItemSelected(menu);
        } else ((DashboardActivity) Objects.requireNonNull(getActivity())).onNavItemSelected(menu);
    }

    @Override
    public void onClickChildMenu(Menu.ChildMenu childMenu) {
        ((DashboardActivity) Objects.requireNonNull(getActivity())).onNavItemSelected(childMenu);
    }

    @Override
    public void asyncResponse(String Response, int ResCode) {
        // Acts only on result code 2, the version-check reply. A true status passes the first data
        // entry's VersionCode, ForceUpdate and WhatsNew to compareVersionCode; a false status
        // shows the server message. Parse errors, including an empty data array, are dropped
        // silently.
        if (ResCode == 2) {
            try {
                JSONObject response = new JSONObject(Response);
                if (response.getBoolean("status")) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    AppUtility appUtility = new AppUtility(getActivity());
                    appUtility.compareVersionCode(jsonObject.optInt("VersionCode"), jsonObject.optBoolean("ForceUpdate"), jsonObject.optString("WhatsNew"));
                } else {
                    Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
