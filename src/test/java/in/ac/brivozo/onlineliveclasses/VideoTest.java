/*
 * Drives the online live class video screens against a local API server and checks what each
 * screen shows and requests. The archive tests page through the class list, filter it by date,
 * play one entry and unpublish it with a remark. The publish tests load a clip from the primary
 * and backup folders, set its range on a slider and save it. The student tests check playback,
 * full screen and how each screen handles a lifecycle restart. Each test builds its launch intent
 * with video(), so every screen gets the same two media folder addresses from the server.
 */
package in.ac.brivozo.onlineliveclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.RangeSlider;

import in.ac.brivozo.AppTestSupport;
import in.ac.brivozo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The class video archive, publishing a clip and the student's video. */
public class VideoTest extends AppTestSupport {

    @Test
    public void archiveListsPagesAndFiltersByDate() throws Exception {
        // Each archive test signs in first. The two tests that start the publish or student screen
        // straight from a built intent do not.
        signIn("EMP001", "emp@123", "1234");
        EmployeeOnlineLiveClassActivity activity = start(EmployeeOnlineLiveClassActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.listViewLiveClassList);
        // The first page holds at least ten rows. Scrolling to the end loads the rest, up to the
        // total of 14 the header reports.
        waitFor(() -> list.getAdapter().getCount() >= 10);
        assertEquals(" Total Classes : 14", text(activity, R.id.textViewtotal));
        LiveClassTest.scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 14);
        // A further scroll past the last row must give the no-data toast and leave the count at
        // 14.
        LiveClassTest.scrollToEnd(list);
        waitForToast(" Oops !  No Data Found");
        assertEquals(14, list.getAdapter().getCount());

        Spinner dates = activity.findViewById(R.id.spinnerVideoDate);
        assertEquals("Today", dates.getSelectedItem().toString());
        Locale locale = Locale.getDefault();
        // The search runs with Hindi (India) as the default locale. The old locale is kept in a
        // variable so it can be put back.
        Locale.setDefault(Locale.forLanguageTag("hi-IN"));
        activity.findViewById(R.id.imageButtonSearch).performClick();
        activity.findViewById(R.id.imageButtonSearch).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The pause lets pending work finish under Hindi before the saved locale is restored for
        // later tests.
        idle(300);
        Locale.setDefault(locale);
        assertEquals(1, list.getAdapter().getCount());
        // The one row left is class-1001, shown in the URL field with a leading " : ".
        assertEquals(" : class-1001", text(list.getAdapter().getView(0, null, list), R.id.textViewvideourl));
        ToastWithView.withView = false;
        ShadowToast.reset();
        LiveClassTest.scrollToEnd(list);
        waitForToast(" Oops !  No Data Found");
        ToastWithView.withView = true;

        // The date choice at position 4 must show the from/to date range fields.
        dates.setSelection(4);
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutDateRange).getVisibility());
        // The request count is taken now so the next step can prove the over-long range sends
        // nothing.
        int requests = server.requests().size();
        ((EditText) activity.findViewById(R.id.txtDateFrom)).setText(daysAgo(31));
        ((EditText) activity.findViewById(R.id.txtDateTo)).setText(daysAgo(0));
        activity.findViewById(R.id.imageButtonSearch).performClick();
        // A range from 31 days ago to today is longer than 30 days. The screen rejects it with a
        // toast, and the request count stays the same.
        assertEquals(" Date should not be Greater than 30 days ", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests().size());

        ((EditText) activity.findViewById(R.id.txtDateFrom)).setText(daysAgo(4));
        activity.findViewById(R.id.imageButtonSearch).performClick();
        // Moving the start to 4 days ago is within the limit, and the search returns 3 rows.
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void archivePlaysAndUnpublishesWithARemark() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        EmployeeOnlineLiveClassActivity activity = start(EmployeeOnlineLiveClassActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.listViewLiveClassList);
        waitFor(() -> list.getAdapter().getCount() >= 10);
        // Row 1 is a published entry, so its unpublish button is visible.
        View published = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, published.findViewById(R.id.btnunpublish).getVisibility());

        published.findViewById(R.id.btnPlayLectireVideo).performClick();
        Intent play = nextIntent(activity);
        assertEquals(EmployeeOnlineLiveClassVideoPublishActivity.class.getName(), play.getComponent().getClassName());
        // The play intent carries both folder addresses, the clip name, its publish ID and an end
        // of 120 seconds.
        assertEquals(server.url() + "videos/", play.getStringExtra("liveclassurl"));
        assertEquals(server.url() + "backup/", play.getStringExtra("liveclassurlbackup"));
        assertEquals("class-1002", play.getStringExtra("videourl"));
        assertEquals("P1002", play.getStringExtra("VideoPublishID"));
        assertEquals(120, play.getIntExtra("EndTo", 0));

        published.findViewById(R.id.btnunpublish).performClick();
        AlertDialog dialog = waitForDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK with no remark gives a toast instead of sending the request.
        assertEquals(" Please Enter Remark ", ShadowToast.getTextOfLatestToast());
        ToastWithView.withView = false;
        ShadowToast.reset();
        // After the toasts are reset, a second empty OK must give the same toast again, so the
        // dialog stays usable after a rejected attempt.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(" Please Enter Remark ", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editTextRemark)).setText("Blurred & shaky");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(" Video UnPublished successfully ");
        // The remark goes into the query percent-encoded: "Blurred & shaky" becomes
        // Blurred%20%26%20shaky. The encoded & (%26) keeps it from splitting the query into a new
        // parameter.
        assertTrue(server.requests().contains("GET onlineclass/unpublishliveclass?VideoPublishID=P1002&UnpublishRemark=Blurred%20%26%20shaky"));
        // The list reloads, and row 1 now has its unpublish button gone. The dialog is closed as
        // well.
        waitFor(() -> list.getAdapter().getCount() >= 10
                && list.getAdapter().getView(1, null, list).findViewById(R.id.btnunpublish).getVisibility() == View.GONE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void publishPlaysFromTheBackupAndSavesTheClip() throws Exception {
        signIn("EMP001", "emp@123", "1234");
        EmployeeOnlineLiveClassVideoPublishActivity activity = start(EmployeeOnlineLiveClassVideoPublishActivity.class, video("1004", "class-1004"));
        // Both the backup and the primary playlist must be requested before the save panel
        // appears.
        waitFor(() -> server.requests().contains("GET backup/class-1004/playlist.m3u8"));
        assertTrue(server.requests().contains("GET videos/class-1004/playlist.m3u8"));
        waitFor(() -> activity.findViewById(R.id.linearLayoutLiveClassSave).getVisibility() == View.VISIBLE);
        RangeSlider slider = activity.findViewById(R.id.RangeTimeSlider);
        assertEquals(120f, slider.getValueTo(), 0f);
        // A range of 30 to 90 seconds lasts 60 seconds. The total shows as " 1 min 0 sec" and the
        // start as " 0 min 30 sec".
        slider.setValues(30f, 90f);
        assertEquals(" 1 min 0 sec", text(activity, R.id.textViewTotalDuration));
        assertEquals(" 0 min 30 sec", text(activity, R.id.textviewstarttimeValue));

        activity.findViewById(R.id.btnSave).performClick();
        // Saving without a detail is refused with a toast, and the screen stays open.
        assertEquals("Please Enter Detail", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.editTextVideoDetail)).setText("Recursion");
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Live Class Video Published Successfully", ShadowToast.getTextOfLatestToast());

        // A fresh archive screen shows what was saved. Row 3 is now published with the name, start
        // and end that were entered.
        EmployeeOnlineLiveClassActivity archive = start(EmployeeOnlineLiveClassActivity.class, new Intent());
        ListView list = archive.findViewById(R.id.listViewLiveClassList);
        waitFor(() -> list.getAdapter().getCount() >= 10);
        OnlineLiveClass saved = (OnlineLiveClass) list.getAdapter().getItem(3);
        assertTrue(saved.isPublish());
        assertEquals("Recursion", saved.getName());
        assertEquals(30, saved.getStartFrom());
        assertEquals(90, saved.getEndTo());
    }

    @Test
    public void aVideoThatNoAddressPlaysIsReportedWithItsSavedRange() throws Exception {
        // This intent reopens a saved range with EndTo 3725 seconds. 3725 = 3600 + 120 + 5, which
        // shows as " 1 hr 2 min 5 sec". The clip class-9999 plays from neither folder.
        Intent saved = video("1009", "class-9999").putExtra("VideoPublishID", "P1009").putExtra("StartFrom", 0).putExtra("EndTo", 3725);
        EmployeeOnlineLiveClassVideoPublishActivity publish = start(EmployeeOnlineLiveClassVideoPublishActivity.class, saved);
        assertEquals(" 1 hr 2 min 5 sec", text(publish, R.id.textViewTotalDuration));
        assertEquals("Can't Play this Lecture Video.", message(waitForDialog()));
        // The first dialog is dismissed so that the student screen's dialog is the one checked
        // next.
        waitForDialog().dismiss();

        start(StudentOnlineLiveClassVideoActivity.class, video("1009", "class-9999"));
        // The student screen reports the same message for a clip that cannot play.
        assertEquals("Can't Play this Lecture Video.", message(waitForDialog()));
    }

    @Test
    public void publishScreenGoesFullScreenAndBack() throws Exception {
        ActivityController<EmployeeOnlineLiveClassVideoPublishActivity> controller =
                Robolectric.buildActivity(EmployeeOnlineLiveClassVideoPublishActivity.class, video("1001", "class-1001")).setup();
        EmployeeOnlineLiveClassVideoPublishActivity activity = controller.get();
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        // The full-screen icon switches to landscape and hides the publish panel. A second click
        // restores portrait and the panel.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPublish).getVisibility());
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPublish).getVisibility());
        waitFor(() -> server.requests().contains("GET videos/class-1001/playlist.m3u8"));
        // The request log is cleared so the wait below can only be met by a new request made after
        // the restart.
        server.requests().clear();
        // A full stop and restart must make the screen fetch the playlist again.
        controller.pause().stop().start().resume();
        waitFor(() -> server.requests().contains("GET videos/class-1001/playlist.m3u8"));
        activity.findViewById(R.id.imageButtonback).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void studentVideoHidesThePlaceholderOnceTheBackupPlays() throws Exception {
        Intent intent = video("1006", "class-1006").putExtra("StartFrom", 10).putExtra("EndTo", 60);
        ActivityController<StudentOnlineLiveClassVideoActivity> controller = Robolectric.buildActivity(StudentOnlineLiveClassVideoActivity.class, intent).setup();
        StudentOnlineLiveClassVideoActivity activity = controller.get();
        // The placeholder image shows first. The name field shows VideoName from the intent with a
        // ": " prefix.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutBackImage).getVisibility());
        assertEquals(": Lecture 5", text(activity, R.id.textViewName));
        waitFor(() -> server.requests().contains("GET backup/class-1006/playlist.m3u8"));
        // The placeholder hides once playback from the backup folder has begun.
        waitFor(() -> activity.findViewById(R.id.linearLayoutBackImage).getVisibility() == View.GONE);

        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // In full screen the student screen hides the name row instead of a publish panel.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutName).getVisibility());
        activity.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutName).getVisibility());

        server.requests().clear();
        controller.pause().stop().start().resume();
        // After a restart the student screen asks for the backup playlist again.
        waitFor(() -> server.requests().contains("GET backup/class-1006/playlist.m3u8"));
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());

        // This intent gives only StartFrom and no EndTo. Playback must still start and hide the
        // placeholder.
        StudentOnlineLiveClassVideoActivity toTheEnd = start(StudentOnlineLiveClassVideoActivity.class, video("1006", "class-1006").putExtra("StartFrom", 10));
        waitFor(() -> toTheEnd.findViewById(R.id.linearLayoutBackImage).getVisibility() == View.GONE);
    }

    /**
     * Builds a launch intent with the server's primary and backup media folders, a fixed class
     * date and batch, and the given class ID and clip name. Callers add publish and range extras
     * as each test needs.
     */
    private Intent video(String id, String videoUrl) {
        return new Intent().putExtra("liveclassurl", server.url() + "videos/").putExtra("liveclassurlbackup", server.url() + "backup/")
                .putExtra("videourl", videoUrl).putExtra("videodate", "2026-03-05T14:30:00").putExtra("batchName", "BCA-SEM1")
                .putExtra("LiveClassID", id).putExtra("VideoName", "Lecture 5");
    }

    private static String daysAgo(int days) {
        // The L suffix makes the multiplication long. For 31 days the result is 2,678,400,000 ms,
        // which is above the int maximum of 2,147,483,647 and would overflow without it. The date
        // is formatted as dd-MM-yyyy, the form typed into the date fields.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    private static String text(View row, int id) {
        // Reads a TextView's text under a row or screen view. The cast fails if the ID belongs to
        // another kind of view.
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
