// Stand-in for the native texture loader behind ShaderManager: decodes the file and uploads it as a 2D texture.
package com.baidu.shadow;

import com.baidu.panocam.app.gl.ShaderManager;
import com.baidu.panocam.app.gl.util.BitmapDecoder;
import com.baidu.panocam.app.gl.util.TextureUploader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ShaderManager.class)
public class ShadowShaderManager {

    /** Needs a current GL context; 0 when the file can't be decoded. */
    @Implementation
    protected static int getTextureId(String path) {
        return TextureUploader.createTexture(BitmapDecoder.decodeSampled(path, 1));
    }
}
