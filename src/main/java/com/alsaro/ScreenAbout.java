package com.alsaro;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.alsaro.faxreceive.R;

import app.feedback.DeveloperOptionsFragment;

/**
 * An activity displayed to the user showing information about the app
 */
public class ScreenAbout
    extends BaseActivity
{
    private void enableDevServers(boolean enable)
    {
        AppConfig.flags.devServers = enable;
        // Runs after the flag is set, so the backup network setup sees the new devServers value.
        AppConfig.get().setupBackupNetwork();
        showToast("using dev servers");
    }

    private void enableCleanupIcon(boolean enable)
    {
        AppConfig.flags.suggestClearOld = enable;
        showToast("cleanup icon enabled");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the content window for the fragment
        FrameLayout layout = new FrameLayout(this);
        // The fragment transaction below targets this id, so the frame must carry it before the
        // fragment is added.
        layout.setId(android.R.id.widget_frame);
        setContentView(layout);

        // Only create the fragment on the first time through
        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the existing fragment; adding another
            // would stack a second copy.
            return;
        }

        DeveloperOptionsFragment fragment = new DeveloperOptionsFragment();
        fragment.addOption("Enable Fax Cleanup Icon", enabled ->
                enableCleanupIcon(enabled)
        );
        fragment.addOption("Switch to dev servers", enabled ->
                enableDevServers(enabled)
        );
        // The fragment reads the icon resource and promotional text from the keys appicon and
        // promotext.
        Bundle arguments = new Bundle();
        arguments.putInt("appicon", R.drawable.appicon_trans_512);
        arguments.putString(
            "promotext",
            getString(R.string.promotional_link_description)
                + "\nhttps://play.google.com/store/apps/details?id=com.example.app"
                + "\n\n" + getString(R.string.promotional_link_moreinfo)
                + "\nhttp://appinfo.example"
        );
        fragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
            .add(android.R.id.widget_frame, fragment)
            .commit();
    }
}
