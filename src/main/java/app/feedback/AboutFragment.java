/*
 * Shows an about screen whose close button finishes the host activity. It fills a change list
 * container with one inflated row per release note string taken from the app core. When no notes
 * are returned, a single fallback entry is shown instead.
 */
package app.feedback;

import com.alsaro.faxreceive.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alsaro.AppCore;
import com.alsaro.ViewHelper;


public class AboutFragment extends Fragment {

    private void onCloseClicked(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_about, vgroup, false);
        ViewHelper.setClickListenerById(rootview, R.id.closeButton, v -> AboutFragment.this.onCloseClicked(v));

        ViewHelper.setViewTextIfChanged(rootview, R.id.aboutTitle, getString(R.string.about_title));

        // Rows are added only when the view with this id is a ViewGroup; otherwise the screen
        // shows just the title and the close button.
        View changeListScroll = rootview.findViewById(R.id.changeList);
        if (changeListScroll instanceof ViewGroup) {
            String[] changeList = AppCore.getInstance().getReleaseNotes();
            if (changeList == null || changeList.length == 0) {
                changeList = new String[] { "Initial version"};
            }
            ViewGroup changeListView = (ViewGroup)changeListScroll;
            for (String changeText : changeList) {
                View view = inflater.inflate(
                        R.layout.change_list_item, changeListView, false);
                ViewHelper.setViewTextIfChanged(view, R.id.changeText, changeText);
                changeListView.addView(view);
            }
        }
        return rootview;
    }
}
