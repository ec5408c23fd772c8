/*
 * Gives the tests a fixed set of images and the means to drive a picker. writeImages has to run
 * before any picker is built, since it registers the provider the picker queries and writes the
 * files that provider lists. The view accessors reach into ImageSelector's frame by child index,
 * so they depend on the order in which the picker builds its title and buttons. waitUntil runs the
 * main looper while the picker's background work fills the grid. touch and tap send raw
 * MotionEvents, so the library's own touch handling decides what counts as a click.
 */
package torsalor.fileSelector;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test images in external storage, served by the media-store stand-in, and the waiting and
 * touching that the tests share.
 */
final class Fixture {

	/**
	 * Opaque ARGB colours, with alpha in the top byte, for the two halves of every test image.
	 */
	static final int RED = 0xffff0000;
	static final int BLUE = 0xff0000ff;

	/** Newest first, as the grid lists them. Each is red on its left half, blue on its right. */
	static File rotated, shot, gif, old;

	/**
	 * Registers the stand-in and writes four images into four folders, two of them named Camera:
	 * a 400x300 JPEG whose EXIF orientation is 6 (ROTATE_90), a PNG, a GIF and an older PNG.
	 */
	static void writeImages() throws Exception {
		// Registered before any picker exists, because the picker queries this authority as it
		// opens.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		rotated = image("DCIM/Camera/rotated.jpg", "jpeg");
		// The orientation tag is added after ImageIO has written the pixels; saveAttributes
		// rewrites the file in place.
		final ExifInterface exif = new ExifInterface(rotated.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		shot = image("Pictures/Screenshots/shot.png", "png");
		gif = image("Download/album/anim.gif", "gif");
		old = image("Backup/Camera/old.png", "png");
		// Times one second apart from 1700000000000 ms set the provider's ids and so the grid's
		// order. old gets the earliest time and rotated the latest, which puts rotated first.
		final File[] oldestFirst = { old, gif, shot, rotated };
		for (int i = 0; i < oldestFirst.length; i++)
			oldestFirst[i].setLastModified(1700000000000L + i * 1000L);
		// Robolectric's native runtime sets up its JNI constants on the first file decode, and
		// aborts the process when threads race there, as the grid's loaders would: one decode
		// here first.
		BitmapFactory.decodeFile(old.getPath());
	}

	private static File image(String name, String format) throws Exception {
		// Columns 0 to 199 are red and 200 to 399 blue, so after a turn or a crop the colour at a
		// point shows where each half went.
		final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, x < 200 ? RED : BLUE);
		// Paths are relative to the external storage root, which the provider searches. mkdirs
		// creates the folder chain, and assertTrue fails the test if ImageIO has no writer for the
		// format.
		final File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	/**
	 * A bare Activity to host the pickers that tests build themselves.
	 */
	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper in short steps, letting the library's worker threads run too. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 10 ms of looper time plus 2 ms of real sleep, about 3 s of looper
		// time in all. The assert after the loop fails the test if the condition never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
		assertTrue(condition.getAsBoolean());
	}

	static GridView grid(ImageSelector selector) {
		// The grid is child 0 of the frame's content area.
		return (GridView) selector.frame.content.getChildAt(0);
	}

	static ImageSelector.ImageSelectorView cell(ImageSelector selector, int position) {
		return (ImageSelector.ImageSelectorView) grid(selector).getChildAt(position);
	}

	/** Waits until the grid has laid out a cell for each of the count images. */
	static void waitForCells(final ImageSelector selector, final int count) throws InterruptedException {
		// Both counts are needed: getCount gives the adapter's rows once the query is done, and
		// getChildCount the cells actually laid out, which cell and tap use.
		waitUntil(() -> grid(selector).getCount() == count && grid(selector).getChildCount() == count);
	}

	static TextView folderButton(ImageSelector selector) {
		// Child 1 of the button bar holds the folder button at index 0 and the confirm button at
		// index 3.
		return (TextView) ((ViewGroup) selector.frame.buttons.getChildAt(1)).getChildAt(0);
	}

	static View confirmButton(ImageSelector selector) {
		return ((ViewGroup) selector.frame.buttons.getChildAt(1)).getChildAt(3);
	}

	static String title(ImageSelector selector) {
		return selector.frame.title.getText().toString();
	}

	/**
	 * Down time and event time are the same. The event goes straight to the view, outside any
	 * window, and is recycled afterwards.
	 */
	static void touch(View view, int action, float x, float y) {
		final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Gives a view outside any window the size that a layout would. */
	static void layout(View view, int width, int height) {
		// EXACTLY specs force the given size. Laying out at the origin sets getWidth and
		// getHeight, which tap and bounds checks read.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/** The views of a type in a tree, in the order of the tree. */
	static <T extends View> ArrayList<T> find(View view, Class<T> type) {
		// Depth first, parent before children, so rows come out in the order they are shown.
		final ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/** Records what the picker hands over, and whether it still showed then. */
	static class Recorder extends ImageSelector.OnFilesSelected {
		/**
		 * Must be set before the picker reports, because run reads it.
		 */
		ImageSelector selector;
		ArrayList<String> selections;
		boolean showingWhenReported;

		public void run(ArrayList<String> selections) {
			// Copies the list, so what was handed over stays recorded even if the caller's list
			// changes later.
			this.selections = new ArrayList<String>(selections);
			// False means the dialog was dismissed before the callback ran.
			showingWhenReported = selector.isShowing();
		}
	}

	/** A press and a release in the middle of the view. */
	static void tap(View view) {
		// Both events land at the centre, inside the view, so a listener that clicks only on a
		// release inside counts this as a click.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}
}
