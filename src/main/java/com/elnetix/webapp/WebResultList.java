package com.elnetix.webapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * List of the competitions with web results; a tap opens the competition's stage table. As in
 * NewsList, m_sLinks runs parallel to the adapter rows: a competition's link, or one of the
 * markers "~" (loading row or competition without a link, ignored) and "" (error row, retry).
 */
public class WebResultList extends ListActivity {
	private static final String FEED_URL = "http://www.eventboard.example/resserv/index/nyheterXML.jsp?type=2";
	private String m_sErrorString = null;
	private String[] m_sLinks;
	private ArrayList<HashMap<String, String>> m_list = null;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so it is only touched on the UI thread.
	 */
	private boolean m_bLoading = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.resultlist);
    	showLoadingRow();

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Taps during the download, while the background thread refills the rows, do nothing.
            	if (m_bLoading) {
            		return;
            	}
            	if (m_sLinks[position].equals("")) {
            		// The loading row replaces the error row first, so its "~" marker makes taps
            		// during the retry do nothing.
            		showLoadingRow();
            		new DownloadDataTask().execute();
            	}
            	else if (!m_sLinks[position].equals("~")) {
            		Intent myIntent = new Intent(view.getContext(), SSTable.class);
            		myIntent.putExtra("url", m_sLinks[position]);
            		// The title is the competition's text attribute, which is the first line of
            		// the row tapped.
            		myIntent.putExtra("title", m_list.get(position).get("line1"));
            		startActivity(myIntent);
            	}
            }
          });

        new DownloadDataTask().execute();
    }

    private void showLoadingRow() {
    	m_list = new ArrayList<HashMap<String, String>>();
    	addRow(getString(R.string.loading), "");
    	// The "~" marker makes a tap on the loading row do nothing.
    	m_sLinks = new String[] { "~" };
    	showList();
    }

    private void showList() {
    	// Each row's line1 and line2 values go into text1 and text2. addRow always sets both keys.
    	setListAdapter(new SimpleAdapter(this, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 }));
    }

    private void addRow(String sLine1, String sLine2) {
    	HashMap<String, String> item = new HashMap<String, String>();
    	item.put("line1", sLine1);
    	item.put("line2", sLine2);
    	m_list.add(item);
    }

    /**
     * Runs on the background thread: fetches the feed into m_list and m_sLinks, or leaves the
     * error row and returns false.
     */
    private boolean getCompetitions() {
    	// This is a new list rather than a cleared one, so the rows the adapter still shows don't
    	// change from this thread. showList swaps them in onPostExecute.
    	m_list = new ArrayList<HashMap<String, String>>();
		URLConnection conn = null;
        try {
        	// openConnection does not connect yet. An unreachable server fails at getInputStream
        	// below and gets the couldNotParseXML text.
        	conn = new URL(FEED_URL).openConnection();
		} catch (IOException e) {
			return setError(R.string.noResservConnection);
		}

	    Document doc = null;
	    try {
	       DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	       try (InputStream in = conn.getInputStream()) {
	    	   doc = db.parse(in);
	       }
	    } catch (IOException | ParserConfigurationException | SAXException e) {
			return setError(R.string.couldNotParseXML);
	    }
	    // This finds tvl elements at any depth, in document order. A feed without any gives an
	    // empty list and no rows.
	    NodeList myTvls = doc.getDocumentElement().getElementsByTagName("tvl");

	    m_sLinks = new String[myTvls.getLength()];
	    for (int i = 0; i < myTvls.getLength(); ++i) {
	    	Element eTvl = (Element) myTvls.item(i);
	    	// A missing text or time attribute gives "", so that line of the row shows empty.
	    	addRow(eTvl.getAttribute("text"), eTvl.getAttribute("time"));
        	String sLink = eTvl.hasAttribute("link") ? eTvl.getAttribute("link").trim() : "~";
        	// Make site-relative links absolute
        	if (sLink.startsWith("/")) {
        		sLink = "http://www.eventboard.example" + sLink;
        	}
        	m_sLinks[i] = sLink;
	    }
	    return true;
	}

    /** Leaves a single error row, whose "" marker makes a tap retry, and the toast's text. */
    private boolean setError(int errorStringId) {
    	m_sErrorString = getString(errorStringId);
    	addRow(getString(R.string.noResservConnectionTryAgain), "");
    	m_sLinks = new String[] { "" };
    	return false;
    }

	private class DownloadDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			m_bLoading = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return getCompetitions();
		}

		protected void onPostExecute(Boolean result) {
			m_bLoading = false;
			// On the UI thread this shows whatever the background thread left: the competitions or
			// the single error row.
			showList();

			if (!result) {
				Context context = getApplicationContext();
            	// m_sErrorString is set only by setError, so it is shown only on failure.
            	Toast toast = Toast.makeText(context, m_sErrorString, Toast.LENGTH_LONG);
            	toast.show();
			}
		}
	}
}
