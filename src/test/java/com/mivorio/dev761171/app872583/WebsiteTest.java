/*
 * Tests Website652370, which shows pages from the app's assets in a WebView beside a navigation
 * drawer. Link taps go straight to the WebViewClient through click. The intents, toasts, WebView
 * calls and drawer state that result are read back from Robolectric shadows. A NAVIGATION_PAGE
 * extra picks the asset page to load. Scheme links hand off to other apps, mivorio links open one
 * of the app's screens, and web and file links load in place.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * setup runs the activity through create, start and resume, so the WebView and its client
     * exist before a test touches them.
     */
    private Website652370 start(Intent intent) {
        return Robolectric.buildActivity(Website652370.class, intent).setup().get();
    }

    /**
     * True means the screen handled the URL itself; false means the WebView should load it.
     */
    private static boolean click(Website652370 screen, String url) {
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(screen.webView, url);
    }

    @Test
    public void loadsTheStartPage() {
        Website652370 screen = start(null);
        assertEquals("file:///android_asset/Website652370/index.html", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageExtraLoadsThatAssetPage() {
        Intent intent = new Intent().putExtra("com.mivorio.dev761171.app872583.NAVIGATION_PAGE", "/about.html");
        Website652370 screen = start(intent);
        assertEquals("file:///android_asset/Website652370/about.html", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void eachLinkKindStartsItsIntent() {
        Website652370 screen = start(null);
        // Each row holds the link, the expected action and the expected data. The dial link loses
        // its dashes ("tel:+1-555-0100" becomes "tel:+15550100"), while the other links keep their
        // text unchanged.
        String[][] links = {
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
                {"geo:51.5,-0.12", Intent.ACTION_VIEW, "geo:51.5,-0.12"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            assertTrue(link[0], click(screen, link[0]));
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own link started.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
    }

    @Test
    public void appLinkOpensTheScreenItNames() {
        Website652370 screen = start(null);
        // The host part names the screen class and the path becomes the NAVIGATION_PAGE extra.
        assertTrue(click(screen, "mivorio://Website652370/about.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Website652370.class.getName(), started.getComponent().getClassName());
        assertEquals("/about.html", started.getStringExtra("com.mivorio.dev761171.app872583.NAVIGATION_PAGE"));

        // An unknown screen is still consumed, returning true, but starts nothing and shows a
        // toast naming it.
        assertTrue(click(screen, "mivorio://NoSuchScreen"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksLoadInPlace() {
        Website652370 screen = start(null);
        // Both a web page and an asset page return false, leaving the WebView to load them.
        assertFalse(click(screen, "https://example.com/"));
        assertFalse(click(screen, "file:///android_asset/Website652370/about.html"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void missingHandlerShowsItsToast() {
        Website652370 screen = start(null);
        // With activity checks on, a start with no matching app fails, so each link kind must
        // still be consumed and show its own toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(click(screen, "geo:51.5,-0.12"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(click(screen, "tel:123"));
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshItemReloads() {
        Website652370 screen = start(null);
        // clickMenuItem returns true only if the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(screen.webView).getReloadInvocations());
    }

    @Test
    public void aRecreatedScreenKeepsItsOpenDrawer() {
        // Opening without animation sets the drawer state at once; recreate builds a new instance,
        // so the assertion reads the state restored there.
        ActivityController<Website652370> controller = Robolectric.buildActivity(Website652370.class).setup();
        ((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        controller.recreate();
        assertTrue(((DrawerLayout) controller.get().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void backWalksTheHistory() {
        Website652370 screen = start(null);
        WebView webView = screen.webView;
        // Two history entries let the WebView go back, so the back key steps back once instead of
        // finishing the screen.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Website652370/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Website652370/about.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void drawerListsTheScreensAndOpensThePickedOne() {
        Website652370 screen = start(null);
        ListView list = (ListView) screen.findViewById(R.id.navigation_list);
        // The drawer list is expected to have one entry per class in this array, labelled from
        // "Tones" first to "Website" last.
        String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, list.getAdapter().getCount());
        assertEquals("Tones", list.getAdapter().getItem(0));
        assertEquals("Website", list.getAdapter().getItem(classes.length - 1));
        // Position 0 is the first entry, expected to start Audio447267.
        list.performItemClick(null, 0, 0);
        assertEquals(Audio447267.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The screen shown starts nothing; the drawer closes.
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The drawer is opened without animation and the looper is run a second so the list item
        // can be clicked while it is open.
        drawer.openDrawer(GravityCompat.START, false);
        looper.idleFor(Duration.ofSeconds(1));
        list.performItemClick(null, classes.length - 1, 0);
        // The drawer slides off as it is drawn: a second on, one more frame ends the slide.
        looper.idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        looper.idle();
        // Picking the screen already showing starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
