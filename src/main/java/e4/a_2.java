package e4;

import org.cocos2dx.javascript.R;

/**
 * Drawable ids of the float menu: a is the close item, b the menu button while open, c the reload
 * item and d the menu button while closed.
 */
public final class a_2 {
    public static final int a = R.drawable.float_menu_close;
    public static final int b = R.drawable.float_menu_open;
    public static final int c = R.drawable.float_menu_reload;
    public static final int d = R.drawable.float_menu_closed;
}
