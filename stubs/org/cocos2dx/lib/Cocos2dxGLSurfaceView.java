/*
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView: the renderer is not rebuilt here. It keeps the
 * renderer and the text input view that it is handed, and starts no GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private Cocos2dxRenderer mCocos2dxRenderer;
    private Cocos2dxEditText mCocos2dxEditText;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        // Only stored here; cocos2d-x also calls setRenderer.
        mCocos2dxRenderer = renderer;
    }

    public void setCocos2dxEditText(Cocos2dxEditText editText) {
        mCocos2dxEditText = editText;
    }
}
