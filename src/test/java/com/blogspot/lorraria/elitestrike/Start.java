/*
 * Plays the host's part, with native graphics so the saved screens hold real pixels. Each pass
 * first feeds the previous -Dtaps entry, either a back key or a down and an up 100 ms apart at
 * x,y. It then runs the main looper for two seconds and draws the whole decor view into a PNG. The
 * loop makes one pass more than there are entries, so pass 0 saves the launch screen.
 */
package com.blogspot.lorraria.elitestrike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the host's part. It launches EliteStrike, feeds it the taps given in
 * -Dtaps ("x,y" each, or "back"), lets the game run about two seconds after each and saves
 * the screen as target/screen-N.png (N = 0 at launch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(EliteStrike.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		View canvas = activity.findViewById(R.id.mycanvas);
		String taps = System.getProperty("taps", "").trim();
		// A missing or blank property gives no entries, and entries are split on any run of
		// whitespace.
		String[] steps = taps.isEmpty() ? new String[0] : taps.split("\\s+");
		for (int n = 0; n <= steps.length; n++) {
			if (n > 0 && steps[n - 1].equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (n > 0) {
				String[] xy = steps[n - 1].split(",");
				// An entry that is neither "back" nor two comma-separated numbers throws here and
				// ends the run.
				float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
				canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The bitmap takes the decor view's size, so status and layout areas are saved along
			// with the game view.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The target directory must already exist, because FileOutputStream does not create
			// it.
			try (FileOutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved target/screen-" + n + ".png");
		}
	}
}
