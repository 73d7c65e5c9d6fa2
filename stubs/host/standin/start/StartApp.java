// The README's start command, not a test: brings up the stand-ins, starts the app through
// MyApplication and a launcher activity on Robolectric (the host), follows the activities it
// starts, then prints the texts the screen shows and writes a PNG of it to target/start/.
// -Dstart=c365 (the product, default), gcd10000 (the older version) or fisheye.
package standin.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.camera.CameraServer;
import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	static final String[][] STARTS = {
			{"c365", "com.welteren.c365.activity.SplashActivity"},
			{"gcd10000", "com.welteren.gcd10000.activity.StartPageActivity"},
			{"fisheye", "com.welteren.opengles.activity.ListActivity"}};

	@Test
	public void start() throws Exception {
		CameraServer.start();
		CloudServer.start();
		String which = System.getProperty("start", "c365");
		String launcher = null;
		for (String[] s : STARTS)
			if (s[0].equals(which)) launcher = s[1];
		if (launcher == null) throw new IllegalArgumentException("-Dstart=c365|gcd10000|fisheye");
		Activity activity = AppDriver.launch(Class.forName(launcher).asSubclass(Activity.class)).run(2000).current();
		System.out.println("== " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		File png = new File("target/start/" + which + ".png");
		png.getParentFile().mkdirs();
		save(activity.getWindow().getDecorView(), png);
		System.out.println("== screen written to " + png.getAbsolutePath());
	}

	/** Prints the text of each shown TextView (buttons and fields included), in layout order. */
	public static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) System.out.println("  " + t);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}

	public static void save(View v, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
