/*
 * Settings screen for the user's name, the notification choice, the fax forwarding email and
 * whether the forwarding setup is shown. Each edit is saved straight into AppConfig through
 * saveSettings, while ignoreChanges blocks the saves triggered by filling the fields. onResume
 * fills the fields and turns saving back on in a later pass. Leaving the screen saves once more,
 * stamps settingsUpdatedAt and sends the settings through BaseNetwork.
 */
package com.alsaro;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.dialog.DialogHelper;

import com.alsaro.faxreceive.R;
import com.alsaro.net.BaseNetwork;
import com.alsaro.util.AppUtils;
import com.alsaro.view.ViewNotFoundException;

import java.time.Instant;

public class ScreenSettings extends BaseActivity
{
    /**
     * Starts true so listeners attached in onCreate save nothing before onResume has filled the
     * fields.
     */
    private boolean ignoreChanges = true;

    private void showForwardingLocked()
    {
        // No message appears when the trial has expired and HIPAA mode is off; in every other
        // case, focusing the forwarding field hides the keyboard and explains why forwarding is
        // locked.
        if( AppConfig.get().isTrialExpired() && !AppConfig.get().lastKnownHipaaMode.getValue() )
        {
            return;
        }

        hideKeyboard();
        boolean hipaaEnabled = AppConfig.get().lastKnownHipaaMode.getValue();
        if( hipaaEnabled )
        {
            DialogHelper.showMessage( this,
                                      "HIPAA Compliance",
                                      "OK",
                                      "HIPAA compliance is currently enabled and does not allow for forwarding of faxes via email. HIPAA compliance can be disabled on the HIPAA screen." );
        }
        else
        {
            DialogHelper.showMessage( this,
                                      "Yearly or Monthly Activation Required",
                                      "OK",
                                      "The fax forwarding feature is limited to monthly or yearly fax time purchases.\n\nIf you would like to forward your faxes to an email address, please activate or extend your fax time to at least 30 days." );
        }
    }

    private void onFaxForwardFocus( View control, boolean gainedFocus )
    {
        if( gainedFocus )
        {
            showForwardingLocked();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_screen_settings );

        EditText faxForward;
        try
        {
            faxForward = findViewOfType( R.id.faxForwardValue, EditText.class );
        }
        catch( ViewNotFoundException missingControl )
        {
            AppLog.errorFor( this, "missing control", missingControl );
            finish();
            return;
        }

        setTextWithWatcher( R.id.namevalue, "", this::saveSettings );
        setCheckboxListener( R.id.notificationvalue, this::saveSettings );
        setTextWithWatcher( R.id.faxForwardValue, "", this::saveSettings );
        faxForward.setOnFocusChangeListener( this::onFaxForwardFocus );
        setCheckboxListener( R.id.showFaxForwardConfigSwitch, this::saveSettings );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        saveSettings();
        // Stamped on every pause, even when nothing changed.
        AppConfig.get().settingsUpdatedAt.setValue( Instant.now());
        BaseNetwork.updateSettings( null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set again before the fields are filled, so listeners fired by these writes do not save
        // partly loaded values.
        ignoreChanges = true;
        setTextForView( R.id.namevalue, AppConfig.get().usernamePref.getValueOr( ""));
        setCheckboxFromSetting( R.id.notificationvalue, "usernotify", true);
        // The stored forwarding email is shown only when isTrialExpired is true; otherwise the
        // field is cleared.
        if( AppConfig.get().isTrialExpired() )
        {
            setTextForView( R.id.faxForwardValue, AppConfig.get().forwardingEmail.getValue());
        }
        else
        {
            setTextForView( R.id.faxForwardValue, "");
        }

        // The switch shows the inverse of the stored hide flag, and saveSettings inverts it back
        // when storing.
        setCheckboxChecked( R.id.showFaxForwardConfigSwitch, !AppConfig.get().hideFaxForwardConfig.getValue() );
        // Turned back on through runDelayed rather than directly, so saving resumes after the
        // current pass instead of while the fields are still being set.
        AppUtils.runDelayed( 0, this::enableSaving );
    }

    private void enableSaving()
    {
        ignoreChanges = false;
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
        // Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
        imm.hideSoftInputFromWindow( getWindow().getDecorView().getWindowToken(), 0 );
    }

    protected void saveSettings()
    {
        // Change callbacks that fire while fields are being loaded end here and are dropped.
        if( ignoreChanges )
        {
            return;
        }

        // Phone, e-mail and address are passed through unchanged; the forward format has no field
        // and stays as stored.
        AppConfig.get().updateUserProfile( getTextFromView( R.id.namevalue ),
                                           AppConfig.get().userphonePref.getValue(),
                                           AppConfig.get().useremailPref.getValue(),
                                           AppConfig.get().useraddressPref.getValue(),
                                           getCheckboxValue( R.id.notificationvalue )
        );
        AppConfig.get().forwardingEmail.setValue( getTextFromView( R.id.faxForwardValue ));
        AppConfig.get().hideFaxForwardConfig.setValue( !getCheckboxValue( R.id.showFaxForwardConfigSwitch ));
    }

}
