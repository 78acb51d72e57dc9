/*
 * Stand-in for the Cocos2d-x engine's activity (a whole engine, not rebuilt here). It hands the
 * helper this activity and shows the view from onCreateView() as content; nothing is rendered.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    public abstract Cocos2dxGLSurfaceView onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy that is not the task root leaves the running engine alone.
        if (!isTaskRoot()) {
            return;
        }
        Cocos2dxHelper.init(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(onCreateView());
        setContentView(frameLayout);
    }
}
