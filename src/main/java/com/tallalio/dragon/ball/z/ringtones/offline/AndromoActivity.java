package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the sound-list sections: it sets the section's layout, makes the layout's toolbar
 * the action bar, hands the toolbar colours to the section and offers Up only when a parent is
 * reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the activity has a parent to go up to. The parent is the one the manifest
     * names for the activity, and it counts only when the activity's parent class list holds it.
     */
    public static class NavigationHelper {

        public NavigationHelper() {}

        /**
         * The theme style ("material") draws the same Up arrow for every parent, so only the
         * activity decides.
         */
        public boolean isReachable(Activity activity, String themeStyle) {
            String parent = NavUtils.getParentActivityName(activity);
            if (parent == null || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    if (parent.equals(className)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the section's onCreate, once its own views (the player controls) exist: the
     * section gets the toolbar's colour and the text colour that reads on it, and the delayed ad
     * load is posted.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            onToolbarSwatchReady(toolbarColor, ThemeUtils.getPrimaryTextColor(toolbarColor));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the section's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * True when the layout has a toolbar (R.id.toolbar) to use as the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called with the toolbar's colour and its text colour; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called once the window is up, for ads that load after the content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The menu is already inflated by the caller. Sections have no search action, so the flag
     * asks for none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The class names that may be this activity's parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when Up should show; sections ask their NavigationHelper.
     */
    protected abstract boolean isParentReachable();
}
