/*
 * Collects the passphrase and reports one outcome to the caller through setResult. It returns
 * RESULT_SUCCESS when DatabaseHelper.validatePassphrase accepts the text, RESULT_FORGOT from the
 * forgot link, and RESULT_QUIT from Quit or back. It opens no other screens itself; HomeActivity
 * decides what each result means.
 */
package com.dorvedex.keepitsafe;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.storage.DatabaseHelper;

public class LoginActivity extends AppCompatActivity {
    private TextView tvEnterPasskeyErrorMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        final EditText etEnterPasskey = findViewById(R.id.etEnterPasskey);
        tvEnterPasskeyErrorMsg = findViewById(R.id.tvEnterPasskeyErrorMsg);
        // Starts with no error text; later errors replace it in place.
        tvEnterPasskeyErrorMsg.setText("");
        TextView tvForgotPasscode = findViewById(R.id.tvForgotPasscode);
        if (tvForgotPasscode != null) {
            tvForgotPasscode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToHome(Global.RESULT_FORGOT);
                }
            });
        }
        Button btnLogin = findViewById(R.id.btnLogin);
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field shows an error without querying the database. A wrong
                    // passphrase shows a different error and leaves the screen open for another
                    // try.
                    if (!TextUtils.isEmpty(etEnterPasskey.getEditableText())) {
                        verifyLogin(etEnterPasskey.getEditableText().toString());
                    } else {
                        tvEnterPasskeyErrorMsg.setText(R.string.text_empty_passphrase);
                    }
                }
            });
            // setTranslationZ lifts the button above its siblings; it is only called on devices
            // that pass this version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnLogin.setTranslationZ(20);
            }
        }
        Button btnQuit = findViewById(R.id.btnQuit);
        if (btnQuit != null) {
            btnQuit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToHome(Global.RESULT_QUIT);
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                btnQuit.setTranslationZ(20);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as quitting, so HomeActivity finishes as well instead of showing the list.
        goToHome(Global.RESULT_QUIT);
    }

    private void verifyLogin(String passphrase) {
        if (DatabaseHelper.getInstance(getApplicationContext()).validatePassphrase(passphrase)) {
            goToHome(Global.RESULT_SUCCESS);
        } else {
            tvEnterPasskeyErrorMsg.setText(R.string.text_incorrect_passphrase);
        }
    }

    private void goToHome(int result) {
        setResult(result);
        finish();
        // No enter animation is used for the screen underneath, and this screen fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
