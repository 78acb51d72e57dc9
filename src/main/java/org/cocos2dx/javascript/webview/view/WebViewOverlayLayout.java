/*
 * Sends each touch gesture in this frame layout to either the floating menu or the web view,
 * deciding once at the gesture's down. Menu gestures take the normal child dispatch; others are
 * shifted into the web view's coordinates and handed to it directly. bindViews must supply both
 * views; until then every touch uses the default dispatch.
 */
package org.cocos2dx.javascript.webview.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class WebViewOverlayLayout extends FrameLayout {

    private View mWebView;

    private FloatMenu mFloatMenu;

    /**
     * Routing choice made at ACTION_DOWN and kept for the rest of the gesture.
     */
    private boolean mGestureOnFloatMenu;

    public WebViewOverlayLayout(Context context) {
        super(context);
    }

    public void bindViews(View webView, FloatMenu floatMenu) {
        mWebView = webView;
        mFloatMenu = floatMenu;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each gesture goes where its down went, even outside the menu's bounds, so one gesture is
        // never split.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mGestureOnFloatMenu = shouldRouteToFloatMenu(ev);
        }
        if (mGestureOnFloatMenu) {
            return super.dispatchTouchEvent(ev);
        }

        if (mWebView != null && mWebView.getVisibility() == VISIBLE) {
            MotionEvent viewEvent = toViewEvent(mWebView, ev);
            // A translated copy is dispatched and then recycled, because MotionEvent.obtain took
            // it from the pool.
            boolean handled = mWebView.dispatchTouchEvent(viewEvent);
            viewEvent.recycle();
            return handled;
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean shouldRouteToFloatMenu(MotionEvent ev) {
        if (mFloatMenu == null) {
            return false;
        }
        // A drag already in progress keeps the menu as the target.
        if (mFloatMenu.isDragging()) {
            return true;
        }
        return mFloatMenu.getVisibility() == VISIBLE && isTouchOnFloatMenu(ev);
    }

    private boolean isTouchOnFloatMenu(MotionEvent ev) {
        int[] location = new int[2];
        mFloatMenu.getLocationOnScreen(location);

        // 命中区域取菜单视图尺寸与主按钮尺寸中的较大者
        float x = ev.getRawX();
        float y = ev.getRawY();
        int width = Math.max(mFloatMenu.getWidth(), mFloatMenu.getMenuHitWidth());
        int height = Math.max(mFloatMenu.getHeight(), mFloatMenu.getMenuHitHeight());

        // Half-open bounds in screen coordinates; a menu at x 924 that is 156 px wide accepts x
        // from 924 to 1079.
        return x >= location[0] && x < location[0] + width
                && y >= location[1] && y < location[1] + height;
    }

    private MotionEvent toViewEvent(View child, MotionEvent ev) {
        int[] location = new int[2];
        child.getLocationOnScreen(location);

        MotionEvent childEvent = MotionEvent.obtain(ev);
        // The screen point minus the child's screen origin; raw (500, 800) with the web view at
        // (0, 200) gives (500, 600).
        childEvent.setLocation(ev.getRawX() - location[0], ev.getRawY() - location[1]);
        return childEvent;
    }
}
