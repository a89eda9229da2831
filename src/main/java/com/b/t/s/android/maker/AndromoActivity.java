package com.b.t.s.android.maker;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through the setContentView() hook, sets up the
 * toolbar and leads up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen of an activity can be reached by up navigation.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            final Intent parent = activity.getParentIntent();

            return parent != null && parent.resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is laid out, when the ad space may be filled.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background and text colours, -1 where the theme's stand.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Intent parent = getParentIntent();

            if (parent != null && !isDetailActivity()) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * The first of the parent class names that is not this screen, or null.
     */
    Intent getParentIntent() {
        final String[] names = getParentClassNamesArray();

        if (names != null) {
            for (String name : names) {
                if (!name.equals(getClass().getName())) {
                    return new Intent().setComponent(new ComponentName(this, name));
                }
            }
        }

        return null;
    }
}
