/*
 * Drives the dashboard after real sign-ins against the in-process API server: each test signs in
 * as EMP001 or STU001, then taps grid cells, toolbar and bottom-bar items and checks the resulting
 * toasts, started intents, shown fragments and stored person. The shown fragment is found through
 * the frame layout, and short idle pauses let fragment transactions and server replies finish
 * before the asserts. Menu counts, names, badge values and profile fields are what the server
 * returns for those two logins.
 */
package in.ac.brivozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import in.ac.brivozo.adapter.ChildMenuAdapter;
import in.ac.brivozo.adapter.MenuAdapter;
import in.ac.brivozo.core.AppUtility;
import in.ac.brivozo.core.SqLite;
import in.ac.brivozo.custom.ImagePopUp;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.onlineliveclasses.EmployeeOnlineLiveClassActivity;
import in.ac.brivozo.onlineliveclasses.JoinLiveClassAdminActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The dashboard: ASP card, grid, badges, toolbar, bottom bar, users, profile. */
public class DashboardTest extends AppTestSupport {

    @Test
    public void gridOpensTheNamedScreenAndChildMenus() throws Exception {
        DashboardActivity dashboard = signIn("EMP001", "emp@123", "1234");
        idle(100);
        GridView grid = dashboard.findViewById(R.id.gridVewList);
        // The employee's grid has three entries; the one at position 1 is named "Live Class
        // Archive".
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Live Class Archive", ((Menu) grid.getAdapter().getItem(1)).getMenuName());

        // Cell 2 shows the update toast instead of starting a screen.
        grid.getAdapter().getView(2, null, grid).performClick();
        assertEquals("Update your application for this feature.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        grid.getAdapter().getView(0, null, grid).performClick();
        // nextIntent waits for and removes the started intent, so the later nextIntent sees only
        // the child menu's intent.
        assertEquals(JoinLiveClassAdminActivity.class.getName(), nextIntent(dashboard).getComponent().getClassName());

        // A parent menu built by hand, with one child whose activity name is relative to the app
        // package; onClickMenu swaps the grid to a ChildMenuAdapter and sets the title to the
        // parent's name.
        Menu parent = new Menu("Live Class", 9, 0);
        parent.getChildMenu().add(parent.new ChildMenu("Live Class Archive", "onlineliveclasses.EmployeeOnlineLiveClassActivity"));
        dashboardFragment(dashboard).onClickMenu(parent);
        assertTrue(grid.getAdapter() instanceof ChildMenuAdapter);
        assertEquals("Live Class", dashboard.getTitle().toString());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(EmployeeOnlineLiveClassActivity.class.getName(), nextIntent(dashboard).getComponent().getClassName());

        // The first back returns from child menus to the top-level grid and title without
        // finishing; the second back finishes the activity.
        dashboard.onBackPressed();
        assertTrue(grid.getAdapter() instanceof MenuAdapter);
        assertEquals("Dashboard", dashboard.getTitle().toString());
        assertTrue(!dashboard.isFinishing());
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aRecreatedDashboardKeepsItsStackAndMenus() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        // A separate controller is built so recreate() can be driven; the navigation tap then
        // pushes the profile, giving two back-stack entries.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        idle(100);
        navigationButton(controller.get()).performClick();
        idle(100);
        // Rebuilds the activity as a configuration change would; the back stack of two, the
        // profile on top, and a working onClickMenu after back must all survive.
        controller.recreate();
        idle(100);
        DashboardActivity dashboard = controller.get();
        assertEquals(2, dashboard.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(topFragment(dashboard) instanceof in.ac.brivozo.emp.Profile);
        dashboard.onBackPressed();
        idle(100);
        Menu parent = new Menu("Live Class", 9, 0);
        parent.getChildMenu().add(parent.new ChildMenu("Live Class Archive", "onlineliveclasses.EmployeeOnlineLiveClassActivity"));
        dashboardFragment(dashboard).onClickMenu(parent);
        assertEquals("Live Class", dashboard.getTitle().toString());
    }

    @Test
    public void badgesHideAtZeroAndCapAbove99() throws Exception {
        DashboardActivity employee = signIn("EMP001", "emp@123", "1234");
        // Badges fill in after the server replies, so the test waits for visibility before reading
        // the text.
        waitFor(() -> employee.findViewById(R.id.textViewMail).getVisibility() == View.VISIBLE);
        assertEquals("3", text(employee, R.id.textViewMail));
        // A count above 99 is shown as "99+".
        assertEquals("99+", text(employee, R.id.textViewNotification));

        DashboardActivity student = signIn("STU001", "stu@123", "2468");
        waitFor(() -> student.findViewById(R.id.textViewNotification).getVisibility() == View.VISIBLE);
        assertEquals("5", text(student, R.id.textViewNotification));
        assertEquals(View.GONE, student.findViewById(R.id.textViewMail).getVisibility());
    }

    @Test
    public void aspCardAndProfileTabShowTheCode() throws Exception {
        DashboardActivity dashboard = signIn("EMP001", "emp@123", "1234");
        // The key comes from the active person stored at sign-in.
        String apiKey = new SqLite(app).getPerson().getApiKey();
        waitFor(() -> dashboard.findViewById(R.id.cardViewASP).getVisibility() == View.VISIBLE);
        // While the ASP card shows, the round picture is hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.circleImageView).getVisibility());
        // Both sides use the current 30-second step, so they agree while the check stays inside
        // one step.
        assertEquals(String.valueOf(AppUtility.getCode(apiKey)), text(dashboard, R.id.textViewASP));
        // For the employee this item opens the ASP dialog; for the student in bottomBarItems it
        // opens the profile instead.
        dashboard.findViewById(R.id.itemAks).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(String.valueOf(AppUtility.getCode(apiKey)), ((TextView) dialog.findViewById(R.id.textViewDialogASP)).getText().toString());
    }

    @Test
    public void toolbarPictureOpensTheProfileAndTheArrowGoesBack() throws Exception {
        DashboardActivity dashboard = signIn("EMP001", "emp@123", "1234");
        idle(100);
        ImageButton navigation = navigationButton(dashboard);
        // The description reads MENU on the dashboard and BACK while the profile is shown.
        assertEquals("MENU", navigation.getContentDescription().toString());
        navigation.performClick();
        idle(100);
        assertTrue(topFragment(dashboard) instanceof in.ac.brivozo.emp.Profile);
        assertEquals("BACK", navigationButton(dashboard).getContentDescription().toString());
        navigationButton(dashboard).performClick();
        idle(100);
        assertTrue(topFragment(dashboard) instanceof DashboardFragment);
        assertEquals("MENU", navigationButton(dashboard).getContentDescription().toString());
    }

    @Test
    public void bottomBarItems() throws Exception {
        DashboardActivity dashboard = signIn("STU001", "stu@123", "2468");
        idle(100);
        dashboard.findViewById(R.id.itemAks).performClick();
        idle(100);
        assertTrue(topFragment(dashboard) instanceof in.ac.brivozo.std.Profile);
        dashboard.onBackPressed();
        idle(100);

        dashboard.findViewById(R.id.itemInfo).performClick();
        assertEquals("Version BrivoZo 1.02", ((TextView) waitForDialog().findViewById(R.id.txtVersion)).getText().toString());

        dashboard.findViewById(R.id.itemShare).performClick();
        // The click starts the share intent at once, so it is read without waitFor.
        Intent share = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey, check out"));

        dashboard.findViewById(R.id.itemUsers).performClick();
        idle(100);
        assertTrue(topFragment(dashboard) instanceof UsersFragment);
        dashboard.onBackPressed();
        idle(100);

        dashboard.findViewById(R.id.itemLogout).performClick();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void usersSwitchTheActivePersonOrAddOne() throws Exception {
        // Two sign-ins leave two stored people, the student active.
        signIn("EMP001", "emp@123", "1234");
        DashboardActivity dashboard = signIn("STU001", "stu@123", "2468");
        idle(100);
        dashboard.findViewById(R.id.itemUsers).performClick();
        idle(100);
        ListView list = topFragment(dashboard).getView().findViewById(R.id.listView);
        // Rows follow stored order, so the employee comes first.
        assertEquals(2, list.getAdapter().getCount());
        View employee = list.getAdapter().getView(0, null, list);
        View student = list.getAdapter().getView(1, null, list);
        assertEquals("Employee", ((TextView) employee.findViewById(R.id.textViewType)).getText().toString());
        assertEquals("Student", ((TextView) student.findViewById(R.id.textViewType)).getText().toString());
        assertEquals(View.GONE, employee.findViewById(R.id.textViewActive).getVisibility());
        // Only the active person's row shows the active label.
        assertEquals(View.VISIBLE, student.findViewById(R.id.textViewActive).getVisibility());

        // Tapping an inactive person makes that person active in storage and restarts the
        // dashboard.
        employee.performClick();
        assertEquals("EMP001", new SqLite(app).getPerson().getLoginCode());
        assertEquals(DashboardActivity.class.getName(), nextIntent(dashboard).getComponent().getClassName());

        topFragment(dashboard).getView().findViewById(R.id.textViewAddNew).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent(dashboard).getComponent().getClassName());
    }

    @Test
    public void profilePhotoOpensThePopUpOnlyForARealPhoto() throws Exception {
        DashboardActivity student = signIn("STU001", "stu@123", "2468");
        idle(100);
        navigationButton(student).performClick();
        idle(100);
        View profile = topFragment(student).getView();
        // Profile values carry a fixed "  :    " prefix before the text.
        assertEquals("  :    Ravi Kumar", ((TextView) profile.findViewById(R.id.txtEmployeeNameValue)).getText().toString());
        assertEquals("  :    9123456780", ((TextView) profile.findViewById(R.id.txtEmployeePrimaryMobileValue)).getText().toString());
        profile.findViewById(R.id.imgStudentImage).performClick();
        idle(100);
        // The student has a photo, so the pop-up opens under the tag "Image"; the employee has
        // none and gets a toast.
        assertTrue(student.getSupportFragmentManager().findFragmentByTag("Image") instanceof ImagePopUp);

        DashboardActivity employee = signIn("EMP001", "emp@123", "1234");
        idle(100);
        navigationButton(employee).performClick();
        idle(100);
        topFragment(employee).getView().findViewById(R.id.imgStudentImage).performClick();
        assertEquals("Image not available", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * The cast throws if another fragment, such as a profile, is on top.
     */
    private static DashboardFragment dashboardFragment(DashboardActivity dashboard) {
        return (DashboardFragment) topFragment(dashboard);
    }

    private static Fragment topFragment(DashboardActivity dashboard) {
        // The fragment found for the frame layout is the one currently shown there.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Returns the toolbar's first ImageButton child as the navigation button and fails the test
     * when there is none.
     */
    private static ImageButton navigationButton(DashboardActivity dashboard) {
        ViewGroup toolbar = dashboard.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }
}
