package com.obvolio.www.hk258;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for a password. With TYPE "SET" the typed text goes back under "password"; otherwise it is
 * checked against the stored user password ("user") and the factory password ("admin"). The
 * outcome is reported under "passwordtype", preset to "cancel".
 */
public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String FACTORY_PASSWORD = "368258";

    private EditText editInput;

    private boolean bSetType;

    private HKYApp gApp;

    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        gApp = (HKYApp) getApplication();

        // Preset to "cancel" with RESULT_OK, as DialogStrActivity does, so the back key and the up
        // arrow still return a data Intent.
        resultIntent = new Intent();
        resultIntent.putExtra("passwordtype", "cancel");
        this.setResult(Activity.RESULT_OK, resultIntent);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("TITLE"));

        editInput = (EditText) findViewById(R.id.editinput);
        Button nextBtn = (Button) findViewById(R.id.button);
        nextBtn.setOnClickListener(this);

        String sButtonText = getIntent().getStringExtra("BUTTONTIPS");
        if (sButtonText != null) {
            nextBtn.setText(sButtonText);
        } else {
            nextBtn.setText(R.string.button_login);
        }
        bSetType = "SET".equals(getIntent().getStringExtra("TYPE"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.button) {
            return;
        }
        String input = editInput.getText().toString();
        if (bSetType) {
            resultIntent.putExtra("password", input);
            resultIntent.putExtra("passwordtype", "set");
        } else if (input.equals(gApp.mSystemCtrl.ReadParam(this, "PASSWORD", "0000"))) {
            resultIntent.putExtra("passwordtype", "user");
        } else if (input.equals(FACTORY_PASSWORD)) {
            resultIntent.putExtra("passwordtype", "admin");
        } else {
            gApp.showtips(getString(R.string.tips_password_wrong));
            return;
        }
        this.setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves with the preset "cancel", as the back key does.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
