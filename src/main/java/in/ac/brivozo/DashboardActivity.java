/*
 * Hosts the dashboard screen: a toolbar whose navigation button serves as either a profile
 * shortcut or a back arrow, and a frame layout whose fragments are swapped through a tagged back
 * stack. onCreate loads the stored person, makes the dashboard fragment the first back-stack entry
 * (or reuses the restored one), and builds the rounded profile icon. openFragment and
 * onBackPressed keep the toolbar in step with the stack: each pushed fragment switches the button
 * to a back arrow through onOpenMenu, and popping back to the lone dashboard entry restores the
 * profile icon through onCloseMenu. Menu picks resolve a class name by reflection, then start an
 * activity or push a fragment. onResume refreshes the mail and notification badges from the
 * server.
 */
package in.ac.brivozo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import in.ac.brivozo.core.AsyncRequest;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.emp.Profile;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements MenuClickedListener {
    /**
     * Called by onBackPressed once only the dashboard entry remains; while null, the activity
     * finishes instead.
     */
    private BackClick backClick;
    private FragmentManager fragmentManager;
    /**
     * Built once in onCreate and reused by onCloseMenu, so the profile image is not decoded again
     * each time the dashboard returns.
     */
    private RoundedBitmapDrawable drawableProfile;
    private TextView textViewNotification, textViewMail;

    public void setBackClick(BackClick backClick) {
        this.backClick = backClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        setTitle("Dashboard");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Person person = new SqLite(this).getPerson();
        // The button's content description tells its two roles apart: onCloseMenu sets "MENU" and
        // onOpenMenu sets "BACK", so these strings must match exactly.
        toolbar.setNavigationOnClickListener(view -> {
            if (view instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) view;
                if (imageButton.getContentDescription().equals("MENU")) {
                    // Login types 'S' and 'P' open the std profile fragment with no arguments.
                    // Every other type opens the emp Profile for the person's login code.
                    if(person.getLoginType() == 'S' || person.getLoginType() == 'P'){
                        openFragment(new in.ac.brivozo.std.Profile());
                    } else {
                        openFragment(Profile.newInstance(person.getLoginCode(), true));
                    }
                } else if (imageButton.getContentDescription().equals("BACK")) {
                    onBackPressed();
                }
            }
        });
        textViewNotification = findViewById(R.id.textViewNotification);
        textViewMail = findViewById(R.id.textViewMail);
        fragmentManager = getSupportFragmentManager();

        DashboardFragment dashboardFragment = new DashboardFragment();
        // After a recreation, such as a rotation, the restored dashboard is the one that gets the
        // listener, and the restored back stack already holds it.
        Fragment restoredDashboard = fragmentManager.findFragmentByTag(createFragmentTag(dashboardFragment));
        if (restoredDashboard instanceof DashboardFragment) dashboardFragment = (DashboardFragment) restoredDashboard;
        dashboardFragment.setMenuClickedListener(this);
        // Only a fresh start pushes the dashboard. It becomes back stack entry one, which
        // onBackPressed and onNavItemSelected treat as the floor they never pop below.
        if (restoredDashboard == null) openFragment(dashboardFragment);
        try {
            // An empty or null image uses the bundled logo. Text that is not valid Base64, or
            // bytes that do not decode to a bitmap, throw and reach the catch, which also uses the
            // logo.
            if (person.getImage()==null || person.getImage().equals("")) {
                Bitmap icon = ((BitmapDrawable) (getResources().getDrawable(R.drawable.loginlogo))).getBitmap();
                // Scaled to 60 by 60 pixels. A corner radius of 50 is more than half the side, so
                // the icon is drawn as a circle.
                drawableProfile = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(icon, 60, 60, true));
                drawableProfile.setCornerRadius(50f);
                drawableProfile.setAntiAlias(true);
            } else {
                byte[] image = Base64.decode(person.getImage().getBytes(), Base64.DEFAULT);
                Bitmap icon = BitmapFactory.decodeByteArray(image, 0, image.length);
                drawableProfile = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(icon, 60, 60, true));
                drawableProfile.setCornerRadius(50f);
                drawableProfile.setAntiAlias(true);
            }
        } catch (Exception ex) {
            Bitmap icon = ((BitmapDrawable) (getResources().getDrawable(R.drawable.loginlogo))).getBitmap();
            drawableProfile = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(icon, 60, 60, true));
            drawableProfile.setCornerRadius(50f);
            drawableProfile.setAntiAlias(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(drawableProfile);
            getSupportActionBar().setHomeActionContentDescription("MENU");
        }
    }

    /**
     * Skips a fragment whose tag matches the top back stack entry, so picking the same screen
     * twice does not stack duplicates. Otherwise it replaces the frame content, names the
     * back-stack entry with the tag so isFragmentOpen can find it, and switches the toolbar to the
     * back arrow.
     */
    public void openFragment(Fragment fragment) {
        if (isFragmentOpen(fragment)) {
            return;
        }
        String fragmentTag = createFragmentTag(fragment);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout, fragment, fragmentTag);
        fragmentTransaction.addToBackStack(fragmentTag).commit();
        onOpenMenu();
    }

    private boolean isFragmentOpen(Fragment fragment) {
        String fragmentTag = createFragmentTag(fragment);
        if (fragmentManager.getBackStackEntryCount() != 0) {
            FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            // Only the top entry is compared; the same fragment deeper in the stack is pushed
            // again.
            return topEntry.getName().equals(fragmentTag);
        } else
            return false;
    }


    /**
     * The tag is the canonical class name, a dash, and the arguments bundle's text. For example,
     * the argument-less dashboard gets "in.ac.brivozo.DashboardFragment-", while two emp Profile
     * instances for different login codes get different tags.
     */
    private String createFragmentTag(Fragment fragment) {
        StringBuilder builder = new StringBuilder();
        builder.append(fragment.getClass().getCanonicalName());
        builder.append("-");
        if (fragment.getArguments() != null) {
            builder.append(fragment.getArguments().toString());
        }
        return builder.toString();
    }

    public void onNavItemSelected(Object object) {
        // Queues pops down to the dashboard entry before acting. With 3 entries, i takes the
        // values 3 and 2, so two pops are queued and one entry is left.
        for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 1; i--) {
            getSupportFragmentManager().popBackStack();
        }
        // A null selection only returns to the dashboard.
        if (object == null) {
            return;
        }
        try {
            if (object instanceof Menu) {
                try {
                    if (((Menu) object).getActivityName() != null) {
                        // The menu's activity name is a class name relative to this package. A
                        // missing class throws ClassNotFoundException, which the outer catch turns
                        // into the update prompt.
                        Class<?> myClass = Class.forName("in.ac.brivozo." + ((Menu) object).getActivityName());
                        try {
                            // The class needs a no-argument constructor. Instances only test the
                            // type, because openActivity uses just the class and starts the
                            // activity through an Intent.
                            if (myClass.newInstance() instanceof Activity) {
                                openActivity((Activity) myClass.newInstance());
                            } else if (myClass.newInstance() instanceof Fragment) {
                                openFragment((Fragment) myClass.newInstance());
                            } else {
                                Toast.makeText(this, "This is not Activity or Fragment", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Update Activity in menu", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    if (ex instanceof ClassNotFoundException) {
                        Toast.makeText(this, "Update your application for this feature.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (object instanceof Menu.ChildMenu) {
                try {
                    // Child menu entries resolve and open their target exactly as top-level
                    // entries do.
                    if (((Menu.ChildMenu) object).getActivityName() != null) {
                        Class<?> myClass = Class.forName("in.ac.brivozo." + ((Menu.ChildMenu) object).getActivityName());
                        try {
                            if (myClass.newInstance() instanceof Activity) {
                                openActivity((Activity) myClass.newInstance());
                            } else if (myClass.newInstance() instanceof Fragment) {
                                openFragment((Fragment) myClass.newInstance());
                            } else {
                                Toast.makeText(this, "This is not Activity or Fragment", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Update Activity in menu", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    if (ex instanceof ClassNotFoundException) {
                        Toast.makeText(this, "Update your application for this feature.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            // failures while reporting errors are ignored
        }
    }

    private void notifyAlert() {
        // Request code 1 tags the "badge/count" GET so the callback switch handles only this
        // reply. The reply must carry a boolean "status" and a "dataObject" with integer "Mail"
        // and "Notification" counts.
        AsyncRequest notificationAsyncRequest = new AsyncRequest((response, requestCode) -> {
            switch (requestCode) {
                case 1:
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("status")) {
                            jsonObject = jsonObject.getJSONObject("dataObject");
                            int count = jsonObject.getInt("Mail");
                            // A count of 0 hides the badge, a count above 99 shows the
                            // nine_nine_plush string, and anything else shows the number, e.g. 7
                            // shows "7".
                            if (count == 0) {
                                textViewMail.setVisibility(View.GONE);
                            } else if (count > 99) {
                                textViewMail.setVisibility(View.VISIBLE);
                                textViewMail.setText(R.string.nine_nine_plush);
                            } else {
                                textViewMail.setVisibility(View.VISIBLE);
                                textViewMail.setText(String.valueOf(count));
                            }
                            count = jsonObject.getInt("Notification");
                            if (count == 0) {
                                textViewNotification.setVisibility(View.GONE);
                            } else if (count > 99) {
                                textViewNotification.setVisibility(View.VISIBLE);
                                textViewNotification.setText(R.string.nine_nine_plush);
                            } else {
                                textViewNotification.setVisibility(View.VISIBLE);
                                textViewNotification.setText(String.valueOf(count));
                            }

                        } else {
                            // When status is false, the server's message is shown and both badges
                            // keep their previous state.
                            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        // Missing keys or a reply that is not JSON end here and are reported as a
                        // toast.
                        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }, this, "GET", null, null, 1);
        notificationAsyncRequest.execute("badge/count");
    }

    private void openActivity(Activity activity) {
        try {
            if (activity != null) {
                Intent intent = new Intent(this, activity.getClass());
                // If the target activity is already in the task, the activities above it are
                // cleared instead of a second copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Please update your app for this feature.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets a caller take over the back press when only the dashboard entry is left.
     */
    interface BackClick {
        void Back();
    }

    @Override
    public void onBackPressed() {
        // With 2 entries, the pop leaves the dashboard, so the profile icon returns. With 3,
        // another fragment stays on top and the arrow remains. With 1, nothing is popped, so the
        // dashboard is never removed.
        int stateCount = getSupportFragmentManager().getBackStackEntryCount();
        if (stateCount > 1) {
            getSupportFragmentManager().popBackStack();
            if (stateCount == 2) {
                onCloseMenu();
            }
        } else if (backClick != null) {
            backClick.Back();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badges are refreshed on every resume, including a return from an activity opened
        // from the menu.
        notifyAlert();
    }

    @Override
    public void onCloseMenu() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(drawableProfile);
            getSupportActionBar().setHomeActionContentDescription("MENU");
            setTitle("Dashboard");
        }
    }

    @Override
    public void onOpenMenu() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeActionContentDescription("BACK");
        }
    }
}
