/*
 * Robolectric tests that launch the list activity through AppDriver, press one of its buttons and
 * check the screen that opens by reading private fields of that screen, its GLSurfaceView and the
 * view's renderer. setUp launches a fresh list before each test, and end closes the driver after
 * it. No GL thread runs, so the tests call onSurfaceCreated and onDrawFrame themselves, always
 * onSurfaceCreated first. The camera test builds a Monitor3D directly and feeds it YUV frames.
 */
package com.welteren.opengles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteren.gcd10000.core.device.custom.Monitor3D;
import com.welteren.opengles.activity.BMPMainActivity;
import com.welteren.opengles.activity.IntroActivity;
import com.welteren.opengles.activity.ListActivity;
import com.welteren.opengles.activity.MPMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ShortBuffer;

import standin.start.AppDriver;

/** The fisheye viewer from its list. GL draws nothing here: the views are followed to their renderers. */
@RunWith(RobolectricTestRunner.class)
public class FisheyeTest {

	AppDriver app;
	ListActivity list;

	@Before
	public void setUp() {
		app = AppDriver.launch(ListActivity.class);
		list = app.current(ListActivity.class);
	}

	@After
	public void end() {
		AppDriver.end();
	}

	<T extends Activity> T open(int button, Class<T> screen) {
		app.click(button);
		return app.current(screen);
	}

	/**
	 * Reads a field by its private name through Robolectric reflection and casts it, unchecked, to
	 * whatever the caller assigns. A wrong type fails with ClassCastException at that assignment,
	 * and a renamed field fails only at run time.
	 */
	static <T> T field(Object o, String name) {
		return ReflectionHelpers.getField(o, name);
	}

	/** The renderer a view set on itself, with its half-sphere mesh built. */
	static GLSurfaceView.Renderer renderer(GLSurfaceView view) {
		GLSurfaceView.Renderer renderer = field(view, "mRenderer");
		Object sphere = field(renderer, "mSphere");
		ShortBuffer triangles = field(sphere, "drawListBuffer");
		// Pins the index buffer at 64 × 16 × 6 = 6144 entries, so a change to how the sphere is
		// built fails each test that goes through this helper.
		assertEquals(64 * 16 * 6, triangles.capacity());
		return renderer;
	}

	@Test
	public void videoPlaysOntoTheHalfSphere() {
		MPMainActivity screen = open(R.id.button1, MPMainActivity.class);
		MediaPlayer player = field(screen, "mMediaPlayer");
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(R.raw.panovideo, shadowOf(player).getSourceResId());

		GLSurfaceView.Renderer renderer = renderer((GLSurfaceView) field(screen, "mVideoView"));
		renderer.onSurfaceCreated(null, null); // as the GL thread does once the window has a surface
		Surface surface = field(renderer, "mSurface");
		SurfaceTexture texture = field(renderer, "mSurfaceTexture");
		assertSame(texture, shadowOf(surface).getSurfaceTexture());
		assertEquals("3D-A2", list.getTitle().toString());
	}

	@Test
	public void bitmapIsHandedToTheHalfSphere() {
		BMPMainActivity screen = open(R.id.btn_bmp, BMPMainActivity.class);
		GLSurfaceView view = field(screen, "mVideoView");
		GLSurfaceView.Renderer renderer = renderer(view);
		Bitmap picture = field(renderer, "mBitmap");
		assertEquals(64, picture.getWidth()); // raw/fisheye_picture with its grid

		renderer.onSurfaceCreated(null, null);
		renderer.onDrawFrame(null);
		// Once the surface exists, one drawn frame is expected to take up the bitmap, which clears
		// this flag.
		assertFalse((Boolean) field(renderer, "mBitmapChanged"));
		assertEquals("3D-BMP", list.getTitle().toString());
	}

	@Test
	public void introShowsItsPage() {
		IntroActivity screen = open(R.id.button2, IntroActivity.class);
		// The content frame's first child is the page layout, and that layout's first child is the
		// text, so reordering the page layout breaks this lookup.
		ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screen.getString(R.string.fisheye_intro_text), ((TextView) page.getChildAt(0)).getText().toString());
		assertEquals("A3", list.getTitle().toString());
	}

	@Test
	public void backReleasesThePlayer() {
		MPMainActivity screen = open(R.id.button1, MPMainActivity.class);
		MediaPlayer player = field(screen, "mMediaPlayer");
		app.back();
		assertTrue(screen.isFinishing());
		// Back must bring the list to the front again before the player's released END state is
		// checked.
		app.current(ListActivity.class);
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraFramesReachMonitor3D() {
		Monitor3D monitor = new Monitor3D(RuntimeEnvironment.getApplication(), null);
		// The DID is set in upper case, but the frames below name it in lower case, so the monitor
		// must match it regardless of case for channel 0 to get through.
		monitor.DID = "PZWYZ-000001-AAAAA";
		GLSurfaceView.Renderer renderer = renderer(monitor);
		Bitmap before = field(renderer, "mBitmap");

		// 32 × 16 luma bytes (512) plus two 16 × 8 chroma planes (128 each) give the 768 bytes of
		// one 4:2:0 frame. The bytes stay zero because only the frame size is checked.
		byte[] yuv = new byte[32 * 16 * 3 / 2];
		monitor.updateMoreYUVFrame("pzwyz-000001-aaaaa", 1, yuv, 32, 16); // another channel
		// Drains the main looper so that anything the update posted there has run before the field
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, field(renderer, "mBitmap"));

		monitor.updateMoreYUVFrame("pzwyz-000001-aaaaa", 0, yuv, 32, 16);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap frame = field(renderer, "mBitmap");
		// Channel 0 replaces the Bitmap object instead of refilling it, and the new bitmap takes
		// the frame's 32 × 16 size.
		assertNotSame(before, frame);
		assertEquals(32, frame.getWidth());
		assertEquals(16, frame.getHeight());
	}
}
