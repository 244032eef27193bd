// Stand-in for the GL driver behind EGLContext: lets the render-engine stand-in hand over a context without native EGL.
package com.baidu.shadow;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLContext.class)
public class ShadowEGLContext {

    /** The class's own initializer loads the native EGL library, which the test host lacks. */
    @Implementation
    protected static void __staticInitializer__() {
    }
}
