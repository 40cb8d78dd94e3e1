/*
 * Shows a web page in a WebView inside a toolbar activity and sends links with non-web schemes to
 * other apps. It also handles location prompts, load errors and renderer crashes. onCreate
 * configures the WebView, installs ChromeClient for storage quota and geolocation prompts, and
 * installs NavigationClient for link routing and page events. It then loads a checked asset page
 * from the launch intent, the saved state, or the configured start URL, in that order of
 * preference. NavigationClient records lastUrl on every page start except about:blank and its own
 * currentUrl on routing decisions; refresh, the error dialog's retry and the about:blank recovery
 * reload from these. A location request keeps the WebView's callback in pendingLocationCallback
 * and pendingLocationOrigin until the permission result or the rationale dialog answers it.
 */
package com.ixlerel.dev500880.app698951;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587762309_855f06ead1 extends AndromoActivity
{
	/**
	 * Index 0 and index 1 are checked one by one, and the whole array is requested at once, so
	 * both entries must stay in this order.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private int pendingCode = -1;
	/**
	 * Set in onPageStarted for every page except about:blank. Error matching, the retry button and
	 * the refresh item all use it.
	 */
	private String lastUrl;
	/**
	 * When true, sms and smsto links skip their own branch and go to the external branch of
	 * handleUrlScheme. Every non-web link is then handed to another app, and web links stay in the
	 * WebView.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * When false, every page location prompt is denied at once, and the WebView's geolocation
	 * setting is never turned on.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause. The load-error dialog is only built while it is true.
	 */
	private boolean resumed;
	/**
	 * Holds the WebView's answer callback while a permission request or rationale dialog is open.
	 * onRequestPermissionsResult invokes it and clears both pending fields.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	WebView webView;
	/**
	 * -1 means not yet read; onCreate fills it from AdSettings only in that case.
	 */
	int adMode = -1;
	/**
	 * Null until the options menu is created, so every use checks it first.
	 */
	MenuItem refreshItem;

	private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Checks that a navigation page resolves to a location inside this activity's asset folder.
	private static boolean isAssetPage(String page)
	{
		// A page is accepted when its parsed path stays under the asset folder and has no ".."
		// segment. For example, "/index.html" gives
		// "/android_asset/Website_1587762309_855f06ead1/index.html" and passes, while "/../x.html"
		// keeps its ".." segment and is rejected.
		String path = Uri.parse("file:///android_asset/" + "Website_1587762309_855f06ead1" + page).getPath();
		if ((path == null) || (!path.startsWith("/android_asset/Website_1587762309_855f06ead1"))) {
			return false;
		}
		// The pattern splits on both forward slash and backslash, so a "..\" segment is caught as
		// well.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name through reflection, ignoring failures.
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null){
			try{
				// The method is looked up at runtime, so a WebView without a public method of that
				// name is skipped silently. A null webView, which happens after a renderer crash,
				// is skipped by the check above.
				WebView.class.getMethod(methodName).invoke(this.webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Called from onPageStarted and from onCreateOptionsMenu. The action-view check keeps a
	 * spinner that is already shown from being replaced, and onPageFinished removes it by setting
	 * the action view back to null.
	 */
	protected final void startRefreshAnimation()
	{
		// While a page loads, the framework's indeterminate spinner stands in the item's place. The
		// Holo spinner is drawn from images and shows from its first frame.
		if ((this.refreshItem != null) && (this.refreshItem.getActionView() == null)){
			this.refreshItem.setActionView(new ProgressBar(this, null, 0, android.R.style.Widget_Holo_ProgressBar));
		}
	}

	final class ChromeClient extends WebChromeClient
	{
		private ChromeClient()
		{
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size: a 5 MB estimate gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		/**
		 * The prompt is answered in one of three ways: at once when both permissions are held,
		 * through a system request, or through a rationale dialog first. When geolocation is
		 * turned off, the answer is always a denial.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(
								Website_1587762309_855f06ead1.this,
								locationPermissions[0])
						== PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(
								Website_1587762309_855f06ead1.this,
								locationPermissions[1])
						== PackageManager.PERMISSION_GRANTED)) {
					// The third argument is false, so the WebView does not remember the grant and
					// asks again on the next prompt.
					callback.invoke(origin, true, false);
				}
				else {
					// Saved before any request so that onRequestPermissionsResult or the dialog
					// can answer the page later.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					if ((!ActivityCompat.shouldShowRequestPermissionRationale(
									Website_1587762309_855f06ead1.this,
									locationPermissions[0]))
							&& (!ActivityCompat.shouldShowRequestPermissionRationale(
									Website_1587762309_855f06ead1.this,
									locationPermissions[1]))) {
						// Request code 1 is the value onRequestPermissionsResult checks for.
						ActivityCompat.requestPermissions(
								Website_1587762309_855f06ead1.this,
								locationPermissions,
								1);
					}
					else {
						String s = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK goes on to the system request, Cancel denies the page at
								// once, and any other button does nothing.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Website_1587762309_855f06ead1.this,
												locationPermissions,
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(
												pendingLocationOrigin,
												false,
												false);
										break;
									case DialogInterface.BUTTON_NEUTRAL :
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back or a tap outside it also denies
								// the page.
								pendingLocationCallback.invoke(
										pendingLocationOrigin,
										false,
										false);
							}
						};
						new AlertDialog.Builder(Website_1587762309_855f06ead1.this)
								.setMessage(s)
								.setPositiveButton(android.R.string.ok, l)
								.setNegativeButton(android.R.string.cancel, l)
								.setOnCancelListener(cl)
								.create()
								.show();
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * currentUrl holds the last URL that a routing decision was made on, and it starts empty. The
	 * about:blank recovery below reads it.
	 */
	final class NavigationClient extends WebViewClient
	{
		String currentUrl = "";

		private NavigationClient()
		{
		}

		private void handleLoadError(final WebView view, String url)
		{
			// Only a failure of the page last started counts. A failing subresource has a
			// different URL and is ignored. Loading about:blank hides the error page, and lastUrl
			// keeps the failed URL because onPageStarted skips about:blank.
			if ((lastUrl != null) && (lastUrl.equals(url)))
			{
				view.loadUrl("about:blank");
				// The dialog is only shown while the activity is in the foreground and not
				// finishing.
				if ((resumed) && (!Website_1587762309_855f06ead1.this.isFinishing()))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website_1587762309_855f06ead1.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URL before trying, then returns true if an activity started. On any
		 * exception it returns false and shows the toast, unless the toast id is 0.
		 */
		private boolean startActivityForAction(String action, Uri url, int toast)
		{
			currentUrl = url.toString();
			try
			{
				Intent intent = new Intent(action, url);
				Website_1587762309_855f06ead1.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toast != 0) {
					Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like startActivityForAction, but the intent comes from IntentLauncher.createIntent for
		 * the given scheme, and a failure always shows the same toast.
		 */
		private boolean startIntentForUri(Uri url, String scheme)
		{
			currentUrl = url.toString();
			try
			{
				Intent intent = IntentLauncher.createIntent(url, scheme);
				Website_1587762309_855f06ead1.this.startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load. The
		 * checks run in this order: app URIs, tel, sms (only when not opening externally), mailto,
		 * geo, market, vnd.youtube, the external branch, the webkit asset, about:blank, and
		 * finally the default.
		 */
		private boolean handleUrlScheme(final WebView view, Uri url)
		{
			final String scheme = url.getScheme();
			final String urlStr = url.toString();
			if (UrlUtils.isAppUri(url))
			{
				// A failed launch only shows a toast; the link still counts as handled.
				if (!IntentLauncher.launch(Website_1587762309_855f06ead1.this, url)) {
					Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), Website_1587762309_855f06ead1.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(url)}), Toast.LENGTH_SHORT).show();
				}
				currentUrl = url.toString();
				return true;
			}
			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepare(UrlUtils.cleanTelUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			if ((!Website_1587762309_855f06ead1.this.openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				startIntentForUri(IntentFactory.prepare(url, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepare(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			String externalUrlString;
			if (Website_1587762309_855f06ead1.this.openExternally) {
				externalUrlString = null;
				Uri externalUrl = null;
				try
				{
					// Web URIs stay in the WebView even in external mode.
					if (UrlUtils.isWebUri(url))
					{
						currentUrl = urlStr;
						return false;
					}
					externalUrl = IntentFactory.toExternalUri(url);
					externalUrlString = externalUrl.toString();
					try {
						// A missing app only shows a toast; the link is still reported as handled.
						IntentLauncher.openUrl(view.getContext(), externalUrlString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = externalUrlString;
					return true;
				}
				catch (Exception e)
				{
					// Any failure falls through to the "failed to open" message below.
				}
				// Reached only when a step above threw. The message names the converted URL if
				// conversion succeeded, or else the original one, and every path here returns
				// true.
				if (UrlUtils.isWebUri(url)) {
					Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), Website_1587762309_855f06ead1.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(url))}), Toast.LENGTH_SHORT).show();
				}
				else if (externalUrl != null) {
					Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), Website_1587762309_855f06ead1.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(externalUrl)}), Toast.LENGTH_SHORT).show();
					currentUrl = externalUrlString;
					return true;
				} else {
					Toast.makeText(Website_1587762309_855f06ead1.this.getApplicationContext(), Website_1587762309_855f06ead1.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(url)}), Toast.LENGTH_SHORT).show();
				}
				currentUrl = urlStr;
				return true;
			}
			// This exact asset URL is always loaded in place.
			if ("file:///android_asset/webkit/".equals(urlStr))
			{
				return false;
			}
			// A navigation to about:blank is replaced by currentUrl. If that URL has one of the
			// schemes handled above, it is routed again; otherwise the WebView loads it. For
			// example, after a mailto link, currentUrl is "mailto:…" and the mail app is asked
			// again.
			if ("about:blank".equalsIgnoreCase(urlStr))
			{
				url = Uri.parse(this.currentUrl);
				boolean flag = false;
				if (url != null)
				{
					String currentScheme = url.getScheme();
					if ((UrlUtils.APP_SCHEME.equals(currentScheme)) || ("tel".equals(currentScheme)) || ("mailto".equals(currentScheme)) || ("geo".equals(currentScheme)) || ("market".equals(currentScheme)) || ("vnd.youtube".equals(currentScheme)) || ("sms".equals(currentScheme)) || ("smsto".equals(currentScheme))) {
						flag = true;
					}
				}
				if (flag) {
					handleUrlScheme(view, url);
				} else {
					view.loadUrl(this.currentUrl);
				}
				return true;
			}
			currentUrl = urlStr;
			return false;
		}

		public final void onLoadResource(WebView view, String url)
		{
		}

		/**
		 * Marks loading as finished, removes the spinner and writes cookies to storage.
		 */
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")){
				// Clearing history on the blank placeholder means Back cannot step back onto the
				// failed page.
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so that lastUrl keeps the real page for error matching, retry
			// and refresh.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Older form of the callback, which receives the failing URL directly.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String url)
		{
			handleLoadError(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			String url = request.getUrl().toString();
			handleLoadError(view, url);
		}

		/**
		 * After the renderer dies the WebView is destroyed and the field is set to null. Returning
		 * true keeps the app process running. Code that uses webView afterward checks it for null.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (Website_1587762309_855f06ead1.this.webView != null) {
				Website_1587762309_855f06ead1.this.webView.destroy();
				Website_1587762309_855f06ead1.this.webView = null;
			}
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			// No request is intercepted; the default response is used.
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The newer form of the callback routes through the same handler as the string form.
			return handleUrlScheme(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and blocked rather than parsed.
			if ((url == null) || (url.equals("")))
			{
				currentUrl = url;
				return true;
			}
			return handleUrlScheme(view, Uri.parse(url));
		}
	}

	@Override
	public void onBackPressed() {
		// The back key is first handled in onKeyDown, which walks the WebView history.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (this.adMode == -1) {
			// The ad mode is read only once, so a value already set is kept.
			this.adMode = AdSettings.getAdMode(this);
		}
		setToolbarTitle(R.string.Website_1587762309_855f06ead1_activity_title);
		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		this.webView = findViewById(R.id.webView1);
		// Both clients are installed before any load below, so the first page already goes through
		// them.
		this.webView.setWebChromeClient(new ChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new NavigationClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data folder.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are only set on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom can work while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener()
		{
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// Hands the download to an app that views this MIME type; if none exists, the URL
				// is opened through IntentLauncher instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimeType);
				try
				{
					startActivity(intent);
					return;
				}
				catch (ActivityNotFoundException e1) {
					IntentLauncher.openUrl(Website_1587762309_855f06ead1.this.webView.getContext(), url);
				}
			}
		});
		String page = null;
		String url;
		Intent openintent = getIntent();
		if (openintent != null) {
			page = openintent.getStringExtra("com.ixlerel.dev500880.app698951.NAVIGATION_PAGE");
		}
		if ((page != null) && (!page.equals("")) && isAssetPage(page)) {
			url = "file:///android_asset/" + "Website_1587762309_855f06ead1";
			url = url + page;
			this.webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		}
		else {
			url = getString(R.string.Website_1587762309_855f06ead1_webview_content);
			this.webView.loadUrl(url);
		}
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// A page can start loading before the menu exists, so the spinner is started here in that
		// case.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class signals a delayed ad load.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when
		// there is no page to go back to, or no WebView after a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (this.webView != null)
			{
				// After a load error this reloads the failed page rather than about:blank. reload
				// is used only when no page has started yet.
				if (this.lastUrl != null) {
					this.webView.loadUrl(this.lastUrl);
				} else {
					this.webView.reload();
				}
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie syncing, and clears resumed so that no error dialog is
		// built in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 1 with a pending callback is handled here; any other result goes to
		// the base class.
		if ((requestCode == 1) && (this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null))
		{
			// Location is allowed only if at least one result came back and every one is granted.
			// An empty result denies, and [GRANTED, DENIED] gives false.
			boolean allowed = grantResults.length > 0;
			int i = grantResults.length;
			int j = 0;
			while (j < i) {
				if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
				j ++;
			}

			this.pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false);
			this.pendingLocationCallback = null;
			this.pendingLocationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause, so the WebView and cookie syncing run only while the activity is in the
		// foreground.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.webView != null){
			// onCreate restores this state only when the launch intent has no asset page.
			this.webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1587762309_855f06ead1_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
