/*
 * Shows one page of entries from an XML feed whose URL and title arrive as intent extras. onCreate
 * shows a single loading row and starts DownloadDataTask. Its background step rebuilds m_list and
 * m_sLinks from the feed's "tvl" elements, and onPostExecute binds a new adapter to them, shows
 * any error and requests an ad. Pages hold 20 entries: page n adds "&limit=" n*20 to the URL, a
 * "Prev" row leads when n > 0, and a "Next" row ends a page of exactly 20. m_bLoading, set for the
 * length of each download, makes taps do nothing while one runs.
 */
package com.elnetix.webapp;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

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
 * Paged list of feed entries. m_sLinks runs parallel to the adapter rows: the entry at a row's
 * position is either a link to open or one of the markers "~" (loading row or entry without a link,
 * ignored), "" (error row, retry), "Prev" or "Next" (change page).
 */
public class NewsList extends ListActivity {
	private String m_URL;
	/**
	 * Zero-based page index. Only Next and Prev taps change it, and getNewsItems reads it to build
	 * the limit and to decide whether a Prev row is needed.
	 */
	private int m_pageNbr = 0;
	private AdView m_adView = null;
	/**
	 * Set by getNewsItems on either failure exit and shown by onPostExecute.
	 */
	private String m_sErrorString = null;
	/**
	 * Lets the listener and DownloadDataTask reach this activity as a Context.
	 */
	private NewsList m_myNewsList = null;
	private String[] m_sLinks;
	private SimpleAdapter m_adapter;
	private ArrayList<HashMap<String, String>> m_list = null;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so the click
	 * listener sees it without races.
	 */
	private boolean m_bLoading = false;
	  
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	m_myNewsList = this;
    	setContentView(R.layout.resultlist);
        
        Bundle extras = getIntent().getExtras();
        // The starting activity must supply the "url" and "title" extras. With no extras at all,
        // getExtras returns null and this line throws.
        m_URL = extras.getString("url");
        String sTitle = extras.getString("title");
        setTitle(sTitle);

        // Add an admob banner:
        m_adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.resultListLinearLayout);
        // The banner is added after the layout's existing children.
        layout.addView(m_adView);
        
    	m_list = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		item.put( "line1", m_myNewsList.getString(R.string.loading));
		item.put( "line2", "");
		m_list.add( item );
        m_adapter = new SimpleAdapter(m_myNewsList, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
        m_sLinks = new String[1];
        // The "~" marker makes a tap on the initial loading row do nothing.
        m_sLinks[0] = "~";
    	setListAdapter(m_adapter);
        
        ListView lv = getListView();
        
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Each branch swaps in a fresh loading row before downloading, and taps during the
            	// download, while the background thread refills m_list and m_sLinks, do nothing.
            	if (m_bLoading) {
            		return;
            	}
            	// With a text filter the position counts only the rows left, and the filter only drops
            	// rows, so the tapped row's index in m_list, which m_sLinks runs parallel to, is at or
            	// after it.
            	Object row = parent.getItemAtPosition(position);
            	// Rows are compared by identity, so two rows with equal text are not confused. If
            	// the filter leaves rows 0 and 3, a tap at position 1 yields row 3 and the loop
            	// steps 1, 2, 3.
            	while (m_list.get(position) != row) {
            		++position;
            	}
            	if (m_sLinks[position].equals("Next")) {
                	m_list = new ArrayList<HashMap<String, String>>();
                	HashMap<String, String> item = new HashMap<String, String>();
                	item.put( "line1", m_myNewsList.getString(R.string.loading));
                	item.put( "line2", "");
                	m_list.add( item );
                	m_adapter = new SimpleAdapter(m_myNewsList, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
                	m_sLinks = new String[1];
                	m_sLinks[0] = "~";
                	setListAdapter(m_adapter);
            		// The page number changes before the download starts, so getNewsItems asks for
            		// the new page's limit.
            		++m_pageNbr;
                	new DownloadDataTask().execute();
            	}
            	else if (m_sLinks[position].equals("Prev")) {
                	m_list = new ArrayList<HashMap<String, String>>();
                	HashMap<String, String> item = new HashMap<String, String>();
                	item.put( "line1", m_myNewsList.getString(R.string.loading));
                	item.put( "line2", "");
                	m_list.add( item );
                	m_adapter = new SimpleAdapter(m_myNewsList, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
                	m_sLinks = new String[1];
                	m_sLinks[0] = "~";
                	setListAdapter(m_adapter);
            		// A Prev row exists only when m_pageNbr > 0, so this never goes below zero.
            		--m_pageNbr;
                	new DownloadDataTask().execute();
            	}
            	else if (m_sLinks[position].equals("")) {
                	m_list = new ArrayList<HashMap<String, String>>();
                	HashMap<String, String> item = new HashMap<String, String>();
                	item.put( "line1", m_myNewsList.getString(R.string.loading));
                	item.put( "line2", "");
                	m_list.add( item );
                	m_adapter = new SimpleAdapter(m_myNewsList, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
                	m_sLinks = new String[1];
                	m_sLinks[0] = "~";
                	setListAdapter(m_adapter);
                	// A retry keeps m_pageNbr and reloads the page that failed.
                	new DownloadDataTask().execute();
            	}	
            	else if (!m_sLinks[position].equals("~")) {
            		try {
                        // Any other value is opened as a URI. If no app handles it, an invalidLink
                        // toast is shown.
                        Uri uri = Uri.parse(m_sLinks[position]);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
            		} catch (ActivityNotFoundException e) {
                		Context context = getApplicationContext();
                    	Toast toast = Toast.makeText(context, context.getString(R.string.invalidLink), Toast.LENGTH_LONG);
                    	toast.show();
            		}
            	}
            }
          });
        
        
        // Start lengthy operation in a background thread
        new DownloadDataTask().execute();

    }

    @Override
    public void onDestroy() {
    	m_adView.destroy();
    	super.onDestroy();
    }
    
    /**
     * Runs on the background thread. It starts a new m_list while the adapter still holds the old
     * one until onPostExecute. Both failure exits of getNewsItems come before any row is added, so
     * on failure the retry row with its "" marker is the only row.
     */
    private boolean updateList() {
    	boolean bRet = false;

    	m_list = new ArrayList<HashMap<String, String>>();
    		
    	if (getNewsItems()) {
    		bRet = true;
    	}
    	else {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put( "line1", m_myNewsList.getString(R.string.noResservConnectionTryAgain));
			item.put( "line2", "");
			m_list.add( item );
			m_sLinks = new String[1];
			m_sLinks[0] = "";
			bRet = false;
    	}
		return bRet;
	}

    public boolean getNewsItems() {
		URL url = null;
		String sLimit = "";
		
		// Page 0 uses the URL as given, and page 2 gets "&limit=40". The "&" assumes the URL
		// already has a query.
		if (m_pageNbr > 0) {
			sLimit = "&limit=" + (m_pageNbr * 20);
		}
		
		URLConnection conn = null;
        try {
        	url = new URL(m_URL + sLimit);
        	// openConnection does not contact the server. The request is made in getInputStream,
        	// so network errors there are caught below and reported as couldNotParseXML.
        	conn = url.openConnection();
		} catch (IOException e) {
			m_sErrorString = m_myNewsList.getString(R.string.noResservConnection);
			return false;
		}

	    Document  doc = null;
	    try
	    {
	       DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
	       fac.setExpandEntityReferences(false);
	       DocumentBuilder db = fac.newDocumentBuilder();
	       // try-with-resources closes the stream after parsing, whether or not parsing succeeds.
	       try (InputStream in = conn.getInputStream()) {
	    	   doc = db.parse(in);
	       }
	    } catch (IOException | ParserConfigurationException | SAXException e) {
			m_sErrorString = m_myNewsList.getString(R.string.couldNotParseXML);
			return false;
	    }
	    Element root = doc.getDocumentElement();
	    // getElementsByTagName finds "tvl" elements at any depth, in document order.
	    NodeList myTvls = root.getElementsByTagName("tvl");

		int nbrTvls = myTvls.getLength();
		int nbrExtraRowsBefore = 0;
		int nbrExtraRowsAfter = 0;
		if (nbrTvls == 20) {
			++nbrExtraRowsAfter;
		}
		if (m_pageNbr > 0) {
			++nbrExtraRowsBefore;
		}
	    // Page 1 with 20 entries needs 20 + 1 + 1 = 22 slots: Prev at 0, entries at 1 to 20 and
	    // Next at 21.
	    m_sLinks = new String[nbrTvls + nbrExtraRowsBefore + nbrExtraRowsAfter];

	    if (m_pageNbr > 0) {
	    	HashMap<String, String> item = new HashMap<String, String>();
	    	item.put("line1", m_myNewsList.getString(R.string.newer));
	    	item.put("line2", "");
	    	m_list.add( item );
	    	m_sLinks[0] = "Prev";
	    }
	    
	    for (int i = 0; i < nbrTvls; ++i) {
	    	Element eTvl = (Element) myTvls.item(i);
	    	HashMap<String, String> item = new HashMap<String, String>();
	    	item.put( "line1", eTvl.getAttribute("text"));
			item.put( "line2", eTvl.getAttribute("time"));
        	m_list.add( item );
        	// An entry without a link gets the "~" marker, so a tap on it does nothing.
        	String sLink = eTvl.hasAttribute("link") ? eTvl.getAttribute("link") : "~";
        	if (sLink != null) {
        		// Trimming before the "/" test keeps leading spaces from hiding a site-relative
        		// link.
        		sLink = sLink.trim();
        		// Make site-relative links absolute
        		if (sLink.startsWith("/")) {
        			sLink = "http://www.eventboard.example" + sLink;
        		}
        	}

        	// The offset keeps each link at the same index as its row in m_list.
        	m_sLinks[i + nbrExtraRowsBefore] = sLink;
	    }
	    
	    if (nbrTvls ==20 ) {
	    	HashMap<String, String> item = new HashMap<String, String>();
	    	item.put("line1", m_myNewsList.getString(R.string.older));
	    	item.put("line2", "");
	    	m_list.add( item );
	    	// nbrExtraRowsBefore + 20 is the slot right after the last entry, which matches the
	    	// Next row's place in m_list.
	    	m_sLinks[nbrExtraRowsBefore + 20] = "Next";
	    }
	    
	    return true;
	}
	
	private class DownloadDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			m_bLoading = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// This method runs in a background thread and performs the lengthy operation
			return updateList();
		}

		protected void onPostExecute(Boolean result) {
			// This method runs in the UI thread after doInBackground finished
			m_bLoading = false;
			// The rows built in the background appear only when this new adapter is bound.
			m_adapter = new SimpleAdapter(m_myNewsList, m_list, R.layout.mytworowlistitem, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
			setListAdapter(m_adapter);
			
			// A toast appears only when the download failed and an error text was set.
			if (!result && m_sErrorString != null) {
				Context context = getApplicationContext();
            	Toast toast = Toast.makeText(context, m_sErrorString, Toast.LENGTH_LONG);
            	toast.show();
			}
            // An ad is requested after every download, including page changes and retries, and the
            // emulator is marked as a test device.
            AdRequest request = new AdRequest();
            request.addTestDevice(AdRequest.TEST_EMULATOR);
            m_adView.loadAd(request);
		}
	}
}
