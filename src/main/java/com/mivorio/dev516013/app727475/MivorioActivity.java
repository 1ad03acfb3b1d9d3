/*
 * Fixes a start-up order for every screen. onCreate lets the subclass install its layout and then
 * wires the toolbar; onPostCreate, which runs after the subclass's onCreate has returned, reports
 * the theme colours and optionally tints the status bar. Subclasses change behaviour by overriding
 * small hooks instead of the lifecycle methods. Up navigation asks ParentChecker for the first
 * declared parent activity and brings it forward with CLEAR_TOP, or just finishes.
 */
package com.mivorio.dev516013.app727475;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: the subclass sets its layout in setContentView(), and with
 * isToolbarEnabled() the layout's R.id.toolbar becomes the action bar. Its colours are reported
 * to onToolbarSwatchReady once the subclass's onCreate has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before findViewById; the base version sets none, so
        // without an override the toolbar is not found and is skipped.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null right after setSupportActionBar, and the Up
                // arrow shows when either hook answers true.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The primary colour comes from the theme attribute, and -1 is passed for the accent.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
            // The status bar is tinted only when the subclass opts in, using colorPrimaryDark.
            if (getHandleCustomWindowColor())
                getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleRes) {
        // With no action bar (toolbar disabled or not in the layout) the activity's own title is
        // set instead.
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /** The toolbar's primary and accent colours; -1 means none. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns the CharSequence title into a plain String.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Fully qualified class names of the screens that may be this one's parent. */
    public String[] getParentClassNamesArray() {
        // An empty array makes findParent return null, so Up just finishes the screen.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Ends every subclass's onCreateOptionsMenu(Menu); the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Returns AppCompatActivity's default answer for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item except Up is left to the framework.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        String parent = ParentChecker.findParent(this);
        if (parent != null)
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            finish();
        return true;
    }

    /** Tells whether one of the activity's parent screens exists in this app. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean check(MivorioActivity activity, String flavor) {
            // Same answer as findParent: true once any listed parent exists in this app.
            return findParent(activity) != null;
        }

        /** The first parent class name that is an activity of this package other than the caller. */
        static String findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                // Null entries and the caller's own class are skipped, so a screen never navigates
                // to itself.
                if (name == null || name.equals(activity.getClass().getName()))
                    continue;
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared as an activity of this app, so being declared is the test here.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return null;
        }
    }
}
