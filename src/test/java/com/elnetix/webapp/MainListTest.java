/*
 * Checks the launcher list in Robolectric: its seven rows in order, which screen and extras each
 * row's tap starts, the toast shown offline, and the About screen that row 6 opens. setUp builds a
 * fresh MainList for every test, so no test sees another's taps. tap clicks a row and returns the
 * next started intent, or null when the click started none.
 */
package com.elnetix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    private MainList activity;
    private ListView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainList.class).setup().get();
        list = activity.getListView();
        // Idling runs whatever the setup posted to the main thread before any assertion reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int row) {
        shadowOf(list).performItemClick(row);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheSevenSectionsInOrder() {
        String[] rows = { "Nyheter", "Webbresultat", "Inbjudningar", "Anmälningar", "Slutresultat", "Sök tävlande", "Om" };
        // getChildCount counts only laid-out row views, so this also requires all seven rows to be
        // on screen at once.
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void eachRowStartsTheScreenItNames() {
        Class<?>[] screens = { NewsList.class, WebResultList.class, NewsList.class, NewsList.class, NewsList.class,
                TvlInfoSearch.class, About.class };
        // A null entry means that row's intent carries no url extra, and the title check below is
        // then skipped.
        String[] urls = { "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=1", null,
                "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=3",
                "http://www.eventboard.example/resserv/anml/anmlListXML.jsp?type=1",
                "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=5", null, null };
        for (int i = 0; i < screens.length; i++) {
            Intent intent = tap(i);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(urls[i], intent.getStringExtra("url"));
            if (urls[i] != null) {
                // The title is the row's own text with a prefix, so row 0 must give "Resserv -
                // Nyheter".
                assertEquals("Resserv - " + list.getItemAtPosition(i), intent.getStringExtra("title"));
            }
        }
    }

    @Test
    public void offlineATapShowsTheToastAndStartsNothing() {
        // With no active network, tapping row 6 must start nothing and only show the no-network
        // toast.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(tap(6));
        assertEquals(activity.getString(R.string.noNetworkConnection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsItsTextAndItsButtonClosesIt() {
        // The intent from the About row starts the screen here, just as the launcher would start
        // it.
        About about = Robolectric.buildActivity(About.class, tap(6)).setup().get();
        String text = ((TextView) about.findViewById(R.id.textView2)).getText().toString();
        assertTrue(text.startsWith(about.getString(R.string.aboutText)));
        about.findViewById(R.id.aboutbutton).performClick();
        assertTrue(about.isFinishing());
    }
}
