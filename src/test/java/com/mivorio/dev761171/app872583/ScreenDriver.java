package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives a playlist screen as its user does, with the services it binds running.
 */
final class ScreenDriver {

    private ScreenDriver() {
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        return launch(screen, null);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) throws Exception {
        StandInServer.start();
        ServiceHost.forget();
        ServiceHost.mediaHoldsAMinute();
        ServiceHost.hostScreenServices();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        ServiceHost.settle();
        return controller;
    }

    static AudioService player() {
        return ServiceHost.get(AudioService.class);
    }

    static AudioCacheService cache() {
        return ServiceHost.get(AudioCacheService.class);
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    static void tapRow(Activity screen, int position) {
        row(screen, position).performClick();
        ServiceHost.settle();
    }

    static void tap(Activity screen, int viewId) {
        assertTrue(screen.findViewById(viewId).performClick());
        ServiceHost.settle();
    }

    static void chooseMenu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        ServiceHost.settle();
    }

    /** Long-presses the row, picks the context menu item with that title and lets it work. */
    static void chooseFromRowMenu(Activity screen, int position, String title) {
        pickFromRowMenu(screen, position, title);
        ServiceHost.settle();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    static void pickFromRowMenu(Activity screen, int position, String title) {
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No " + title + " in the menu of row " + position);
    }

    /**
     * Closes a managed dialog as its OK button does. Robolectric prepares a managed dialog only
     * when it creates it, so the dialog is removed to let the next showDialog prepare it afresh.
     */
    static void closeDialog(Activity screen, int id) {
        screen.removeDialog(id);
    }

    static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }
}
