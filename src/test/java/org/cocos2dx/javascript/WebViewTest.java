/*
 * Drives the in-game web page overlay through the native bridge and the Android view tree. It
 * covers opening a URL whose query flags choose which parts show, page events and bridge-scheme
 * messages sent to the script, the rule that the floating menu shows only when the page is opaque,
 * menu taps, drags, edge docking and touch routing, back handling, closing and reopening, the file
 * chooser, and fullscreen video. start() launches MainActivity and marks the script loaded before
 * each test. open() then opens a page, and find() walks the overlay's view tree to reach menu
 * parts by the drawable their ImageView was created from. pageEvents() decodes the URL-encoded
 * JSON inside cc.onWEWebViewEvent calls read from scripts().
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppHost.scripts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.activity.MainActivity;
import org.cocos2dx.javascript.util.NativeUtil;
import org.cocos2dx.javascript.webview.WEWebView;
import org.cocos2dx.javascript.webview.view.FloatMenu;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String URL = "https://example.test/page?donut=1&menuflag=3&bridgescheme=game://";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
        NativeUtil.wegame_initJsFinish();
    }

    @After
    public void stop() {
        AppHost.stop();
    }

    /**
     * Reads scripts() once after the bridge call, then returns the page the activity now holds. A
     * rejected URL leaves none, so the result is null.
     */
    private WEWebView open(String url) {
        NativeUtil.wegame_openWEWebView(url);
        scripts();
        return activity.getWEWebView();
    }

    /**
     * A depth-first search that returns the first view of the given type. A non-zero drawable also
     * requires an ImageView created from that resource id, while 0 accepts any view of the type.
     */
    private <T extends View> T find(ViewGroup group, Class<T> type, int drawable) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child) && (drawable == 0
                    || shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable)) {
                return type.cast(child);
            }
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type, drawable) : null;
            if (found != null) return found;
        }
        return null;
    }

    private FloatMenu menu() {
        return find(activity.getFrameLayout(), FloatMenu.class, 0);
    }

    private ImageView menuItem(int drawable) {
        return find(menu(), ImageView.class, drawable);
    }

    /**
     * substring(21, length - 2) strips the 21-character prefix cc.onWEWebViewEvent(' and the two
     * closing characters ') before URL-decoding the rest into JSON.
     */
    private List<JSONObject> pageEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith("cc.onWEWebViewEvent('")) {
                events.add(new JSONObject(URLDecoder.decode(script.substring(21, script.length() - 2), "UTF-8")));
            }
        }
        return events;
    }

    /**
     * Dispatches a single touch at the given point straight to the view. It then advances the main
     * looper by 400 ms so that delayed or animated work settles before the next step.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void openShowsTheValidPageWithTheFlagsOfItsUrl() {
        // A string that is not a URL opens nothing.
        assertNull(open("not a url"));

        WEWebView webView = open(URL);

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Because donut=1 and menuflag=3 are in the URL, the progress bar and both menu items are
        // visible.
        assertEquals(View.VISIBLE, find(activity.getFrameLayout(), ProgressBar.class, 0).getVisibility());
        assertEquals(View.VISIBLE, menuItem(R.drawable.float_menu_reload).getVisibility());
        assertEquals(View.VISIBLE, menuItem(R.drawable.float_menu_close).getVisibility());
    }

    @Test
    public void pageEventsReachTheScriptUrlEncoded() throws Exception {
        WEWebView webView = open(URL);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // Calls the client the way WebView would. The three callbacks become three events in
        // order: loading with its url, loaded, and error with the WebView error code.
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        client.onReceivedError(webView, request, error);

        List<JSONObject> events = pageEvents();
        assertEquals(3, events.size());
        assertEquals("loading", events.get(0).getString("type"));
        assertEquals(URL, events.get(0).getString("url"));
        assertEquals("loaded", events.get(1).getString("type"));
        assertEquals("error", events.get(2).getString("type"));
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, events.get(2).getInt("code"));
    }

    @Test
    public void bridgeSchemeGoesToTheScriptAndOtherSchemesToApps() {
        WEWebView webView = open(URL);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game.friend"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);

        // The bridge-scheme URL is consumed and sent to the script, with its single quote escaped
        // for the JavaScript string literal. The plain https link returns false and stays in the
        // page. The market link resolves to an installed app, so it is started as an activity and
        // consumed.
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://buy?id=1&note=it's"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.test/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=game.friend"));

        List<String> messages = scripts();
        messages.removeIf(script -> !script.startsWith("cc.onWEWebViewMessage"));
        assertEquals(Collections.singletonList("cc.onWEWebViewMessage('game://buy?id=1&note=it\\'s')"), messages);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void opacityShowsTheMenuOnlyWhenOpaque() {
        open(URL);

        // At opacity 1 the menu shows. Any lower value hides the menu and sets the page alpha to
        // that value, here 0.5.
        NativeUtil.wegame_setWEWebViewOpacity(1);
        scripts();
        assertEquals(View.VISIBLE, menu().getVisibility());

        NativeUtil.wegame_setWEWebViewOpacity(0.5f);
        scripts();
        assertEquals(View.GONE, menu().getVisibility());
        assertEquals(0.5f, activity.getWEWebView().getAlpha(), 0);
    }

    @Test
    public void menuTapExpandsItAndItsItemsReloadAndClose() throws Exception {
        WEWebView webView = open(URL);
        NativeUtil.wegame_setWEWebViewOpacity(1);
        scripts();
        ViewGroup items = (ViewGroup) menuItem(R.drawable.float_menu_reload).getParent();

        // Tapping the closed button widens the items container to twice the open button's width,
        // holding its two items, reload and close. Tapping reload reloads the page once and
        // collapses the container back to width 0.
        menuItem(R.drawable.float_menu_closed).performClick();
        assertEquals(2, items.getChildCount());
        assertEquals(2 * menuItem(R.drawable.float_menu_open).getLayoutParams().width, items.getLayoutParams().width);

        menuItem(R.drawable.float_menu_reload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(0, items.getLayoutParams().width);

        // After expanding again, close does not hide the page. It only sends beforeclose, leaving
        // the decision to the page's script, so the page stays visible.
        menuItem(R.drawable.float_menu_closed).performClick();
        menuItem(R.drawable.float_menu_close).performClick();
        assertEquals("beforeclose", pageEvents().get(0).getString("type"));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void dragDocksTheMenuToTheNearerEdge() {
        open(URL);
        NativeUtil.wegame_setWEWebViewOpacity(1);
        scripts();
        FloatMenu menu = menu();
        ImageView button = menuItem(R.drawable.float_menu_closed);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        // Dragging from x 10 to 60 px short of the right edge docks the menu on release at the
        // right, with translation screenWidth - menu width. Dragging back to x 100 docks it at 0
        // on the left, with the button first in its row.
        touch(button, MotionEvent.ACTION_DOWN, 10, 200);
        touch(button, MotionEvent.ACTION_MOVE, screenWidth - 60, 210);
        touch(button, MotionEvent.ACTION_UP, screenWidth - 60, 210);
        assertEquals(screenWidth - menu.getWidth(), menu.getTranslationX(), 0.5f);

        touch(button, MotionEvent.ACTION_DOWN, screenWidth - 20, 210);
        touch(button, MotionEvent.ACTION_MOVE, 100, 220);
        touch(button, MotionEvent.ACTION_UP, 100, 220);
        assertEquals(0, menu.getTranslationX(), 0.5f);
        ViewGroup content = (ViewGroup) button.getParent();
        assertEquals(button, content.getChildAt(0));

        // A tap routed through the overlay onto the button expands the items. A drag starting on
        // the button collapses them and docks right, which moves the button last and the close
        // item first. None of these touches reach the page.
        List<MotionEvent> pageTouches = new ArrayList<>();
        activity.getWEWebView().setOnTouchListener((v, event) -> pageTouches.add(MotionEvent.obtain(event)));
        ViewGroup overlay = activity.getFrameLayout();
        ViewGroup items = (ViewGroup) menuItem(R.drawable.float_menu_reload).getParent();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        touch(overlay, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(overlay, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        assertTrue(items.getLayoutParams().width > 0);

        touch(overlay, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(overlay, MotionEvent.ACTION_MOVE, at[0] + 35, at[1] + 5);
        touch(overlay, MotionEvent.ACTION_MOVE, screenWidth - 60, at[1] + 15);
        touch(overlay, MotionEvent.ACTION_UP, screenWidth - 60, at[1] + 15);
        assertEquals(0, items.getLayoutParams().width);
        assertEquals(screenWidth - menu.getWidth(), menu.getTranslationX(), 0.5f);
        assertEquals(0, pageTouches.size());
        assertEquals(button, content.getChildAt(content.getChildCount() - 1));
        assertEquals(menuItem(R.drawable.float_menu_close), items.getChildAt(0));

        // The menu is dragged far below the screen and the device then turns to landscape. The
        // menu is brought back inside the new bounds, ending at the landscape height minus its own
        // height.
        touch(button, MotionEvent.ACTION_DOWN, screenWidth - 20, 210);
        touch(button, MotionEvent.ACTION_MOVE, screenWidth - 20, 2000);
        touch(button, MotionEvent.ACTION_UP, screenWidth - 20, 2000);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        scripts();
        int landscapeHeight = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(landscapeHeight - menu.getHeight(), menu.getTranslationY(), 0.5f);
    }

    @Test
    public void overlayRoutesTouchesOnTheMenuToItAndOthersToThePage() {
        WEWebView webView = open(URL);
        NativeUtil.wegame_setWEWebViewOpacity(1);
        scripts();
        List<MotionEvent> pageTouches = new ArrayList<>();
        webView.setOnTouchListener((v, event) -> pageTouches.add(MotionEvent.obtain(event)));
        int[] menuAt = new int[2];
        menu().getLocationOnScreen(menuAt);
        ViewGroup overlay = activity.getFrameLayout();

        // A tap on the menu goes to the menu, which expands, and not to the page.
        touch(overlay, MotionEvent.ACTION_DOWN, menuAt[0] + 5, menuAt[1] + 5);
        touch(overlay, MotionEvent.ACTION_UP, menuAt[0] + 5, menuAt[1] + 5);
        assertEquals(0, pageTouches.size());
        assertTrue(((ViewGroup) menuItem(R.drawable.float_menu_reload).getParent()).getLayoutParams().width > 0);

        // A gesture that starts on the page stays with the page even after moving over the menu,
        // so all three events reach it.
        touch(overlay, MotionEvent.ACTION_DOWN, 200, 400);
        touch(overlay, MotionEvent.ACTION_MOVE, menuAt[0] + 5, menuAt[1] + 5);
        touch(overlay, MotionEvent.ACTION_UP, menuAt[0] + 5, menuAt[1] + 5);
        assertEquals(3, pageTouches.size());
    }

    @Test
    public void backButtonAsksThePageBeforeClosing() throws Exception {
        open(URL);

        // Back with a page open sends beforeclose and leaves the activity running.
        activity.onBackPressed();

        assertEquals("beforeclose", pageEvents().get(0).getString("type"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeHidesTheOverlayAndASecondOpenReadsItsOwnFlags() {
        WEWebView webView = open(URL);
        NativeUtil.wegame_setWEWebViewOpacity(1);
        // A second open while a page is already shown is ignored, so the page keeps its first URL.
        open("https://example.test/while-open");
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());

        NativeUtil.wegame_closeWEWebView();
        scripts();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, menu().getVisibility());

        // Reopening after close reuses the same page view and reads only the new URL's flags.
        // Without donut the progress bar stays hidden, and menuflag=2 shows close but not reload.
        String other = "https://example.test/other?menuflag=2";
        assertEquals(webView, open(other));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, find(activity.getFrameLayout(), ProgressBar.class, 0).getVisibility());
        assertEquals(View.GONE, menuItem(R.drawable.float_menu_reload).getVisibility());
        assertEquals(View.VISIBLE, menuItem(R.drawable.float_menu_close).getVisibility());
    }

    @Test
    public void fileChooserResultReachesThePage() {
        WEWebView webView = open(URL);
        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };

        // Returning true keeps the callback. The chooser is started for result with request code
        // 1300, and the picked URI comes back as a one-element array. A cancelled chooser still
        // calls back, passing null.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1300, chooser.requestCode);
        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
    }

    @Test
    public void fullscreenVideoIsAcceptedOnlyWithEnableCustomView() {
        WEWebView webView = open(URL);
        List<String> hidden = new ArrayList<>();
        WebChromeClient.CustomViewCallback callback = () -> hidden.add("hidden");

        // Without enablecustomview in the URL, the fullscreen view is refused at once: the hide
        // callback runs and the page stays visible. With enablecustomview=1 the callback is kept
        // and the page becomes invisible. Back then hides the custom view, calls back once more,
        // and shows the page again.
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), callback);
        assertEquals(1, hidden.size());
        assertEquals(View.VISIBLE, webView.getVisibility());

        NativeUtil.wegame_closeWEWebView();
        open("https://example.test/video?enablecustomview=1");
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(activity), callback);
        assertEquals(1, hidden.size());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        activity.onBackPressed();
        assertEquals(2, hidden.size());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
