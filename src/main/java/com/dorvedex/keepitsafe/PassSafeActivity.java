/*
 * Creates a new PassSafe entry, or edits the one passed in the intent, and returns RESULT_SUCCESS
 * once it is stored. onCreate wires the views first, then processIntent fills in the name and
 * password and switches to update mode when an entry extra is present. The floating button runs
 * verifyAndStore, which checks name, password and confirmation in turn. It then either updates the
 * existing row or saves a new one under the next ID. Back and the up arrow go through a confirm
 * dialog that can save the same way or leave with RESULT_CANCELED.
 */
package com.dorvedex.keepitsafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvedex.keepitsafe.bean.PassSafe;
import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.storage.DatabaseHelper;

public class PassSafeActivity extends AppCompatActivity {

    private EditText etName;
    private EditText etPassword;
    private EditText etConfirmPassword;
    private EditText etDescription;
    private Button btnAddDescription;
    private LinearLayout llAddDescription;
    /**
     * Chooses update or insert in verifyAndStore; only processIntent sets it to true.
     */
    private boolean isUpdate = false;
    /**
     * Starts as an empty object. It is replaced by the intent extra in update mode, or by a fresh
     * object when a new entry is saved.
     */
    private PassSafe mPassSafe = new PassSafe();
    private ActionBar mActionBar;
    private Animation slide_down, slide_up;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_safe);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null)
            mActionBar.setDisplayHomeAsUpEnabled(true);
        initViews();
        // Must run after initViews because processIntent writes into etName and etPassword and
        // sets the title on mActionBar.
        processIntent(getIntent());
    }

    @Override
    public void onBackPressed() {
        showDialogToConfirmExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same confirm-before-exit path as the back key.
            case android.R.id.home:
                showDialogToConfirmExit();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void processIntent(Intent intent) {
        if (intent != null && intent.hasExtra(Global.EXTRA_PASS_SAFE)) {
            // The confirmation field is left blank here, so saving an edit needs the password
            // typed a second time.
            mPassSafe = (PassSafe) intent.getSerializableExtra(Global.EXTRA_PASS_SAFE);
            etName.setText(mPassSafe.getName());
            etPassword.setText(mPassSafe.getPasskey());
            mActionBar.setTitle(mPassSafe.getName());
            isUpdate = true;
        } else {
            mActionBar.setTitle("Create A New Passkey");
        }
    }

    private void initViews() {

        slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no description text, the description panel slides up and the add button is
                // re-enabled before the save attempt.
                if (TextUtils.isEmpty(etDescription.getEditableText())) {
                    llAddDescription.startAnimation(slide_up);
                    btnAddDescription.setEnabled(true);
                }
                verifyAndStore();
            }
        });
        etName = findViewById(R.id.etName);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The title follows the typed name and falls back to the default create title when
                // the name is cleared.
                if (!TextUtils.isEmpty(etName.getEditableText()))
                    mActionBar.setTitle(etName.getEditableText().toString());
                else
                    mActionBar.setTitle(R.string.title_create_passkey);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etPasswordRetype);
        etConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The icon changes only while both fields have text and only when the confirmation
                // field is edited. Clearing either field leaves the last warning or check icon in
                // place.
                if (!TextUtils.isEmpty(etConfirmPassword.getEditableText()) && !TextUtils.isEmpty(etPassword.getEditableText())) {
                    if (!(etConfirmPassword.getEditableText().toString()).equals(etPassword.getEditableText().toString())) {
                        etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(PassSafeActivity.this, R.drawable.ic_warning_black), null);
                    } else {
                        etConfirmPassword.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(PassSafeActivity.this, R.drawable.ic_check_black), null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etDescription = findViewById(R.id.etDescription);
        etDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving an empty description field re-enables the add button so the panel can be
                // opened again.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(etDescription.getEditableText())) {
                        btnAddDescription.setEnabled(true);
                    }
                }
            }
        });
        btnAddDescription = findViewById(R.id.btnAddDescription);
        btnAddDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows and slides down the description panel, then disables the button until the
                // panel is dismissed or left empty.
                llAddDescription.setVisibility(View.VISIBLE);
                llAddDescription.startAnimation(slide_down);
                btnAddDescription.setEnabled(false);
            }
        });
        llAddDescription = findViewById(R.id.llAddDescription);
    }

    private void verifyAndStore() {
        // Checks run in this order: name, password, confirmation, then match. The first failure
        // shows its own snackbar and stores nothing. The name is copied into mPassSafe before the
        // later checks run.
        if (!TextUtils.isEmpty(etName.getEditableText())) {
            mPassSafe.setName(etName.getEditableText().toString());
            if (!TextUtils.isEmpty(etPassword.getEditableText())) {
                if (!TextUtils.isEmpty(etConfirmPassword.getEditableText())) {
                    if ((etPassword.getEditableText().toString()).equals(etConfirmPassword.getEditableText().toString())) {
                        if (isUpdate) {
                            mPassSafe.setPasskey(etPassword.getEditableText().toString());
                            // Only a true result from the database shows the message and closes
                            // the screen. A false result leaves the editor open with no message.
                            if (DatabaseHelper.getInstance(getApplicationContext()).updatePassSafe(mPassSafe.getId(), mPassSafe.getName(), mPassSafe.getPasskey())) {
                                Snackbar.make(fab, "Updated", Snackbar.LENGTH_SHORT).show();
                                goToHome(Global.RESULT_SUCCESS);
                            }
                        } else {
                            // A fresh object is built, so a create does not carry state from an
                            // earlier failed attempt. Its ID comes from getNextID for
                            // "storage_table", and its modified time is the current time in
                            // milliseconds.
                            mPassSafe = new PassSafe();
                            mPassSafe.setId(DatabaseHelper.getInstance(getApplicationContext()).getNextID("storage_table"));
                            mPassSafe.setName(etName.getEditableText().toString());
                            mPassSafe.setPasskey(etPassword.getEditableText().toString());
                            mPassSafe.setDateModified(System.currentTimeMillis());
                            if (DatabaseHelper.getInstance(getApplicationContext()).savePassSafe(mPassSafe)) {
                                Snackbar.make(fab, "Saved", Snackbar.LENGTH_SHORT).show();
                                goToHome(Global.RESULT_SUCCESS);
                            }
                        }
                    } else {
                        Snackbar.make(fab, "Passwords do not match", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(fab, "Please confirm password", Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(fab, "Please enter password", Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(fab, "Please enter some name", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void goToHome(int result) {
        setResult(result);
        // HomeActivity reloads its list only when this result is RESULT_SUCCESS.
        finish();
    }

    private void showDialogToConfirmExit() {
        // If all three fields are empty there is nothing to lose, so the screen closes without
        // asking.
        if (TextUtils.isEmpty(etName.getEditableText()) && TextUtils.isEmpty(etPassword.getEditableText()) && TextUtils.isEmpty(etConfirmPassword.getEditableText())) {
            goToHome(RESULT_CANCELED);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to save the information?");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Save runs the same checks as the button. If one fails, the dialog is already
                    // closed and the editor stays open showing that check's snackbar.
                    verifyAndStore();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    goToHome(RESULT_CANCELED);
                }
            });
            builder.create().show();
        }
    }
}
