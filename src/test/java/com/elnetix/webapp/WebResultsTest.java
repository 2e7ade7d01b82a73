/*
 * Tests the web results path: WebResultList from launcher row 1, the SSTable that a competition's
 * tap starts, and the table of stages it builds. competition and stages open those screens in turn
 * and keep the table in a field, so that opens can click a button and return the link its started
 * intent views. Stage rows alternate with splitter rows, so stage n, counted from 1, sits at row
 * 2n-2, with its stage button in column 0.
 */
package com.elnetix.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebResultsTest extends WithResServ {
    private SSTable table;

    /** Opens the competition at this row of WebResultList and returns the intent its tap starts. */
    private Intent competition(int position) throws Exception {
        WebResultList list = start(WebResultList.class, launcherRow(1));
        awaitList(list);
        return tap(list, position);
    }

    private TableLayout stages(int position) throws Exception {
        table = start(SSTable.class, competition(position));
        return table.findViewById(R.id.sstable);
    }

    /** The button in a column of a table row; stage rows are followed each by a splitter. */
    private static Button button(TableLayout rows, int row, int column) {
        // Each table row holds a cell layout per column with the button as its first child, hence
        // the three steps down.
        return (Button) ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(column)).getChildAt(0);
    }

    private String opens(Button button) {
        button.performClick();
        return shadowOf(table).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsTheCompetitionsAndATapOpensItsStageTable() throws Exception {
        Intent intent = competition(0);
        assertEquals(SSTable.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.eventboard.example/resserv/webres/ssListXML.jsp?tvlnr=102", intent.getStringExtra("url"));
        assertEquals("Höstrallyt i Dalarna", intent.getStringExtra("title"));
        // This competition's link already names a full host, so WebResultList passes it on as
        // given rather than prefixing the site's host.
        assertEquals("http://www.racedata.example/resserv/webres/ssListXML.jsp?tvlnr=101", competition(1).getStringExtra("url"));
    }

    @Test
    public void withTheServerDownTheListShowsTheErrorRowAndATapRetries() throws Exception {
        server.stop();
        assertErrorRowRetries(start(WebResultList.class, launcherRow(1)), "Höstrallyt i Dalarna");
    }

    @Test
    public void showsAStageRowEachWithItsResultsByClass() throws Exception {
        TableLayout rows = stages(0);
        assertEquals("Höstrallyt i Dalarna", table.getTitle());
        // Nine rows: four stage rows, each followed by a splitter, then a last row at 8 with its
        // own link button.
        assertEquals(9, rows.getChildCount());
        for (int stage = 1; stage <= 4; stage++) {
            assertEquals(" " + stage + " ", button(rows, 2 * stage - 2, 0).getText().toString());
        }
        String directory = "http://www.racedata.example/webres/2026/host/";
        // Row 4 is stage 3; its buttons in columns 1 to 3 open three different pages of one
        // results directory.
        assertEquals(directory + "m_102a3.html", opens(button(rows, 4, 1)));
        assertEquals(directory + "m_102c3.html", opens(button(rows, 4, 2)));
        assertEquals(directory + "m_102o3.html", opens(button(rows, 4, 3)));
        assertEquals(directory + "m_brutna.html", opens(button(rows, 8, 1)));
    }

    @Test
    public void aStatusTapShowsTheStage() throws Exception {
        TableLayout rows = stages(1);
        // This competition's first stage row has three cells, and column 2 opens a page.
        assertEquals(3, ((ViewGroup) rows.getChildAt(0)).getChildCount());
        assertEquals("http://www.racedata.example/webres/2026/vinter/m_101o1.html", opens(button(rows, 0, 2)));
        // Each message gives the name and status, then start time and length only where the stage
        // has them: stage 2 lacks a length and stage 3 a start time.
        String[] messages = { "SS 1 Sunne\nStatus: Avslutad\nBeräknad start: 09:05\nLängd: 12400m",
                "SS 2 Rottneros\nStatus: Avslutad\nBeräknad start: 09:50", "SS 3 Kil\nStatus: Pågår\nLängd: 8100m" };
        for (int stage = 0; stage < messages.length; stage++) {
            button(rows, 2 * stage, 0).performClick();
            assertEquals(messages[stage], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void theStageListIsNotFetchedOnTheUiThread() throws Exception {
        // The intent is taken first, with the default selector, so only SSTable's own connections
        // are recorded.
        Intent intent = competition(0);
        // A device refuses network access on the UI thread; the proxy lookup tells where a connection is made.
        ProxySelector proxies = ProxySelector.getDefault();
        List<Boolean> onUiThread = new ArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                onUiThread.add(Looper.getMainLooper().isCurrentThread());
                return proxies.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        try {
            table = start(SSTable.class, intent);
        } finally {
            // Restoring in finally keeps the wrapping selector from reaching later tests even when
            // start throws.
            ProxySelector.setDefault(proxies);
        }
        // Exactly one connection, made off the main thread, and the nine rows right after start
        // show the fetched table is already built.
        assertEquals(List.of(false), onUiThread);
        assertEquals(9, ((TableLayout) table.findViewById(R.id.sstable)).getChildCount());
    }

    @Test
    public void anUnreachableStageListShowsItsErrorAndNoStages() throws Exception {
        Intent intent = competition(0);
        // Stopping the server only after the competition's intent is taken lets the list load but
        // makes the stage fetch fail, which must toast and leave the table empty.
        server.stop();
        table = start(SSTable.class, intent);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TableLayout) table.findViewById(R.id.sstable)).getChildCount());
    }
}
