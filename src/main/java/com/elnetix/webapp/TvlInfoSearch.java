/*
 * Collects a first and a last name, then opens TvlInfoList with them as the "firstName" and
 * "secondName" extras, or shows a toast when both are blank.
 */
package com.elnetix.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class TvlInfoSearch extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvlinfo_search);
        
        Button button = (Button)findViewById(R.id.button1);
        button.setOnClickListener(mSearchListener);
	}
    
    /**
     * findViewById inside onClick looks the fields up on each tap, after setContentView has run.
     */
    private View.OnClickListener mSearchListener = new View.OnClickListener() {   
    	public void onClick(View v) {
	    	try {
	    	    String firstName = ((EditText)findViewById(R.id.editText1)).getText().toString();
	            String secondName = ((EditText)findViewById(R.id.editText2)).getText().toString();

	    	    // Only the trimmed values decide whether a search may run; the untrimmed text is
	    	    // what gets passed on, spaces included.
	    	    if ( firstName.trim().equals("") && secondName.trim().equals("") ) {
		        	Context context = getApplicationContext();
		            Toast toast = Toast.makeText(context, context.getString(R.string.fillInOneOrBothFields), Toast.LENGTH_LONG);
		            toast.show();
	    	    } else {
	    	    	// Open a new activity with a list
	                Intent myIntent = new Intent(getApplicationContext(), TvlInfoList.class);
	                myIntent.putExtra("firstName", firstName);
	                myIntent.putExtra("secondName", secondName);
	    	        startActivity(myIntent);
	    	    }
	    	} catch (Exception ex) {
	        	// Any exception from reading the fields or starting the activity is shown as its
	        	// toString text instead of propagating.
	        	Context context = getApplicationContext();
	            CharSequence text = ex.toString();
	            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
	            toast.show();
	    	}
    	}
    };
}
