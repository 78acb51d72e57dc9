/*
 * Shows a web page as an overlay inside MainActivity's frame layout. The view is built once and
 * then shown and hidden by open and close, not rebuilt. open reads query parameters from the URL
 * to decide, per page, whether to show the progress bar and float menu, whether fullscreen custom
 * views are allowed, and which URL prefix counts as a bridge message. Page lifecycle events,
 * errors and bridge messages go to the JavaScript side through NativeUtil.callJs. File chooser
 * results come back through onActivityResult, which the activity has to forward with its request
 * code and data.
 */
package org.cocos2dx.javascript.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.Set;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.util.AppUtil;
import org.cocos2dx.javascript.util.NativeUtil;
import org.cocos2dx.javascript.webview.view.FloatMenu;
import org.cocos2dx.javascript.webview.view.WebViewOverlayLayout;
import org.json.JSONObject;

public class WEWebView extends WebView {
    /**
     * Loaded by close so the old page stops running and nothing shows through the overlay.
     * loadData gives the view a data: URL, and handleEvent ignores data: URLs, so this blank page
     * sends no events to JavaScript.
     */
    private static final String TRANSPARENT_HTML = "<html><head><style>body{background:transparent;margin:0;padding:0;}</style></head><body></body></html>";
    /**
     * Passed to startActivityForResult in selectFile and checked in onActivityResult, so only the
     * chooser's result fills the pending file callback.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 1300;
    private static final String TAG = "WEWebView";

    @SuppressLint("SetJavaScriptEnabled")
    private void init(FloatMenu menu) {
        mFloatMenu = menu;
        mFloatMenu.setOnMenuActionListener(new FloatMenu.OnMenuActionListener() {
            @Override
            public void onClose() {
                handleBeforeClose();
                collapseFloatMenu();
            }

            @Override
            public void onRefresh() {
                reload();
                collapseFloatMenu();
            }
        });

        // A transparent background lets whatever sits under the overlay show through pages that
        // leave their own background transparent.
        setBackgroundColor(android.graphics.Color.TRANSPARENT);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // With multiple windows unsupported, links that ask for a new window load in this same
        // view instead of opening a second one.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // disable zoom
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setMediaPlaybackRequiresUserGesture(false);
        // Wide viewport and overview mode lay the page out at the width its viewport meta tag asks
        // for. Text zoom fixed at 100 keeps the system font scale from resizing page text.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        setWebChromeClient(new WebChromeClientImpl());
        setWebViewClient(new WebViewClientImpl());
    }

    /**
     * Query parameter names read from the URL given to open. Unknown names are ignored.
     */
    private static final String KEY_PARAM_DONUT = "donut";
    private static final String KEY_PARAM_MENUFLAG = "menuflag";
    private static final String KEY_PARAM_ENABLECUSTOMVIEW = "enablecustomview";
    private static final String KEY_PARAM_BRIDGESCHEME = "bridgescheme";

    /**
     * Returns early if the activity already holds a web view, so repeated calls create only one.
     * Children go in this order: web view, then progress bar, then menu. A FrameLayout draws later
     * children on top, so the menu ends up above the page. All three start GONE until open is
     * called.
     */
    public static void createWEWebView(MainActivity mainActivity) {
        if (mainActivity == null) {
            Log.e(TAG, "createWEWebView: mainActivity is null");
            return;
        }
        if (mainActivity.getWEWebView() != null) return;

        FloatMenu menu = new FloatMenu(mainActivity);
        ProgressBar progressBar = new ProgressBar(mainActivity, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.TOP;
        WEWebView webView = new WEWebView(mainActivity, menu);
        webView.setProgressBar(progressBar);
        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setVisibility(GONE);
        menu.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        WebViewOverlayLayout frameLayout = mainActivity.getFrameLayout();
        frameLayout.addView(webView, webParams);
        frameLayout.addView(progressBar, progressParams);
        FrameLayout.LayoutParams floatMenuParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(menu, floatMenuParams);
        // Hands the web view and menu to the overlay layout. destroy later unbinds them with null,
        // null.
        frameLayout.bindViews(webView, menu);
        mainActivity.setWEWebView(webView);
    }

    /**
     * mCustomView being non-null is the only sign that fullscreen is active. mFullscreenContainer
     * is the black frame that holds that view in the activity layout.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FrameLayout mFullscreenContainer;

    /**
     * The page's pending file chooser callback. At most one is kept, and it must be answered
     * exactly once: with the picked URIs, or with null on cancel.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private MainActivity mMainActivity;
    private FloatMenu mFloatMenu;
    private ProgressBar mProgressBar;
    /**
     * Per-page settings filled from the open URL and cleared by resetParams each time. A menu flag
     * of 0 keeps the float menu hidden whatever the opacity.
     */
    private String mBridgeScheme = "";
    private String mDonut = "";
    private int mMenuFlag = 0;
    private String mEnableCustomView = "";

    /**
     * Set at the start of destroy. It stops a second run, for example when destroy posted from
     * onRenderProcessGone meets an explicit call. It also stops exitFullscreen from making the
     * view visible again.
     */
    private boolean mIsDestroying = false;

    public WEWebView(MainActivity mainActivity, FloatMenu floatMenu) {
        super(mainActivity);
        mMainActivity = mainActivity;
        mCustomView = null;
        mCustomViewCallback = null;
        mFilePathCallback = null;
        init(floatMenu);
    }

    /**
     * Below API 24 a translucent view uses a software layer and switches back to hardware at alpha
     * 1. Then the float menu is shown or hidden to match the new alpha.
     */
    public void setOpacity(float alpha) {
        Log.d(TAG, "setOpacity, alpha: " + alpha);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24, use a software layer while the webview is translucent.
            this.setLayerType(alpha < 1f ? WebView.LAYER_TYPE_SOFTWARE : WebView.LAYER_TYPE_HARDWARE, null);
        }
        setAlpha(alpha);
        updateFloatMenuVisibility(alpha);
    }

    private void updateFloatMenuVisibility(final float alpha) {
        if (mFloatMenu == null || mMenuFlag == 0) {
            return;
        }
        // The menu shows only when the page is at least 0.99 opaque. For example, 0.995 shows it
        // and 0.5 hides it. Nothing happens when menuflag was 0.
        boolean show = alpha >= 0.99f;
        if (show) {
            mFloatMenu.setOpacity(1.0f);
        }
        showFloatMenu(show);
    }

    void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * Ignored while the view is already visible, so a second open without close keeps the current
     * page. Parameters are reset before parsing so nothing carries over from the last URL. For
     * example, if the last URL had donut=1 and the new one has no donut, the progress bar stays
     * hidden.
     */
    public void open(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "open: url is null or empty");
            return;
        }
        Log.d(TAG, "open, url: " + url);
        if (getVisibility() == View.VISIBLE) return;
        clearHistory();
        resetParams();
        processParams(Uri.parse(url));
        setVisibility(VISIBLE);
        stopLoading();
        loadUrl(url);
        if (mProgressBar != null) {
            mProgressBar.setVisibility("1".equals(mDonut) ? View.VISIBLE : View.GONE);
        }
        if (mFloatMenu != null) {
            mFloatMenu.setMenuFlag(mMenuFlag);
            // The menu starts hidden even when menuflag is set. It appears later, when setOpacity
            // reaches 0.99 or more.
            showFloatMenu(false);
        }
    }

    public void close() {
        Log.d(TAG, "close");
        // Returns early only when the view is gone and no fullscreen view is up. During fullscreen
        // the view is INVISIBLE, not GONE, so close still runs.
        if (getVisibility() == View.GONE && !isInFullscreen()) return;
        // Runs before setVisibility(GONE) because exitFullscreen makes the view VISIBLE again. The
        // later GONE wins.
        exitFullscreen();
        // Answers any open chooser with null so the page is not left waiting after it is hidden.
        cancelFilePathCallback();
        stopLoading();
        loadData(TRANSPARENT_HTML, "text/html", "utf-8");
        setVisibility(GONE);
        showFloatMenu(false);
    }

    @Override
    public void destroy() {
        // Runs at most once per instance.
        if (mIsDestroying) return;
        mIsDestroying = true;

        stopLoading();
        exitFullscreen();
        cancelFilePathCallback();

        // The menu and progress bar are detached from the activity layout only while both the menu
        // and the activity are still set. The progress bar check sits inside that branch.
        if (mFloatMenu != null && mMainActivity != null) {
            mMainActivity.getFrameLayout().bindViews(null, null);
            mMainActivity.getFrameLayout().removeView(mFloatMenu);
            mFloatMenu = null;
            if (mProgressBar != null) {
                mMainActivity.getFrameLayout().removeView(mProgressBar);
                mProgressBar = null;
            }
        }

        removeAllViews();
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        // Clears the activity's reference so a later createWEWebView builds a new view instead of
        // returning early.
        if (mMainActivity != null) {
            mMainActivity.setWEWebView(null);
            mMainActivity = null;
        }
        // Called last, after the view is stopped, unbound and removed from its parent.
        super.destroy();
    }

    private void cancelFilePathCallback() {
        if (mFilePathCallback != null) {
            // A null value tells the WebView the selection was cancelled. Clearing the field
            // afterwards keeps a callback from being answered twice.
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
    }

    private void showFloatMenu(boolean show) {
        if (mFloatMenu == null) return;
        if (show) {
            // bringToFront keeps the menu above siblings added later, such as the fullscreen
            // container.
            mFloatMenu.bringToFront();
            mFloatMenu.show();
        } else {
            mFloatMenu.hide();
        }
    }

    /**
     * Copies each known parameter into its field. A parameter with no value becomes "". Only the
     * first value of a repeated name is used. For example, "?donut=1&menuflag=2" sets mDonut to
     * "1" and mMenuFlag to 2. Uri.getQueryParameterNames throws for non-hierarchical URIs, and the
     * catch turns that into a warning, leaving the fields as resetParams set them.
     */
    private void processParams(Uri uri) {
        if (uri == null) return;
        try {
            Set<String> paramNames = uri.getQueryParameterNames();
            for (String name : paramNames) {
                String value = uri.getQueryParameter(name);
                value = value != null ? value : "";
                switch (name) {
                    case KEY_PARAM_DONUT:
                        mDonut = value;
                        break;
                    case KEY_PARAM_MENUFLAG:
                        // A non-numeric menuflag falls back to 0.
                        try {
                            mMenuFlag = Integer.parseInt(value);
                        } catch (Exception e1) {
                            mMenuFlag = 0;
                        }
                        break;
                    case KEY_PARAM_ENABLECUSTOMVIEW:
                        mEnableCustomView = value;
                        break;
                    case KEY_PARAM_BRIDGESCHEME:
                        mBridgeScheme = value;
                        break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "processParams failed, uri: " + uri, e);
        }
    }

    private void resetParams() {
        mDonut = "";
        mMenuFlag = 0;
        mEnableCustomView = "";
        mBridgeScheme = "";
    }

    private boolean isInFullscreen() {
        return mCustomView != null;
    }

    /**
     * Does nothing unless a custom view is showing. It removes the black container, tells the page
     * through the callback that fullscreen ended, and makes the web view visible again unless
     * destroy is running.
     */
    private void exitFullscreen() {
        if (mCustomView == null || mMainActivity == null) return;
        if (mFullscreenContainer != null) {
            mFullscreenContainer.removeAllViews();
            mMainActivity.getFrameLayout().removeView(mFullscreenContainer);
            mFullscreenContainer = null;
        }
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
        mCustomView = null;
        if (!mIsDestroying && mMainActivity.getWEWebView() != null) {
            mMainActivity.getWEWebView().setVisibility(VISIBLE);
        }
    }

    private void collapseFloatMenu() {
        if (mFloatMenu != null)
            mFloatMenu.collapse(false);
    }

    /**
     * Returns false only for URLs that AppUtil.isLink accepts, so the WebView loads just those
     * itself. Every other URL is intercepted whether or not an app was found to open it, so the
     * page never tries to load it.
     */
    private boolean shouldOverrideUrlLoadingInternal(WebView view, String url) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + url);
        // web link will not block
        if (AppUtil.isLink(url)) return false;
        // system scheme: open a matching app if one is installed; the load is intercepted either way.
        if (AppUtil.isSystemScheme(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(intent);
                return true;
            }
            // if all matches failed, intercept it
            return true;
        } else {
            // for third party apps
            try {
                // Parses intent: URIs and other schemes into an Intent. Adding BROWSABLE and
                // clearing the component and selector limits the target to browsable activities
                // that match the data. NEW_TASK is set before launching.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                    return true;
                } else {
                    Log.w(TAG, "No activity found to handle intent: " + url);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse intent URI: " + url, e);
                return true;
            }
        }
    }

    /**
     * Sends a beforeclose event with the current URL. It does not hide the view; closing is left
     * to the JavaScript side.
     */
    private void handleBeforeClose() {
        try {
            JSONObject json = new JSONObject();
            json.put("url", getUrl());
            handleEvent("beforeclose", json);
        } catch (Exception e) {
            Log.e(TAG, "handleBeforeClose error", e);
        }
    }

    /**
     * Skips pages with no URL and the data: placeholder page. The JSON always carries type, and
     * url falls back to the current page. The message is URL-encoded before it goes inside the
     * single-quoted JS argument, so quotes in it cannot end the string. URLEncoder uses form
     * encoding, which turns spaces into "+".
     */
    private void handleEvent(String type, JSONObject json) {
        String url = getUrl();
        if (url == null || url.startsWith("data:")) return;

        try {
            if (json == null) json = new JSONObject();
            json.put("type", type);
            if (!json.has("url")) {
                json.put("url", url);
            }
            String msg = json.toString();
            NativeUtil.callJs(String.format("cc.onWEWebViewEvent('%s')", URLEncoder.encode(msg, "UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "handleEvent failed, type=" + type, e);
        }
    }

    /**
     * A navigation whose URL starts with the bridge scheme from the open URL is passed to
     * JavaScript as a message and not loaded. An empty scheme turns this off.
     */
    private boolean handleMessage(String text) {
        if (!TextUtils.isEmpty(mBridgeScheme) && text.startsWith(mBridgeScheme)) {
            NativeUtil.callJs("cc.onWEWebViewMessage('" + escapeJsString(text) + "')");
            return true;
        }
        return false;
    }

    private String escapeJsString(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }

        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // U+2028 and U+2029 count as line terminators in older JavaScript string
                    // literals, so they are escaped along with control characters.
                    if (c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns true when the back press was used here. Fullscreen is left first; otherwise a
     * visible page gets a beforeclose event. Returns false when the view is hidden, leaving the
     * press to the activity.
     */
    public boolean handleBackAction() {
        if (isInFullscreen()) {
            exitFullscreen();
            return true;
        } else if (getVisibility() == View.VISIBLE) {
            handleBeforeClose();
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the chooser's request code and only while a callback is pending. A
        // cancelled result, or OK with no data, gives the page null.
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && mFilePathCallback != null) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Clip data is checked first because multi-select returns its items there. The
                    // single data string is used only when there is no clip data.
                    if (data.getClipData() != null) {
                        // multiple select
                        int count = data.getClipData().getItemCount();
                        result = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            result[i] = data.getClipData().getItemAt(i).getUri();
                            Log.d(TAG, "onActivityResult: " + result[i]);
                        }
                    } else if (data.getDataString() != null) {
                        // single select
                        result = new Uri[]{Uri.parse(data.getDataString())};
                        Log.d(TAG, "onActivityResult: " + data.getDataString());
                    }
                }
            }
            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        }
    }

    private void selectFile(String accept) {
        if (TextUtils.isEmpty(accept)) {
            accept = "*/*";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            if (accept.contains(",")) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, accept.split(","));
            } else {
                intent.setType(accept);
            }

            if (mMainActivity != null) {
                mMainActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER);
            } else {
                cancelFilePathCallback();
            }
        } catch (Exception e) {
            Log.e(TAG, "selectFile failed", e);
            cancelFilePathCallback();
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads take the same route: bridge messages first, then the
     * scheme handling in shouldOverrideUrlLoadingInternal.
     */
    private class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading 1 url: " + url);
            if (handleMessage(url)) {
                return true;
            }
            return shouldOverrideUrlLoadingInternal(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String url = view.getUrl();
            // Reports only errors for the page the view is showing. Failed sub-resources with
            // other URLs are logged by the base class only.
            if (url != null && url.equals(failingUrl)) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                Log.w(TAG, "onReceivedError 1: " + errorCode + ", description: " + description);

                try {
                    JSONObject json = new JSONObject();
                    json.put("code", errorCode);
                    json.put("msg", description);
                    json.put("url", failingUrl);
                    handleEvent("error", json);
                } catch (Exception e) {
                    Log.e(TAG, "onReceivedError error", e);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // No super call: its default hands main-frame errors to the older overload, which
            // would report the same error a second time.
            // On versions before M this overload reports nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                int errorCode = error.getErrorCode();
                CharSequence description = error.getDescription();
                String descriptionStr = description != null ? description.toString() : "";
                Log.w(TAG, "onReceivedError 2: " + errorCode + ", description: " + descriptionStr);

                try {
                    JSONObject json = new JSONObject();
                    json.put("code", errorCode);
                    json.put("msg", descriptionStr);
                    json.put("url", request.getUrl().toString());
                    handleEvent("error", json);
                } catch (Exception e) {
                    Log.e(TAG, "onReceivedError error", e);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "shouldOverrideUrlLoading 2 url: " + url);
            if (handleMessage(url)) {
                return true;
            }
            return shouldOverrideUrlLoadingInternal(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted url: " + url);
            super.onPageStarted(view, url, favicon);
            try {
                JSONObject json = new JSONObject();
                json.put("url", url);
                handleEvent("loading", json);
            } catch (Exception e) {
                Log.e(TAG, "onPageStarted error", e);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished url: " + url);
            super.onPageFinished(view, url);
            String currentUrl = view.getUrl();
            // Hides the progress bar and sends loaded only when the finished URL equals the view's
            // current URL.
            if (currentUrl != null && currentUrl.equals(url)) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("url", url);
                    handleEvent("loaded", json);
                } catch (Exception e) {
                    Log.e(TAG, "onPageFinished error", e);
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Sub-resource HTTP errors are ignored. A main-frame 404, for example, sends
            // {"code":404,"url":...,"type":"error"} to JavaScript.
            if (!request.isForMainFrame()) return;
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            int code = errorResponse.getStatusCode();
            Log.w(TAG, "onReceivedHttpError: http " + code + " " + request.getUrl());
            try {
                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("url", request.getUrl().toString());
                handleEvent("error", json);
            } catch (Exception e) {
                Log.e(TAG, "onReceivedHttpError error", e);
            }
        }

        // Handle the lost renderer so the app is not killed, then destroy this webview.
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.e(TAG,
                    "onRenderProcessGone WebView render process gone didCrash: "
                            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()));
            // The destroy call is posted so it runs after this callback returns. Returning true
            // tells the WebView the app handled the loss of the renderer.
            view.post(() -> destroy());
            return true;
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0 to 100, which matches the bar's max of 100 set in
            // createWEWebView.
            if (mProgressBar != null) mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Refuses by hiding the view at once when one is already fullscreen, the activity is
            // gone, destroy is running, or enablecustomview was not "1".
            if (mCustomView != null || mMainActivity == null || mIsDestroying || !"1".equals(mEnableCustomView)) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mCustomViewCallback = callback;
            // The black container fills the activity layout above the page. The menu is then
            // brought in front of it so it stays reachable.
            mFullscreenContainer = new FrameLayout(mMainActivity);
            mFullscreenContainer.setBackgroundColor(android.graphics.Color.BLACK);
            mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            mMainActivity.getFrameLayout().addView(mFullscreenContainer, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            if (mFloatMenu != null) mFloatMenu.bringToFront();
            if (mMainActivity.getWEWebView() != null) {
                // Hide the page behind the fullscreen view without removing it from layout.
                mMainActivity.getWEWebView().setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onHideCustomView() {
            // Ignored unless custom views are enabled for this page, since onShowCustomView never
            // shows one otherwise.
            if (!"1".equals(mEnableCustomView)) return;
            exitFullscreen();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier pending callback is answered with null before the new one is stored.
            // Returning true means this class now owns the callback.
            cancelFilePathCallback();
            mFilePathCallback = filePathCallback;
            String[] mimeTypeArray = fileChooserParams.getAcceptTypes();
            String accept = "";
            if (mimeTypeArray != null && mimeTypeArray.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String mimeType : mimeTypeArray) {
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(mimeType);
                    }
                }
                if (sb.length() > 0) {
                    accept = sb.toString();
                }
            }
            if (TextUtils.isEmpty(accept)) {
                accept = "*/*";
            }
            selectFile(accept);
            return true;
        }
    }
}
