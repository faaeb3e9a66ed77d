package app.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alsaro.AppCore;
import com.alsaro.ViewHelper;

import app.res.ResourceIds;
import app.res.ResourceLayouts;
import app.res.ResourceStrings;

public class AboutFragment extends Fragment {

    /**
     * Closing the about screen finishes the whole host activity.
     */
    private void onCloseClicked(View v) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgroup, Bundle savedInstanceState) {
        View rootview = inflater.inflate(ResourceLayouts.fragment_about, vgroup, false);
        ViewHelper.setClickListenerById(rootview, ResourceIds.closeButton, v -> AboutFragment.this.onCloseClicked(v));

        ViewHelper.setViewTextIfChanged(rootview, ResourceIds.aboutTitle, getString(ResourceStrings.about_title));

        // Entries are added only if the container is a ViewGroup. A null or empty tag list falls
        // back to a single entry.
        View changeListScroll = rootview.findViewById(ResourceIds.changeList);
        if (changeListScroll instanceof ViewGroup) {
            String[] changeList = AppCore.getInstance().getTagList();
            if (changeList == null || changeList.length == 0) {
                changeList = new String[] { "Initial version"};
            }
            ViewGroup changeListView = (ViewGroup)changeListScroll;
            for (String changeText : changeList) {
                // Inflated with attachToRoot false and then added explicitly, one row per entry in
                // list order.
                View view = inflater.inflate(
                        ResourceLayouts.change_list_item, changeListView, false);
                ViewHelper.setViewTextIfChanged(view, ResourceIds.changeText, changeText);
                changeListView.addView(view);
            }
        }
        return rootview;
    }
}
