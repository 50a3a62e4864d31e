/*
 * Lets the user set or change the app passphrase and choose a recovery question with its answer,
 * then returns to HomeActivity. onCreate fills the question spinner from a string array and
 * selects the stored question. Any spinner selection is written to PreferenceHelper straight away.
 * If a valid passphrase exists, the passkey field is prefilled and the confirm field hidden. The
 * isKeyChanged flag is set by the passkey field's text watcher and read when the FAB is pressed,
 * where validation decides whether anything must be saved. Back, the home button and a successful
 * save all leave through startHomeActivity.
 */
package com.dorvedex.keepitsafe;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.dorvedex.keepitsafe.storage.DatabaseHelper;
import com.dorvedex.keepitsafe.storage.PreferenceHelper;

public class SettingsActivity extends AppCompatActivity {

    private ScrollView scrollViewSettings;
    private FloatingActionButton fab;
    private boolean isKeyChanged = false;
    private Spinner spinnerPasskeyQuestions;
    private EditText etSetupPasskey, etSetupPasskeyConfirm, etPasskeyAnswer;
    private ArrayAdapter<String> mPassKeyQuestionsAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        scrollViewSettings = findViewById(R.id.scrollViewSettings);
        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateKeyIfChanged();
                }
            });
        }

        etSetupPasskey = findViewById(R.id.etSetupPasskey);
        etSetupPasskeyConfirm = findViewById(R.id.etSetupPasskeyConfirm);
        etPasskeyAnswer = findViewById(R.id.etPasskeyAnswer);
        spinnerPasskeyQuestions = findViewById(R.id.spinnerPasskeyQuestions);
        final String[] passKeyArrays = getResources().getStringArray(R.array.passkey_options_array);
        mPassKeyQuestionsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, passKeyArrays);
        spinnerPasskeyQuestions.setAdapter(mPassKeyQuestionsAdapter);
        spinnerPasskeyQuestions.invalidate();
        // getPosition returns -1 when the stored question is not in the array, for example when
        // nothing has been saved yet. Math.max turns that into 0, so the first question is
        // selected.
        spinnerPasskeyQuestions.setSelection(Math.max(0, mPassKeyQuestionsAdapter.getPosition(PreferenceHelper.getForgotQuestion(this))), true);
        spinnerPasskeyQuestions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // The item is read through getSelectedItemPosition rather than the callback's
                // index i. Both refer to the same entry here.
                PreferenceHelper.saveForgotQuestion(SettingsActivity.this, mPassKeyQuestionsAdapter.getItem(spinnerPasskeyQuestions.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                PreferenceHelper.saveForgotQuestion(SettingsActivity.this, mPassKeyQuestionsAdapter.getItem(0));
            }
        });
        // The prefill happens before the TextWatcher is attached below, so this setText does not
        // mark the key as changed.
        if (DatabaseHelper.getInstance(getApplicationContext()).isPassphraseAvailableAndValid()) {
            etSetupPasskey.setText(DatabaseHelper.getInstance(getApplicationContext()).getCurrentPassphrase());
            etSetupPasskeyConfirm.setVisibility(View.GONE);
        } else {
            etSetupPasskeyConfirm.setVisibility(View.VISIBLE);
        }

        etSetupPasskey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // onTextChanged runs before afterTextChanged, so any edit first sets the flag. It
                // is cleared again below if the text ends up equal to the stored passphrase.
                isKeyChanged = true;
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Typing the current passphrase back in hides the confirm field again and counts
                // as no change.
                if (DatabaseHelper.getInstance(getApplicationContext()).getCurrentPassphrase().equals(s.toString())) {
                    isKeyChanged = false;
                    etSetupPasskeyConfirm.setVisibility(View.GONE);
                } else {
                    etSetupPasskeyConfirm.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always goes to HomeActivity and never simply pops this screen.
        startHomeActivity();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                startHomeActivity();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    private void validateKeyIfChanged() {
        // On first launch the checks below always run, even if the key is unchanged. After that,
        // an unchanged key leaves without saving anything.
        if (!isKeyChanged && !PreferenceHelper.isAppFirstTimeLaunch(getApplicationContext())) {
            startHomeActivity();
        } else if (!TextUtils.isEmpty(etSetupPasskey.getEditableText()) && !TextUtils.isEmpty(etSetupPasskeyConfirm.getEditableText())) {
            // The checks run in a fixed order: both fields non-empty, fields equal, answer
            // non-empty, then the database save. Each failure shows its own Snackbar and stays on
            // this screen.
            if (etSetupPasskey.getEditableText().toString().equals(etSetupPasskeyConfirm.getEditableText().toString())) {
                if (!TextUtils.isEmpty(etPasskeyAnswer.getEditableText())) {
                    // The recovery answer is stored (trimmed) only after savePassphrase returns
                    // true. The passphrase itself is saved without trimming.
                    if (DatabaseHelper.getInstance(getApplicationContext()).savePassphrase(etSetupPasskey.getEditableText().toString())) {
                        PreferenceHelper.saveForgotQuestionAnswer(SettingsActivity.this, etPasskeyAnswer.getEditableText().toString().trim());
                        startHomeActivity();
                    } else {
                        Snackbar.make(fab, R.string.text_error_passkey_already_exists, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(fab, R.string.text_error_enter_forgot_passcode_answer, Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(fab, R.string.text_error_pass_key_do_not_match, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(fab, R.string.text_error_setup_passkey, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void startHomeActivity() {
        // Clearing the first-launch flag here means later visits with an unchanged key can skip
        // validation.
        if (PreferenceHelper.isAppFirstTimeLaunch(getApplicationContext())) {
            PreferenceHelper.setAppFirstTimeLaunch(getApplicationContext(), false);
        }

        final Intent intent = new Intent(this, HomeActivity.class);
        // The activity is finished before HomeActivity starts. overridePendingTransition then
        // replaces the default animation with the slide pair.
        finish();
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
