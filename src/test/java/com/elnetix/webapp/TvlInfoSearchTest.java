/*
 * Tests the competitor search: the search screen from launcher row 5 checks its two name fields
 * and starts TvlInfoList with them as the firstName and secondName extras, and that list shows the
 * hits, a no-hits row, or pages of at most 20. search fills the fields, clicks the button and
 * returns the started intent, or null when none started; results opens that intent and waits for
 * the list.
 */
package com.elnetix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TvlInfoSearchTest extends WithResServ {
    private TvlInfoSearch search;

    private Intent search(String firstName, String secondName) {
        // Each call builds a new search screen and keeps it in the field, so a test can read its
        // strings and toasts afterwards.
        search = start(TvlInfoSearch.class, launcherRow(5));
        ((EditText) search.findViewById(R.id.editText1)).setText(firstName);
        ((EditText) search.findViewById(R.id.editText2)).setText(secondName);
        search.findViewById(R.id.button1).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    private TvlInfoList results(String firstName, String secondName) throws Exception {
        TvlInfoList list = start(TvlInfoList.class, search(firstName, secondName));
        awaitList(list);
        return list;
    }

    @Test
    public void blankFieldsAskForANameAndStartNothing() {
        // A field holding only a space counts as blank, so nothing starts and the fill-in toast
        // shows.
        assertNull(search(" ", ""));
        assertEquals(search.getString(R.string.fillInOneOrBothFields), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheCompetitorsFoundAndOpensOne() throws Exception {
        Intent intent = search("cec", "");
        assertEquals("cec", intent.getStringExtra("firstName"));
        assertEquals("", intent.getStringExtra("secondName"));
        TvlInfoList list = start(TvlInfoList.class, intent);
        awaitList(list);
        assertEquals(1, list.getListView().getCount());
        assertEquals("Cecilia Lind - Sunne MK", row(list, 0));
        Intent view = tap(list, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.racedata.example/resserv/tvlinfo/tvlinfo.jsp?regnr=1025", view.getDataString());
    }

    @Test
    public void noMatchShowsTheNoHitsRow() throws Exception {
        TvlInfoList list = results("Åsa", "Berg");
        assertEquals(list.getString(R.string.noSearchHits), row(list, 0));
    }

    @Test
    public void moreThanTwentyHitsArePaged() throws Exception {
        TvlInfoList list = results("Anders", "");
        // Row 20 is the next-page row; tapping it loads the next page, which opens with the
        // previous-page row.
        assertEquals(list.getString(R.string.nextPage), row(list, 20));
        tap(list, 20);
        awaitList(list);
        assertEquals(list.getString(R.string.prevPage), row(list, 0));
        assertEquals("Anders Vik - Karlstads MK", row(list, 2));
    }
}
