/*
 * Renders video from a MediaPlayer onto a half-sphere mesh with OpenGL ES 2.0, and draws only when
 * a new frame arrives. The constructor keeps the player and sets a render mode that redraws only
 * on request. On the GL thread, onSurfaceCreated builds the shader program and an external OES
 * texture, wraps that texture in a SurfaceTexture and a Surface, and hands the Surface to the
 * player. Each decoded frame calls onFrameAvailable, which sets a flag under the renderer's lock
 * and requests a render. onDrawFrame then latches the frame into the texture, reads its transform
 * and draws the mesh's indexed triangles. Leaving the window releases the player, then the
 * renderer's Surface and SurfaceTexture.
 */
package com.welteren.opengles.halfspherefisheye.mediaplay;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the player's video into a SurfaceTexture and lays it on the half-sphere mesh.
 * The player is released when the view leaves its window.
 */
public class HalfSphereFisheyeVideoSurfaceViewMP extends GLSurfaceView {
    /**
     * Tag under which loadShader logs shader compile errors.
     */
    private final static String TAG = "HalfSphereFisheyeMP";

    /**
     * Positions go through uMVPMatrix. Texture coordinates go through uSTMatrix, the
     * SurfaceTexture's per-frame transform, and only their xy is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Sampling an external OES texture needs the GL_OES_EGL_image_external extension and the
     * samplerExternalOES type instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Set to null once released, so onSurfaceCreated skips setSurface after the view has left its
     * window.
     */
    private MediaPlayer mMediaPlayer;
    private VideoRender mRenderer;

    public HalfSphereFisheyeVideoSurfaceViewMP(Context context, MediaPlayer mp) {
        super(context);
        mMediaPlayer = mp;
        // Must come before setRenderer, because the shaders and GLES20 calls need a version 2
        // context.
        setEGLContextClientVersion(2);
        mRenderer = new VideoRender();
        setRenderer(mRenderer);
        // In this mode a frame is drawn only on requestRender, which onFrameAvailable issues for
        // each decoded video frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // the GL thread has ended here, so nothing draws from the player any more
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The player is released first, so nothing still holds the Surface that release() then
        // frees.
        mRenderer.release();
    }

    /**
     * Runs as the GL renderer and as the SurfaceTexture's frame listener. The two roles share only
     * mUpdateSurface, which they read and write under this object's lock.
     */
    private class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private final HalfSphereFisheyeDarrenSphereMP mSphere = new HalfSphereFisheyeDarrenSphereMP();
        private final float[] mProjMatrix = new float[16];
        private final float[] mViewMatrix = new float[16];
        private final float[] mMVPMatrix = new float[16];
        /**
         * Filled by getTransformMatrix. It stays identity until the first frame is latched.
         */
        private final float[] mSTMatrix = new float[16];

        private int mProgram;
        private int mTextureId;
        private int maPositionHandle;
        private int maTextureHandle;
        private int muMVPMatrixHandle;
        private int muSTMatrixHandle;

        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;
        /**
         * Set by onFrameAvailable and cleared by onDrawFrame after updateTexImage. Both touch it
         * under synchronized(this).
         */
        private boolean mUpdateSurface = false;

        VideoRender() {
            Matrix.setIdentityM(mSTMatrix, 0);
            // below the dome's opening, looking up at its pole: the whole half-sphere in view
            Matrix.setLookAtM(mViewMatrix, 0, 0f, -0.6f, 0f, 0f, 0.6f, 0f, 0f, 0f, -1f);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs again for every new EGL context, so the program, handles and texture are
            // rebuilt each time rather than kept.
            mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            maTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uSTMatrix");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureId = textures[0];
            // An external OES texture takes no mipmaps, so the four parameters below set linear
            // filtering and clamp-to-edge wrapping.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // a new GL context (after a pause) needs a new texture for the player
            release();
            // The SurfaceTexture attaches to the texture name generated above, so that name must
            // exist in this context first.
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mSurfaceTexture);
            // mMediaPlayer is null once the view has left its window, so no Surface is handed to a
            // released player.
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            // The depth buffer this test uses is cleared at the start of every onDrawFrame.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // The aspect ratio is computed in float. For example, a 1080x1920 view gives 0.5625,
            // used with a 90 degree vertical field of view, near plane 0.1 and far plane 10.
            Matrix.perspectiveM(mProjMatrix, 0, 90f, (float) width / height, 0.1f, 10f);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // updateTexImage must run on the GL thread, so the listener only flags the frame and
            // the latch happens here. Because the lock is shared with onFrameAvailable, a frame
            // signalled between updateTexImage and clearing the flag cannot be lost.
            synchronized (this) {
                if (mUpdateSurface) {
                    mSurfaceTexture.updateTexImage();
                    // The transform is re-read with every latched frame and passed to uSTMatrix
                    // below.
                    mSurfaceTexture.getTransformMatrix(mSTMatrix);
                    mUpdateSurface = false;
                }
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glUseProgram(mProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

            // The stride is COORDS_PER_VERTEX floats of 4 bytes each. The texture buffer below
            // holds two floats per vertex, an 8-byte stride.
            GLES20.glVertexAttribPointer(maPositionHandle, HalfSphereFisheyeDarrenSphereMP.COORDS_PER_VERTEX,
                    GLES20.GL_FLOAT, false, HalfSphereFisheyeDarrenSphereMP.COORDS_PER_VERTEX * 4, mSphere.vertexBuffer);
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mSphere.textureBuffer);
            GLES20.glEnableVertexAttribArray(maTextureHandle);

            // No model matrix is applied, so MVP is projection times view. It is recomputed on
            // each frame.
            Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mViewMatrix, 0);
            GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);

            // The index count comes from getDrawNum(). Indices are unsigned shorts, so the mesh
            // can address at most 65536 vertices.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mSphere.getDrawNum(), GLES20.GL_UNSIGNED_SHORT, mSphere.drawListBuffer);
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mUpdateSurface = true;
            requestRender();
        }

        /**
         * Frees the Surface and SurfaceTexture together and nulls both, so a second call does
         * nothing. onSurfaceCreated calls it before building new ones, and onDetachedFromWindow
         * calls it at the end.
         */
        void release() {
            if (mSurface != null) {
                mSurface.release();
                mSurfaceTexture.release();
                mSurface = null;
                mSurfaceTexture = null;
            }
        }
    }

    /**
     * Compiles both shaders through loadShader, attaches them and links them into one program,
     * whose handle onDrawFrame passes to glUseProgram.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Compiles the source as a shader of the given type and logs the info log under TAG if
     * compilation fails. The handle is returned either way.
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
