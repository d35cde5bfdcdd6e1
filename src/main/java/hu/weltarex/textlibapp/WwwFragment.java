/*
 * Shows server pages in a WebView, seeding session and language cookies and query parameters from
 * the shared view model before each load, and keeping the view model's server token in step with
 * what page scripts and error responses report. A WebViewClient sends URLs outside the CGI and WWW
 * bases to an external activity, resets the session on some path patterns and on HTTP 500, and
 * answers png, gif, ico and js requests from matching assets. A JavaScript bridge named "Android"
 * lets pages read session values (only while an app page is loaded), set the title, trigger
 * animations and clear history. The chrome client overlays a screenshot of the old page and slides
 * between pages, and WebView state travels through the arguments bundle: saved on pause, restored
 * on resume or view creation.
 */
package hu.weltarex.textlibapp;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

public class WwwFragment extends FragmentImpl {
    /**
     * The instance has no arguments; onCreateView loads nothing unless a bundle holding some of
     * the keys url, data, call, clear, nospinner or saved is set on it.
     */
    public static WwwFragment newInstance() {
        return new WwwFragment();
    }

    private TextlibViewModel textlibViewModel;
    private ProgressBar spinner;
    private CustomWebView webView;
    private final JSInterface jsInterface = new JSInterface();
    private final CustomWebViewClient webViewClient = new CustomWebViewClient();
    private final CustomWebChromeClient webChromeClient = new CustomWebChromeClient();
    /**
     * JavaScript source evaluated after every fully loaded page; set by loadUrl or by the data
     * branch of onCreateView, and reused when the app page is reloaded after a client error.
     */
    private String callFunction;
    /**
     * Direction of the next page transition, where null means none; set by goBack and the
     * setAnimation bridge method, cleared when the outgoing animation ends.
     */
    private AnimationType animationType;
    /**
     * Stays true until the first onPageFinished at 100% progress, so the chrome client plays no
     * transition for the initial load.
     */
    private boolean isFirstNavigation = true;
    /**
     * Volatile because onPageStarted writes it on the UI thread while bridge methods read it on
     * the WebView's JavaScript thread.
     */
    private volatile String currentPageUrl;

    /**
     * Gates the session getters: true only when the page that last started loading matches the CGI
     * or WWW base in scheme, host, effective port and path prefix. A URL lacking scheme, host or
     * path returns false here, before isUrlStartsWith, which dereferences all three.
     */
    private boolean isAppPageLoaded() {
        String pageUrl = currentPageUrl;
        if (pageUrl == null) {
            return false;
        }
        Uri uri = Uri.parse(pageUrl);
        if (uri.getScheme() == null || uri.getHost() == null || uri.getPath() == null) {
            return false;
        }
        return isUrlStartsWith(uri, textlibViewModel.getCgiUrl()) ||
                isUrlStartsWith(uri, textlibViewModel.getWwwUrl());
    }

    /**
     * Read from the application context's configuration; the gesture listener compares it with
     * ORIENTATION_PORTRAIT.
     */
    private int getScreenOrientation() {
        return getActivity().getApplicationContext().getResources().getConfiguration().orientation;
    }

    /**
     * False when there is no switcher, so the callers below act normally in that case.
     */
    private boolean isFragmentRemoving() {
        FragmentSwitcher fragmentSwitcher = getFragmentSwitcher();
        return fragmentSwitcher != null && fragmentSwitcher.isFragmentRemoving();
    }

    /**
     * Showing is suppressed while the fragment is being removed or when the arguments carry
     * nospinner; hiding happens in every case.
     */
    private void showSpinner(boolean show) {
        if (show && isFragmentRemoving() == false) {
            Bundle bundle = getArguments();
            if (bundle != null && bundle.getBoolean("nospinner")) {
                return;     // Skip show spinner
            }
            spinner.setVisibility(View.VISIBLE);
        } else if (show == false) {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Publishes a replacement token to the view model unless the fragment is leaving; called by
     * the bridge setters and the error paths of the WebViewClient.
     */
    private void sessionError(ServerToken serverToken) {
        if (isFragmentRemoving() == false) {
            textlibViewModel.fireServerTokenChangedEvent(serverToken);
        }
    }

    int getDefaultPort(Uri uri) {
        int port = uri.getPort();
        if (port == -1) {
            if (uri.getScheme().compareToIgnoreCase("https") == 0) {
                port = 443;   // default for https
            } else if (uri.getScheme().compareToIgnoreCase("http") == 0) {
                port = 80;    // default for http
            }
        }
        return port;
    }

    public boolean isUrlStartsWith(Uri uri, String startUrl) {
        Uri startUri = Uri.parse(startUrl);
        return uri.getScheme().equalsIgnoreCase(startUri.getScheme()) &&
                uri.getHost().equalsIgnoreCase(startUri.getHost()) &&
                getDefaultPort(uri) == getDefaultPort(startUri) &&
                uri.getPath().startsWith(startUri.getPath());
    }

    /**
     * After binding views, takes one of three paths: restore from savedInstanceState, restore from
     * the "saved" bundle that onPause left in the arguments, or configure settings and start a
     * fresh load from the url or data argument. Clients, the bridge and the settings are installed
     * only on the path where savedInstanceState is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_www, container, false);
        webView = view.findViewById(R.id.customWebView);
        spinner = view.findViewById(R.id.spinner);
        textlibViewModel = getTextlibViewModel();
        // While being removed, the view is returned with the web view left unconfigured.
        if (isFragmentRemoving()) {
            return view;
        }
        // Handle WebView transparent background
        webView.setBackgroundColor(0x00000000);
        ((FrameLayout) webView.getParent()).setBackgroundColor(0xffcccccc);
        // Flings on the web view reach CustomGestureListener, which hides or shows the action bar
        // in landscape.
        webView.setGestureDetector(new GestureDetector(this.getContext(), new CustomGestureListener()));
        if (savedInstanceState != null) {
            // WebView restore
            webView.restoreState(savedInstanceState);
        } else {
            // The spinner stays up until onPageFinished at 100% or errorHandler hides it.
            showSpinner(true);
            // WebView options
            WebSettings webViewSettings = webView.getSettings();
            // Set WebView clients
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            // Setup WebView options
            webView.addJavascriptInterface(jsInterface, "Android");
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setDomStorageEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK serves cached copies even when expired, which is why the
            // clear argument empties the cache.
            webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webViewSettings.setSupportZoom(false);
            webViewSettings.setSaveFormData(true);
            String cachePath = getContext().getCacheDir().getAbsolutePath();
            webViewSettings.setAllowFileAccess(true);
            webViewSettings.setAllowContentAccess(true);
            webViewSettings.setAppCachePath(cachePath);
            webViewSettings.setLoadWithOverviewMode(true);
            webViewSettings.setBlockNetworkLoads(false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                Bundle savedBundle = bundle.getBundle("saved");
                String url = bundle.getString("url");
                String data = bundle.getString("data");
                String call = bundle.getString("call");
                boolean clear = bundle.getBoolean("clear");
                // A "saved" state from onPause wins over url and data, so returning to the
                // fragment resumes the last page instead of reloading it.
                if (savedBundle != null) {
                    // WebView restore
                    webView.restoreState(savedBundle);
                } else {
                    // Empties the cache, notifies and switches back to the previous fragment; a
                    // url or data argument given alongside is still loaded below.
                    if (clear) {
                        webView.clearCache(true);
                        textlibViewModel.toastNotify(
                                getActivity().getString(R.string.text_cache_cleared));
                        getFragmentSwitcher().switchToPreviousFragment();
                    }
                    if (url != null) {
                        loadUrl(url, call);
                    } else if (data != null)  {
                        // Stops any pending load so the inline page replaces it; the call script
                        // then runs when that page finishes.
                        webView.stopLoading();
                        webView.loadData(data,"text/html; charset=utf-8", "UTF-8");
                        callFunction = call;
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // A fragment restored and cleared before its view was made has no web view.
        if (webView != null)
            webView.destroy();
        // Leaving the field null makes canGoBack and goBack do nothing after destruction.
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process; resumeTimers in
        // onResume undoes it.
        webView.pauseTimers();
        webView.onPause();
        CookieSyncManager.getInstance().stopSync();
        showSpinner(false);
        // State goes into the arguments under "saved", where onResume and onCreateView look for
        // it; a fragment being removed saves nothing.
        if (isFragmentRemoving() == false) {
            // WebView save state
            Bundle arguments = getArguments();
            if (arguments != null) {
                Bundle bundle = new Bundle();
                webView.saveState(bundle);
                arguments.putBundle("saved", bundle);
            }
        }
    }

    // Remove all WebView cookies
    private CookieManager cookieManagerRemoveAll() {
        // On Lollipop and later the removal is asynchronous and has no callback; earlier versions
        // use the older synchronous call. The manager is returned so loadUrl can set cookies on
        // it.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            cookieManager.removeAllCookies(null);
        }
        else
        {
            cookieManager.removeAllCookie();
        }
        return cookieManager;
    }

    /**
     * Rebuilds the cookie jar on every load: all cookies are removed, then tlhand plus each
     * non-empty one of tllang, tlusession and tlsession is set for the CGI URL with path=/. Only
     * for a target under the CGI base are the same values, then every view-model parameter,
     * appended as query parameters. Needs the token and server LiveData to hold values. Example:
     * tlLang "L", empty user session, session "S": "cgi/q?a=1" becomes
     * "cgi/q?a=1&tlhand=2&tllang=L&tlsession=S" followed by the view-model parameters.
     */
    private void loadUrl(String url, String call) {
        // Set new cookie for WebView object
        ServerToken serverToken = textlibViewModel.getServerToken().getValue();
        String session = serverToken.getSession();
        String userSession = serverToken.getUserSession();
        String tlLang = textlibViewModel.getServer().getValue().getTlLang();

        CookieManager cookieManager = cookieManagerRemoveAll();
        cookieManager.setAcceptCookie(true);
        String cgiUrl = textlibViewModel.getCgiUrl();
        cookieManager.setCookie(cgiUrl, "tlhand=2; path=/");
        if (tlLang.isEmpty() == false) {
            cookieManager.setCookie(cgiUrl, "tllang=" + tlLang + "; path=/");
        }
        if (userSession.isEmpty() == false) {
            cookieManager.setCookie(cgiUrl, "tlusession=" + userSession + "; path=/");
        }
        if (session.isEmpty() == false) {
            cookieManager.setCookie(cgiUrl, "tlsession=" + session + "; path=/");
        }
        // Load new URL
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        if (isUrlStartsWith(uri, textlibViewModel.getCgiUrl())) {
            builder.appendQueryParameter("tlhand", "2");
            if (tlLang.isEmpty() == false) {
                builder.appendQueryParameter("tllang", tlLang);
            }
            if (userSession.isEmpty() == false) {
                builder.appendQueryParameter("tlusession", userSession);
            }
            if (session.isEmpty() == false) {
                builder.appendQueryParameter("tlsession", session);
            }
            // Set search parameters for URL
            Set<Map.Entry<String, String>> params = textlibViewModel.getParams().entrySet();
            for (Map.Entry<String, String> entry : params) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // Stored before loading so onPageFinished for this page finds it.
        callFunction = call;
        url = builder.build().toString();
        // Back entries are cleared and any pending load stopped before the new URL starts.
        webView.clearHistory();
        webView.stopLoading();
        webView.loadUrl(url);
    }

    /**
     * Restores the "saved" bundle again, resumes timers and cookie sync paused in onPause, and
     * resets the title, which the setAppTitle bridge may change later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentRemoving() == false) {
            // WebView restore state
            Bundle arguments = getArguments();
            if (arguments != null) {
                Bundle bundle = arguments.getBundle("saved");
                if (bundle != null) {
                    webView.restoreState(bundle);
                }
            }
        }
        webView.resumeTimers();
        webView.onResume();
        CookieSyncManager.getInstance().startSync();
        getFragmentSwitcher().setActionBarTitle(R.string.app_name);
    }

    /**
     * False before the view is created and after onDestroy.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return false;
    }

    /**
     * Left makes the chrome client pair slide_left_in with slide_right_out for the back
     * navigation.
     */
    public void goBack() {
        if (webView != null) {
            animationType = AnimationType.Left;
            webView.goBack();
        }
    }

    /**
     * Web view state is carried in the arguments' "saved" bundle written by onPause, not in
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Any configuration change shows the action bar, undoing a hide made by a landscape fling, for
     * example when rotating back to portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Acts only on single-pointer, mostly vertical flings in landscape: upward by more than 20 px
     * hides the action bar, downward by more than 20 px shows it. Example: y from 300 to 250 with
     * an x change of 10 gives yDiff 50, more than 20, so the bar hides. Every path returns false
     * so the WebView still handles the touch.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int VERTICAL_SCROLL_THRESHOLD = 20;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null) {
                if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                    return false;
                }
                // Any exception from the action bar calls, such as a null action bar, is
                // swallowed; the view is still redrawn.
                try {
                    float xDiff = e1.getX() - e2.getX();
                    float yDiff = e1.getY() - e2.getY();
                    if (Math.abs(xDiff) > Math.abs(yDiff)) {
                        return false;   // Horizontal fling
                    }
                    int orientation = getScreenOrientation();
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        return false;
                    }
                    if (e1.getY() - e2.getY() > VERTICAL_SCROLL_THRESHOLD) {
                        // Swipe up
                        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    } else if (e2.getY() - e1.getY() > VERTICAL_SCROLL_THRESHOLD) {
                        // Swipe down
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }
                    webView.invalidate();
                } catch (Exception exception) {
                    webView.invalidate();
                }
            }
            return false;
        }
    }

    /**
     * Left comes from goBack and setAnimation(1), Right from setAnimation(2).
     */
    private enum AnimationType {
        Right,
        Left;
    }

    /**
     * Damped cosine f(x) = 1 − e^(−x/a)·cos(b·x), starting at 0 and settling at 1 with shrinking
     * overshoot. With a = 0.1 and b = 10 as in bounceAnimation: x = 0.1 gives 1 − 0.368·0.540 ≈
     * 0.80, x = 0.35 gives 1 + 0.030·0.936 ≈ 1.03 (overshoot), and x = 0.5 gives ≈ 0.998.
     */
    private class WaveInterpolator implements Interpolator
    {
        private final double mAmplitude;
        private final double mFrequency;

        public WaveInterpolator(double amplitude, double frequency)
        {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float x)
        {
            return (float) (-1 * Math.pow(Math.E, -x / mAmplitude) * Math.cos(mFrequency * x) + 1);
        }
    }

    /**
     * Methods called by page scripts; work that touches views is handed to the UI thread through
     * LiveData or webView.post.
     */
    class JSInterface {
        /**
         * postValue carries the request from the bridge thread to the main thread, where the
         * observer calls clearHistory. Resetting to false keeps a redelivered stored value, for
         * instance after the fragment restarts, from clearing again.
         */
        private final MutableLiveData<Boolean> clearHistoryEvent = new MutableLiveData<>();

        JSInterface() {
            // Runs during field initialisation with the fragment itself as lifecycle owner, so
            // events arrive only while it is started; a post made while stopped is delivered on
            // restart.
            clearHistoryEvent.observe(WwwFragment.this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean clear) {
                    if (clear != null && clear) {
                        webView.clearHistory();
                        clearHistoryEvent.setValue(false);
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearNavigationHistory() {
            clearHistoryEvent.postValue(true);
        }

        /**
         * Forwards whatever text the page passes to the view model's toast.
         */
        @JavascriptInterface
        public void Toast(String s) {
            textlibViewModel.toastNotify(s);
        }

        /**
         * Returns the empty string when no app page is loaded, no token is held or its session is
         * empty; never null.
         */
        @JavascriptInterface
        public String getSession() {
            if (isAppPageLoaded() == false) {
                return "";
            }
            ServerToken serverToken = textlibViewModel.getServerToken().getValue();
            if (serverToken != null) {
                String session = serverToken.getSession();
                if (session.isEmpty() == false) {
                    return session;
                }
            }
            return "";
        }

        @JavascriptInterface
        public String getUserSession() {
            if (isAppPageLoaded() == false) {
                return "";
            }
            ServerToken serverToken = textlibViewModel.getServerToken().getValue();
            if (serverToken != null) {
                String userSession = serverToken.getUserSession();
                if (userSession.isEmpty() == false) {
                    return userSession;
                }
            }
            return "";
        }

        /**
         * A matching session changes nothing; a mismatch, or no token at all, publishes a
         * default-constructed ServerToken. Example: token session "A" with the page reporting "B"
         * replaces the token.
         */
        @JavascriptInterface
        public void setSession(String session) {
            ServerToken serverToken = textlibViewModel.getServerToken().getValue();
            if (serverToken == null || serverToken.getSession().equals(session) == false) {
                sessionError(new ServerToken());
            }
        }

        /**
         * On a mismatch, publishes a token built from the page's user session with the default
         * expiry.
         */
        @JavascriptInterface
        public void setUserSession(String userSession) {
            ServerToken serverToken = textlibViewModel.getServerToken().getValue();
            if (serverToken == null || serverToken.getUserSession().equals(userSession) == false) {
                sessionError(new ServerToken(userSession, ServerToken.ExpirationDefaultSeconds));
            }
        }

        /**
         * 1 selects Left, 2 selects Right; 0 and any other value fall through to default and clear
         * the direction.
         */
        @JavascriptInterface
        public void setAnimation(int type) {
            switch (type) {
                default:
                case 0:
                    animationType = null;
                    break;
                case 1:
                    animationType = AnimationType.Left;
                    break;
                case 2:
                    animationType = AnimationType.Right;
                    break;
            }
        }

        @JavascriptInterface
        public void bounceAnimation(int period) {
            // The bounce resource is driven by the damped-wave interpolator, giving the overshoot
            // worked out at WaveInterpolator.
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
            animation.setInterpolator(new WaveInterpolator(0.1, 10));
            // Page scripts call in on the bridge's thread: the view animates on the UI thread.
            final CustomWebView view = webView;
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.startAnimation(animation);
                }
            });
        }

        @JavascriptInterface
        public void setAppTitle(final String value) {
            // Posted because the action bar may be touched only on the UI thread; an empty value
            // or the literal text "null" falls back to app_label.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (value.isEmpty() == false && !value.equals("null")) {
                        getFragmentSwitcher().setActionBarTitle(value);
                    } else {
                        getFragmentSwitcher().setActionBarTitle(R.string.app_label);
                    }
                }
            });
        }

        // Always reports Hammer support to page scripts
        @JavascriptInterface
        public boolean hasHammer() {
            return true;
        }
    }

    /**
     * Page transition: during loading, a screenshot of the old page sits over the hidden web view;
     * at 100% the screenshot slides out and the web view slides in, in the direction of
     * animationType.
     */
    class CustomWebChromeClient extends WebChromeClient {
        /**
         * Screenshot overlay, set at the first progress below 100 of a navigation and removed when
         * the outgoing animation starts.
         */
        private ImageView imageView;

        // Loading progress in percentage
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (isFirstNavigation) {        // Skip first navigation
                return;
            }
            if (animationType == null) {
                return;
            }
            // Hidden at each progress step so partial renders stay behind the screenshot, and made
            // visible again at 100.
            view.setVisibility(View.GONE);
            if (newProgress == 100) {
                view.setVisibility(View.VISIBLE);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);  // Hide screenshot image
                }
                // Left pairs slide_left_in with slide_right_out; Right pairs slide_right_in with
                // slide_left_out.
                int animationIn = animationType == AnimationType.Left ? R.anim.slide_left_in : R.anim.slide_right_in;
                int animationOut = animationType == AnimationType.Left ? R.anim.slide_right_out : R.anim.slide_left_out;
                Animation in = AnimationUtils.loadAnimation(getActivity(), animationIn);
                Animation out = AnimationUtils.loadAnimation(getActivity(), animationOut);
                // fillAfter keeps each view at its final transform once the animation ends.
                in.setFillAfter(true);
                in.setDetachWallpaper(true);
                out.setFillAfter(true);
                out.setDetachWallpaper(true);
                // Delete screenshot image after animation
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (imageView != null) {
                            ((FrameLayout) webView.getParent()).removeView(imageView);
                            imageView = null;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only reached when a screenshot existed, since the outgoing animation
                        // runs only on the image view; clearing the direction stops later loads
                        // from animating until setAnimation or goBack sets it again.
                        animationType = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                if (imageView != null) {
                    imageView.startAnimation(out); // Run animation
                }
                // Animate web view
                view.startAnimation(in);
            } else if (imageView == null) {
                // Set screenshot image
                imageView = new ImageView(getActivity());
                // The drawing cache exposes the current rendering; a null bitmap leaves the image
                // view empty. The image view is added last to the parent FrameLayout, so it draws
                // above the web view.
                view.setDrawingCacheEnabled(true);
                Bitmap bitmap = view.getDrawingCache();
                if (bitmap != null) {
                    // Get screenshot of the web view
                    bitmap = Bitmap.createBitmap(bitmap);
                    imageView.setImageBitmap(bitmap);
                }
                view.setDrawingCacheEnabled(false);
                // Set screenshot image
                ((FrameLayout) webView.getParent()).addView(imageView);
            }
        }
    }

    /**
     * Each pair of overloads funnels into one helper, so older and newer API levels behave the
     * same.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverrideUrl(view, Uri.parse(url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrl(view, request.getUrl());
        }

        /**
         * Substring test on the whole URL, query included, so a match anywhere counts.
         */
        private boolean isErrorUrl(String url) {
            if (url.contains("partner.htm")
                    || url.contains("_uprt.htm")
                    || url.contains("_uform0.htm")
                    || url.contains("_uform.htm")
                    || url.contains("_kilepve.htm")
            )
                return true;
            return false;
        }

        /**
         * Checked in order: error pages notify, reset the session and cancel; URLs outside both
         * bases open through ACTION_VIEW and cancel; anything else loads in the WebView with the
         * spinner shown. Returning true cancels the WebView's own load.
         */
        private boolean shouldOverrideUrl(WebView view, Uri url) {
            if (isErrorUrl(url.toString())) {
                textlibViewModel.toastNotify(getActivity().getString(R.string.text_error_session_timed_out));
                sessionError(new ServerToken());
                return true;
            }
            if (isUrlStartsWith(url, textlibViewModel.getCgiUrl()) == false &&
                    isUrlStartsWith(url, textlibViewModel.getWwwUrl()) == false) {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                view.getContext().startActivity(intent);
                return true;
            }
            showSpinner(true);
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = interceptRequest(view, Uri.parse(url));
            // A null result falls back to the default handling, which fetches from cache or
            // network.
            return res == null ? super.shouldInterceptRequest(view, url) : res;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse res = interceptRequest(view, request.getUrl());
            return res == null ? super.shouldInterceptRequest(view, request) : res;
        }

        /**
         * Serves png, gif, ico and js from the asset root by file name, whatever the host: the
         * lowercased last path segment is tested as a suffix of each asset name and the first
         * match in listing order wins. Asset names are not lowercased, so only lowercase assets
         * can match. Example: ".../img/Logo.PNG" becomes "logo.png" with image/png and is served
         * from "logo.png", or from "applogo.png" if that is listed first. Other extensions, or no
         * match, return null.
         */
        private WebResourceResponse interceptRequest(WebView view, Uri url) {
            WebResourceResponse res = null;
            String file = url.getLastPathSegment();
            if (file == null) {
                return res;
            }
            file = file.toLowerCase();
            int index = file.lastIndexOf('.');
            if (index != -1) {
                String mime = "", extension = file.substring(index+1);
                if (extension.compareTo("png") == 0) {
                    mime = "image/png";
                } else if (extension.compareTo("gif") == 0) {
                    mime = "image/gif";
                } else if (extension.compareTo("ico") == 0) {
                    mime = "image/x-icon";
                } else if (extension.compareTo("js") == 0) {
                    mime = "text/javascript";
                }
                if (mime.isEmpty() == false) {
                    InputStream stream = null;
                    // Find local assets file
                    AssetManager assets = view.getContext().getAssets();
                    try {
                        String[] files = assets.list("");
                        for (String f: files) {
                            if (f.endsWith(file)) {
                                stream = new BufferedInputStream(assets.open(f));
                                break;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (stream != null) {
                        res = new WebResourceResponse(mime, null, stream);
                    }
                }
            }
            return res;
        }

        /**
         * Used only for 4xx responses, to decide whether to reload without language support.
         */
        private boolean isAppErrorUrl(Uri uri) {
            String url = uri.toString();
            if (url.contains("/eng/app.htm") || url.contains("/ger/app.htm")) {
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            errorHandler(Uri.parse(failingUrl), description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            errorHandler(request.getUrl(), error.getDescription().toString());
        }

        /**
         * Called for any resource, not only the main page. 500 counts as a session timeout: token
         * reset and a toast without a URL. 400–499 on an app page turns off language support and
         * reloads getAppHtm with the same call script. Anything else toasts the URL and reason
         * phrase. Example: a 404 for ".../eng/app.htm" reloads, while a 404 for an image only
         * toasts.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String text = errorResponse.getReasonPhrase();
            int status = errorResponse.getStatusCode();
            if (status == 500) {
                text = getString(R.string.text_error_session_timed_out);
                sessionError(new ServerToken());    // Error
                errorHandler(null, text);
            } else if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status < HttpURLConnection.HTTP_INTERNAL_ERROR
                    && isAppErrorUrl(request.getUrl())) {
                // Client error on the app page: reload without language support
                ServerItem serverItem = textlibViewModel.getServer().getValue();
                serverItem.setLangSupported(false);
                loadUrl(serverItem.getAppHtm(), callFunction);
            } else {
                // Re-decode the reason phrase with the response encoding, when it has one
                if (errorResponse.getEncoding() != null) {
                    try {
                        text = new String(errorResponse.getReasonPhrase().getBytes(errorResponse.getEncoding()), errorResponse.getEncoding());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                errorHandler(request.getUrl(), text);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handler cancels the load; the toast shows the URL and the numeric
            // primary error.
            super.onReceivedSslError(view, handler, error);
            errorHandler(Uri.parse(error.getUrl()), Integer.toString(error.getPrimaryError()));
        }

        /**
         * A null URI leaves the text unprefixed; every error also hides the spinner.
         */
        private void errorHandler(Uri uri, String text) {
            if (uri != null) {
                text = uri.toString() + " " + text;
            }
            textlibViewModel.toastNotify(text);
            showSpinner(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // Recorded first so bridge calls from the new page are checked against its URL.
            currentPageUrl = url;
            super.onPageStarted(view, url, bitmap);
            showSpinner(true);
        }

        /**
         * Reads the asset pageload.js and evaluates it; lines are joined without line breaks, so
         * the script must not rely on them, since a line comment would swallow the rest. A read
         * failure leaves the string empty and nothing runs.
         */
        private void pageLoaded(WebView view) {
            String functionString = "";
            try {
                InputStream stream = getContext().getAssets().open("pageload.js");
                InputStreamReader inputStreamReader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuffer stringBuffer = new StringBuffer();

                while (bufferedReader.ready()) {
                    stringBuffer.append(bufferedReader.readLine());
                }
                functionString = stringBuffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (functionString.isEmpty() == false) {
                view.evaluateJavascript(functionString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }

        /**
         * Runs the stored call after every full load, not just the first, until loadUrl or inline
         * data replaces it; the result is ignored.
         */
        private void pageCallFunction(WebView view) {
            if (callFunction != null) {
                view.evaluateJavascript(callFunction, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only a finish at 100% counts, since this callback can also fire before the page is
            // complete.
            if (view.getProgress() == 100) {
                isFirstNavigation = false;
                CookieSyncManager.getInstance().sync();
                showSpinner(false);
                ServerToken serverToken = textlibViewModel.getServerToken().getValue();
                // Needs a token in the LiveData; only a valid one is extended.
                if (serverToken.isValid()) {
                    // Extend the valid token
                    serverToken.extend(ServerToken.ExpirationDefaultSeconds);
                }
                // pageload.js is evaluated before the stored call script.
                pageLoaded(view);
                pageCallFunction(view);
            }
        }
    }
}
