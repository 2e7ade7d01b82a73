/*
 * Builds the about screen: one text view gets the app's about text and its version, joined by a
 * newline, and a button closes the activity through finish().
 */
package com.elnetix.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * About screen: the app's text and version, and a button that closes it.
 */
public class About extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they find no views to
        // fill.
        setContentView(R.layout.about);

        TextView text = (TextView)findViewById(R.id.textView2);
        text.setText(getString(R.string.aboutText) + "\n" + getString(R.string.aboutVersion));

        Button button = (Button)findViewById(R.id.aboutbutton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
