// The device's EGL, for Robolectric (the host): Robolectric loads javax classes outside its
// sandbox, where android-all's EGLContext would load the device's native EGL (gles_jni.EGLImpl),
// which a JVM lacks. This copy of the platform class comes first on the test class path. Its EGL
// has one display with one configuration whose largest pbuffer is 4096 x 4096 pixels, as a common
// phone's GPU (the app's BitmapCache sizes images by it); it renders nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object egl, Method method, Object[] args) {
                    switch (method.getName()) {
                        case "eglGetDisplay":
                            return new EGLDisplay() { };
                        case "eglGetConfigs":
                            ((int[]) args[3])[0] = 1;
                            return true;
                        case "eglGetConfigAttrib":
                            ((int[]) args[3])[0] = (Integer) args[2] == EGL10.EGL_MAX_PBUFFER_PIXELS ? 4096 * 4096 : 0;
                            return true;
                        default:
                            // Every other call reports success and does nothing; calls that return
                            // objects give null here.
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) EGL10.EGL_SUCCESS : null;
                    }
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
