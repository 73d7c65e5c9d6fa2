/*
 * A GLSurfaceView that draws a bitmap as a texture on the half-sphere mesh of
 * HalfSphereFisheyeDarrenSphereBmp, using OpenGL ES 2.0. setNewBitmap, on the calling thread,
 * hands the bitmap to BmpRender and requests a frame. On the GL thread, onDrawFrame uploads the
 * bitmap if it is flagged, then draws the mesh with projection × view. mBitmap and mBitmapChanged
 * are shared by the two threads and guarded by the renderer's monitor.
 */
package com.welteren.opengles.halfspherefisheye.bmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;

import com.welteren.opengles.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Lays a bitmap on the half-sphere mesh. Shows the raw fisheye picture with its grid until
 * setNewBitmap hands in another one.
 */
public class HalfSphereFisheyeVideoSurfaceViewBmp extends GLSurfaceView {
    private final static String TAG = "HalfSphereFisheyeBmp";

    /**
     * The attribute and uniform names must match the strings looked up in onSurfaceCreated; a
     * renamed one gets location -1 and draws nothing.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            // bitmap rows start at the top, the mesh counts from the bottom
            "    vTextureCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n" +
            "}\n";

    /**
     * sTexture is never set, so it keeps the default unit 0, which is why onDrawFrame activates
     * GL_TEXTURE0.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private BmpRender mRenderer;

    public HalfSphereFisheyeVideoSurfaceViewBmp(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires this before setRenderer.
        setEGLContextClientVersion(2);
        mRenderer = new BmpRender();
        setRenderer(mRenderer);
        // Allowed only after setRenderer. In this mode frames are drawn only on requestRender or
        // on surface changes, so each new bitmap needs a request.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setNewBitmap(BmpOper.decorateBmp(BmpOper.getBmpFromRaw(context, R.raw.fisheye_picture)));
    }

    public void updateVFrame(Bitmap bmp) {
        setNewBitmap(bmp);
    }

    /**
     * The bitmap is uploaded as the texture on the GL thread at the next draw.
     */
    public void setNewBitmap(Bitmap bmp) {
        // The bitmap is kept by reference, not copied, until the GL thread uploads it.
        mRenderer.setBitmap(bmp);
        requestRender();
    }

    private static class BmpRender implements GLSurfaceView.Renderer {
        private final HalfSphereFisheyeDarrenSphereBmp mSphere = new HalfSphereFisheyeDarrenSphereBmp();
        private final float[] mProjMatrix = new float[16];
        private final float[] mViewMatrix = new float[16];
        private final float[] mMVPMatrix = new float[16];

        private int mProgram;
        private int mTextureId;
        private int maPositionHandle;
        private int maTextureHandle;
        private int muMVPMatrixHandle;

        private Bitmap mBitmap;
        /**
         * Set by setBitmap and onSurfaceCreated and cleared by onDrawFrame, always under the
         * renderer's lock together with mBitmap.
         */
        private boolean mBitmapChanged = false;

        /**
         * The view runs along y, so the up vector is -z, because up cannot be parallel to the view
         * direction.
         */
        BmpRender() {
            // below the dome's opening, looking up at its pole: the whole half-sphere in view
            Matrix.setLookAtM(mViewMatrix, 0, 0f, -0.6f, 0f, 0f, 0.6f, 0f, 0f, 0f, -1f);
        }

        /**
         * Runs on the caller's thread; the lock pairs with the synchronized blocks on the GL
         * thread.
         */
        synchronized void setBitmap(Bitmap bmp) {
            mBitmap = bmp;
            mBitmapChanged = true;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Built again for each surface, because GL objects do not outlive their context.
            mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            // Linear filtering without mipmaps plus clamp-to-edge keeps a non-power-of-two bitmap
            // texture complete in ES 2.0.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Lets nearer parts of the mesh hide farther ones; the depth buffer is cleared every
            // frame in onDrawFrame.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // a new GL context has an empty texture: upload the bitmap again
            synchronized (this) {
                mBitmapChanged = true;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // A 90° vertical field of view with the surface's aspect, for example 1080 / 1920 =
            // 0.5625 in portrait; depth runs from 0.1 to 10.
            Matrix.perspectiveM(mProjMatrix, 0, 90f, (float) width / height, 0.1f, 10f);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            synchronized (this) {
                // Uploads only when flagged and non-null. The flag is cleared either way, so a
                // null bitmap leaves the last texture in place.
                if (mBitmapChanged && mBitmap != null) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
                }
                mBitmapChanged = false;
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(mProgram);

            // Client-side buffers: the stride is COORDS_PER_VERTEX floats of 4 bytes each.
            GLES20.glVertexAttribPointer(maPositionHandle, HalfSphereFisheyeDarrenSphereBmp.COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, HalfSphereFisheyeDarrenSphereBmp.COORDS_PER_VERTEX * 4, mSphere.vertexBuffer);
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            // Two floats (8 bytes) per texture coordinate.
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mSphere.textureBuffer);
            GLES20.glEnableVertexAttribArray(maTextureHandle);

            // There is no model matrix, so the mesh is drawn in its own coordinates. The product
            // is recomputed every frame because onSurfaceChanged can replace the projection.
            Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);

            // getDrawNum gives the index count; unsigned short indices can address at most 65536
            // vertices.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mSphere.getDrawNum(), GLES20.GL_UNSIGNED_SHORT, mSphere.drawListBuffer);
        }
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * A failed compile is logged under TAG, and the handle is returned in both cases for
     * createProgram to attach.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
