/*
 * Draws a texture across the whole current surface as a two-triangle strip, using the program and
 * target of a TextureSource. createTextureObject makes a texture for that target. drawFrame binds
 * a given texture id, sets the texture matrix, feeds the fixed corner arrays, draws, and then
 * unbinds. Every method issues GL calls, so the GL context must be current on the calling thread.
 */
package b3;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws a texture over the whole current surface with a TextureSource's program. */
public class TextureDrawer {

    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * so the quad covers the whole viewport.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Matches QUAD corner for corner, so the full 0..1 texture range fills the quad.
     */
    private static final float[] TEXTURE = {0, 0, 1, 0, 0, 1, 1, 1};

    private final TextureSource source;
    private final FloatBuffer quad = buffer(QUAD);
    private final FloatBuffer texture = buffer(TEXTURE);

    public TextureDrawer(TextureSource source) {
        this.source = source;
    }

    private static FloatBuffer buffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer must be direct and in native byte
        // order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after put makes GL read from the first value rather than from the end.
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(source.target, ids[0]);
        GLES20.glTexParameteri(source.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(source.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(source.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(source.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    public void drawFrame(int textureId, float[] textureMatrix) {
        GLES20.glUseProgram(source.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(source.target, textureId);
        // The name must match the uniform in TextureSource's vertex shader; the matrix is 16
        // floats, column-major, taken from index 0.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(source.program, "uTexMatrix"), 1, false, textureMatrix, 0);
        int position = GLES20.glGetAttribLocation(source.program, "aPosition");
        int coordinate = GLES20.glGetAttribLocation(source.program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Each vertex has two floats, so the stride is 8 bytes (2 × 4).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 8, texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        // Unbinding the texture and program leaves no state behind for later GL calls.
        GLES20.glBindTexture(source.target, 0);
        GLES20.glUseProgram(0);
    }

    /** Releases the program; with eglCleanup false the context is already gone, so GL isn't called. */
    public void release(boolean eglCleanup) {
        if (eglCleanup) {
            source.release();
        }
    }
}
