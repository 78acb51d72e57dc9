/*
 * Hosts the Cocos2d-x GL surface, forwards most lifecycle callbacks to SDKWrapper, and relays
 * native events to the script layer through NativeUtil.callJs. Commands from other native code
 * arrive through two observables registered in onCreate; update dispatches them by payload type to
 * the executeCommand overloads, which switch on the URI host. Static fields keep the activity and
 * its clipboard manager so static helpers such as setScreenOrientation and systemShareLink can
 * reach it. Intent launch data is only sent to script once the "init_js_finish" command sets
 * mJsInitFinish, so the intent that started the app is replayed from initJsFinish and later ones
 * from onNewIntent. An optional WEWebView attached through setWEWebView receives pause, resume,
 * back, activity-result and destroy calls.
 */
package org.cocos2dx.javascript.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.notification.NotificationHelper;
import org.cocos2dx.javascript.observable.CommandMapBean;
import org.cocos2dx.javascript.observable.CommandMapObservable;
import org.cocos2dx.javascript.observable.CommandObservable;
import org.cocos2dx.javascript.observable.ObservableManager;
import org.cocos2dx.javascript.util.AppConfigUtils;
import org.cocos2dx.javascript.util.AppUtil;
import org.cocos2dx.javascript.util.NativeUtil;
import org.cocos2dx.javascript.util.NetworkUtil;
import org.cocos2dx.javascript.webview.WEWebView;
import org.cocos2dx.javascript.webview.view.WebViewOverlayLayout;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class MainActivity extends Cocos2dxActivity implements Observer {
    private static final String TAG = "MainActivity";

    /**
     * Null until setWEWebView is called; every lifecycle use checks for null, and onDestroy
     * destroys it and clears the field.
     */
    private WEWebView mWEWebView = null;
    /**
     * Created lazily by getFrameLayout, so it is only added to the view tree on first request.
     */
    private WebViewOverlayLayout mFrameLayout = null;

    /**
     * Set to this activity in onCreate; the static helpers cast it to Activity, so they need
     * onCreate to have run first.
     */
    private static Context mContext;
    /**
     * Stays null until the ClipboardManagerSetter runnable has run on the UI thread.
     */
    private static ClipboardManager mClipboardManager;

    /**
     * Matched in onActivityResult to tell script the outcome of the share chooser.
     */
    private static final int REQUEST_CODE_SYSTEM_SHARE = 1001;
    /**
     * Static and never set back to false in this class, so it stays true for later activity
     * instances in the same process.
     */
    private static boolean mJsInitFinish;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        int alphaSize = 0;
        int stencilSize = 8;
        int redSize = 8;
        int greenSize = 8;
        int blueSize = 8;
        // API 23 and below get RGBA8888 with no stencil buffer; newer devices get RGB565 with no
        // alpha and an 8-bit stencil buffer.
        if (Build.VERSION.SDK_INT <= 23) {
            alphaSize = 8;
            stencilSize = 0;
            redSize = 8;
            greenSize = 8;
            blueSize = 8;
        } else {
            redSize = 5;
            greenSize = 6;
            blueSize = 5;
        }

        // Arguments run red, green, blue, alpha, depth, stencil; the depth buffer is 16 bits on
        // both branches.
        glSurfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, 16, stencilSize);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);

        return glSurfaceView;
    }

    /**
     * Writes the static clipboard field from whatever thread runs it; onCreate posts it to the UI
     * thread.
     */
    class ClipboardManagerSetter implements Runnable {
        Context context;

        ClipboardManagerSetter(Context context) {
            this.context = context;
        }

        public void run() {
            mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second instance opened on top of an existing task closes at once and skips all setup;
        // onDestroy makes the same check so that closing it does not tear down SDK, network and
        // observable state the root instance still uses.
        if(!isTaskRoot()){
            finish();
            return;
        }

        applyWindowCompatibility();
        requestRuntimePermissionsIfNeeded();

        mContext = this;

        Cocos2dxHelper.getActivity().runOnUiThread(new ClipboardManagerSetter(this));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Local storage must be open before initCoverInstall, which may write the
        // "app_cover_install" item into it.
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");

        initCoverInstall(this);

        // DO OTHER INITIALIZATION BELOW
        SDKWrapper.getInstance().init(this);
        NetworkUtil.register(this);

        CommandObservable observable = ObservableManager.getInstance().getObservable(CommandObservable.class);
        // The manager may return null, so registration is skipped for a missing observable.
        if (observable != null){
            observable.addObserver(this);
        }
        CommandMapObservable commandMapObservable = ObservableManager.getInstance().getObservable(CommandMapObservable.class);
        if (commandMapObservable != null) {
            commandMapObservable.addObserver(this);
        }

        // Only notification tracking happens here; the intent's data URI is sent later by
        // initJsFinish, once script is ready.
        checkStartUpSource(getIntent(), true);
        addKeyboardListener();
    }

    /**
     * Reads the "pushInfoStr" extra and saves a click-tracking record only when it is non-empty.
     */
    private void checkStartUpSource(Intent intent, boolean fromOnCreate) {
        if(intent == null){
            return;
        }
        String jsonStr = intent.getStringExtra("pushInfoStr");
        Log.i("Notification", "startNotification===pushInfoStr="+jsonStr);
        if (!TextUtils.isEmpty(jsonStr)) {
            NotificationHelper.saveTrackClick(mContext, jsonStr);
        }
    }

    private void processAppLaunchData(Intent intent) {
        // Launch data is dropped before script is ready; initJsFinish replays getIntent() at that
        // point.
        if (!mJsInitFinish) {
            return;
        }

        if (intent == null) {
            return;
        }

        String dataString = intent.getDataString();
        if (TextUtils.isEmpty(dataString)) {
            return;
        }

        // escape for embedding inside a single-quoted JS string literal
        String escaped = dataString.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        NativeUtil.callJs(String.format("cc.onAppLaunchData('%s')", escaped));
    }

    /**
     * Runs on every layout pass, not just keyboard changes, so script may receive the same values
     * repeatedly.
     */
    class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            int screenHeight = getWindow().getDecorView().getHeight();
            // Height not covered by the visible frame; e.g. a decor height of 2400 with a visible
            // bottom of 1600 reports 800.
            int keyboardHeight = screenHeight - r.bottom;
            NativeUtil.callJs(String.format("cc.onKeyboardHeightChanged(%s, %s)", keyboardHeight, screenHeight));
        }
    };

    private void addKeyboardListener() {
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener());
    }

    private void executeCommand(String command){
        Uri uri = Uri.parse(command);
        String type = uri.getHost();

        if (TextUtils.equals("init_js_finish", type)) {
            initJsFinish();
        } else if (TextUtils.equals("network_state_changed", type)) {
            // This variant asks NetworkUtil for the current state; the map variant uses the state
            // carried in the payload.
            NativeUtil.callJs(String.format("cc.onNetworkStateChanged(%d)", NetworkUtil.getNetworkState(this)));
        } else if (TextUtils.equals("report_notification_track", type)) {
            NotificationHelper.reportTrack(this);
        } else if (TextUtils.equals("dispose_push_notification", type)) {
            NativeUtil.callJs("cc.onNativeDisposePushNotification()");
        }
    }

    private void executeCommand(String command, Map<String, Object> map){
        Uri uri = Uri.parse(command);
        String type = uri.getHost();

        if (TextUtils.equals("network_state_changed", type) && map != null) {
            // The map must hold "state" as a Number; a missing key or a non-numeric value throws
            // here.
            int networkState = ((Number)map.get("state")).intValue();
            NativeUtil.callJs(String.format("cc.onNetworkStateChanged(%d)", networkState));
        }
    }

    private void requestRuntimePermissionsIfNeeded() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Runtime permissions only exist from API 23; on 33 and above POST_NOTIFICATIONS is the
        // only one requested, and only if not yet granted.
        if (sdkInt < Build.VERSION_CODES.M) {
            return;
        }

        ArrayList<String> permissionArr = new ArrayList<>();
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            permissionArr.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        ArrayList<String> permissionFiltered = new ArrayList<>();
        for (String permission : permissionArr) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionFiltered.add(permission);
            }
        }

        if (!permissionFiltered.isEmpty()) {
            requestPermissions(permissionFiltered.toArray(new String[0]), 1);
        }
    }

    private void applyWindowCompatibility() {
        Window window = getWindow();

        // Content stays inside the system bars, which are made opaque black; swiping shows hidden
        // bars temporarily.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawableResource(android.R.color.black);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    private void initCoverInstall(Context context) {
        int versionCode = AppUtil.getVersionCode(context);
        int lastVersion = AppConfigUtils.getIntFromPrefenence(context, "version_code", -1);
        // A stored value of -1 means a fresh install, so no flag is set; e.g. stored 10 and
        // current 12 sets the flag, while equal or lower versions do not.
        if (versionCode > lastVersion && lastVersion > -1) {
            // installed over an older version
            Cocos2dxLocalStorage.setItem("app_cover_install", "1");
        }
        // Saved every launch so the next comparison is against this run's version.
        AppConfigUtils.saveIntToPrefenence(context, "version_code", versionCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!isTaskRoot()){
            return;
        }

        SDKWrapper.getInstance().onDestroy();
        NetworkUtil.unregister(this);
        // Clearing the observables also drops this activity's observer registrations made in
        // onCreate.
        ObservableManager.getInstance().clearAllObservable();
        if (mWEWebView != null) {
            mWEWebView.destroy();
            mWEWebView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets initJsFinish see the newest intent if script finishes
        // initializing after this call.
        setIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        checkStartUpSource(intent, false);
        processAppLaunchData(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
        if (mWEWebView != null) {
            mWEWebView.onPause();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        if (mWEWebView != null) {
            mWEWebView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    @Override
    public void onBackPressed() {

        // The web view gets the first chance to consume back; only otherwise does SDKWrapper see
        // it and the default handling run.
        if(handleBackAction()) {
            return;
        }

        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    private boolean handleBackAction() {
        WEWebView webView = mWEWebView;
        if (webView != null && webView.handleBackAction()) {
            return true;
        }

        return false;
    }

    public void setWEWebView(WEWebView webView) {
        mWEWebView = webView;
    }

    public WebViewOverlayLayout getFrameLayout() {
        // The overlay is built and added full-size to the content view only once; if the content
        // view is missing, the layout is returned unattached and not retried.
        if (mFrameLayout == null) {
            mFrameLayout = new WebViewOverlayLayout(this);
            ViewGroup contentGroup = findViewById(android.R.id.content);
            if (contentGroup != null) {
                contentGroup.addView(mFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        return mFrameLayout;
    }

    public WEWebView getWEWebView() {
        return mWEWebView;
    }

    public static ClipboardManager getClipboardManager() { return mClipboardManager;}

    public static Context getContext() {
        return mContext;
    }

    /**
     * Maps 0 to portrait, 1 to landscape, 2 to sensor landscape, 3 to sensor portrait, and any
     * other value to portrait. Returns false when that orientation is already requested, e.g. 2
     * while SENSOR_LANDSCAPE is set; otherwise posts the change to the UI thread and returns true.
     */
    public static boolean setScreenOrientation(int newDirection) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if(newDirection == 0) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if(newDirection == 1) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if(newDirection == 2) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if(newDirection == 3) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        final int finalOrientation = orientation;
        final Activity curActivity = (Activity)getContext();
        if(curActivity.getRequestedOrientation() == finalOrientation) {
            return false;
        }

        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Activity) getContext()).setRequestedOrientation(finalOrientation);
            }
        });

        return true;
    }

    public static void systemShareLink(String linkUrl, String content) {
        // Nothing is shared when both inputs are null or empty.
        if(TextUtils.isEmpty(linkUrl) && TextUtils.isEmpty(content)) {
            return;
        }

        //拼接分享链接
        if (null != content && null != linkUrl) {
            // Content is prepended with no separator, e.g. content "Join: " and link "X" gives
            // "Join: X"; a null content leaves the link alone.
            linkUrl = content + linkUrl;
        } else if (null == linkUrl) {
            linkUrl = content;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
        intent.setType("text/plain");
        try {

            // A chooser with no title; failures to launch it are printed and otherwise ignored.
            Intent resultIntent = Intent.createChooser(intent, null);

            ((Activity)getContext()).startActivityForResult(resultIntent, REQUEST_CODE_SYSTEM_SHARE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_SYSTEM_SHARE) {
            // Sends the chooser's raw result code to script.
            NativeUtil.callJs(String.format("cc.onSystemShareResult(%s)", resultCode));
        }

        // Every result, share included, is also passed to the web view when one is attached.
        if (getWEWebView() != null) {
            getWEWebView().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // CommandObservable payloads must be Strings; CommandMapObservable payloads that are not a
        // CommandMapBean are ignored.
        if (observable instanceof CommandObservable) {
            executeCommand((String)o);
        } else if (observable instanceof CommandMapObservable) {
            if (o instanceof CommandMapBean) {
                CommandMapBean bean = (CommandMapBean) o;
                executeCommand(bean.command, bean.object);
            }
        }
    }

    /**
     * Marks script ready, then sends the launch data of the current intent, which covers a link
     * that opened the app before script could receive it.
     */
    private void initJsFinish() {
        mJsInitFinish = true;
        processAppLaunchData(getIntent());
    }
}
