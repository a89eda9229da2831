/*
 * Launcher screen: on create it resolves each title string resource, shows the titles in a simple
 * ListView, and on a tap starts the screen class at the same index. SCREENS and SCREEN_TITLES are
 * parallel arrays, so entry i of one must describe entry i of the other. The remaining overrides
 * answer the base activity's questions about the analytics title and type, toolbar use, window
 * colour and parent reachability.
 */
package com.b.t.s.android.maker;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept in the same length and order as SCREEN_TITLES; onItemClick indexes this array with the
     * list position, so a shorter array would throw on a tap.
     */
    static final Class<?>[] SCREENS = {
            Audio458515.class,
            Audio458532.class,
            Audio458538.class,
            Audio458548.class,
            Audio458550.class,
            Audio458554.class,
            Audio458560.class,
            Audio458569.class,
    };

    static final int[] SCREEN_TITLES = {
            R.string.Audio458515_activity_title,
            R.string.Audio458532_activity_title,
            R.string.Audio458538_activity_title,
            R.string.Audio458548_activity_title,
            R.string.Audio458550_activity_title,
            R.string.Audio458554_activity_title,
            R.string.Audio458560_activity_title,
            R.string.Audio458569_activity_title,
    };

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Titles are resolved at create time from the current resources, and list position i stays
        // equal to array index i.
        final String[] titles = new String[SCREEN_TITLES.length];

        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }

        final ListView list = (ListView) findViewById(R.id.list);

        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the one ParentChecker shared by every instance, with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
