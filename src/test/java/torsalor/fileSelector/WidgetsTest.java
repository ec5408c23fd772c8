/*
 * Tests ImageSelector's widgets and static helpers one at a time, outside any dialog. Each view is
 * sized with layout and fed raw touches, and the helpers are called on bitmaps and strings
 * directly. JUnit creates a new instance for each test, so every test gets its own Activity and a
 * click count starting at zero.
 */
package torsalor.fileSelector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torsalor.fileSelector.Fixture.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private final Activity activity = activity();
	private int clicks = 0;
	/**
	 * Shared by every widget in a test, so each assert checks a running total.
	 */
	private final Runnable click = () -> clicks++;

	private static int colourAt(Drawable drawable, int x, int y) {
		// Only works on widgets whose current drawable is a BitmapDrawable, as decoded assets are.
		return ((BitmapDrawable) drawable).getBitmap().getPixel(x, y);
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void widgetsShowThePressAndClickOnRelease() {
		final ImageSelector.ResourceButton ok = new ImageSelector.ResourceButton(activity,
				new ImageSelector.ResourceButton.ButtonResource("button_ok.png",
						"button_ok_pressed.png"), click);
		layout(ok, 150, 50);
		touch(ok, MotionEvent.ACTION_DOWN, 75, 25);
		// Pixel (10, 25) tells the pressed asset, dark green, from the normal one that comes back
		// on release.
		assertEquals(0xff0d3b10, colourAt(ok.getDrawable(), 10, 25));
		touch(ok, MotionEvent.ACTION_UP, 75, 25);
		assertEquals(0xff2e7d32, colourAt(ok.getDrawable(), 10, 25));
		assertEquals(1, clicks);

		final ImageSelector.TextButton text = new ImageSelector.TextButton(activity, "Folder",
				15, 0xff000000, 0xffcccccc, 0xff888888, click);
		layout(text, 100, 40);
		touch(text, MotionEvent.ACTION_DOWN, 50, 20);
		idle(100);
		assertEquals(0xff888888, background(text));
		touch(text, MotionEvent.ACTION_UP, 50, 20);
		assertEquals(0xffcccccc, background(text));
		assertEquals(2, clicks);

		final ImageSelector.ImageFrameButton frame = new ImageSelector.ImageFrameButton(activity,
				ImageSelector.getAssetDrawable(activity, "menu_close.png"), click);
		layout(frame, 60, 60);
		touch(frame, MotionEvent.ACTION_DOWN, 30, 30);
		// While held, the frame button paints its own pressedColor as its background.
		assertEquals(frame.pressedColor, background(frame));
		touch(frame, MotionEvent.ACTION_UP, 30, 30);
		assertEquals(3, clicks);

		final ImageSelector.LayoutListLine line = new ImageSelector.LayoutListLine(activity, null,
				"Camera(2)", ImageSelector.getAssetDrawable(activity, "next.png"), click);
		// The action icon shows the decoded next.png asset.
		assertTrue(line.actionIcon.getDrawable() instanceof BitmapDrawable);
		layout(line, 300, 60);
		tap(line);
		assertEquals(4, clicks);

		// Each new title-bar button lands left of those added before.
		final ImageSelector.TitleLayout title = new ImageSelector.TitleLayout(activity);
		final Drawable first = new ColorDrawable(RED);
		final Drawable second = new ColorDrawable(BLUE);
		title.addButton(first, click);
		title.addButton(second, click);
		// Each new button is inserted at index 3, which pushes the earlier one to index 4.
		assertSame(second, ((ImageSelector.ImageFrameButton) title.getChildAt(3)).icon.getDrawable());
		assertSame(first, ((ImageSelector.ImageFrameButton) title.getChildAt(4)).icon.getDrawable());
	}

	@Test
	public void touchListenerClicksOnlyOnReleaseInsideAndLongPressVibratesInstead() {
		final int[] longPresses = { 0 };
		final View view = new View(activity);
		view.setOnTouchListener(new ImageSelector.TouchListener(view, click,
				new ImageSelector.OnMotionEvent() {
					public void run(MotionEvent event) {
						longPresses[0]++;
					}
				}));
		layout(view, 100, 100);

		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		// A release at x 150, outside the 100-wide view, does not click. Nor does a press that
		// moved above the top to y -10, even though it is released inside.
		touch(view, MotionEvent.ACTION_UP, 150, 50);
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(view, MotionEvent.ACTION_MOVE, 50, -10);
		touch(view, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(0, clicks);

		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		// Holding for 600 ms passes the long-press delay. The long-press handler runs and vibrates
		// for 25 ms, and the release that follows is not a click.
		idle(600);
		touch(view, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(1, longPresses[0]);
		assertEquals(0, clicks);
		assertEquals(25, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());

		// A quick tap afterwards clicks again, so the long press leaves no state behind.
		tap(view);
		assertEquals(1, clicks);
		assertEquals(1, longPresses[0]);
	}

	@Test
	public void scaleTruncatesFromDensityOneAndAHalfAndGetIntParsesPixels() {
		final float density = ImageSelector.SCREEN_DENSITY;
		try {
			ImageSelector.SCREEN_DENSITY = 3.0F;
			assertEquals(80, ImageSelector.scale(40));
			ImageSelector.SCREEN_DENSITY = 2.0F;
			// scale multiplies by density / 1.5 and truncates. At 3.0, 40 * 2 = 80; at 2.0, 20 *
			// 1.333 = 26.67, which gives 26.
			assertEquals(26, ImageSelector.scale(20));
		} finally {
			ImageSelector.SCREEN_DENSITY = density;
		}
		// A leading space and upper-case PX are accepted. Null and "12 dp" both fall back to the
		// default.
		assertEquals(12, ImageSelector.getInt(" 12PX", 0));
		assertEquals(7, ImageSelector.getInt(null, 7));
		assertEquals(7, ImageSelector.getInt("12 dp", 7));
	}

	@Test
	public void bitmapHelpersTurnJpegsOnlyCropTheCentreAndFallBackToGrey() throws Exception {
		writeImages();
		final Bitmap turned = ImageSelector.createBitmapByOrientation(rotated.getPath(), 240);
		assertEquals(150, turned.getWidth());
		// Both images come out halved to 200x150 for a bound of 240. The JPEG, tagged with
		// orientation 6, is turned to 150x200, while the GIF, which has no tag, is not.
		assertEquals(200, turned.getHeight());
		final Bitmap gifBitmap = ImageSelector.createBitmapByOrientation(gif.getPath(), 240);
		assertEquals(200, gifBitmap.getWidth());
		assertEquals(150, gifBitmap.getHeight());
		// A file that does not exist gives null rather than an exception.
		assertNull(ImageSelector.createBitmapByOrientation(rotated.getPath() + ".missing", 240));

		// 400x300, red but for a blue centre of 300x300: the crop keeps the blue alone.
		final Bitmap wide = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		wide.eraseColor(RED);
		final Paint blue = new Paint();
		blue.setColor(BLUE);
		new Canvas(wide).drawRect(50, 0, 350, 300, blue);
		// The centre 300x300 square, columns 50 to 349 and all blue, is scaled to 240.
		final Bitmap thumb = ImageSelector.getThumbBitmap(wide, 240, false);
		assertEquals(240, thumb.getWidth());
		assertEquals(240, thumb.getHeight());
		// Pixels beside both side edges are blue, so none of the red outside the square was kept.
		assertEquals(BLUE, thumb.getPixel(1, 120));
		assertEquals(BLUE, thumb.getPixel(238, 120));

		assertTrue(ImageSelector.getAssetDrawable(activity, "button_ok.png") instanceof BitmapDrawable);
		// A missing asset gives a plain grey ColorDrawable, neither null nor an exception.
		assertEquals(0xffcccccc,
				((ColorDrawable) ImageSelector.getAssetDrawable(activity, "missing.png")).getColor());
	}
}
