/*
 * Shows a simple message screen whose action-bar title, body text and button label come from the
 * launching intent's TITLE, INFORMATION and BUTTONTIPS extras, and reports back through the
 * dialogreturn extra. The result is set to RESULT_OK with "cancel" as soon as the screen is
 * created, so leaving by back or the up arrow reports cancel; only the button replaces it with
 * "ok" before finishing.
 */
package com.obvolio.www.hk258;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogStrActivity extends AppCompatActivity implements View.OnClickListener {
    private ActionBar actionBar;

    private Button nextBtn;
    private TextView textAbout;

    private String sTitle;
    private String sButtonText;
    private String sInfoText;

    private HKYApp gApp;

    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dislogstr);


        gApp = (HKYApp) getApplication();

        // The same Intent object is kept in a field so onClick can overwrite the dialogreturn
        // value on it instead of building a new result.
        resultIntent = new Intent();
        // 设置返回的Bundle数据
        resultIntent.putExtra("dialogreturn","");
        // 设置返回码和返回数据
        resultIntent.putExtra("dialogreturn","cancel");
        // Both outcomes use RESULT_OK, so callers must read dialogreturn, not the result code, to
        // tell ok from cancel.
        this.setResult(Activity.RESULT_OK, resultIntent);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        nextBtn = (Button) findViewById(R.id.button);
        nextBtn.setOnClickListener(this);

        textAbout = (TextView) findViewById(R.id.TextView);

        sTitle = getIntent().getStringExtra("TITLE");
        sButtonText = getIntent().getStringExtra("BUTTONTIPS");
        sInfoText = getIntent().getStringExtra("INFORMATION");
        actionBar.setTitle(sTitle);
        textAbout.setText(sInfoText);
        nextBtn.setText(sButtonText);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // 如果需要，可以对Intent添加数据
            resultIntent.putExtra("dialogreturn","ok");

            // 设置返回码和返回数据
            this.setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes with the preset "cancel" result still in place.
        if (item.getItemId() == android.R.id.home) {
            // it's for the back button clicked on the toolbar. It just do the same stuff as back button of phone does.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
