/*
 * Shows the help screen, filling its text view with the intro text read from AppConfig.
 */
package com.alsaro;

import android.os.Bundle;

import com.alsaro.faxreceive.R;

public class ScreenHelp extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_help);

        setTextForView(R.id.helptext, AppConfig.getIntroText());
    }
}
