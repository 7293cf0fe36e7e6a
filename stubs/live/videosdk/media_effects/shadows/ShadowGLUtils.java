package live.videosdk.media_effects.shadows;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU that Robolectric lacks: texImage2D keeps a copy of the uploaded bitmap as
 * the bound texture's contents, which the YuvConverter stand-in reads.
 */
@Implements(GLUtils.class)
public class ShadowGLUtils {
    public static Bitmap texture;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        texture = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
