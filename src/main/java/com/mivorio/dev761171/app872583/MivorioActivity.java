package com.mivorio.dev761171.app872583;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base of every screen: lays out the screen through the setContentView() hook, sets up the toolbar
 * and lets the user move between the screens of the parent group through a navigation drawer.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the screen is shown its ad is loaded, in milliseconds. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Tells whether the screens of the parent group are reachable under the named app theme.
     */
    static class ParentChecker {
        boolean isReachable(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && themeName.equals(context.getResources().getResourceEntryName(theme));
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    /** The toolbar's colour and text colour, -1 for none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer == null) {
            return;
        }
        if (!isParentReachable()) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                titles[i] = classNames[i];
            }
        }
        ListView list = (ListView) findViewById(R.id.navigation_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                if (!classNames[position].equals(MivorioActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(MivorioActivity.this, classNames[position]));
                }
            }
        });
        if (toolbar != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
    }

    /**
     * Once the screen and its toolbar are set up, hands the toolbar's colour and its title's text
     * colour to onToolbarSwatchReady, and loads the ad a short delay after the screen is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            int textColor = -1;
            for (int i = 0; i < toolbar.getChildCount() && textColor == -1; i++) {
                if (toolbar.getChildAt(i) instanceof TextView) {
                    textColor = ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
                }
            }
            onToolbarSwatchReady(toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1, textColor);
        }
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The options menu of the playlist screens, which inflate their own items first; the base adds
     * none of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
