package com.alsaro;

import android.os.Bundle;

import app.dialog.GroupedListAdapter;

import com.alsaro.faxreceive.R;

import java.util.Map;

/**
 * An activity displayed to the user with a list of frequently asked questions and their
 * answers.
 */
public class ScreenFAQ
    extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_faq);

        GroupedListAdapter adapter = new GroupedListAdapter(this);
        // One adapter item per FAQ entry, key and value together, added in the map's iteration
        // order.
        for (Map.Entry<String, String> entry : AppConfig.getFaqs().entrySet()) {
            adapter.addItem(entry.getKey(), entry.getValue());
        }

        setExpandableAdapter(R.id.faqlist, adapter);
    }
}
