/*
 * Covers the passkey screens: first set-up, login, the forgot-passkey dialog and changing the
 * passkey. Each test starts from a state placed directly in storage, either db().savePassphrase or
 * the preference answer, launches Home and follows the chain of activities that each screen
 * starts. Results are confirmed in storage through validatePassphrase and PreferenceHelper, not
 * only on screen. answerForgotDialog fills the dialog that the Login result leaves on Home.
 */
package com.dorvedex.keepitsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorvedex.keepitsafe.storage.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasskeyTest extends AppTest {

    @Test
    public void setUpRejectsEachMissingPartThenSavesAndOpensHome() {
        // With nothing stored, Home goes straight to set-up.
        SettingsActivity settings = next(Robolectric.buildActivity(HomeActivity.class).setup().get(), SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.spinnerPasskeyQuestions)).setSelection(1);
        // Errors come in a fixed order: missing passkey, mismatch, then missing answer.
        click(settings, R.id.fab);
        assertEquals(settings.getString(R.string.text_error_setup_passkey), snackbar(settings));
        type(settings, R.id.etSetupPasskey, PASSKEY);
        // Differs from PASSKEY only in the case of one letter, so the match is case-sensitive.
        type(settings, R.id.etSetupPasskeyConfirm, "secret#1");
        click(settings, R.id.fab);
        assertEquals(settings.getString(R.string.text_error_pass_key_do_not_match), snackbar(settings));
        type(settings, R.id.etSetupPasskeyConfirm, PASSKEY);
        click(settings, R.id.fab);
        assertEquals(settings.getString(R.string.text_error_enter_forgot_passcode_answer), snackbar(settings));
        // None of the failed attempts stored a passphrase.
        assertFalse(db().isPassphraseAvailableAndValid());

        type(settings, R.id.etPasskeyAnswer, "Blue");
        click(settings, R.id.fab);
        assertTrue(db().validatePassphrase(PASSKEY));
        assertEquals("Blue", PreferenceHelper.getForgotQuestionAnswer(context));
        // The question is stored as its display text from the array, not as its position.
        String question = settings.getResources().getStringArray(R.array.passkey_options_array)[1];
        assertEquals(question, PreferenceHelper.getForgotQuestion(context));
        // After saving, set-up opens Home, which again requires Login.
        next(next(settings, HomeActivity.class), LoginActivity.class);

        // Reopening set-up must select the stored question again, and leaving with back must not
        // change it.
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        idle();
        assertEquals(question, ((Spinner) settings.findViewById(R.id.spinnerPasskeyQuestions)).getSelectedItem());
        settings.onBackPressed();
        assertEquals(question, PreferenceHelper.getForgotQuestion(context));
    }

    @Test
    public void loginOpensHomeOnlyForTheRightPasskeyAndQuitOrBackCloseTheApp() {
        db().savePassphrase(PASSKEY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = next(home, LoginActivity.class);
        click(login, R.id.btnLogin);
        // An empty entry gets its own message, separate from a wrong passkey.
        assertEquals(login.getString(R.string.text_empty_passphrase), text(login.getWindow().getDecorView(), R.id.tvEnterPasskeyErrorMsg));
        type(login, R.id.etEnterPasskey, "Wrong#1");
        click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.text_incorrect_passphrase), text(login.getWindow().getDecorView(), R.id.tvEnterPasskeyErrorMsg));
        // A wrong passkey keeps the Login screen open for another try.
        assertFalse(login.isFinishing());
        type(login, R.id.etEnterPasskey, PASSKEY);
        click(login, R.id.btnLogin);
        assertTrue(login.isFinishing());
        returnTo(home, login);
        assertFalse(home.isFinishing());

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        login = next(home, LoginActivity.class);
        // Quit and back both give a result that makes Home finish, closing the app.
        click(login, R.id.btnQuit);
        returnTo(home, login);
        assertTrue(home.isFinishing());

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        login = next(home, LoginActivity.class);
        login.onBackPressed();
        returnTo(home, login);
        assertTrue(home.isFinishing());
    }

    @Test
    public void forgotPasskeyAsksAgainUntilTheRightAnswerThenOpensSetUp() {
        db().savePassphrase(PASSKEY);
        // The stored answer is "Blue"; the question itself is never stored here.
        PreferenceHelper.saveForgotQuestionAnswer(context, "Blue");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LoginActivity login = next(home, LoginActivity.class);
        click(login, R.id.tvForgotPasscode);
        returnTo(home, login);

        // An empty answer and a wrong answer each show a toast and leave no new screen.
        answerForgotDialog("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please select and question and enter the answer", ShadowToast.getTextOfLatestToast());
        answerForgotDialog("Green", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Answers do not match", ShadowToast.getTextOfLatestToast());
        // Cancelling the dialog sends the user back to Login.
        answerForgotDialog("", DialogInterface.BUTTON_NEGATIVE);
        login = next(home, LoginActivity.class);
        click(login, R.id.tvForgotPasscode);
        returnTo(home, login);

        // "bLUE" is accepted, so the answer is compared without regard to case.
        answerForgotDialog("bLUE", DialogInterface.BUTTON_POSITIVE);
        next(home, SettingsActivity.class);
        // The right answer opens set-up and closes Home.
        assertTrue(home.isFinishing());
    }

    @Test
    public void changingThePasskeyReplacesTheOldOneWhichCannotBeUsedAgain() {
        db().savePassphrase(PASSKEY);
        PreferenceHelper.saveForgotQuestionAnswer(context, "Blue");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        // Set-up opens with the current passkey filled in, and hides the confirmation until the
        // passkey text changes.
        assertEquals(PASSKEY, text(settings.getWindow().getDecorView(), R.id.etSetupPasskey));
        assertEquals(View.GONE, settings.findViewById(R.id.etSetupPasskeyConfirm).getVisibility());
        type(settings, R.id.etSetupPasskey, "NewKey#2");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.etSetupPasskeyConfirm).getVisibility());
        type(settings, R.id.etSetupPasskeyConfirm, "NewKey#2");
        type(settings, R.id.etPasskeyAnswer, "Red");
        click(settings, R.id.fab);
        next(settings, HomeActivity.class);
        assertTrue(db().validatePassphrase("NewKey#2"));
        // Saving replaces the passphrase, so the old one no longer validates.
        assertFalse(db().validatePassphrase(PASSKEY));

        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup().get();
        // Entering the previous passkey again is refused.
        type(settings, R.id.etSetupPasskey, PASSKEY);
        type(settings, R.id.etSetupPasskeyConfirm, PASSKEY);
        type(settings, R.id.etPasskeyAnswer, "Green");
        click(settings, R.id.fab);
        assertEquals(settings.getString(R.string.text_error_passkey_already_exists), snackbar(settings));
        assertTrue(db().validatePassphrase("NewKey#2"));
        // The refusal leaves both the passphrase and the earlier answer "Red" unchanged, so
        // nothing of the attempt is saved.
        assertEquals("Red", PreferenceHelper.getForgotQuestionAnswer(context));
    }

    /** Types the answer into the forgot-passkey dialog, which must be on screen, and presses one of its buttons. */
    private static void answerForgotDialog(String answer, int button) {
        // The dialog's custom view holds one group whose second child is the answer field, so a
        // change to that layout breaks this lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText(answer);
        dialog.getButton(button).performClick();
        idle();
    }
}
