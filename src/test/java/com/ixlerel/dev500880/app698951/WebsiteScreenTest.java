/*
 * Drives the Website_1587762309_855f06ead1 activity under Robolectric and checks how it loads
 * pages, routes links, recovers from load errors, answers geolocation prompts and handles Back and
 * Up. Each test builds the activity through controller, optionally with a navigation page extra.
 * It then calls the WebView's clients, taken from the shadow WebView, directly. Results are read
 * from the shadow application's started-activity queue, the latest toast or dialog, or the
 * shadow's last loaded URL. Private boolean flags of the screen are switched on through reflection
 * by setFlag.
 */
package com.ixlerel.dev500880.app698951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {

    /**
     * Asset URL of the screen's shipped pages; allowed navigation pages resolve under this folder.
     */
    private static final String FOLDER = "file:///android_asset/Website_1587762309_855f06ead1";
    private static final String PAGE_EXTRA = "com.ixlerel.dev500880.app698951.NAVIGATION_PAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * A null page leaves out the extra, so the screen falls back to its home page string.
     */
    private ActivityController<Website_1587762309_855f06ead1> controller(String page) {
        Intent intent = new Intent(app, Website_1587762309_855f06ead1.class);
        if (page != null) {
            intent.putExtra(PAGE_EXTRA, page);
        }
        return Robolectric.buildActivity(Website_1587762309_855f06ead1.class, intent).setup();
    }

    private Website_1587762309_855f06ead1 start() {
        return controller(null).get();
    }

    private static String loaded(Website_1587762309_855f06ead1 screen) {
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    private static WebViewClient client(Website_1587762309_855f06ead1 screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    /**
     * Only ever sets the named field to true; a wrong name throws NoSuchFieldException and fails
     * the test.
     */
    private static void setFlag(Website_1587762309_855f06ead1 screen, String name) throws Exception {
        java.lang.reflect.Field field = Website_1587762309_855f06ead1.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(screen, true);
    }

    @Test
    public void loadsItsShippedPageOrAnAllowedNavigationPage() throws Exception {
        String home = app.getString(R.string.Website_1587762309_855f06ead1_webview_content);
        assertEquals(FOLDER + "/index.html", home);
        // Opening the asset proves the home page really ships with the app; a missing file throws
        // here.
        app.getAssets().open(home.substring("file:///android_asset/".length())).close();
        assertEquals(home, loaded(start()));

        assertEquals(FOLDER + "/other.html", loaded(controller("/other.html").get()));
        // Paths with ".." segments, using forward or back slashes, are not loaded and the home
        // page is used instead.
        assertEquals(home, loaded(controller("/../x.html").get()));
        assertEquals(home, loaded(controller("/a/..\\..\\x.html").get()));
    }

    @Test
    public void eachLinkKindStartsItsIntent() throws Exception {
        Website_1587762309_855f06ead1 screen = start();
        WebView view = screen.webView;
        String[][] links = {
                {"tel:+1 (555) 010-99", Intent.ACTION_DIAL, "tel:%2B155501099"},
                {"sms:555", Intent.ACTION_SENDTO, "sms:555"},
                {"smsto:555", Intent.ACTION_SENDTO, "smsto:555"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:1,2?q=x", Intent.ACTION_VIEW, "geo:1,2?q=x"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
        };
        for (String[] link : links) {
            // Returning true means the screen handled the link itself and the WebView does not
            // load it.
            assertTrue(link[0], client(screen).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowApp.getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // For tel links the screen drops spaces, brackets and dashes and encodes "+", so "+1
            // (555) 010-99" becomes "tel:%2B155501099".
            assertEquals(link[0], link[2], started.getDataString());
        }
        // about:blank replays the last link: an app link launches again, a web page reloads.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("vnd.youtube:abc", shadowApp.getNextStartedActivity().getDataString());

        // A web URL returns false, so the WebView loads it itself and no activity is started.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "https://example.com/a"));
        assertNull(shadowApp.getNextStartedActivity());
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "about:blank"));
        // The replay of a web page loads it again in the same WebView.
        assertEquals("https://example.com/a", loaded(screen));

        // An andromo link names another screen of this package by class name.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "andromo://Audioplayer"));
        assertEquals(app.getPackageName() + ".Audioplayer",
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "andromo://Website_1587762309_855f06ead1/other.html"));
        // The part after the screen name is passed on as the navigation page extra.
        assertEquals("/other.html", shadowApp.getNextStartedActivity().getStringExtra(PAGE_EXTRA));

        // A download is handed to another app as a view intent that keeps the URL and the MIME
        // type.
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/f.pdf", "agent", "", "application/pdf", 1);
        Intent download = shadowApp.getNextStartedActivity();
        assertEquals("https://example.com/f.pdf", download.getDataString());
        assertEquals("application/pdf", download.getType());

        // Opening externally: web pages stay in the WebView, any other link goes to another app.
        setFlag(screen, "openExternally");
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "https://example.com/b"));
        assertNull(shadowApp.getNextStartedActivity());
        // The scheme matches regardless of case, and the started intent carries it lowercased.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "SMS:555"));
        Intent outside = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("sms:555", outside.getDataString());
    }

    @Test
    public void linksWithNoAppShowTheirMessage() {
        Website_1587762309_855f06ead1 screen = start();
        // Makes starting an activity with no matching app throw, as on a device without one, so
        // the screen's fallback message paths run.
        shadowApp.checkActivities(true);
        Object[][] links = {
                {"tel:555", R.string.dialer_not_available},
                {"sms:555", R.string.no_app_found_to_open_url},
                {"mailto:a@example.com", R.string.no_email_clients_configured},
                {"geo:1,2", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x", R.string.no_app_found_to_open_market_link},
                {"vnd.youtube:abc", R.string.no_app_found_to_open_url},
        };
        for (Object[] link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, (String) link[0]));
            // Each link kind has its own message; sms and YouTube links share the generic one.
            assertEquals(app.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(client(screen).shouldOverrideUrlLoading(screen.webView, "andromo://Nowhere/p.html"));
        // The failure message quotes the link with its scheme removed, "Nowhere/p.html".
        assertEquals(app.getString(R.string.failed_to_open_url, "Nowhere/p.html"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void loadErrorOffersRetryAndRefreshReloadsTheLastPage() {
        ActivityController<Website_1587762309_855f06ead1> controller = controller(null);
        Website_1587762309_855f06ead1 screen = controller.get();
        WebView view = screen.webView;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The Refresh menu item reloads the current page rather than loading a URL.
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // Refresh shows its word when idle and a spinner in its place while a page loads.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertEquals(app.getString(R.string.webview_refresh), refresh.getTitle().toString());
        assertNull(refresh.getActionView());
        String page = loaded(screen);
        client(screen).onPageStarted(view, page, null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client(screen).onPageFinished(view, page);
        assertNull(refresh.getActionView());
        // An error for a resource other than the page being loaded is ignored: the page stays and
        // no dialog appears.
        client(screen).onReceivedError(view, -2, "offline", "https://example.com/style.css");
        assertEquals(page, loaded(screen));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client(screen).onReceivedError(view, -2, "offline", page);
        // An error for the page itself replaces it with about:blank and offers a retry dialog.
        assertEquals("about:blank", loaded(screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button is Retry; its load runs once the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded(screen));

        // The blank error page does not become the page Refresh reloads.
        view.loadUrl("about:blank");
        client(screen).onPageStarted(view, "about:blank", null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(page, loaded(screen));
        // Refresh now loads the remembered page by URL, so the reload count stays at 1.
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // While paused an error blanks the page but builds no dialog.
        controller.pause();
        client(screen).onReceivedError(view, -2, "offline", page);
        assertEquals("about:blank", loaded(screen));
        // The latest dialog is still the earlier one, which shows that no new dialog was built
        // while paused.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void geolocationIsAnsweredAfterThePermissionResult() throws Exception {
        Website_1587762309_855f06ead1 screen = start();
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        };
        WebChromeClient chrome = shadowOf(screen.webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", callback);
        // While geolocation is disabled the prompt is answered false at once.
        assertEquals("[https://a.example false]", answers.toString());

        setFlag(screen, "geolocationEnabled");
        String[] location = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", callback);
        // With geolocation enabled and no permission granted, the prompt asks for location
        // permission with request code 1 and waits.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, location, new int[] {0, 0});
        // The second result finds no waiting prompt, so it adds no answer.
        screen.onRequestPermissionsResult(1, location, new int[] {0, 0});
        chrome.onGeolocationPermissionsShowPrompt("https://c.example", callback);
        // One denied location permission is enough to answer false.
        screen.onRequestPermissionsResult(1, location, new int[] {0, -1});
        assertEquals("[https://a.example false, https://b.example true, https://c.example false]", answers.toString());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        chrome.onGeolocationPermissionsShowPrompt("https://d.example", callback);
        // When a rationale should be shown, a dialog comes first, and its negative button answers
        // false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://d.example false", answers.get(3));

        shadowApp.grantPermissions(location);
        chrome.onGeolocationPermissionsShowPrompt("https://e.example", callback);
        // With both permissions already granted, the prompt is answered true without asking.
        assertEquals("https://e.example true", answers.get(4));
    }

    @Test
    public void backWalksTheWebHistoryFirstAndUpOpensTheParent() {
        Website_1587762309_855f06ead1 screen = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(screen.webView).setCanGoBack(true);
        // Back is consumed by going back in the WebView while it has history.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(screen.webView).setCanGoBack(false);
        // With no history left, Back goes to the activity, so goBack is still counted once.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(screen.webView).getGoBackInvocations());
        // After a renderer crash there is no WebView, and Back goes to the activity.
        client(screen).onRenderProcessGone(screen.webView, null);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));

        // Up starts the parent screen, Audioplayer, and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowApp.getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Audioplayer", up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
