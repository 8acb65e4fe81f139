// The device's EGL, for Robolectric (the host): see javax.microedition.khronos.egl.EGLContext in
// stubs/test-java. EGL10's constants make contexts of this class; this copy comes first on the test
// class path and, unlike android-all's, loads no native GL (a context that renders nothing).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    /**
     * The platform's context returns a GL object; this stub returns null.
     */
    @Override
    public GL getGL() {
        return null;
    }
}
