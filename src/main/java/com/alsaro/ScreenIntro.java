/*
 * Shows the first-run introduction text; tapping Next clears the first-run flag, opens the start
 * screen and finishes, so the intro leaves the back stack and is not shown on the next launch.
 */
package com.alsaro;

import android.os.Bundle;
import android.view.View;

import com.alsaro.faxreceive.R;

public class ScreenIntro extends DrawerActivity {

    private void onNextClicked(View view) { finishIntro(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_intro);

        setTextForView(R.id.helptext, AppConfig.getIntroText());
        setClickListener(R.id.nextbutton, view -> onNextClicked(view));
    }

    protected void finishIntro() {
        AppConfig.setFirstRun(false);
        openStartScreen();
        finish();
    }
}
