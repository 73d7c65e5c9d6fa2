// Drives the app on Robolectric as a user would: starts a launcher activity, runs the app's clock
// and its network threads, starts each activity the app asks for, finishes and resumes them as
// Android would (results handed back), and finds, taps and types into views. The start command
// and the tests use it.
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.Callable;

public class AppDriver {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Deque<IntentForResult> requests = new LinkedList<>();

	private static AppDriver last;

	public static AppDriver launch(Class<? extends Activity> launcher) {
		AppDriver d = last = new AppDriver();
		d.stack.push(Robolectric.buildActivity(launcher).setup());
		d.requests.push(null);
		d.run(1000);
		return d;
	}

	/** Ends the last run as Android does when its task goes: its activities are destroyed, the top one first (their timers and streams stop). */
	public static void end() {
		AppDriver d = last;
		last = null;
		if (d == null) return;
		if (!d.stack.isEmpty()) d.stack.pop().pause().stop().destroy();
		while (!d.stack.isEmpty()) d.stack.pop().destroy();
	}

	/** The activity on top. */
	public Activity current() {
		return stack.peek().get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		Activity a = current();
		if (!type.isInstance(a)) throw new AssertionError("showing " + a.getClass().getName() + ", not " + type.getName());
		return (T) a;
	}

	/** Runs the app for about ms of its clock (real time passes too, for the network). */
	public AppDriver run(long ms) {
		for (long t = 0; t < ms; t += 50) step();
		return this;
	}

	/** Runs the app until the condition holds, for at most ms of real time. */
	public AppDriver until(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current().getClass().getSimpleName());
				step();
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() != null) {
			ActivityController<? extends Activity> top = stack.peek();
			top.pause();
			try {
				Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				stack.push(Robolectric.buildActivity(c, next.intent).setup());
				requests.push(next);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			if (!top.get().isFinishing()) top.stop();
		}
		while (stack.size() > 1 && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			IntentForResult request = requests.pop();
			done.pause().stop().destroy();
			ActivityController<? extends Activity> back = stack.peek();
			if (back.get().isFinishing()) continue;
			if (request != null && request.requestCode >= 0)
				shadowOf(back.get()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			back.restart().resume();
		}
		// a finished activity below the top (e.g. the splash) leaves the stack
		for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0]))
			if (c != stack.peek() && c.get().isFinishing() && stack.size() > 1) {
				stack.remove(c);
				c.destroy();
			}
	}

	public View view(int id) {
		View v = current().findViewById(id);
		if (v == null) throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
		return v;
	}

	public AppDriver click(int id) {
		return click(view(id));
	}

	private static long lastClick;

	public AppDriver click(View v) {
		// the app drops taps that come within its double-tap time of the last one (real time)
		long wait = lastClick + 600 - System.currentTimeMillis();
		if (wait > 0) try {
			Thread.sleep(wait);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		lastClick = System.currentTimeMillis();
		if (!v.performClick()) throw new AssertionError("nothing listens to " + v);
		return run(500);
	}

	public AppDriver type(int id, String text) {
		((TextView) view(id)).setText(text);
		return this;
	}

	public AppDriver back() {
		current().onBackPressed();
		return run(500);
	}

	/** The text of every shown TextView, one per line, in layout order. */
	public String screenText() {
		StringBuilder b = new StringBuilder();
		text(current().getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void text(View v, StringBuilder b) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) b.append(t).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), b);
	}
}
