/*
 * Shows the about screen: an action-bar title and a text built from three resource strings
 * followed by the fixed version label "2.00", with the up arrow closing the screen. It also
 * answers a download permission request by starting a version check once the first permission is
 * granted.
 */
package com.obvolio.www.hk258;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class InformationActivity extends AppCompatActivity implements View.OnClickListener {
    private ActionBar actionBar;

    private String buildstr;
    private HKYApp gApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        
        gApp = (HKYApp) getApplication();

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.menu_text_about));

        TextView textAbout = (TextView) findViewById(R.id.TextView);

        // The pieces are joined without separators, so any spacing must live in the resource
        // strings themselves.
        String str_info = getString(R.string.about_string1) + getString(R.string.about_string2) +
                getString(R.string.about_string3) + "2.00";
        textAbout.setText(str_info);
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // GRANT_CODE_DOWNLOAD starts the version check on a background thread, but only when the
        // first permission was granted.
        if (requestCode == HKYApp.GRANT_CODE_DOWNLOAD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Thread(new Runnable() {
                    public void run() {
                        gApp.CheckVersionUpdate(InformationActivity.this, false);
                    }
                }).start();
            }

            // Any other request code is ignored.
            return;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow; finish closes this screen and the event still goes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            // it's for the back button clicked on the toolbar. It just do the same stuff as back button of phone does.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
