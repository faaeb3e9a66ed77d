/*
 * Hosts the contact-support fragment, with empty arguments, in a frame that fills the screen.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.feedback.ContactSupportFragment;

public class ScreenSupport extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final FrameLayout mainFrame = new FrameLayout(this);
        mainFrame.setId(android.R.id.widget_frame);
        setContentView(mainFrame);

        // Added only on first creation, because after recreation the fragment manager restores it
        // and adding it again would stack a second copy.
        if( savedInstanceState == null)
        {
            final ContactSupportFragment supportFragment = new ContactSupportFragment();
            supportFragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction().add(android.R.id.widget_frame, supportFragment).commit();
        }
    }
}
