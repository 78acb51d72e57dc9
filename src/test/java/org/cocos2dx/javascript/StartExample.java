package org.cocos2dx.javascript;

import org.cocos2dx.javascript.util.NativeUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start example, not one of the tests: the launcher starts MainActivity, the game's
 * script makes its first call, and the log shows the start and what the app sends to the script.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        AppHost.start().get().getWindow().getDecorView().requestLayout();
        NativeUtil.wegame_initJsFinish();
        AppHost.scripts();
    }
}
