/*
 * Checks the core layer directly. AsyncRequest is tested on timeout, unauthorized and ordinary
 * replies, and ExceptionHandler on reporting caught and uncaught exceptions to the server.
 * AsyncRequestCloud is tested on requests and file downloads. The autocomplete, slider and spinner
 * adapters, the SqLite person store and the date and code helpers in AppUtility are tested as
 * well. Several tests build a bare AppCompatActivity with Robolectric, so requests and adapters
 * get a context without any app screen. storePerson calls unActiveAndDeletePerson(0, person) and
 * then insertNewPerson, and the SqLite test shows that two such calls leave two persons with only
 * the later one active.
 */
package in.ac.brivozo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import in.ac.brivozo.AppTestSupport;
import in.ac.brivozo.R;
import in.ac.brivozo.SplashActivity;
import in.ac.brivozo.adapter.SliderAdapter;
import in.ac.brivozo.adapter.SpinnerAdapter;
import in.ac.brivozo.model.DownloadFile;
import in.ac.brivozo.model.Menu;
import in.ac.brivozo.model.Person;
import in.ac.brivozo.model.SpinnerItem;
import in.ac.brivozo.onlineliveclasses.JoinLiveClassActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Lost sessions, error reports, cloud requests, the adapters, and the SqLite and AppUtility rules. */
public class CoreTest extends AppTestSupport {

    @Test
    public void lostSessionRemovesThePersonAndRestarts() {
        // A key the server does not accept makes the screen's first request come back as a lost
        // session.
        storePerson("STU001", "stale-key", new ArrayList<>());
        JoinLiveClassActivity activity = start(JoinLiveClassActivity.class, new Intent());
        waitForToast("Session Expire...");
        assertFalse(new SqLite(app).getPerson().getStatus());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task so the splash screen begins afresh, and the old screen is
        // finishing.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeoutAndUnauthorizedRepliesNeverReachTheCaller() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> received = new ArrayList<>();
        // onPostExecute is called directly with a prepared reply, so no network request is made;
        // the listener only records what would reach the caller.
        new AsyncRequest((response, code) -> received.add(response), activity, "GET", null, null, 1)
                .onPostExecute("{\"message\":\"Connection Timeout\"}");
        // A timeout reply becomes a toast and is not passed on to the listener.
        assertEquals("connection timeout...", ShadowToast.getTextOfLatestToast());

        // A stored person is needed so that the unauthorized reply has someone to make inactive.
        storePerson("EMP001", "key", new ArrayList<>());
        new AsyncRequest((response, code) -> received.add(response), activity, "GET", null, null, 1)
                .onPostExecute("{\"message\":\"Unauthorize Request\"}");
        assertEquals("UnAuthorize Request...", ShadowToast.getTextOfLatestToast());
        assertFalse(new SqLite(app).getPerson().getStatus());
        // Neither the timeout reply nor the unauthorized reply reached the listener.
        assertTrue(received.isEmpty());

        // Any other reply is passed on along with the request code given to the constructor, so
        // the listener records "6" followed by "{}".
        new AsyncRequest((response, code) -> received.add(code + response), activity, "GET", null, null, 6).onPostExecute("{}");
        assertEquals(List.of("6{}"), received);
    }

    @Test
    public void caughtAndUncaughtExceptionsAreReported() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A caught exception is reported with the app's version code and the message on separate
        // lines, along with the exception's class name.
        new ExceptionHandler(activity).caughtException(new IllegalStateException("caught one"));
        waitFor(() -> server.exceptions().size() == 1);
        assertTrue(server.exceptions().get(0).contains("\"Message\":\"Version Code 1\\ncaught one\""));
        assertTrue(server.exceptions().get(0).contains("java.lang.IllegalStateException"));

        // Starting the splash screen installs ExceptionHandler as the default handler for uncaught
        // exceptions.
        start(SplashActivity.class, new Intent());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);
        SecurityManager previous = System.getSecurityManager();
        // This security manager turns System.exit into a SecurityException so the test outlives
        // the exit, and its empty checkPermission lets every other action through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            // The uncaught handler must end by exiting with status 10; if it returned normally,
            // the next line fails the test.
            handler.uncaughtException(Thread.currentThread(), new StackOverflowError("uncaught one"));
            throw new AssertionError("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // The earlier security manager is restored even when an assertion fails.
            System.setSecurityManager(previous);
        }
        // The handler also kills the process, and the report for the uncaught error is the newest
        // entry in the log.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(server.exceptions().get(server.exceptions().size() - 1).contains("uncaught one"));
    }

    @Test
    public void cloudRequestsUseTheGivenAddressAndDownloadFiles() throws Exception {
        // The stored address is made unreachable, yet the cloud requests below succeed because
        // each one uses the address passed to it.
        new SqLite(app).setValues("API", "http://127.0.0.1:9/");
        SplashActivity splash = start(SplashActivity.class, new Intent());
        waitForDialog();
        // Given only the splash screen and the server's address, the request to utility/dashboard
        // leads on to the login screen.
        new AsyncRequestCloud(splash, "Get", null, null, 1, server.url()).execute("utility/dashboard");
        assertEquals("in.ac.brivozo.LoginActivity", nextIntent(splash).getComponent().getClassName());

        List<String> received = new ArrayList<>();
        // A POST to the exception path hands the server's JSON reply to the listener unchanged.
        new AsyncRequestCloud((response, code) -> received.add(response), splash, "Post", "{\"StackTrace\":\"x\"}", null, 2)
                .execute(server.url() + "exception");
        waitFor(() -> received.size() == 1);
        assertEquals("{\"status\":true,\"message\":\"Logged\"}", received.get(0));

        // The DownloadFile form saves the response body as lecture.aac under Lectures in external
        // storage and passes that file name to the listener.
        new AsyncRequestCloud((response, code) -> received.add(response), splash,
                new DownloadFile("lecture", "aac", "Lectures", "Downloading..."), 3)
                .execute(server.url() + "backup/class-1001/segment0.aac");
        waitFor(() -> received.size() == 2);
        assertEquals("lecture.aac", received.get(1));
        File file = new File(Environment.getExternalStorageDirectory(), "Lectures/lecture.aac");
        // The saved file must have the served segment's full size, 78 * 15 = 1170 bytes.
        assertEquals(78 * 15, file.length());

        // A download from an unreachable address, with null as the last DownloadFile value,
        // reports a JSON reply with status false.
        new AsyncRequestCloud((response, code) -> received.add(response), splash,
                new DownloadFile("lecture2", "aac", "Lectures", null), 4).execute("http://127.0.0.1:9/segment0.aac");
        waitFor(() -> received.size() == 3);
        assertTrue(received.get(2).startsWith("{\"status\":false,\"message\":"));
    }

    @Test
    public void autoCompleteAsksTheServerAndHidesAnEmptyCode() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(activity, "utility/searchperson/");
        // Filtering for "asha" returns two people from the server; the count is polled because
        // filtering runs off the main thread.
        adapter.getFilter().filter("asha");
        waitFor(() -> adapter.getCount() == 2);
        View first = adapter.getView(0, null, null);
        assertEquals("Asha Verma", ((TextView) first.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("EMP001", ((TextView) first.findViewById(R.id.textViewValue)).getText().toString());
        // Passing each row back as convertView checks that recycled rows are refilled. A person
        // with an empty code hides the code view, and reusing that row for the first person shows
        // the view again.
        View guest = adapter.getView(1, first, null);
        assertEquals("Asha Guest", ((TextView) guest.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(View.GONE, guest.findViewById(R.id.textViewValue).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(0, guest, null).findViewById(R.id.textViewValue).getVisibility());
    }

    @Test
    public void sliderPagesAreImages() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        SliderAdapter adapter = new SliderAdapter(new ArrayList<>(Arrays.asList(server.url() + "a.png", server.url() + "b.png")));
        pager.setAdapter(adapter);
        // instantiateItem returns an ImageView scaled with FIT_XY, and that view is also the
        // page's key object.
        Object page = adapter.instantiateItem(pager, 1);
        assertTrue(page instanceof ImageView);
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) page).getScaleType());
        assertTrue(adapter.isViewFromObject((View) page, page));
        // A page's title is its image URL.
        assertEquals(server.url() + "b.png", adapter.getPageTitle(1));
        adapter.add(server.url() + "c.png");
        assertEquals(3, adapter.getCount());
        // After destroyItem and removeAll the adapter reports no pages.
        adapter.destroyItem(pager, 1, page);
        adapter.removeAll();
        assertEquals(0, adapter.getCount());

        // A pager that has been laid out checks that replacing the pages rebuilds the shown child
        // instead of keeping the old view.
        ViewPager shown = new ViewPager(activity);
        SliderAdapter pages = new SliderAdapter(new ArrayList<>(Arrays.asList(server.url() + "a.png")));
        shown.setAdapter(pages);
        activity.setContentView(shown);
        layOut(shown);
        View old = shown.getChildAt(0);
        pages.removeAll();
        pages.add(server.url() + "b.png");
        layOut(shown);
        assertEquals(1, shown.getChildCount());
        assertNotSame(old, shown.getChildAt(0));
    }

    @Test
    public void spinnerFindsKeysAndShowsValues() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The first item is an empty SpinnerItem, shown as "- Select -". getPos matches string
        // keys regardless of case, and it falls back to position 0 when no key matches.
        SpinnerAdapter adapter = new SpinnerAdapter(activity, Arrays.asList(new SpinnerItem(), new SpinnerItem("cse", "Computer Science"), new SpinnerItem(7, "Seven")));
        assertEquals(1, adapter.getPos("CSE"));
        assertEquals(2, adapter.getPos(7));
        assertEquals(0, adapter.getPos("none"));
        assertEquals(0, adapter.getPos(99));
        View closed = adapter.getView(1, null, null);
        assertEquals("Computer Science", ((TextView) closed.findViewById(R.id.textViewValue)).getText().toString());
        // The closed view's background is opaque white.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) closed.findViewById(R.id.linearLayout).getBackground()).getColor());
        assertEquals("- Select -", ((TextView) adapter.getDropDownView(0, null, null).findViewById(R.id.textViewValue)).getText().toString());
    }

    @Test
    public void sqLiteKeepsOneActivePersonWithTheirMenus() {
        SqLite sqLite = new SqLite(app);
        // A key that was never set reads back as an empty string, and a fresh store has no active
        // person.
        assertEquals("", sqLite.getValues("API2"));
        assertFalse(sqLite.getPerson().getStatus());
        storePerson("EMP001", "k1", List.of(menu("Live Classes"), menu("Archive")));
        storePerson("STU001", "k2", List.of(menu("Join Live Class")));
        // The person stored last is the active one, and only that person's menus are listed.
        assertEquals("STU001", sqLite.getPerson().getLoginCode());
        assertEquals(1, sqLite.getPersonServiceList().size());
        assertEquals(2, sqLite.getPersons().size());
        assertEquals(1, sqLite.getPersons().stream().filter(Person::getStatus).count());

        // Calling unActiveAndDeletePerson(0, null) and then ActivePerson switches back to EMP001,
        // who keeps the same key and type and both menus in their order.
        sqLite.unActiveAndDeletePerson(0, null);
        sqLite.ActivePerson("EMP001");
        assertEquals("k1", sqLite.getPerson().getApiKey());
        assertEquals('E', sqLite.getPerson().getLoginType());
        assertEquals("Archive", sqLite.getPersonServiceList().get(1).getMenuName());

        // deleteSinglePerson removes only the active person. STU001 remains but inactive, and no
        // menus are listed until STU001 is made active again.
        sqLite.deleteSinglePerson();
        assertFalse(sqLite.getPerson().getStatus());
        assertEquals("STU001", sqLite.getPersons().get(0).getLoginCode());
        assertTrue(sqLite.getPersonServiceList().isEmpty());
        sqLite.ActivePerson("STU001");
        assertEquals("Join Live Class", sqLite.getPersonServiceList().get(0).getMenuName());
    }

    @Test
    public void convertDateAndAspCode() throws Exception {
        // convertDate parses with the first pattern and formats with the second. A pattern shorter
        // than the input still parses the input's leading part, and both the text "null" and a
        // null input give an empty result.
        assertEquals("05-Mar-2021 02:30 PM", AppUtility.convertDate("2021-03-05T14:30:00", "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy hh:mm aa"));
        assertEquals("05-Mar-2021", AppUtility.convertDate("2021-03-05T14:30:00", "yyyy-MM-dd", "dd-MMM-yyyy"));
        assertEquals("", AppUtility.convertDate("null", "yyyy-MM-dd", "dd-MMM-yyyy"));
        assertEquals("", AppUtility.convertDate(null, "yyyy-MM-dd", "dd-MMM-yyyy"));

        // getCode yields a value from 0 up to 999999. The equality check is skipped during the
        // first second of each 30-second window of the clock, where two calls could fall in
        // different windows.
        int code = AppUtility.getCode("key-one");
        assertTrue(code >= 0 && code < 1000000);
        int again = AppUtility.getCode("key-one");
        int other = AppUtility.getCode("key-two");
        if (System.currentTimeMillis() % 30000 > 1000) {
            assertEquals(code, again);
        }
        // Different keys must give different codes.
        assertNotEquals(code, other);
    }

    /**
     * Measures and lays out the view at a fixed 100 by 100 pixels so the pager creates and places
     * its child pages.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
    }

    /**
     * Stores a person the way a login would, taking the login type from the first letter of the
     * code, as in E for EMP001 or S for STU001.
     */
    private void storePerson(String code, String apiKey, List<Menu> menus) {
        SqLite sqLite = new SqLite(app);
        Person person = new Person();
        person.setLoginCode(code);
        person.setLoginType(code.charAt(0));
        person.setApiKey(apiKey);
        sqLite.unActiveAndDeletePerson(0, person);
        sqLite.insertNewPerson(person, new ArrayList<>(menus));
    }

    private static Menu menu(String name) {
        Menu menu = new Menu();
        menu.setMenuName(name);
        // The activity name is built from the menu name, so each test menu gets its own value.
        menu.setActivityName("x." + name);
        return menu;
    }
}
