/*
 * Builds its layout in code as a single FrameLayout and places a MessageListFragment in it,
 * passing the launching intent's extras on as the fragment's arguments.
 */
package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.alsaro.faxreceive.R;

import app.feedback.MessageListFragment;

/**
 * Hosts the message list fragment.
 */
public class ScreenMessages extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.widget_frame);
        setContentView(frame);
        setTitle(R.string.message_list_title);

        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second list.
        if(savedInstanceState == null) {
            Fragment fragment = new MessageListFragment();
            fragment.setArguments(this.getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.widget_frame, fragment)
                    .commit();
        }
    }
}
