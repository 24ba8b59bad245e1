/*
 * Base for the app's screens. onCreate() first lets the subclass install its layout through the
 * abstract setContentView(), then hides the action bar when isToolbarEnabled() is false and
 * enables its Up arrow only when the screen is a detail screen whose parent is reachable.
 * onPostCreate() then reports that no toolbar colour was picked. Subclasses steer all of this by
 * overriding the small hook methods, whose defaults give a plain, titled screen with no Up.
 */
package com.mivorio.dev137436.app339468;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, titles the
 * action bar and offers Up when a parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity names a parent screen, other than itself, that this app declares.
     */
    public static class ParentChecker {
        /**
         * Prefixes each of the activity's parent names with its package, so package "com.example"
         * and name "Home" give "com.example.Home". It skips the activity's own class and asks the
         * package manager whether that class resolves; the first hit returns true. A screen that
         * is not a MivorioActivity gives false, and so does the base class's empty name array.
         */
        public boolean isReachable(Activity activity, String themeFamily) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                String className = prefix + name;
                if (!className.equals(activity.getClass().getName())
                        && activity.getPackageManager().resolveActivity(new android.content.Intent().setClassName(activity, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Must set the layout; it runs right after super.onCreate(), before the action bar is read.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * False by default, so the Up arrow is not shown and the home item is not handled.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen is created; -1 means no colour was picked for the toolbar.
     */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always called with -1 for both values, once onCreate() has finished.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the menu that a screen inflated; the menu shows when show is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu is displayed only when the superclass accepts it and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the parent screen, which lies below this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
