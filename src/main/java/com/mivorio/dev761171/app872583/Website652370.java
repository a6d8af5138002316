/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a saved WebView state, or a default URL from resources. Each navigation goes through
 * PageClient.handleUrl, which sends tel, sms/smsto, mailto, geo, market and vnd.youtube links to
 * other apps as intents. When externalHandling is set, handleUrl hands other URLs to LinkLauncher
 * unless UriUtils keeps them in the WebView. lastUrl holds the latest handled URL so an
 * about:blank load can replay it. ChromeClient answers geolocation prompts, keeping the callback
 * and origin in geoCallback and geoOrigin until a dialog button or onRequestPermissionsResult
 * settles them.
 */
package com.mivorio.dev761171.app872583;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Website652370 extends MivorioActivity {

    /**
     * Decides for each navigation whether the WebView loads it or another app takes it, and drives
     * the refresh item's progress view through the activity's loading flag.
     */
    private final class PageClient extends WebViewClient {

        /**
         * Most recent URL this client handled or let through; read when about:blank arrives to
         * replay or reload it.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying so a later about:blank can replay it, then starts an
         * activity for the given action. Any exception from startActivity is caught, and a toast
         * is shown only when notFoundMessage is non-zero. Returns whether the activity started;
         * callers in handleUrl ignore the result and return true anyway.
         */
        private boolean launchAction(String action, Uri uri, int notFoundMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (notFoundMessage != 0) {
                    Toast.makeText(getApplicationContext(), notFoundMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchAction, but the intent comes from LinkLauncher.createIntent with activityType
         * (the sms or smsto scheme here), and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String activityType) {
            lastUrl = uri.toString();
            try {
                startActivity(LinkLauncher.createIntent(uri, activityType));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in a fixed order: app links first, then the fixed schemes, then the
         * externalHandling branch, and last the in-place rules. So a tel link is always dialed,
         * whatever externalHandling is.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link is always consumed, even when LinkLauncher.openAppLink reports failure;
            // the toast names the link through UriUtils.getDisplayName.
            if (UriUtils.isAppLink(uri)) {
                if (!LinkLauncher.openAppLink(Website652370.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Only the number returned by UriUtils.getPhoneNumber is encoded and passed to
            // ACTION_DIAL, which opens the dialer with the number filled in but places no call.
            if ("tel".equals(scheme)) {
                Uri intentUri = UriEncoder.encode(UriUtils.getPhoneNumber(uri), 5432);
                launchAction(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = UriEncoder.encode(uri, 5432);
                launchIntentForUri(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri intentUri = UriEncoder.encode(uri, 5418);
                launchAction(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri intentUri = UriEncoder.encode(uri, 5418);
                launchAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri intentUri = UriEncoder.encode(uri, 5432);
                launchAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = UriEncoder.encode(uri, 5383);
                launchAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // An accepted URI returns false, so the WebView loads it in place.
                    if (UriUtils.shouldLoadInternally(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = UriEncoder.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    // A missing handler only shows a toast; the URL is still consumed and recorded
                    // as the converted form.
                    try {
                        LinkLauncher.openUrl(view.getContext(), intentUri.toString());
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInternally(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This asset URL loads in place without touching lastUrl, so a later about:blank
                // still replays the link before it.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-handle the last custom-scheme link, otherwise reload the last page
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        boolean isCustom = false;
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isCustom = true;
                        }

                        if (isCustom) {
                            handleUrl(view, lastUri);
                            return true;
                        }
                    }
                    // For any other last URL, such as an http page, the WebView reloads it in
                    // place of the blank page.
                    view.loadUrl(lastUrl);
                    return true;
                }
                // An ordinary URL is remembered, and the false below lets the WebView load it.
                lastUrl = url;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Overload used from API 24; it sends the request's URI down the same handleUrl path.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap iconBitmap) {
            // The flag lets onCreateOptionsMenu show the progress view when the menu is built
            // while a page is loading.
            loading = true;
            showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // refreshItem stays null until the options menu is inflated; clearing the action view
            // restores the plain refresh icon.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Pushes cookies to storage after each page so a process kill does not lose them.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }
    }

    /**
     * Sizes web database quotas and resolves page requests for location against the app's runtime
     * permissions.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated database size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled is private, and nothing in this class sets it to true, so every
            // prompt is denied here. The final false means the WebView does not retain the
            // decision.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both location permissions are already held, the origin is allowed at once, with
            // no dialog or request.
            if (ContextCompat.checkSelfPermission(Website652370.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website652370.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback and origin are kept because the answer arrives later, from the dialog
            // listeners or from onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;

            // A rationale is shown when the system says so for either permission. OK goes on to
            // the system request, and Cancel or dismissing the dialog denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website652370.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website652370.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 must match the check in
                                // onRequestPermissionsResult, or the stored callback is never
                                // invoked.
                                ActivityCompat.requestPermissions(Website652370.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }

                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website652370.this);
                builder.setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // No rationale is needed, so the system request is made directly; the result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Website652370.this, locationPermissions, 1);
            }
        }

    }

    //-----

    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the value as unset; onCreate fills it from NavigationHelper only in that case.
     */
    int navigationId = -1;

    private int lastIndex = -1;

    /**
     * Selects which routing branch handleUrl uses for URLs that are not in the fixed scheme list.
     */
    private boolean externalHandling = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * One switch for five WebView settings in onCreate: zoom controls, zoom support, overview mode
     * and wide viewport.
     */
    private boolean zoomEnabled = true;

    WebView webView;
    MenuItem refreshItem;

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // The WebView is null until onCreate finds it, so lifecycle calls before then do nothing.
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (java.lang.reflect.InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh icon for a progress layout; it has no effect before the menu exists.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps any value set before onCreate; otherwise NavigationHelper supplies it.
        if (navigationId == -1) {
            navigationId = NavigationHelper.getNavigationId(this);
        }
        setToolbarTitle(R.string.Website652370_activity_title);
        // Must run before the page callbacks and onResume call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The setting is enabled only when the flag is set; otherwise the WebView keeps its
        // default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places web databases under the app's private data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, a secure page may load some insecure content, and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only above API 7, where setPluginState exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Each download first goes to an app that can view the URL with its MIME type; if none is
        // found, LinkLauncher.openUrl opens the raw URL.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkLauncher.openUrl(webView.getContext(), url);
                }
            }

        });

        String pageParam = null;
        Intent intent = getIntent();
        if (intent != null) {
            pageParam = intent.getStringExtra("com.mivorio.dev761171.app872583.NAVIGATION_PAGE");
        }

        if (pageParam != null && !pageParam.equals("")) {
            String fullPageParam = "file:///android_asset/Website652370" + pageParam;
            webView.loadUrl(fullPageParam);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website652370_webview_content));
        }

        // Fills the ad container on create; onDelayedAdLoad repeats this later.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks and showLoading can swap its action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout once the base class signals a delayed load.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and leaves the screen only when no
        // history remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Refresh reloads the current page and consumes the menu event even when the WebView
            // is null.
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Looks up the WebView method by name at run time and ignores lookup and call failures;
        // cookie syncing then stops while the screen is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the location request made with code 1 while a prompt is pending. An empty
        // grantResults array counts as a denial, and a single denied entry denies the origin.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Clearing the pair means a repeated or late result cannot invoke the same callback
            // twice.
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        // Any other request code is passed to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirrors onPause: resumes the WebView by reflection and restarts cookie syncing.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreate restores when no page extra is
        // given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the names of this screen's parent activities from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website652370_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the shared checker accepts the "material" key
        // for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

}
