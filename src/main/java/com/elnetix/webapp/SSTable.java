/*
 * Shows one stage table. onCreate reads a feed address and a title from the launching Intent.
 * getSSInfo downloads that XML feed on a worker thread and waits for the parsed Document. It then
 * reads the root's directory and tvlnr attributes into fields, and appendRow builds one TableRow
 * per ss element. Each row has a status button that opens a details dialog and link buttons whose
 * page addresses are built from those fields, so the fields must be set before any row is added. A
 * final row links to a retired page, and a failure leaves a message in m_sErrorString that
 * onCreate shows as a toast.
 */
package com.elnetix.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SSTable extends Activity {
    /**
     * Message for the last failure in getSSInfo; it is set only on the false paths and read by
     * onCreate for its toast.
     */
    private String m_sErrorString = null;
    private String m_URL = null;
    /**
     * Base address of the linked pages, read from the feed root; once getSSInfo has set it, it
     * always ends in a slash.
     */
    private String m_sDirectory = null;
    /**
     * Value of the root's tvlnr attribute, placed after "m_" in each stage page name.
     */
    private String m_sTvlNr = null;
    /**
     * The activity itself, kept so inner listeners and getSSInfo can reach it as an Activity
     * context.
     */
    private SSTable m_mySSTable = null;
    private TableLayout m_table = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry the "url" and "title" extras.
        m_URL = extras.getString("url");
        setTitle(extras.getString("title"));
        setContentView(R.layout.sstable);
        m_mySSTable = this;
        m_table = (TableLayout)findViewById(R.id.sstable);
        // Builds the whole table before onCreate returns, because getSSInfo waits for its download
        // to finish.
        boolean ok = updateList();
        if ( ok == false ) {
        	Toast toast = Toast.makeText(getApplicationContext(), m_sErrorString, Toast.LENGTH_LONG);
        	toast.show();
        }
    }
    
    /**
     * Adds one stage as a TableRow, with a splitter view below it. Cells go into numbered columns:
     * status in column 1, the after-stage link in 2, the optional class link in 3, and the
     * on-stage link last. With bUseByClass false the columns are 1, 2, 3; with it true they are 1,
     * 2, 3, 4. Link addresses use m_sDirectory and m_sTvlNr, which must already be set.
     */
    private void appendRow(TableLayout table, String ssNbr, String sStatus, String sSSName, String sSSCalcStart, 
    		String sSSLength, boolean bUseByClass ) {
        TableRow row1 = new TableRow(this);
        Context context = getApplicationContext();

        LinearLayout ll = new LinearLayout(this);
        Button ssStatus = null;
        String sStatusText = null;
        // Each status code from "1" to "5" chooses both the inflated button layout and the status
        // text shown later in the details dialog.
        if ( sStatus.equals("1") ) {
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_notstarted, null);
        	sStatusText = context.getString(R.string.ssStatusNotStarted);
        } else if ( sStatus.equals("2") ) {
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_running, null);
        	sStatusText = context.getString(R.string.ssStatusRunning);
        } else if ( sStatus.equals("3") ) {
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_finished, null);
        	sStatusText = context.getString(R.string.ssStatusFinished);
        } else if ( sStatus.equals("4") ) {
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_withdrawn, null);
        	sStatusText = context.getString(R.string.ssStatusWithdrawn);
        } else if ( sStatus.equals("5") ) {
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_paused, null);
        	sStatusText = context.getString(R.string.ssStatusPaused);
        } else { // Unknown status is shown as not started
        	ssStatus = (Button)View.inflate(this, R.layout.statusbutton_notstarted, null);
        	sStatusText = context.getString(R.string.ssStatusNotStarted);
        }
        // Pad the stage number with spaces
        ssStatus.setText(" " + ssNbr + " ");
        // The listener holds this row's own values, so each button's dialog shows its own stage.
        ssStatus.setOnClickListener(new SSInfoClickListener(ssNbr, sStatusText, sSSName, sSSCalcStart, sSSLength));
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setPadding(5, 5, 5, 5);
        ll.addView(ssStatus);
        // Column index for TableRow.LayoutParams; it is incremented before each later cell, so
        // cells fill consecutive columns.
        int iLayoutParam = 1;
        row1.addView(ll, new TableRow.LayoutParams(iLayoutParam));
        
        LinearLayout ll1 = new LinearLayout(this);
        Button ssAfter = (Button)View.inflate(this, R.layout.ssbutton, null);
        ssAfter.setText(R.string.afterSS);
    	ll1.setGravity(Gravity.CENTER_HORIZONTAL);
        // A page name is directory + "m_" + tvlnr + "a" + stage number + ".html". With directory
        // "d/", tvlnr "7" and stage "3" this gives "d/m_7a3.html"; the class and on-stage links
        // differ only in the letter "c" or "o".
        ssAfter.setOnClickListener(
        		new SSClickListener(m_sDirectory+"m_"+m_sTvlNr+"a"+ssNbr+".html"));
        ll1.addView(ssAfter);
        ll1.setPadding(5, 5, 5, 5);
        iLayoutParam++;
        row1.addView(ll1, new TableRow.LayoutParams(iLayoutParam));
        
        if ( bUseByClass) {
            LinearLayout ll2 = new LinearLayout(this);
            Button ssClass = (Button)View.inflate(this, R.layout.ssbutton, null);
            ssClass.setText(R.string.afterSSClass);
        	ll2.setGravity(Gravity.CENTER_HORIZONTAL);
            ssClass.setOnClickListener(
                    new SSClickListener(m_sDirectory+"m_"+m_sTvlNr+"c"+ssNbr+".html"));
            ll2.addView(ssClass);
            ll2.setPadding(5, 5, 5, 5);
            iLayoutParam++;
            row1.addView(ll2, new TableRow.LayoutParams(iLayoutParam));
        }
        
        // A new view under a reused name; the class cell above was a separate view declared inside
        // the if block.
        LinearLayout ll2 = new LinearLayout(this);
        Button ssOn = (Button)View.inflate(this, R.layout.ssbutton, null);
        ssOn.setText(R.string.onSS);
    	ll2.setGravity(Gravity.CENTER_HORIZONTAL);
        ssOn.setOnClickListener(
        		new SSClickListener(m_sDirectory+"m_"+m_sTvlNr+"o"+ssNbr+".html"));
        ll2.addView(ssOn);
        ll2.setPadding(5, 5, 5, 5);
        iLayoutParam++;
        row1.addView(ll2, new TableRow.LayoutParams(iLayoutParam));
    	
        table.addView(row1,new TableLayout.LayoutParams());
        
        // Inflating with the table as root adds the splitter to the table as its own child, right
        // after the row.
        View.inflate(this, R.layout.tablerowsplitter, table);
    }
    
    /**
     * Fills the table from m_URL and returns false, with m_sErrorString set, on failure.
     */
    private boolean updateList() {
    	return getSSInfo(m_URL);
    }
    
    /**
     * Holds one stage's values and shows them in an AlertDialog when that stage's status button is
     * tapped.
     */
    private class SSInfoClickListener implements View.OnClickListener {
        private String m_sSSNbr = null;
        private String m_sStatus = null;
        private String m_sSSName = null;
        private String m_sSSCalcStart = null;
        private String m_sSSLength = null;

        public SSInfoClickListener(String ssNbr, String sStatus, String sSSName, String sSSCalcStart, String sSSLength) {
        	m_sSSNbr = ssNbr;
        	m_sStatus = sStatus;
        	m_sSSName = sSSName;
        	m_sSSCalcStart = sSSCalcStart;
        	m_sSSLength = sSSLength;
        }

        public void onClick(View v) {
            Context context = getApplicationContext();
            String sMessage = "SS "+m_sSSNbr+" "+m_sSSName+"\n"+context.getString(R.string.ssStatus) +": "+ m_sStatus;
            // An empty calcStart and a length of "-1" are the defaults getSSInfo uses for absent
            // attributes, so those lines are left out. For example, a length of "850" adds a line
            // ending in "850m".
            if ( !m_sSSCalcStart.equals("") ) {
            	sMessage+="\n"+context.getString(R.string.calcStartTime)+": "+m_sSSCalcStart;
            }
            if ( !m_sSSLength.equals("-1") ) {
            	sMessage+="\n"+context.getString(R.string.ssLength)+": "+m_sSSLength+"m";
            }
            // The dialog is built on the activity rather than the application context, since an
            // AlertDialog needs an Activity window.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_mySSTable);
            builder.setMessage(sMessage)
                   .setCancelable(true)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    
    /**
     * Opens its fixed address with ACTION_VIEW, so whichever app handles that URI shows the page.
     */
    private class SSClickListener implements View.OnClickListener {
        private String m_uri = null;

        public SSClickListener(String sURI) {
           m_uri = sURI;
        }

        public void onClick(View v) {
         	Uri uri = Uri.parse(m_uri);
         	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         	startActivity(intent);
        }
    }
    
    /**
     * Returns true once every ss element has a row and the retired row is added. It returns false
     * with m_sErrorString set if the URL is malformed, the connection cannot be opened, or
     * building the parser, downloading or parsing fails.
     */
    public boolean getSSInfo(String strURL) {
        URL url = null;
        URLConnection c = null;
        try {
              url = new URL(strURL);
              // openConnection does not send the request yet; that happens in getInputStream on
              // the worker thread.
              c = url.openConnection();
        } catch (IOException e) {
        	m_sErrorString = m_mySSTable.getString(R.string.noResservConnection);
        	return false;
        }
        	
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
        Document document;
        
        try {
        	db = dbf.newDocumentBuilder();
        	// Network access is not allowed on the UI thread, so the download and parse run on a
        	// thread of their own, which this one waits for.
        	final URLConnection conn = c;
        	FutureTask<Document> download = new FutureTask<Document>(new Callable<Document>() {
        		public Document call() throws IOException, SAXException {
        			// Try-with-resources closes the stream after parse, whether parse returns or
        			// throws.
        			try (InputStream in = conn.getInputStream()) {
        				return db.parse(in);
        			}
        		}
        	});
        	new Thread(download).start();
			// get blocks until call finishes. An IOException or SAXException thrown there arrives
			// wrapped in ExecutionException, so download errors also report the couldNotParseXML
			// message.
			document = download.get();
		} catch (ParserConfigurationException | InterruptedException | ExecutionException
				e) {
        	m_sErrorString = m_mySSTable.getString(R.string.couldNotParseXML);
			return false;
		}

        Element root = document.getDocumentElement();
        
        // directory and tvlnr are read as required root attributes.
        m_sDirectory = root.getAttributes().getNamedItem("directory").getNodeValue();
        // Appending the slash keeps page names from running into the last path segment: "d"
        // becomes "d/", so links read "d/m_7a3.html".
        if ( !m_sDirectory.endsWith("/") ) {
        	m_sDirectory = m_sDirectory+"/";
        }
        m_sTvlNr = root.getAttributes().getNamedItem("tvlnr").getNodeValue();

        boolean bUseByClass = false;
        // showClasses is optional and turns the class column on only when its value is exactly
        // "1".
        if ( root.getAttributes().getNamedItem("showClasses") != null ) {
        	bUseByClass = root.getAttributes().getNamedItem("showClasses").getNodeValue().equals("1");
        }
        
        NodeList mySSs = root.getElementsByTagName("ss");
        
        int nbrSS = mySSs.getLength();
        String sSSNr;
        String sSSStatus;
        String sSSName;
        String sSSCalcStart;
        String sSSLength;

        Element eSS;
        
        // Rows follow the document order of ss elements at any depth under the root. nr, status
        // and name are read directly, while calcStart and length fall back to "" and "-1".
        for (int i=0; i<nbrSS; ++i) {
        	eSS = (Element)mySSs.item(i);
        	
            sSSNr = eSS.getAttributes().getNamedItem("nr").getNodeValue();
            sSSStatus = eSS.getAttributes().getNamedItem("status").getNodeValue();
            sSSName = eSS.getAttributes().getNamedItem("name").getNodeValue();
            sSSCalcStart = "";
            if ( eSS.getAttributes().getNamedItem("calcStart") != null ) {
            	sSSCalcStart = eSS.getAttributes().getNamedItem("calcStart").getNodeValue();
            }
            sSSLength = "-1";
            if ( eSS.getAttributes().getNamedItem("length") != null ) {
            	sSSLength = eSS.getAttributes().getNamedItem("length").getNodeValue();
            }
        	appendRow(m_table, sSSNr, sSSStatus, sSSName, sSSCalcStart, sSSLength, bUseByClass);
        }
        
        // Closing row: an empty label in column 1 places the retired button in column 2, under the
        // after-stage links.
        TableRow row1 = new TableRow(this);

        TextView ssLabel = new TextView(this);
        ssLabel.setText("");
        ssLabel.setPadding(5, 10, 5, 10);
        ssLabel.setTextAppearance(this, R.style.CodeFont_ss);
        ssLabel.setGravity(Gravity.RIGHT | Gravity.TOP);
        
        row1.addView(ssLabel,new TableRow.LayoutParams(1));

        LinearLayout ll = new LinearLayout(this);
        Button ssRetired = (Button)View.inflate(this, R.layout.ssbutton, null);
        ssRetired.setText(R.string.retired);
    	ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Links to m_brutna.html in the same directory, without the tvlnr prefix that stage pages
        // use.
        ssRetired.setOnClickListener(
        		new SSClickListener(m_sDirectory+"m_brutna.html"));
        ll.addView(ssRetired);
        ll.setPadding(5, 5, 5, 5);
        row1.addView(ll, new TableRow.LayoutParams(2));
        m_table.addView(row1,new TableLayout.LayoutParams());

        return true;
    } 

}
