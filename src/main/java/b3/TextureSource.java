/*
 * Builds and links a shader program that copies texture samples to the screen. The texture type
 * picks both the texture target and the sampler type. TextureDrawer reads the package-private
 * target and program fields. Construction and release issue GL calls, so a context must be
 * current.
 */
package b3;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/** The shader program that samples a texture: an external (camera/surface) one or a plain 2D one. */
public class TextureSource {

    public enum TextureType {
        TEXTURE_2D,
        TEXTURE_EXT
    }

    /**
     * Passes the position through unchanged and applies uTexMatrix to each texture coordinate,
     * keeping only xy of the result.
     */
    private static final String VERTEX = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
            + "void main() {\n  gl_Position = aPosition;\n  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n";

    final TextureType type;
    final int target;
    final int program;

    public TextureSource(TextureType type) {
        this.type = type;
        boolean external = type == TextureType.TEXTURE_EXT;
        // External textures need the OES target, plus the extension directive and
        // samplerExternalOES in the fragment shader.
        target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\nvarying vec2 vTextureCoord;\n"
                + "uniform " + (external ? "samplerExternalOES" : "sampler2D") + " sTexture;\n"
                + "void main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
    }

    /**
     * Returns the new shader handle, which the constructor attaches to the program before linking.
     */
    private static int compile(int kind, String source) {
        int shader = GLES20.glCreateShader(kind);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    void release() {
        GLES20.glDeleteProgram(program);
    }
}
