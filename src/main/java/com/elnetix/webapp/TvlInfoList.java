/*
 * Searches by first and last name and lists the hits twenty at a time. onCreate seeds a one-row
 * loading list and starts a DownloadDataTask. Its background step calls updateList and getTvlInfo,
 * which fetch and parse the XML result and replace the parallel arrays m_sNames and m_sRegNbrs;
 * onPostExecute then wraps m_sNames in a new adapter and requests an ad. Each entry in m_sRegNbrs
 * is either a registration number, which a tap opens as a web page, or a marker: "Next", "Prev",
 * "" for retry, or "~" for the loading row.
 */
package com.elnetix.webapp;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TvlInfoList extends ListActivity {
    /**
     * Parallel to m_sRegNbrs: index i in each describes the same row, and both arrays are always
     * replaced together.
     */
    private String [] m_sNames;
    private String [] m_sRegNbrs;   
    private String m_sFirstName;
    private String m_sSecondName;
    /**
     * Zero-based result page, changed only by taps on the Next and Prev rows.
     */
    private int m_pageNbr = 0;
    private String m_sErrorString;
    private AdView m_adView = null;
	private TvlInfoList m_myTvlInfoList = null;
	/**
	 * True between a task's onPreExecute and onPostExecute, both of which run on the UI thread;
	 * row taps are ignored while it is set.
	 */
	private boolean m_bLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resultlist);
        m_myTvlInfoList = this;
        m_adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout layout = (LinearLayout)findViewById(R.id.resultListLinearLayout);
        layout.addView(m_adView);
         
        Bundle extras = getIntent().getExtras();
        m_sFirstName = extras.getString("firstName");
        m_sSecondName = extras.getString("secondName");
        
        // Show a loading row while waiting for data
        m_sNames = new String[1];
        m_sRegNbrs = new String[1];
        m_sNames[0] = m_myTvlInfoList.getString(R.string.loading);
        // The "~" marker matches no tap branch, so tapping the loading row does nothing.
        m_sRegNbrs[0] = "~";

        setListAdapter(new ArrayAdapter<String>(this, R.layout.mylist, m_sNames));
         
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Taps during a download, while the background thread refills the arrays, do nothing
            	if ( m_bLoading ) {
            		return;
            	}
            	// With a text filter the position counts only the rows left, and the filter only drops
            	// rows, so the tapped row's index in m_sNames is at or after it
            	Object row = parent.getItemAtPosition(position);
            	// The comparison is by reference, so it stops at the very String object the
            	// adapter returned, not merely at an equal one.
            	while ( m_sNames[position] != row ) {
            		++position;
            	}
            	// Next and Prev first swap in a loading row, then start the download for the
            	// changed m_pageNbr.
            	if ( m_sRegNbrs[position].equals("Next") ) {
                    // Show Next page in the list
                	m_pageNbr += 1;
                	m_sNames = new String[1];
                    m_sRegNbrs = new String[1];
                    m_sNames[0] = m_myTvlInfoList.getString(R.string.loading);
                    m_sRegNbrs[0] = "~";
                    setListAdapter(new ArrayAdapter<String>(m_myTvlInfoList, R.layout.mylist, m_sNames));
                    
                    new DownloadDataTask().execute();
            	} else if ( m_sRegNbrs[position].equals("Prev") ) {
                    // Show previous page in the list
                	m_pageNbr -= 1;
                	m_sNames = new String[1];
                    m_sRegNbrs = new String[1];
                    m_sNames[0] = m_myTvlInfoList.getString(R.string.loading);
                    m_sRegNbrs[0] = "~";
                    setListAdapter(new ArrayAdapter<String>(m_myTvlInfoList, R.layout.mylist, m_sNames));

                    new DownloadDataTask().execute();
            	} else if ( m_sRegNbrs[position].equals("") ) {
                    // Retry the search
                    new DownloadDataTask().execute();
            	} else if ( !m_sRegNbrs[position].equals("~") ) {
               	        	// Any other value is a registration number and opens that entry's info
               	        	// page in whichever app handles ACTION_VIEW.
               	        	Uri uri = Uri.parse("http://www.racedata.example/resserv/tvlinfo/tvlinfo.jsp?regnr="+
               	        			m_sRegNbrs[position]);
               	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
               	        	startActivity(intent);
               	} 
            }
        
          });

        // First load, for page 0; the list shows the loading row until onPostExecute runs.
        new DownloadDataTask().execute();
  }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the activity's own teardown.
        m_adView.destroy();
        super.onDestroy();
    }
   
    /**
     * Runs on the background thread. Page 0 sends no limit, and page n sends limit=n*20, so page 2
     * adds "&limit=40". On failure the list becomes a single retry row whose "" marker makes a tap
     * search again.
     */
    private boolean updateList() {
    	String sLimit = "";
    	if ( m_pageNbr > 0 ) {
    		sLimit="&limit="+(m_pageNbr*20);
    	}
    	// Both names are URI-encoded, so spaces and reserved characters stay inside their own
    	// parameters.
    	boolean bOK=getTvlInfo("http://www.racedata.example/resserv/tvlinfo/searchXML.jsp?fornamn="+Uri.encode(m_sFirstName)+
    			"&efternamn="+Uri.encode(m_sSecondName)+sLimit);
		if ( bOK ) {
			return true;
		} else {
            m_sNames = new String[1];
            m_sRegNbrs = new String[1];
        	m_sNames[0] = m_myTvlInfoList.getString(R.string.noResservConnectionTryAgain);
            m_sRegNbrs[0] = "";
            return false;
		}
    }
    
    /**
     * Returns false only when the URL, the connection or the parse fails, leaving the arrays
     * untouched. Zero hits still return true, with a single no-hits row.
     */
    public boolean getTvlInfo(String strURL) {
        URL url = null;
        URLConnection c = null;
        try {
              url = new URL(strURL);
              c = url.openConnection();
        } catch (IOException e) {
        	m_sErrorString = m_myTvlInfoList.getString(R.string.noResservConnection);
        	return false;
        }
        	
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        Document document;
        
        try {
        	db = dbf.newDocumentBuilder();
			try (InputStream in = c.getInputStream()) {
				document = db.parse(in);
			}
		} catch (IOException | ParserConfigurationException | SAXException
				e) {
        	m_sErrorString = m_myTvlInfoList.getString(R.string.couldNotParseXML);
			return false;
		}

        Element root = document.getDocumentElement();
        
        NodeList myTvls = root.getElementsByTagName("tvl");
        
        int nbrTvls = myTvls.getLength();
        // The no-hits row also uses "", so tapping it runs the same search again.
        if ( nbrTvls == 0 ) {
        	m_sNames = new String[1];
        	m_sRegNbrs = new String[1];
        	m_sNames[0] = m_myTvlInfoList.getString(R.string.noSearchHits);
        	m_sRegNbrs[0] = "";
        } else {
           int nbrExtraRowsBefore = 0;
           int nbrExtraRowsAfter = 0;
           // A full page of 20 hits gets a "Next" row, any page after the first a "Prev" row
           if ( nbrTvls == 20 ) nbrExtraRowsAfter++;
           if ( m_pageNbr > 0 ) nbrExtraRowsBefore++;
           // Example for page 1 with 20 hits: 22 slots, with Prev at 0, hits at 1 to 20 and Next
           // at 21; hits are shifted by nbrExtraRowsBefore.
           m_sRegNbrs = new String[nbrTvls+nbrExtraRowsBefore+nbrExtraRowsAfter];
           m_sNames = new String[nbrTvls+nbrExtraRowsBefore+nbrExtraRowsAfter];
        	Element eTvl;
        	for (int i=0; i<nbrTvls; ++i) {
        		eTvl = (Element)myTvls.item(i);
                // The regnr, namn and klubb attributes are read from every tvl element, and the
                // row text is "namn - klubb".
                m_sRegNbrs[i+nbrExtraRowsBefore] = eTvl.getAttributes().getNamedItem("regnr").getNodeValue();
                m_sNames[i+nbrExtraRowsBefore] = eTvl.getAttributes().getNamedItem("namn").getNodeValue() + " - " +
                        eTvl.getAttributes().getNamedItem("klubb").getNodeValue();
            }
        	if ( nbrTvls == 20 ) {
        		// Add "Next" after all names
                m_sRegNbrs[20+nbrExtraRowsBefore] = "Next";
                m_sNames[20+nbrExtraRowsBefore] = m_myTvlInfoList.getString(R.string.nextPage);
        	}
        	if ( m_pageNbr > 0 ) {
        		// Add "Previous" before all names
                m_sRegNbrs[0] = "Prev";
                m_sNames[0] = m_myTvlInfoList.getString(R.string.prevPage);
        	}
        }
    	return true;
    } 

    private class DownloadDataTask extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            // Set on the UI thread before doInBackground starts, so a tap that follows execute is
            // already ignored.
            m_bLoading = true;
        }

        protected Boolean doInBackground(Void... v) {
           // updateList replaces m_sNames and m_sRegNbrs from this background thread;
           // onPostExecute reads them after it ends.
           return updateList();
        }

        protected  void  onPostExecute(Boolean result) {
            m_bLoading = false;
            // A new adapter is needed because updateList assigned new arrays rather than filling
            // the old ones.
            setListAdapter(new ArrayAdapter<String>(m_myTvlInfoList, R.layout.mylist
            , m_sNames));

            // The toast needs both a failed result and a message.
            if ( !result && (m_sErrorString != null) ) {
            	Toast toast = Toast.makeText(getApplicationContext(), m_sErrorString, Toast.LENGTH_LONG);
            	toast.show();
            }
	        // Request an ad
            AdRequest request = new AdRequest();
            // TEST_EMULATOR marks requests from the emulator as test requests.
            request.addTestDevice(AdRequest.TEST_EMULATOR);
            m_adView.loadAd(request);
        }
    }
   
}
