/*
 * Drives whole pickers under Robolectric with native graphics, so images are really decoded and
 * drawn and pixel colours can be checked. Each test gets fresh images from writeImages. Tests wait
 * for the grid's cells before tapping, because the query and the thumbnail loads finish later. The
 * checks cover grid order and thumbnails, single and multiple choice with their limits and title
 * counts, the folder filter, and cancelling by button and by key.
 */
package torsalor.fileSelector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static torsalor.fileSelector.Fixture.*;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectorTest {

	/**
	 * The colour expected at the centre of a selected cell's check mark.
	 */
	private static final int MARK_SELECTED = 0xff43a047;

	@Before
	public void writeImagesToExternalStorage() throws Exception {
		writeImages();
	}

	private static ExampleActivity example() {
		// setup runs onCreate through onResume, so the picker the activity builds is already
		// showing when this returns.
		return Robolectric.buildActivity(ExampleActivity.class).setup().get();
	}

	private static String url(java.io.File file) {
		return "file://" + file.getPath();
	}

	/** The colour at the middle of the check mark that a cell draws in its top-right corner. */
	private static int markColour(ImageSelector.ImageSelectorView cell) {
		final ImageView image = cell.image;
		final Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
				Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(drawn));
		final int size = ImageSelector.scale(36);
		// The mark is taken to be scale(36) pixels square, inset a quarter of its size from the
		// top and right. If scale(36) is 36, the sample is at x = width - 9 - 18 = width - 27 and
		// y = 9 + 18 = 27, the mark's centre.
		return drawn.getPixel(image.getWidth() - size / 4 - size / 2, size / 4 + size / 2);
	}

	private static boolean press(ImageSelector selector, int keyCode) {
		// Sends only a down event; the result says whether the dialog consumed the key.
		return selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void opensThePickerWithEveryImageNewestFirst() throws Exception {
		final ExampleActivity activity = example();
		final ImageSelector selector = activity.selector;
		// ExampleActivity never calls show, so the picker showed itself while it was being built.
		assertSame(selector, ShadowDialog.getLatestDialog());
		assertTrue(selector.isShowing());
		// ExampleActivity never sets an orientation, so portrait here comes from the picker.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// The title is the given text followed by the selected count over the maximum.
		assertEquals("Select images(0/9)", title(selector));
		assertEquals(3, grid(selector).getNumColumns());
		waitForCells(selector, 4);
		final ArrayList<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < 4; i++)
			shown.add(cell(selector, i).image.getTag());
		// Each cell's image is tagged with its file URL. The order is newest first, as set by
		// writeImages.
		assertEquals(Arrays.asList(url(rotated), url(shot), url(gif), url(old)), shown);
	}

	@Test
	public void thumbnailsAreTurnedAndCroppedAndWaitWhileTheGridFlings() throws Exception {
		final ImageSelector selector = example().selector;
		final GridView grid = grid(selector);
		// Once the query has run and before the grid binds a cell, a cell starts loading the
		// oldest image and is recycled for another while the grid flings: it shows the
		// placeholder, loads nothing, and the first load does not land on it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		for (int i = 0; i < 300 && grid.getAdapter().getCount() < 4; i++)
			Thread.sleep(10);
		// Position 3 is the oldest image. A null convertView makes the adapter create a new cell.
		final View recycled = grid.getAdapter().getView(3, null, grid);
		grid.fling(5000);
		// The same view comes back, now bound to position 1 while the grid is flinging.
		assertSame(recycled, grid.getAdapter().getView(1, recycled, grid));
		final ImageView flung = ((ImageSelector.ImageSelectorView) recycled).image;
		assertWaitingPlaceholder(flung.getDrawable());

		// Every laid-out cell has to finish its fade-in before the recycled cell is checked again,
		// so a load still running has had time to land.
		waitForCells(selector, 4);
		for (int i = 0; i < 4; i++) {
			final ImageView image = cell(selector, i).image;
			waitUntil(() -> image.getDrawable() instanceof TransitionDrawable);
		}
		assertWaitingPlaceholder(flung.getDrawable());
		// Layer 1 of the transition holds the thumbnail.
		final Bitmap thumb = ((BitmapDrawable) ((TransitionDrawable) cell(selector, 0).image
				.getDrawable()).getDrawable(1)).getBitmap();
		// The thumbnail is a 240-pixel square even though the image is not square.
		assertEquals(240, thumb.getWidth());
		assertEquals(240, thumb.getHeight());
		// Turned by 90 degrees: the red left half of the JPEG is on top.
		assertColour(RED, thumb.getPixel(200, 20));
		// After the quarter turn the image stands 300x400, red rows 0 to 199 above blue. The
		// centre crop keeps rows 50 to 349, and scaled to 240 the red fills rows 0 to 119. So
		// (200, 20) is red and (40, 220) is blue.
		assertColour(BLUE, thumb.getPixel(40, 220));
	}

	private static void assertWaitingPlaceholder(android.graphics.drawable.Drawable drawable) {
		final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// The placeholder is recognised only by the opaque grey at its centre.
		assertEquals(0xffc8c8c8, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}

	private static void assertColour(int expected, int pixel) {
		// Compares blue, green and red, each byte within 40 of the expected value, and ignores
		// alpha, because JPEG compression and scaling shift colours.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xff, pixel >> shift & 0xff, 40);
	}

	@Test
	public void singleChoiceClosesThenReportsTheTappedImage() throws Exception {
		final Recorder recorder = new Recorder();
		final ImageSelector selector = recorder.selector = new ImageSelector(activity(), recorder,
				"Pick", 1, 1, true);
		assertEquals("Pick(0/1)", title(selector));
		assertEquals(View.INVISIBLE, confirmButton(selector).getVisibility());
		waitForCells(selector, 4);
		// Cell 1 is shot, the second newest.
		tap(cell(selector, 1));
		assertEquals(Arrays.asList(url(shot)), recorder.selections);
		assertFalse(recorder.showingWhenReported);
		assertFalse(selector.isShowing());
	}

	@Test
	public void multipleChoiceTogglesMarksAndConfirmsTheSelections() throws Exception {
		final ExampleActivity activity = example();
		final ImageSelector selector = activity.selector;
		waitForCells(selector, 4);
		assertNotEquals(MARK_SELECTED, markColour(cell(selector, 0)));
		tap(cell(selector, 0));
		assertEquals("Select images(1/9)", title(selector));
		assertEquals(MARK_SELECTED, markColour(cell(selector, 0)));
		// Tapping cell 3 twice selects and then deselects it, which leaves rotated and gif and a
		// count of 2.
		tap(cell(selector, 2));
		tap(cell(selector, 3));
		tap(cell(selector, 3));
		assertEquals("Select images(2/9)", title(selector));
		assertNotEquals(MARK_SELECTED, markColour(cell(selector, 3)));

		tap(confirmButton(selector));
		// Cells 0 and 2, joined with a newline by ExampleActivity's callback.
		assertEquals(url(rotated) + "\n" + url(gif), activity.chosen.getText().toString());
		assertFalse(selector.isShowing());
	}

	@Test
	public void confirmToastsAndStaysOpenOutsideTheLimits() throws Exception {
		final Recorder recorder = new Recorder();
		final ImageSelector limited = recorder.selector = new ImageSelector(activity(), recorder,
				"Pick", 2, 3, true);
		waitForCells(limited, 4);
		tap(cell(limited, 0));
		tap(confirmButton(limited));
		// One image is under the minimum, so confirm shows the title text as a toast instead of
		// reporting.
		assertEquals("Pick(1/3)", ShadowToast.getTextOfLatestToast());
		for (int i = 1; i < 4; i++)
			tap(cell(limited, i));
		tap(confirmButton(limited));
		// Taps can go past the maximum, here to 4; only confirming is refused.
		assertEquals("Pick(4/3)", ShadowToast.getTextOfLatestToast());
		assertTrue(limited.isShowing());
		// The callback never ran.
		assertNull(recorder.selections);

		// max < min: no upper limit.
		final ImageSelector unlimited = recorder.selector = new ImageSelector(activity(),
				recorder, "All", 2, 0, true);
		assertEquals("All(0)", title(unlimited));
		waitForCells(unlimited, 4);
		for (int i = 0; i < 4; i++)
			tap(cell(unlimited, i));
		assertEquals("All(4)", title(unlimited));
		tap(confirmButton(unlimited));
		assertEquals(4, recorder.selections.size());
		assertFalse(unlimited.isShowing());
	}

	private static ArrayList<ImageSelector.LayoutListLine> openFolders(ImageSelector selector)
			throws Exception {
		// The folder list comes up later, so the test waits for its dialog before reading the
		// rows.
		tap(folderButton(selector));
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ImageSelector.ImageFolders
				&& ShadowDialog.getLatestDialog().isShowing());
		final ArrayList<ImageSelector.LayoutListLine> rows = find(
				ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				ImageSelector.LayoutListLine.class);
		// Rows have no size until the dialog's window lays them out, and tap aims at their centre.
		waitUntil(() -> rows.get(0).getWidth() > 0);
		return rows;
	}

	@Test
	public void folderFilterShowsOneFolderThenAllAgain() throws Exception {
		final ExampleActivity activity = example();
		final ImageSelector selector = activity.selector;
		waitForCells(selector, 4);
		final String all = folderButton(selector).getText().toString();

		ArrayList<ImageSelector.LayoutListLine> rows = openFolders(selector);
		final ArrayList<String> labels = new ArrayList<String>();
		for (ImageSelector.LayoutListLine row : rows)
			labels.add(row.valueView.getText().toString());
		// The two Camera folders share one entry; names follow the Chinese collator, not case.
		assertEquals(Arrays.asList(all + "(4)", "album(1)", "Camera(2)", "Screenshots(1)"), labels);

		// Row 2 is Camera, the shared entry for rotated and old.
		tap(rows.get(2));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Camera", folderButton(selector).getText().toString());
		// Only Camera's two images remain, newest first: rotated, then old.
		waitForCells(selector, 2);
		tap(cell(selector, 0));
		tap(cell(selector, 1));

		rows = openFolders(selector);
		// Row 0 lists all images again, and the two selections made in Camera are kept across the
		// switch.
		tap(rows.get(0));
		assertEquals(all, folderButton(selector).getText().toString());
		waitForCells(selector, 4);
		tap(confirmButton(selector));
		assertEquals(url(rotated) + "\n" + url(old), activity.chosen.getText().toString());
	}

	@Test
	public void closeButtonClosesCancelsAndClosesTheCursor() throws Exception {
		final ExampleActivity activity = example();
		final ImageSelector selector = activity.selector;
		waitForCells(selector, 4);
		// The cursor is private, so it is read by reflection to check that closing the picker
		// closes it.
		final Field field = ImageSelector.class.getDeclaredField("cursor");
		field.setAccessible(true);
		final Cursor cursor = (Cursor) field.get(selector);
		assertEquals(View.VISIBLE, selector.frame.titleLayout.back.getVisibility());

		// Closed while the folder button's worker parses the folders.
		tap(folderButton(selector));
		// The close button cancels: the dialog goes away and onCancel finishes the activity.
		tap(selector.frame.titleLayout.back);
		assertFalse(selector.isShowing());
		assertTrue(activity.isFinishing());
		waitUntil(cursor::isClosed);
		// The sleep and idle let the folder worker finish; its dialog must still not appear once
		// the picker has closed.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ImageSelector.ImageFolders);
	}

	@Test
	public void keysCancelOnlyWhenCancelableAndMenuAndSearchAreSwallowed() throws Exception {
		final ExampleActivity activity = example();
		// Menu and search are consumed and leave the picker open; back then cancels it.
		assertTrue(press(activity.selector, KeyEvent.KEYCODE_MENU));
		assertTrue(press(activity.selector, KeyEvent.KEYCODE_SEARCH));
		assertTrue(activity.selector.isShowing());
		assertTrue(press(activity.selector, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.selector.isShowing());
		assertTrue(activity.isFinishing());

		final boolean[] cancelled = { false };
		// Not cancelable: the close button is gone, and back is consumed without dismissing the
		// dialog or calling onCancel. A null callback is accepted because nothing gets reported
		// here.
		final ImageSelector fixed = new ImageSelector(activity(), null, "Pick", 1, 9, false);
		fixed.onCancel = () -> cancelled[0] = true;
		assertEquals(View.GONE, fixed.frame.titleLayout.back.getVisibility());
		assertTrue(press(fixed, KeyEvent.KEYCODE_BACK));
		assertTrue(fixed.isShowing());
		assertFalse(cancelled[0]);
	}
}
