/*
 * Exercises the live class screens. JoinLiveClassActivity lists a student's classes and opens a
 * running one as a browser link. JoinLiveClassAdminActivity gives staff a searchable, paged list
 * with observer and moderator joins. The join rules depend on class times, so tests that need
 * exact windows build JoinLiveClassAdmin and JoinLiveClass items with times from inMinutes and
 * give them to the list adapters directly. scrollToEnd drives paging by selecting the last row and
 * sending an idle scroll state to the list's listener. Setting ToastWithView.withView to false and
 * repeating a check covers the second way the refusal messages are shown.
 */
package in.ac.brivozo.onlineliveclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import in.ac.brivozo.AppTestSupport;
import in.ac.brivozo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Today's classes for students, the staff list with search and paging, and the join windows. */
public class LiveClassTest extends AppTestSupport {

    @Test
    public void studentJoinsARunningClassOnly() throws Exception {
        signIn("STU001", "stu@123", "2468");
        JoinLiveClassActivity activity = start(JoinLiveClassActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.listViewLiveClassList);
        // The list is filled asynchronously, so the test waits until all three classes are
        // present.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        View running = list.getAdapter().getView(0, null, list);
        // The first row is the running class: its header is shown, its total is hidden, and the
        // batch name is prefixed with " : ".
        assertEquals(View.VISIBLE, running.findViewById(R.id.linearLayoutHeader).getVisibility());
        assertEquals(View.GONE, running.findViewById(R.id.linearLayoutTotal).getVisibility());
        assertEquals(" : BCA-SEM1", ((TextView) running.findViewById(R.id.textViewBatchName)).getText().toString());
        running.findViewById(R.id.btnjoinclass).performClick();
        Intent browser = nextIntent(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Joining opens a VIEW intent to the meet URL for the batch with id 501 and the student
        // role.
        assertEquals(server.url() + "meet/BCA-SEM1?id=501&role=student", browser.getDataString());

        list.getAdapter().getView(1, null, list).findViewById(R.id.btnjoinclass).performClick();
        // Row 1 is a class not yet started and row 2 is one already over; both are refused with a
        // toast that names the relevant time.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class Scheduled to Start from "));
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class over @ : "));

        // The same two refusals are checked again with withView turned off, after clearing the
        // toasts recorded so far.
        ToastWithView.withView = false;
        ShadowToast.reset();
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class Scheduled to Start from "));
        list.getAdapter().getView(2, null, list).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class over @ : "));
    }

    @Test
    public void studentWithoutClassesIsTold() throws Exception {
        signIn("STU002", "stu2@123", "1357");
        JoinLiveClassActivity activity = start(JoinLiveClassActivity.class, new Intent());
        waitForToast(" Oops ! No Data Found ");
        // When there are no classes the list gets no adapter at all.
        assertEquals(null, ((ListView) activity.findViewById(R.id.listViewLiveClassList)).getAdapter());

        ToastWithView.withView = false;
        ShadowToast.reset();
        start(JoinLiveClassActivity.class, new Intent());
        waitForToast(" Oops ! No Data Found ");
    }

    @Test
    public void screensOpenWithoutAWifiNetworkType() throws Exception {
        signIn("STU001", "stu@123", "2468");
        // With the Wi-Fi network info removed, both screens must still open and the student list
        // must still load.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        start(JoinLiveClassAdminActivity.class, new Intent());
        JoinLiveClassActivity activity = start(JoinLiveClassActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.listViewLiveClassList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void staffSearchesPagesAndJoins() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        JoinLiveClassAdminActivity activity = start(JoinLiveClassAdminActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.listViewLiveClassList);
        // Two scrolls to the end must not bring in more than three rows, and the pause before the
        // second check gives any extra load time to arrive.
        scrollToEnd(list);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        idle(300);
        assertEquals(3, list.getAdapter().getCount());
        activity.findViewById(R.id.imageButtonSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The search header shows the total count, and staff rows fill the per-class total view.
        assertEquals(" Total Classes : 3", text(activity, R.id.textViewtotal));
        assertEquals(" : 42", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewTotal)).getText().toString());

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnjoinclass).performClick();
        // A plain join by staff uses the observer role, and the row's popup menu offers the
        // moderator role.
        assertTrue(nextIntent(activity).getDataString().endsWith("meet/BCA-SEM1?id=501&role=observer"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnmenulist).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.joinasmoderator, 0);
        assertTrue(nextIntent(activity).getDataString().endsWith("meet/BCA-SEM1?id=501&role=moderator"));

        // Scrolling past the last page posts to joinlivveclasslistforadmin and ends with a "No
        // More Data" toast.
        scrollToEnd(list);
        waitForToast("No More Data");
        assertTrue(server.requests().contains("POST onlineclass/joinlivveclasslistforadmin"));

        ((EditText) activity.findViewById(R.id.editTextClassname)).setText("XYZ");
        // A class name with no match empties the list and shows a toast.
        activity.findViewById(R.id.imageButtonSearch).performClick();
        waitForToast("Data not found");
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.editTextClassname)).setText("sem");
        Spinner status = activity.findViewById(R.id.spinnerVideoclass);
        // Search text "sem" with position 3 of the status spinner narrows the list to the single
        // MCA-SEM1 class; the pause lets the selection register before the search.
        status.setSelection(3);
        idle(100);
        activity.findViewById(R.id.imageButtonSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(" : MCA-SEM1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewBatchName)).getText().toString());

        // The clear button empties the class name field.
        activity.findViewById(R.id.imageButtonclear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextClassname)).getText().toString());
    }

    @Test
    public void staffMayJoinTenMinutesEarlyStudentsOnlyAtTheStart() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        JoinLiveClassAdminActivity activity = start(JoinLiveClassAdminActivity.class, new Intent());
        List<JoinLiveClassAdmin> soon = new ArrayList<>();
        // A staff class starting in 5 minutes can already be joined. The adapter opens the
        // observer link and logs the start request with the given IP and isModerator=3.
        soon.add(new JoinLiveClassAdmin("BCA-SEM5", inMinutes(5), inMinutes(65), "509", 30));
        JoinLiveClassListAdminAdapter staff = new JoinLiveClassListAdminAdapter(activity, soon, "10.0.0.5");
        staff.getView(0, null, null).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(nextIntent(activity).getDataString().endsWith("meet/BCA-SEM5?id=509&role=observer"));
        assertTrue(server.requests().contains("GET onlineclass/startonlineteachingclass?RoomName=BCA-SEM5&IP=10.0.0.5&crsDurBatchAllotID=509&isModerator=3"));

        // A start 15 minutes away falls outside the early window that 5 minutes fell inside, so
        // the join is refused.
        soon.set(0, new JoinLiveClassAdmin("BCA-SEM5", inMinutes(15), inMinutes(65), "509", 30));
        staff.getView(0, null, null).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class Scheduled to Start from "));

        List<JoinLiveClass> classes = new ArrayList<>();
        classes.add(new JoinLiveClass("BCA-SEM5", inMinutes(5), inMinutes(65), "509", 30));
        // With staff signed in, the same class shown in the student list adapter opens with the
        // teacher role.
        new JoinLiveClassListAdapter(activity, classes, "10.0.0.5").getView(0, null, null).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(nextIntent(activity).getDataString().endsWith("meet/BCA-SEM5?id=509&role=teacher"));

        // Once a student is signed in, the same class 5 minutes away is refused, and no start
        // request ending in isModerator=0 was ever sent.
        signIn("STU001", "stu@123", "2468");
        ShadowToast.reset();
        new JoinLiveClassListAdapter(activity, classes, "10.0.0.5").getView(0, null, null).findViewById(R.id.btnjoinclass).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Online Class Scheduled to Start from "));
        assertFalse(server.requests().stream().anyMatch(r -> r.endsWith("isModerator=0")));
    }

    static void scrollToEnd(ListView list) {
        // Selecting the last row and then calling the registered scroll listener with an idle
        // state acts as if a scroll had just stopped at the end.
        list.setSelection(list.getCount() - 1);
        idle(100);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String inMinutes(int minutes) {
        // Formats a time the given number of minutes from now in the yyyy-MM-dd'T'HH:mm:ss
        // pattern; the 60000L literal keeps the multiplication in long.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }
}
