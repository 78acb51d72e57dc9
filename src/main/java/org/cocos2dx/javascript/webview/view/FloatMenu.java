/*
 * Draws a draggable floating button that docks to the left or right screen edge and, when tapped,
 * widens a rounded strip holding reload and close buttons chosen by a flag mask. A tap toggles
 * expand or collapse through updateState, which reorders the items with applyDockLayout and then
 * sets or animates the item container's width and background. handleMenuButtonTouch splits button
 * touches: small movement stays a click, movement past the slop drags the view by translation, and
 * release picks the nearer edge and snaps there. Position lives in translationX/Y, measured
 * against a cached screen size that is refreshed on configuration changes.
 */
package org.cocos2dx.javascript.webview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.cocos2dx.javascript.R;

public class FloatMenu extends FrameLayout {

    /**
     * Bit flags for mMenuFlag, combined with |; FLAG_RELOAD | FLAG_CLOSE = 3 shows both items.
     */
    public static final int FLAG_RELOAD = 1;

    public static final int FLAG_CLOSE  = 2;

    /**
     * The dock edge the menu snaps to; it also decides whether the items sit after or before the
     * main button.
     */
    public static final int DOCK_LEFT    = 0;

    public static final int DOCK_RIGHT   = 1;

    /**
     * Both callbacks run from item clicks, before the menu collapses itself.
     */
    public interface OnMenuActionListener {
        void onRefresh();
        void onClose();
    }

    private static final int BTN_SIZE_DP        = 52;

    private static final int EXPAND_ANIMATION_MS = 220;

    private static final int EXPAND_BG_ANIMATION_MS = 180;

    /**
     * Wait after the width animation ends before clicks and expand or collapse are accepted again.
     */
    private static final int EXPAND_SNAP_DELAY_MS = 250;

    private static final int DOCK_ANIMATION_MS = 250;

    /**
     * Finger travel the main button allows before a touch becomes a drag; 8 dp is 24 px at density
     * 3.
     */
    private static final int TOUCH_SLOP_DP = 8;

    private int mDockSide = DOCK_LEFT;

    private boolean mIsDragging;

    private float mDragStartX;

    private float mDragStartY;

    /**
     * Translation captured at ACTION_DOWN; each move adds the total finger offset to it rather
     * than summing deltas.
     */
    private float mInitTransX;

    private float mInitTransY;

    private int mTouchSlop;

    /**
     * Only the two flag bits are read, so any other bits have no effect.
     */
    private int mMenuFlag = FLAG_RELOAD | FLAG_CLOSE;

    private boolean mIsExpanded;

    /**
     * While true, expand, collapse and item clicks are ignored, so a second tap cannot start an
     * overlapping animation.
     */
    private boolean mIsExpandAnimating;

    private boolean mIsDockAnimating;

    private boolean mIsVisible;

    /**
     * Cached size used for docking and Y clamping; it keeps its previous value when no
     * WindowManager is available.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    /**
     * Row holding the main button and the item container; its background is the rounded strip
     * shown while expanded.
     */
    private LinearLayout mContent;

    private ImageView mMenuButton;

    /**
     * At width 0 its items are clipped away; expanding grows it to one button size per enabled
     * item.
     */
    private LinearLayout mItemsContainer;

    private ImageView mRefreshButton;

    private ImageView mCloseButton;

    private OnMenuActionListener mActionListener;

    public FloatMenu(Context context) {
        this(context, null);
    }

    public FloatMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The screen size has to be known before the posted initial placement clamps Y.
        mTouchSlop = dp2px(TOUCH_SLOP_DP);
        setClickable(true);
        updateScreenDimensions();
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
        createViews();

        // Posted so the view has been laid out and getHeight is real; it starts a sixth of the way
        // down the usable height, e.g. (2400 - 156) / 6 = 374 px, then is pinned to its dock edge
        // without animation.
        post(() -> {
            setTranslationY(getMaxY() / 6.0f);
            snapToDock(false);
        });
    }

    private void createViews() {
        int size = dp2px(BTN_SIZE_DP);

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        mContent.setGravity(Gravity.CENTER_VERTICAL);
        mContent.setClipChildren(true);
        mContent.setClipToPadding(true);
        addView(mContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mMenuButton = new ImageView(getContext());
        LinearLayout.LayoutParams menuLp = new LinearLayout.LayoutParams(size, size);
        mMenuButton.setLayoutParams(menuLp);
        mMenuButton.setImageResource(R.drawable.float_menu_closed);
        mMenuButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mMenuButton.setClickable(true);
        mMenuButton.setFocusable(true);
        // The touch listener runs before the click listener and returns true only for drag moves
        // and a drag's release, so a drag never also toggles the menu.
        mMenuButton.setOnTouchListener((v, event) -> handleMenuButtonTouch(v, event));
        mMenuButton.setOnClickListener(v -> toggleExpanded());
        mContent.addView(mMenuButton);

        mItemsContainer = new LinearLayout(getContext());
        mItemsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mItemsContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width means the menu starts collapsed with its items fully clipped.
        LinearLayout.LayoutParams itemsLp = new LinearLayout.LayoutParams(
                0,
                size);
        mItemsContainer.setLayoutParams(itemsLp);
        mItemsContainer.setClipChildren(true);

        mRefreshButton = createMenuItem(size, R.drawable.float_menu_reload, () -> {
            if (mActionListener != null) mActionListener.onRefresh();
            collapse(false);
        });

        mCloseButton = createMenuItem(size, R.drawable.float_menu_close, () -> {
            if (mActionListener != null) mActionListener.onClose();
            collapse(false);
        });

        // Inserts the item container on the side given by the dock edge and hides items whose flag
        // is off.
        applyDockLayout();
        updateItemVisibility();
    }

    private ImageView createMenuItem(int size, int resId, Runnable action) {
        ImageView item = new ImageView(getContext());
        item.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        item.setImageResource(resId);
        item.setScaleType(ImageView.ScaleType.FIT_XY);
        item.setClickable(true);
        item.setFocusable(true);
        item.setOnClickListener(v -> {
            // Clicks that arrive during the expand or collapse animation are dropped.
            if (mIsExpandAnimating) return;
            action.run();
        });
        return item;
    }

    /**
     * Called by the main button's click; both directions switch instantly, without animation.
     */
    public void toggleExpanded() {
        if (mIsExpanded) {
            collapse(false);
        } else {
            expand(false);
        }
    }

    public void expand(boolean animate) {
        // Does nothing when already expanded or mid-animation, so repeated calls have no effect.
        if (mIsExpanded || mIsExpandAnimating) {
            return;
        }
        mIsExpanded = true;
        updateState(animate);
    }

    public void collapse(boolean animate) {
        if (!mIsExpanded || mIsExpandAnimating) {
            return;
        }
        mIsExpanded = false;
        updateState(animate);
    }

    /**
     * Shared by expand and collapse: mIsExpanded is already set, so item order and the icon follow
     * the new state before the width changes.
     */
    private void updateState(boolean animate) {
        applyDockLayout();
        mMenuButton.setImageResource(mIsExpanded ? R.drawable.float_menu_open : R.drawable.float_menu_closed);

        // The expanded width comes from the flags; two items at 156 px each give 312 px.
        int targetItemsWidth = mIsExpanded ? getExpandedItemsWidth() : 0;
        float targetBgAlpha = mIsExpanded ? 1.0f : 0.0f;

        // Instant path: width and background change at once, and a right-docked menu is shifted so
        // its right edge stays on the screen edge.
        if (!animate) {
            setItemsWidth(targetItemsWidth);
            updateContentBackground(targetBgAlpha);
            requestLayout();
            adjustDockAfterResize();
            return;
        }

        mIsExpandAnimating = true;
        // The background fades in from transparent; on collapse the target is 0, so it is removed
        // at once and stays off.
        updateContentBackground(0.0f);

        ValueAnimator bgAnim = ValueAnimator.ofFloat(0.0f, targetBgAlpha);
        bgAnim.setDuration(EXPAND_BG_ANIMATION_MS);
        bgAnim.addUpdateListener(anim ->
                updateContentBackground((Float) anim.getAnimatedValue()));
        bgAnim.start();

        // The lock is released only after the width animation plus EXPAND_SNAP_DELAY_MS, then the
        // right-dock position is corrected for the new width.
        animateItemsWidth(targetItemsWidth, true, () -> {
            postDelayed(() -> {
                mIsExpandAnimating = false;
                adjustDockAfterResize();
            }, EXPAND_SNAP_DELAY_MS);
        });
    }

    /**
     * Rebuilds item order on each call: a right dock gives close, reload, main button, and a left
     * dock gives main button, reload, close, so reload sits next to the main button and the items
     * extend toward the screen centre.
     */
    private void applyDockLayout() {
        boolean showReload = (mMenuFlag & FLAG_RELOAD) != 0;
        boolean showClose = (mMenuFlag & FLAG_CLOSE) != 0;

        // A child that still has a parent cannot be added again, so the items are detached before
        // the rebuild. The menu button stays attached: removing it would cancel a drag in progress.
        detachFromParent(mItemsContainer);

        mItemsContainer.removeAllViews();
        if (mDockSide == DOCK_RIGHT) {
            if (showClose) {
                mItemsContainer.addView(mCloseButton);
            }
            if (showReload) {
                mItemsContainer.addView(mRefreshButton);
            }
        } else {
            if (showReload) {
                mItemsContainer.addView(mRefreshButton);
            }
            if (showClose) {
                mItemsContainer.addView(mCloseButton);
            }
        }

        // Index 1 places the items after the button, index 0 before it.
        mContent.addView(mItemsContainer, mDockSide == DOCK_LEFT ? 1 : 0);
    }

    /**
     * Does nothing for null or for a view that has no parent.
     */
    private void detachFromParent(View child) {
        if (child == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
        }
    }

    /**
     * Writes the width into the existing layout params and requests layout on both the row and
     * this view, so the new width is measured on the next pass.
     */
    private void setItemsWidth(int width) {
        ViewGroup.LayoutParams params = mItemsContainer.getLayoutParams();
        params.width = width;
        mItemsContainer.setLayoutParams(params);
        mContent.requestLayout();
        requestLayout();
    }

    /**
     * An alpha of 0 or below removes the background, so the collapsed button has none; otherwise a
     * new rounded rectangle is built.
     */
    private void updateContentBackground(float alpha) {
        if (alpha <= 0.0f) {
            mContent.setBackground(null);
            return;
        }

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(0x59000000);
        // A radius of half the button height makes the strip's ends fully round.
        background.setCornerRadius(dp2px(BTN_SIZE_DP / 2.0f));
        // Maps 0..1 onto 0..255; 0.5 gives 128.
        background.setAlpha(Math.round(255 * alpha));
        mContent.setBackground(background);
    }

    private void animateItemsWidth(final int targetWidth, boolean animate, final Runnable onEnd) {
        // Negative layout widths are the MATCH_PARENT and WRAP_CONTENT constants, so the measured
        // width is used as the start instead.
        int currentWidth = mItemsContainer.getLayoutParams().width >= 0
                ? mItemsContainer.getLayoutParams().width
                : mItemsContainer.getWidth();

        if (!animate) {
            setItemsWidth(targetWidth);
            if (onEnd != null) onEnd.run();
            return;
        }

        // Each frame writes an intermediate width; onEnd runs once the animator ends.
        ValueAnimator anim = ValueAnimator.ofInt(currentWidth, targetWidth);
        anim.setDuration(EXPAND_ANIMATION_MS);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> setItemsWidth((Integer) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) onEnd.run();
            }
        });
        anim.start();
    }

    /**
     * One button size per enabled flag, so the result is 0, 1 or 2 buttons wide.
     */
    private int getExpandedItemsWidth() {
        int size = dp2px(BTN_SIZE_DP);
        int count = 0;
        if ((mMenuFlag & FLAG_RELOAD) != 0) count++;
        if ((mMenuFlag & FLAG_CLOSE) != 0) count++;
        return count * size;
    }

    // ----- 拖拽处理 -----

    /** 主菜单按钮的 Touch 处理：区分点击与拖拽 */
    private boolean handleMenuButtonTouch(View view, MotionEvent e) {
        // Raw screen coordinates are used because this view moves under the finger during a drag,
        // which would shift local coordinates.
        float curX = e.getRawX();
        float curY = e.getRawY();

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsDragging = false;
                mDragStartX = curX;
                mDragStartY = curY;
                mInitTransX = getTranslationX();
                mInitTransY = getTranslationY();
                if (view.getParent() != null) {
                    // Stops the parent row from intercepting, so later moves keep reaching the
                    // button.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false lets the button's own press and click handling see the down.
                return false;

            case MotionEvent.ACTION_MOVE:
                float dx = curX - mDragStartX;
                float dy = curY - mDragStartY;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // Distance from the down point, e.g. dx 20 and dy 15 give 25 px, past a 24 px
                // slop; crossing it cancels long press and collapses an open menu at once.
                if (!mIsDragging && dist > mTouchSlop) {
                    mIsDragging = true;
                    view.cancelLongPress();
                    if (mIsExpanded) collapse(false);
                }
                if (!mIsDragging) {
                    return false;
                }
                // X follows the finger freely while Y is clamped to the screen; returning true
                // consumes the move.
                setTranslationX(mInitTransX + dx);
                setTranslationY(clampY(mInitTransY + dy));
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    float cx = getTranslationX() + getWidth() / 2.0f;
                    // The side is chosen by the view's centre; translation 400 plus 156 / 2 gives
                    // 478, left of 540 on a 1080 px screen, so it docks left.
                    mDockSide = cx < mScreenWidth / 2.0f ? DOCK_LEFT : DOCK_RIGHT;
                    applyDockLayout();
                    snapToDock(true);
                    mIsDragging = false;
                    // Returning true keeps the release from reaching the button, so no click fires
                    // after a drag.
                    return true;
                }
                mIsDragging = false;
                // Plain taps fall through to the button's click listener.
                return false;

            default:
                return false;
        }
    }

    private void snapToDock(boolean animate) {
        // Posted so getWidth reflects the layout after any reorder; docking right on a 1080 px
        // screen with a 156 px view gives X = 924.
        post(() -> {
            requestLayout();
            // Docking right puts the view's right edge on the screen width. Y is kept inside the
            // screen, whose height may have changed with a rotation.
            float targetX = (mDockSide == DOCK_LEFT) ? 0 : mScreenWidth - getWidth();
            animateDock(targetX, clampY(getTranslationY()), animate);
        });
    }

    /** 停靠动画：平滑过渡到目标位置 */
    private void animateDock(float targetX, float targetY, boolean animate) {
        if (!animate) {
            setTranslationX(targetX);
            setTranslationY(targetY);
            return;
        }

        float startX = getTranslationX();
        float startY = getTranslationY();

        // Within a pixel of the target on both axes, no animation is started.
        if (Math.abs(startX - targetX) < 1f && Math.abs(startY - targetY) < 1f) {
            return;
        }

        mIsDockAnimating = true;
        // Animates a 0..1 fraction and derives both axes from it, so X and Y arrive together.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(DOCK_ANIMATION_MS);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.addUpdateListener(a -> {
            float fraction = (float) a.getAnimatedValue();
            setTranslationX(startX + (targetX - startX) * fraction);
            setTranslationY(startY + (targetY - startY) * fraction);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsDockAnimating = false;
            }
        });
        anim.start();
    }

    /**
     * Only a right-docked menu moves when its width changes; posted so getWidth is the new size,
     * e.g. 468 px wide on a 1080 px screen gives X = 612.
     */
    private void adjustDockAfterResize() {
        if (mDockSide != DOCK_RIGHT) {
            return;
        }
        post(() -> setTranslationX(mScreenWidth - getWidth()));
    }

    private void updateItemVisibility() {
        mRefreshButton.setVisibility((mMenuFlag & FLAG_RELOAD) != 0 ? VISIBLE : GONE);
        mCloseButton.setVisibility((mMenuFlag & FLAG_CLOSE) != 0 ? VISIBLE : GONE);
    }

    /** 屏幕旋转/尺寸变化时重新停靠 */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenDimensions();
        // The new size is read first; the snap is posted so it runs after the view is laid out in
        // the new configuration.
        post(() -> snapToDock(false));
    }

    private void updateScreenDimensions() {
        WindowManager wm = (WindowManager)
                getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }

        // API 30 and later read the current window bounds; older versions fall back to display
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = wm.getCurrentWindowMetrics().getBounds();
            mScreenWidth = bounds.width();
            mScreenHeight = bounds.height();
        } else {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
    }

    private float clampY(float y) {
        // Keeps Y between 0 and getMaxY.
        return Math.max(0, Math.min(getMaxY(), y));
    }

    private float getMaxY() {
        // Before layout the height is 0, so the button size is used instead; with 2400 and 156 the
        // limit is 2244, and it never goes below 0.
        int viewHeight = getHeight() > 0 ? getHeight() : dp2px(BTN_SIZE_DP);
        return Math.max(0, mScreenHeight - viewHeight);
    }

    private int dp2px(float dp) {
        // Rounded to the nearest pixel; 52 dp at density 3 is 156 px.
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The main button size, used by the overlay's hit test so a tap registers even before this
     * view has a measured width.
     */
    public int getMenuHitWidth() {
        return dp2px(BTN_SIZE_DP);
    }

    public int getMenuHitHeight() {
        return dp2px(BTN_SIZE_DP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag has started, events reaching this view itself go to the drag handler, so the
        // drag continues when the finger leaves the button.
        if (mIsDragging) {
            return handleMenuButtonTouch(mMenuButton, event);
        }
        return super.onTouchEvent(event);
    }

    // ----- 对外接口 -----

    public void show() {
        mIsVisible = true;
        setVisibility(VISIBLE);
        // Raises it among its parent's children so it is drawn above them.
        bringToFront();
    }

    public void hide() {
        // A hidden menu is left alone; otherwise it collapses before going GONE, so it appears
        // collapsed next time.
        if (!mIsVisible) return;
        mIsVisible = false;
        collapse(false);
        setVisibility(GONE);
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    /**
     * Item visibility updates at once. Order and width are rebuilt only while expanded, with layout
     * requested on the next frame.
     */
    public void setMenuFlag(int flag) {
        mMenuFlag = flag;
        updateItemVisibility();
        if (mIsExpanded) {
            applyDockLayout();
            setItemsWidth(getExpandedItemsWidth());
            adjustDockAfterResize();
            post(this::requestLayout);
        }
    }

    public void setOnMenuActionListener(OnMenuActionListener listener) {
        mActionListener = listener;
    }

    public void setOpacity(float alpha) {
        // Clamped to 0..1; 1.5 becomes 1 and -0.2 becomes 0.
        setAlpha(Math.max(0f, Math.min(1f, alpha)));
    }

    public void destroy() {
        // Detaches from the parent; does nothing when unattached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
