/*
 * Shows the stored PassSafe entries as cards and puts a passphrase screen in front of them. On
 * create it loads every entry from DatabaseHelper into mPassSafeArrayList and builds the adapter.
 * If no valid passphrase exists it hands over to SettingsActivity; otherwise it launches
 * LoginActivity for a result. onActivityResult routes on request code: the login outcome either
 * continues, opens the forgot-passcode dialog or closes the activity; an editor result reloads the
 * list; a camera result stores a PNG screenshot on the card picked earlier. The adapter callbacks
 * lead into these same launches, and imageRequestPosition carries the tapped card index across the
 * camera round trip.
 */
package com.dorvedex.keepitsafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvedex.keepitsafe.adapter.HomeScreenCardAdapter;
import com.dorvedex.keepitsafe.bean.PassSafe;
import com.dorvedex.keepitsafe.callback.IHomeScreenCardCallback;
import com.dorvedex.keepitsafe.constant.Global;
import com.dorvedex.keepitsafe.storage.DatabaseHelper;
import com.dorvedex.keepitsafe.storage.PreferenceHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements IHomeScreenCardCallback {
    /**
     * Set back to false whenever a login result arrives; onCreate launches the login screen only
     * while this is false.
     */
    private boolean isLoginShowing = false;
    private RecyclerView homeScreenCardLayout;
    private TextView tvHomeEmptyList;
    private FloatingActionButton fab;
    private ArrayList<PassSafe> mPassSafeArrayList = new ArrayList<>();
    private HomeScreenCardAdapter mHomeScreenCardAdapter;
    /**
     * Index of the card whose add-image button was tapped. It stays -1 until
     * onAddImageClickListener sets it, and it is read again when the camera result comes back.
     */
    private int imageRequestPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
        // The views and list are built before this check so the cards are ready once login
        // succeeds. Without a valid passphrase the activity finishes and goes to settings instead
        // of asking for login.
        if (!DatabaseHelper.getInstance(getApplicationContext()).isPassphraseAvailableAndValid())
            startSettingsActivity();
        else if (!isLoginShowing)
            showLogin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Any result other than success or forgot closes the home screen, including
            // RESULT_QUIT from the Quit button or back. This way the list is not shown without a
            // successful login.
            case Global.REQUEST_LOGIN_ACTIVITY:
                isLoginShowing = false;
                if (resultCode == Global.RESULT_FORGOT) {
                    showForgotPasswordDialog();
                } else if (resultCode != Global.RESULT_SUCCESS) {
                    finish();
                }
                break;
            case Global.REQUEST_PASS_SAFE_ACTIVITY:
                if (resultCode == Global.RESULT_SUCCESS) {
                    // Only a successful save or update reloads the list and rebuilds the adapter
                    // around the new list object. A cancelled edit keeps the old list, but the
                    // empty-state refresh below runs in both cases.
                    mPassSafeArrayList = DatabaseHelper.getInstance(getApplicationContext()).getAllPassSafe();
                    mHomeScreenCardAdapter = new HomeScreenCardAdapter(this, mPassSafeArrayList, this);
                    homeScreenCardLayout.setAdapter(mHomeScreenCardAdapter);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null list falls through to the else branch and shows the RecyclerView;
                        // only a non-null, empty list shows the empty message.
                        if (mPassSafeArrayList != null && mPassSafeArrayList.size() <= 0) {
                            tvHomeEmptyList.setVisibility(View.VISIBLE);
                            homeScreenCardLayout.setVisibility(View.GONE);
                        } else {
                            tvHomeEmptyList.setVisibility(View.GONE);
                            homeScreenCardLayout.setVisibility(View.VISIBLE);
                        }
                        mHomeScreenCardAdapter.notifyDataSetChanged();
                        homeScreenCardLayout.invalidate();
                    }
                });
                break;
            case Global.REQUEST_IMAGE_PICK_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    try {
                        // The camera intent carries no output location, so the result is the small
                        // preview bitmap held in the extras under the "data" key.
                        Bitmap image = (Bitmap) data.getExtras().get("data");
                        if (image != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value of 100 does not change the
                            // output. The bytes are set on the in-memory card and then written to
                            // the database.
                            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            PassSafe passSafe = mPassSafeArrayList.get(imageRequestPosition);
                            passSafe.setPassSafeImageScreenshot(stream.toByteArray());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPassSafeArrayList != null && mPassSafeArrayList.size() <= 0) {
                                        tvHomeEmptyList.setVisibility(View.VISIBLE);
                                        homeScreenCardLayout.setVisibility(View.GONE);
                                    } else {
                                        tvHomeEmptyList.setVisibility(View.GONE);
                                        homeScreenCardLayout.setVisibility(View.VISIBLE);
                                    }
                                    // Only the card at imageRequestPosition is rebound, not the
                                    // whole list.
                                    mHomeScreenCardAdapter.notifyItemChanged(imageRequestPosition);
                                    homeScreenCardLayout.invalidate();
                                }
                            });
                            // The database write runs on the current thread after the UI refresh
                            // is posted. A failure here or in the steps above is caught and only
                            // printed.
                            DatabaseHelper.getInstance(getApplicationContext()).updatePassSafeImage(passSafe.getId(), passSafe.getPassSafeImageScreenshot());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onUpdatePassSafe(int position) {
        // Editing from the card's update action opens the editor in update mode with that entry,
        // the same as a card tap.
        startPassSafeActivity(mPassSafeArrayList.get(position));
    }

    @Override
    public void onCardClickListener(int position) {
        startPassSafeActivity(mPassSafeArrayList.get(position));
    }

    @Override
    public void onAddImageClickListener(int position) {
        // Stored before the camera starts because the camera result does not carry the card
        // position.
        imageRequestPosition = position;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, Global.REQUEST_IMAGE_PICK_ACTIVITY);
    }

    private void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity in the task before it
        // is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, Global.REQUEST_LOGIN_ACTIVITY);
        overridePendingTransition(android.R.anim.fade_in, 0);
    }

    private void initViews() {
        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPassSafeActivity(null);
                }
            });
        }
        tvHomeEmptyList = findViewById(R.id.tvHomeEmptyList);
        mPassSafeArrayList = DatabaseHelper.getInstance(getApplicationContext()).getAllPassSafe();
        homeScreenCardLayout = findViewById(R.id.homeScreenCardLayout);
        // Declares that item changes do not resize the RecyclerView itself, which lets it skip a
        // full relayout on updates.
        homeScreenCardLayout.setHasFixedSize(true);
        homeScreenCardLayout.setLayoutManager(new LinearLayoutManager(this));
        mHomeScreenCardAdapter = new HomeScreenCardAdapter(this, mPassSafeArrayList, this);
        homeScreenCardLayout.setAdapter(mHomeScreenCardAdapter);
        homeScreenCardLayout.invalidate();

        if (mPassSafeArrayList != null && mPassSafeArrayList.size() <= 0) {
            tvHomeEmptyList.setVisibility(View.VISIBLE);
            homeScreenCardLayout.setVisibility(View.GONE);
        } else {
            tvHomeEmptyList.setVisibility(View.GONE);
            homeScreenCardLayout.setVisibility(View.VISIBLE);
        }
    }

    private void startPassSafeActivity(PassSafe passSafe) {
        Intent intent = new Intent(this, PassSafeActivity.class);
        // With null the editor opens empty in create mode; with an entry it opens in update mode.
        if (passSafe != null)
            intent.putExtra(Global.EXTRA_PASS_SAFE, passSafe);
        startActivityForResult(intent, Global.REQUEST_PASS_SAFE_ACTIVITY);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Finishing first removes the home screen from the back stack, so pressing back in
        // settings does not return here.
        finish();
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    /**
     * Builds the recovery dialog: a spinner of security questions preset to the stored one, and a
     * text field for the answer.
     */
    private void showForgotPasswordDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.text_forgot_passcode);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final Spinner spinner = new Spinner(this);
        String[] data = getResources().getStringArray(R.array.passkey_options_array);
        String selectedQuestion = PreferenceHelper.getForgotQuestion(getApplicationContext());
        List<String> arrayListData = Arrays.asList(data);
        int selection = 0;
        // If the stored question is not one of the resource options, the spinner falls back to
        // index 0, the first option.
        if (arrayListData.contains(selectedQuestion)) {
            selection = arrayListData.indexOf(selectedQuestion);
        }
        final ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, arrayListData);
        spinner.setAdapter(stringArrayAdapter);
        spinner.setSelection(selection, true);
        linearLayout.addView(spinner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final EditText editText = new EditText(this);
        linearLayout.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mBuilder.setView(linearLayout);

        mBuilder.setPositiveButton("Validate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!TextUtils.isEmpty(editText.getEditableText())) {
                    // Only the typed answer is checked, ignoring case, against the stored answer;
                    // for example "Paris" matches a stored "paris". A match sends the user to
                    // settings to set a new passkey. A mismatch or an empty answer shows a toast
                    // and builds this dialog again.
                    if (PreferenceHelper.getForgotQuestionAnswer(getApplicationContext()).equalsIgnoreCase(editText.getEditableText().toString())) {
                        Toast.makeText(getApplicationContext(), "You should change your passkey.", Toast.LENGTH_LONG).show();
                        startSettingsActivity();
                    } else {
                        Toast.makeText(getApplicationContext(), "Answers do not match", Toast.LENGTH_LONG).show();
                        showForgotPasswordDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please select and question and enter the answer", Toast.LENGTH_LONG).show();
                    showForgotPasswordDialog();
                }
            }
        });
        mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Cancel returns to the login screen rather than closing the app.
                showLogin();
            }
        });
        // Back and outside taps cannot dismiss the dialog, so the user must choose Validate or
        // Cancel.
        mBuilder.setCancelable(false);
        mBuilder.create().show();
    }
}
