package com.elnetix.webapp;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resserv.ResServ;

/**
 * Starts the app in Robolectric, its host here, as the launcher would, with the results-server
 * stand-in answering its downloads, and prints the first screen's title and rows. Not a test (it
 * checks nothing): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        new ResServ().useAsProxy();
        MainList main = Robolectric.buildActivity(MainList.class).setup().get();
        System.out.println(main.getTitle());
        ListView list = main.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The rows are printed with toString: maps for two-line rows, plain text otherwise.
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
