package com.elnetix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import resserv.ResServ;

/** Runs the app against the results-server stand-in, and drives its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithResServ {
    protected ResServ server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server on a free port, and useAsProxy points the app at that
        // port.
        server = new ResServ();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps a row of the launcher and returns the intent it starts. */
    protected static Intent launcherRow(int row) {
        // Each call builds a new launcher, so a tap never depends on an earlier test's screens.
        MainList main = Robolectric.buildActivity(MainList.class).setup().get();
        shadowOf(main.getListView()).performItemClick(row);
        return shadowOf(main).getNextStartedActivity();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits, boundedly, until the list shows more than its loading row. */
    protected static void awaitList(ListActivity activity) throws InterruptedException {
        // Bounded at 10 seconds. If the list is still loading then, it returns anyway and the
        // caller's assertions fail.
        long end = System.currentTimeMillis() + 10000;
        do {
            // The sleep lets the background download run. idle then runs the onPostExecute it
            // posted to the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (row(activity, 0).equals(activity.getString(R.string.loading)) && System.currentTimeMillis() < end);
    }

    /** The first line of a list row. */
    protected static String row(ListActivity activity, int position) {
        Object item = activity.getListView().getItemAtPosition(position);
        // SimpleAdapter rows are maps, so the first line is read from line1. Other lists give the
        // row as plain text.
        return item instanceof Map ? (String) ((Map<?, ?>) item).get("line1") : (String) item;
    }

    /** Taps a list row and returns the intent it starts, if any. */
    protected static Intent tap(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // A real row view is built for the click, because listeners such as WebResultList's read
        // the context from it. The position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The list, opened with the server down, shows the error row and its toast; once the server runs, a tap on that row loads the list. */
    protected void assertErrorRowRetries(ListActivity list, String firstRow) throws Exception {
        awaitList(list);
        assertEquals(list.getString(R.string.noResservConnectionTryAgain), row(list, 0));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // This starts a new server on a new port and points the proxy at it, so the retry reaches
        // it.
        startServer();
        // The error row's "" marker makes this tap reload the list.
        tap(list, 0);
        awaitList(list);
        assertEquals(firstRow, row(list, 0));
    }
}
