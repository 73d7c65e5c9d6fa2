/*
 * Drawing follows a fixed order on the GL thread: buildProgram once the context exists, then
 * createBuffers with the quad corners, then drawFrame for each picture. setRate and setTranslate
 * only store numbers, which the next drawFrame turns into the u_scale and u_translate uniforms.
 * Texture names are created lazily inside drawFrame and kept in yuvTextures and rgbTexture, so
 * after a new context buildProgram only has to forget the old names. When the volatile
 * renewTextures flag is set, the next drawFrame deletes every texture before it uploads.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2.0 drawing of one frame on a full-view quad: mode 2 takes I420 planes as three
 * GL_LUMINANCE textures and converts them to RGB in the fragment shader (BT.601), mode 1 draws a
 * bitmap. The zoom rate (0..50) scales the quad by 1 + rate/80, so a pan offset may reach rate/80
 * before the picture edge shows (the limit Monitor.isBorder uses).
 * GL calls are made only from drawFrame and buildProgram (GL thread); updateGenTexture and
 * clearAll only mark the textures for renewal.
 */
public class GLProgram {

	private static final String TAG = "GLProgram";

	/**
	 * Corners in GL_TRIANGLE_STRIP order (bottom-left, bottom-right, top-left, top-right), so the
	 * two triangles cover clip space from -1 to 1 on both axes.
	 */
	public static float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };

	// Row 0 of the uploaded picture is its top line.
	private static final float[] coordVertices = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	/**
	 * Position is scaled first and then shifted, both in clip space: with scale 1.5 and translate
	 * (-0.2, 0) the quad spans x from -1.7 to 1.3.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 vPosition;\n"
			+ "attribute vec2 a_texCoord;\n"
			+ "uniform vec2 u_scale;\n"
			+ "uniform vec2 u_translate;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  gl_Position = vec4(vPosition.xy * u_scale + u_translate, 0.0, 1.0);\n"
			+ "  tc = a_texCoord;\n"
			+ "}\n";

	/**
	 * Video-range BT.601: luma is lowered by its 16/256 floor and stretched by 1.164, chroma is
	 * centred on 0.5, and clamp keeps each channel within 0..1.
	 */
	private static final String YUV_FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D tex_y;\n"
			+ "uniform sampler2D tex_u;\n"
			+ "uniform sampler2D tex_v;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  float y = 1.164 * (texture2D(tex_y, tc).r - 0.0625);\n"
			+ "  float u = texture2D(tex_u, tc).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, tc).r - 0.5;\n"
			+ "  gl_FragColor = vec4(clamp(vec3(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u), 0.0, 1.0), 1.0);\n"
			+ "}\n";

	private static final String RGB_FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D tex_rgb;\n"
			+ "varying vec2 tc;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(tex_rgb, tc);\n"
			+ "}\n";

	/**
	 * Used only in the link-failure log, to tell which window's program failed.
	 */
	private int mWinPosition;
	/**
	 * True only when both programs linked; until then drawFrame clears the view and returns.
	 */
	private boolean isProgBuilt = false;

	private int yuvProgram;
	private int rgbProgram;

	private FloatBuffer vertexBuffer;
	private FloatBuffer coordBuffer;

	/**
	 * A zero name means there is no texture yet, since glGenTextures never hands out 0;
	 * buildProgram and deleteTextures reset these arrays to zeros.
	 */
	private int[] yuvTextures = new int[3];
	private int[] rgbTexture = new int[1];
	/**
	 * Size the Y texture was created for; -1 makes the next YUV draw generate new names.
	 */
	private int textureWidth = -1;
	private int textureHeight = -1;
	/**
	 * Volatile because updateGenTexture and clearAll can set it from a thread other than the GL
	 * thread, which reads and clears it in drawFrame.
	 */
	private volatile boolean renewTextures = false;

	private float rate = 0f;
	private float transX = 0f;
	private float transY = 0f;

	public GLProgram(int position) {
		mWinPosition = position;
	}

	public boolean isProgramBuilt() {
		return isProgBuilt;
	}

	public void buildProgram() {
		yuvProgram = createProgram(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
		rgbProgram = createProgram(VERTEX_SHADER, RGB_FRAGMENT_SHADER);
		// If either program is 0, the flag stays false and no picture is drawn.
		isProgBuilt = yuvProgram != 0 && rgbProgram != 0;
		// New context: any old texture names are gone.
		yuvTextures = new int[3];
		rgbTexture = new int[1];
		textureWidth = -1;
		textureHeight = -1;
	}

	public void createBuffers(float[] vert) {
		// Four bytes per float, in native order, as GL reads direct buffers; the 8 quad floats
		// take 32 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(vert.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vert);
		((Buffer) vertexBuffer).position(0);

		coordBuffer = ByteBuffer.allocateDirect(coordVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		coordBuffer.put(coordVertices);
		((Buffer) coordBuffer).position(0);
	}

	/**
	 * Zoom step, 0 (whole picture) to 50.
	 */
	public void setRate(float rate) {
		this.rate = rate;
	}

	public void setTranslate(float x, float y) {
		this.transX = x;
		this.transY = y;
	}

	/**
	 * The picture size or mode changes: the textures are made again on the next draw.
	 */
	public void updateGenTexture() {
		renewTextures = true;
	}

	/**
	 * Drops the textures; the next draw starts from a cleared view.
	 */
	public void clearAll() {
		renewTextures = true;
	}

	/**
	 * mode 1 draws bmp, mode 2 draws yuv = {Y, U, V} of a w x h I420 picture.
	 */
	public void drawFrame(int mode, Bitmap bmp, Buffer[] yuv, int w, int h) {
		// Clearing comes before any early return, so a frame that cannot be drawn shows black
		// instead of the previous picture.
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (!isProgBuilt || vertexBuffer == null) {
			return;
		}
		// The deletion happens here, on the GL thread, so other threads can ask for renewal
		// without making GL calls themselves.
		if (renewTextures) {
			deleteTextures();
			renewTextures = false;
		}

		int program;
		if (mode == 2) {
			if (yuv == null || yuv.length < 3 || w <= 0 || h <= 0) {
				return;
			}
			program = yuvProgram;
			GLES20.glUseProgram(program);
			// A size change gets new names: a 1280x720 picture followed by a 640x360 one deletes
			// the three textures (and the bitmap texture) and generates fresh ones.
			if (yuvTextures[0] == 0 || textureWidth != w || textureHeight != h) {
				deleteTextures();
				GLES20.glGenTextures(3, yuvTextures, 0);
				textureWidth = w;
				textureHeight = h;
			}
			// Rows are tightly packed: with w 90 a chroma row is 45 bytes, which the default
			// 4-byte alignment would read as 48.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			uploadPlane(0, yuvTextures[0], w, h, yuv[0], "tex_y", program);
			// Chroma planes are half size in each direction: a 640x360 picture uploads 320x180 U
			// and V planes, and odd sizes round down.
			uploadPlane(1, yuvTextures[1], w / 2, h / 2, yuv[1], "tex_u", program);
			uploadPlane(2, yuvTextures[2], w / 2, h / 2, yuv[2], "tex_v", program);
		} else if (mode == 1) {
			if (bmp == null || bmp.isRecycled()) {
				return;
			}
			program = rgbProgram;
			GLES20.glUseProgram(program);
			if (rgbTexture[0] == 0) {
				GLES20.glGenTextures(1, rgbTexture, 0);
			}
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTexture[0]);
			setTextureParameters();
			// Size and format come from the bitmap itself, so this path keeps no width or height.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex_rgb"), 0);
		} else {
			return;
		}

		// Zoom 0 gives scale 1.0 and the picture fills the view; zoom 40 gives 1.5, so the quad
		// reaches 0.5 past each edge and a pan of up to 0.5 still covers the view.
		float scale = 1.0f + rate / 80f;
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "u_scale"), scale, scale);
		// The picture follows the finger: a scroll to the left (transX > 0) moves it left.
		GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "u_translate"), -transX, transY);

		int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		int coordHandle = GLES20.glGetAttribLocation(program, "a_texCoord");
		// Two floats per vertex with an 8-byte stride, read from the direct buffers on every draw.
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 8, coordBuffer);
		GLES20.glEnableVertexAttribArray(coordHandle);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disabling the arrays after the draw leaves no attribute state enabled for the other
		// program.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(coordHandle);
	}

	/**
	 * Uploads one byte per texel as GL_LUMINANCE on texture unit 'unit' and points the sampler at
	 * that unit, so Y, U and V sit on units 0, 1 and 2.
	 */
	private void uploadPlane(int unit, int texture, int w, int h, Buffer data, String sampler, int program) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		setTextureParameters();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, data);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
	}

	/**
	 * Linear filtering smooths the scaled picture, and clamping keeps edge texels from blending
	 * with the opposite side.
	 */
	private void setTextureParameters() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Frees both the YUV and the bitmap textures; the size reset makes the next YUV draw generate
	 * new names.
	 */
	private void deleteTextures() {
		if (yuvTextures[0] != 0) {
			GLES20.glDeleteTextures(3, yuvTextures, 0);
			yuvTextures = new int[3];
		}
		if (rgbTexture[0] != 0) {
			GLES20.glDeleteTextures(1, rgbTexture, 0);
			rgbTexture = new int[1];
		}
		textureWidth = -1;
		textureHeight = -1;
	}

	/**
	 * Returns 0 if either shader fails to compile or the link fails; a failed program is deleted
	 * before returning.
	 */
	private int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (vertexShader == 0 || pixelShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			GLES20.glAttachShader(program, pixelShader);
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "program " + mWinPosition + " link failed: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}

	/**
	 * Returns the shader name, or 0 after logging the compile log and deleting the shader.
	 */
	private int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		if (shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}
}
