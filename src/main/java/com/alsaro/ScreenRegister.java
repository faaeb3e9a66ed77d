/*
 * Hosts the registration fragment in a single full-screen frame, passing the title and description
 * strings as the regtitle and regdesc arguments.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.alsaro.faxreceive.R;

import app.feedback.RegistrationFragment;

public class ScreenRegister
        extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final FrameLayout mainFrame = new FrameLayout(this);
        // The fixed id gives the fragment transaction a container to target and lets the fragment
        // be reattached after recreation.
        mainFrame.setId(android.R.id.widget_frame);
        setContentView(mainFrame);

        // After recreation the fragment manager restores the fragment, so adding it again would
        // create a second copy.
        if( savedInstanceState == null)
        {
            final RegistrationFragment registrationFragment = new RegistrationFragment();
            Bundle args = new Bundle();
            args.putString("regtitle", getString(R.string.registration_title));
            args.putString("regdesc", getString(R.string.registration_description));
            registrationFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.widget_frame, registrationFragment).commit();
        }
    }
}
