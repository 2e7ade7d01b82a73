/*
 * Shows a fixed seven-row menu of localized labels and opens a screen for the tapped row. Each tap
 * first checks for an active, connected network and, if there is none, only shows a long toast.
 * Otherwise the tapped label is looked up in m_sTexts to get its index, and the switch starts an
 * activity. Four rows open NewsList with a "url" and "title" extra, and three open their own
 * activities.
 */
package com.elnetix.webapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;

public class MainList extends ListActivity {
	/**
	 * Holds the labels that the adapter shows as rows. The click handler searches it again to
	 * recover a row's index, so it must stay filled after onCreate.
	 */
	private String[] m_sTexts = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	// The content view is set before setListAdapter and getListView so both use the list in
    	// this layout.
    	setContentView(R.layout.mainlist);

        // The array order fixes each row's index, and the switch in the click handler maps
        // those indexes to screens, so reordering here means reordering the cases.
        m_sTexts = new String[7];
        m_sTexts[0] = getString(R.string.news);
        m_sTexts[1] = getString(R.string.webresults);
        m_sTexts[2] = getString(R.string.invitations);
        m_sTexts[3] = getString(R.string.entries);
        m_sTexts[4] = getString(R.string.finalResults);
        m_sTexts[5] = getString(R.string.searchTvlInfo);
        m_sTexts[6] = getString(R.string.about);
        
        // The adapter shows each label as one row drawn with R.layout.mylist, in the array's
        // order.
        setListAdapter(new ArrayAdapter<String>(this, R.layout.mylist, m_sTexts));
        
        ListView lv = getListView();
        
        // Typed characters can narrow the rows, so a click position may not match an index in
        // m_sTexts.
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Context context = getApplicationContext();
            	ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            	// getActiveNetworkInfo gives null when no network is active, so the null test must
            	// come before isConnected.
            	NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            	if (netInfo != null && netInfo.isConnected()) {
                	Intent myIntent;
                	String sTitle;
                	// Cases 0, 2, 3 and 4 reuse NewsList with a different feed URL and title.
                	// Indexes 1, 5 and 6 open their own activities. With a text filter the position
                	// counts only the rows left, so the switch takes the tapped row's index in m_sTexts.
                	switch (Arrays.asList(m_sTexts).indexOf(parent.getItemAtPosition(position))) {
	            	// Each case ends in break, so the order of the cases doesn't matter. indexOf
	            	// compares labels with equals, so if two labels had the same text, both rows
	            	// would open the first one's screen.
	            	case 6:
	                	myIntent = new Intent(view.getContext(), About.class);
	            		startActivity(myIntent);
	            		break;
	            	case 0:
	                	// NewsList reads "url" and "title" from the extras in onCreate, so every
	                	// NewsList case sets both.
	                	myIntent = new Intent(view.getContext(), NewsList.class);
	            		myIntent.putExtra("url", "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=1");
	                	// The title joins the resserv label, " - " and the section label; labels
	                	// "A" and "B" give "A - B".
	                	sTitle = context.getString(R.string.resserv) + " - " + context.getString(R.string.news);
	            		myIntent.putExtra("title", sTitle);
	            		startActivity(myIntent);
	            		break;
	            	case 2:
	                	myIntent = new Intent(view.getContext(), NewsList.class);
	            		myIntent.putExtra("url", "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=3");
	                	sTitle = context.getString(R.string.resserv) + " - " + context.getString(R.string.invitations);
	            		myIntent.putExtra("title", sTitle);
	            		startActivity(myIntent);
	            		break;
	            	case 3:
	                	myIntent = new Intent(view.getContext(), NewsList.class);
	            		myIntent.putExtra("url", "http://www.eventboard.example/resserv/anml/anmlListXML.jsp?type=1");
	                	sTitle = context.getString(R.string.resserv) + " - " + context.getString(R.string.entries);
	            		myIntent.putExtra("title", sTitle);
	            		startActivity(myIntent);
	            		break;
	            	case 4:
	                	myIntent = new Intent(view.getContext(), NewsList.class);
	            		myIntent.putExtra("url", "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=5");
	                	sTitle = context.getString(R.string.resserv) + " - " + context.getString(R.string.finalResults);
	            		myIntent.putExtra("title", sTitle);
	            		startActivity(myIntent);
	            		break;
	            	case 1:
	                	myIntent = new Intent(view.getContext(), WebResultList.class);
	            		startActivity(myIntent);
	            		break;
	            	case 5:
	                	myIntent = new Intent(view.getContext(), TvlInfoSearch.class);
	            		startActivity(myIntent);
	            		break;
                	}
             	}
            	else {
            		// Offline, no activity starts, and the toast uses the application context.
            		Toast toast = Toast.makeText(context, context.getString(R.string.noNetworkConnection), Toast.LENGTH_LONG);
            		toast.show();
            	}
            }
          });
    }	
}
