/*
 * Drives NewsList, opened from launcher rows 0 and 4, against the server that WithResServ starts:
 * row texts and second lines, taps that open a link, paging with the older and newer rows, an
 * entry with neither time nor link, and the retry after a failed download. openNews waits until
 * the loading row is replaced, so every assertion reads downloaded rows.
 */
package com.elnetix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;

public class NewsListTest extends WithResServ {
    private NewsList openNews() throws Exception {
        NewsList news = start(NewsList.class, launcherRow(0));
        awaitList(news);
        return news;
    }

    @Test
    public void showsTheNewsAndOpensTheirLinks() throws Exception {
        NewsList news = openNews();
        assertEquals("Anmälan öppnar till Vinterrallyt", row(news, 0));
        assertEquals("2026-12-10", ((Map<?, ?>) news.getListView().getItemAtPosition(0)).get("line2"));
        // A row with a link starts an ACTION_VIEW intent whose data is that link.
        Intent view = tap(news, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.eventboard.example/resserv/nyheter/visa.jsp?id=123", view.getDataString());
        assertEquals("http://www.racedata.example/serien/prisutdelning.html", tap(news, 2).getDataString());
    }

    @Test
    public void olderLoadsTheNextPageAndNewerGoesBack() throws Exception {
        NewsList news = openNews();
        // 21 rows: a full page of 20 entries, then the older row at position 20.
        assertEquals(21, news.getListView().getCount());
        assertEquals(news.getString(R.string.older), row(news, 20));
        tap(news, 20);
        awaitList(news);
        assertEquals(news.getString(R.string.newer), row(news, 0));
        assertEquals("Nytt rekord på sträckan Sunne", row(news, 2));
        assertEquals(4, news.getListView().getCount());
        tap(news, 0);
        awaitList(news);
        assertEquals("Anmälan öppnar till Vinterrallyt", row(news, 0));
    }

    @Test
    public void anEntryWithoutTimeOrLinkShowsAndATapOnItOpensNothing() throws Exception {
        NewsList results = start(NewsList.class, launcherRow(4));
        awaitList(results);
        assertEquals("Slutresultat för serien publiceras i januari", row(results, 0));
        assertEquals("", ((Map<?, ?>) results.getListView().getItemAtPosition(0)).get("line2"));
        // Without a link the tap starts nothing, so getNextStartedActivity returns null.
        assertNull(tap(results, 0));
        assertEquals("Slutresultat Höstrallyt i Dalarna", row(results, 1));
    }

    @Test
    public void withTheServerDownShowsTheErrorRowAndATapRetries() throws Exception {
        // With the server stopped the first download fails; assertErrorRowRetries starts it again
        // before tapping the error row.
        server.stop();
        assertErrorRowRetries(start(NewsList.class, launcherRow(0)), "Anmälan öppnar till Vinterrallyt");
    }
}
