package torsalor.fileSelector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lint's draw-allocation check is silenced because the onDraw overrides below create Rect objects
 * on every draw.
 */
@SuppressLint("DrawAllocation")
public class ImageSelector extends Dialog {

	/**
	 * Treated as an Activity throughout: the constructor, loadImage, refresh and setEmergingImage
	 * cast it to call setRequestedOrientation and runOnUiThread, so any other Context fails with a
	 * ClassCastException.
	 */
	public final Context context;
	public final UpDialogLayout frame;
	private final GridView grid;

	/**
	 * Counts and binds cells from the cursor while files is null, and from files otherwise.
	 */
	private final BaseAdapter adapter;
	private final TextButton folderButton;

	/**
	 * refresh queries URI_MEDIA_IMAGE, which yields the rows that every grid cell and folder is
	 * built from.
	 */
	public static final String URI_MEDIA_IMAGE = "content://media/external/images/media";
	public static final String URI_MEDIA_AUDIO = "content://media/external/audio/media";
	public static final String URI_MEDIA_VIDEO = "content://media/external/video/media";

	private Map<String, SoftReference<Drawable>> imageCache;

	/**
	 * Every size passed to scale is written for this density, so scale(40) is 40 px on a 1.5
	 * screen.
	 */
	public static final float DEFAULT_SCREENDENSITY = 1.5F;
	/**
	 * These statics are shared by all instances and overwritten by each constructor. The defaults
	 * apply to any scale call made before the first constructor runs.
	 */
	public static float SCREEN_DENSITY = DEFAULT_SCREENDENSITY;
	public static int SCREEN_WIDTH = 640;
	public static int SCREEN_HEIGHT = 960;

	/**
	 * Run by onKeyDown on the back key. When the dialog is not cancelable this is an empty
	 * runnable, so back does nothing.
	 */
	private Runnable dismissRunnable = null;
	/**
	 * Holds columns _ID (index 0) and DATA (index 1), newest _ID first. refresh writes it on a
	 * worker thread, getView and parseFolder move it, and the dismiss listener closes it.
	 */
	private Cursor cursor = null;
	private final ArrayList<String> selections = new ArrayList<String>();

	/**
	 * The scroll state before the latest change. Together with stat, it lets the listener detect
	 * the moment a fling ends.
	 */
	private int preStat = 0;
	private int stat = 0;
	private final HashMap<String, ArrayList<String>> folders = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Null means the grid shows the whole cursor. Otherwise it is one list from folders, chosen in
	 * showFolder.
	 */
	private ArrayList<String> files = null;

	public static abstract class OnFilesSelected {
		public abstract void run(ArrayList<String> selections);
	}

	/**
	 * Run after dismiss when a cancelable dialog is closed by the back key or the title's back
	 * button.
	 */
	public Runnable onCancel = null;

	/**
	 * min and max bound the selection count, and max < min means there is no upper bound. min ==
	 * max == 1 switches to single choice: a tap selects and closes, and the confirm button is
	 * hidden. The constructor shows the dialog itself and loads the images 150 ms later.
	 */
	public ImageSelector(final Context context,
			final OnFilesSelected onFilesSelected, final String title,
			final int min, final int max, boolean cancelable) {
		super(context, android.R.style.Theme_Panel);
		this.context = context;

		((Activity) context).setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		try {
			final DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();
			SCREEN_DENSITY = displayMetrics.density;
			// Width takes the smaller dimension and height the larger, so grid sizes are computed
			// for portrait whatever the current orientation reports.
			SCREEN_WIDTH = Math.min(displayMetrics.widthPixels,
					displayMetrics.heightPixels);
			SCREEN_HEIGHT = Math.max(displayMetrics.widthPixels,
					displayMetrics.heightPixels);
		} catch (Error error) {
		} catch (Exception e) {
		}

		frame = new UpDialogLayout(context);
		// This plain dismiss is replaced further down when the dialog is cancelable. When it is
		// not, the back button is hidden.
		frame.titleLayout.setBack(new Runnable() {
			public void run() {
				dismiss();
			}
		});
		// Decode threads fill the cache while the UI thread reads it.
		imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

		// With title "Pick" and max 9 the title reads "Pick(0/9)". When max < min it reads
		// "Pick(0)", since there is no upper bound to show.
		if (max >= min) {
			frame.title.setText(title + "(0/" + max + ")");
		} else {
			frame.title.setText(title + "(0)");
		}

		// Three square cells share the width minus a scaled 40 px margin. At 720 px and density
		// 2.0, scale(40) is 53, so each cell is (720 - 53) / 3 = 222 px.
		final int itemSize = (SCREEN_WIDTH - scale(40)) / 3;

		grid = new GridView(context);
		grid.setBackgroundColor(0xffffffff);
		grid.setCacheColorHint(0);
		grid.setFadingEdgeLength(0);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setNumColumns(3);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			// During a fling getView only sets a placeholder. When the state leaves FLING,
			// notifyDataSetChanged rebinds the visible cells so they load real thumbnails.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				preStat = stat;
				stat = scrollState;
				if (preStat == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					adapter.notifyDataSetChanged();
			}
		});

		adapter = new BaseAdapter() {
			// Before refresh has set the cursor the count is 0. Any exception while counting also
			// yields 0, so an empty grid is shown.
			public int getCount() {
				int result = 0;
				try {
					if (files == null) {
						result = (cursor == null ? 0 : cursor.getCount());
					} else {
						result = files.size();
					}
				} catch (Exception e) {
				}
				return result;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Cells are created only when none is recycled. The single-choice flag is fixed at
				// creation, which holds because every cell in one dialog shares it.
				if (convertView == null)
					convertView = new ImageSelectorView(context, itemSize,
							(min == 1 && max == 1));

				try {
					String url = null;
					if (files == null) {
						// parseFolder moves the same cursor on a worker thread, under the same lock.
						synchronized (ImageSelector.this) {
							if (cursor == null)
								return convertView;
							// A position past the cursor's end returns the recycled cell as it
							// was, without rebinding it.
							if (position > cursor.getCount() - 1)
								return convertView;
							cursor.moveToPosition(position);
							url = "file://" + cursor.getString(1);
						}
					} else {
						// Folder lists store bare paths, so the prefix is added here to match the
						// keys used in selections and imageCache.
						url = "file://" + files.get(position);
					}

					final ImageSelectorView itemView = ((ImageSelectorView) convertView);

					// Only stores the flag read by the cell's onDraw. The check mark changes when
					// the cell next draws.
					itemView.setSelected(selections.contains(url));
					// Whichever branch below shows the image, the tag names the path bound last, so
					// a decode still running for an earlier path leaves the cell alone.
					itemView.image.setTag(url);

					final String selection = url;
					itemView.setRunnable(new Runnable() {
						public void run() {
							// Single choice replaces any earlier pick, dismisses (which closes the
							// cursor) and then reports. Multi-choice toggles membership, rewrites
							// the count in the title and redraws the cell so its mark updates.
							if (min == 1 && max == 1) {
								selections.clear();
								selections.add(selection);
								dismiss();
								if (onFilesSelected != null)
									onFilesSelected.run(selections);
							} else {
								if (selections.contains(selection)) {
									selections.remove(selection);
									itemView.setSelected(false);
								} else {
									selections.add(selection);
									itemView.setSelected(true);
								}
								if (max >= min) {
									frame.title
											.setText(title + "("
													+ selections.size() + "/"
													+ max + ")");
								} else {
									frame.title.setText(title + "("
											+ selections.size() + ")");
								}
								itemView.image.postInvalidate();
							}
						}
					}, new OnMotionEvent() {
						public void run(MotionEvent event) {
						}
					});

					// Nothing is decoded while flinging, so a fast scroll does not start one
					// thread per passing cell. The scroll listener rebinds the cells once the
					// fling stops.
					if (stat == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						itemView.image.setImageDrawable(getAssetDrawable(
								context, "file_waiting.png"));
					} else if (imageCache.containsKey(url)) {
						final SoftReference<Drawable> softReference = imageCache
								.get(url);
						// A cache entry can outlive its bitmap. When the soft reference has been
						// cleared, the entry is removed and the image is decoded again.
						final Drawable drawable = softReference.get();
						if (drawable != null) {
							setEmergingImage(itemView.image, drawable);
						} else {
							imageCache.remove(url);
							loadImage(itemView.image, url);
						}
					} else {
						loadImage(itemView.image, url);
					}
				} catch (Exception e) {
					Toast.makeText(context, e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
				} catch (Error e) {
					Toast.makeText(context, e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
				}
				return convertView;
			}
		};
		grid.setAdapter(adapter);

		frame.content.setBackgroundColor(0xffffffff);
		frame.content.addView(grid);

		folderButton = new TextButton(context, "\u022b\ufffd\ufffd", 15 /* SP */,
				0xff000000, 0xffcccccc, 0xffcccccc, new Runnable() {
					// The first tap parses folders on a worker thread and opens the list
					// afterwards. Later taps reuse the parsed map until refresh empties it again.
					public void run() {
						if (folderNames.size() == 0) {
							(new Thread() {
								public void run() {
									parseFolder();
									((Activity) context)
											.runOnUiThread(new Runnable() {
												public void run() {
													// A dismiss during the parse has closed the
													// cursor that showFolder counts.
													if (isShowing())
														showFolder();
												}
											});
								}
							}).start();
						} else {
							showFolder();
						}
					}
				});
		folderButton.setMaxWidth(scale(200));
		// Ellipsizing is applied only above SDK level 10, so a long folder name on older releases
		// is cut without an ellipsis.
		if (Build.VERSION.SDK_INT > 10) {
			folderButton.setEllipsize(TruncateAt.END);
		}
		folderButton.setPadding(scale(15), 0, scale(15), 0);

		final ResourceButton confirm = new ResourceButton(context,
				new ResourceButton.ButtonResource("button_ok.png",
						"button_ok_pressed.png"), new Runnable() {
					public void run() {
						// With min 1 and max 9, confirming with 0 or 10 picks shows the current
						// title, such as "Pick(0/9)", as a toast and keeps the dialog open. When
						// max < min only the lower bound is checked.
						if (selections.size() < min
								|| (max >= min && selections.size() > max)) {
							Toast.makeText(context,
									frame.title.getText().toString(),
									Toast.LENGTH_LONG).show();
						} else {
							if (onFilesSelected != null)
								onFilesSelected.run(selections);
							dismiss();
						}
					}
				});
		// INVISIBLE rather than GONE keeps the confirm button's space, so the folder button stays
		// where it is in both modes.
		if (min == 1 && max == 1)
			confirm.setVisibility(View.INVISIBLE);

		final LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setBackgroundColor(0x00000000);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
		buttonLayout.setPadding(scale(10), scale(10), scale(10), scale(10));
		buttonLayout.addView(folderButton,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonLayout.addView(new LineVertical(context, 0xff888888,
				scale(1 /* DP */)), new LinearLayout.LayoutParams(
				scale(1 /* DP */), scale(42 /* DP */)));
		// The weighted spacer takes all spare width, pushing the confirm button to the right end
		// of the row.
		buttonLayout.addView(new Blank(context, LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));
		buttonLayout.addView(confirm, new LinearLayout.LayoutParams(scale(150),
				scale(50)));

		frame.buttons.setBackgroundColor(0xffcccccc);
		frame.buttons.setOrientation(LinearLayout.VERTICAL);
		frame.buttons.addView(new Line(context));
		frame.buttons.addView(buttonLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// The lock makes the close wait for any getView or parseFolder that is moving the
				// cursor. It closes the cursor when one exists, and refresh covers a cursor that
				// arrives later.
				synchronized (ImageSelector.this) {
					if (cursor != null)
						cursor.close();
				}
				System.gc();
			}
		});

		// With a non-cancelable dialog, the back key runs an empty action and the title's back
		// button is hidden, so only confirm or a single-choice tap closes it.
		if (!cancelable) {
			dismissRunnable = new Runnable() {
				public void run() {
				}
			};
			frame.titleLayout.back.setVisibility(View.GONE);
		} else {
			frame.titleLayout.setBack(new Runnable() {
				public void run() {
					dismiss();
					if (onCancel != null)
						onCancel.run();
				}
			});
			dismissRunnable = new Runnable() {
				public void run() {
					dismiss();
					if (onCancel != null)
						onCancel.run();
				}
			};
		}

		final Window window = this.getWindow();
		// Window features must be requested before setContentView. The window size and animation
		// are applied after show so they replace the theme's values.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(frame);
		this.show();

		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 1.0F;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				refresh();
			}
		}, 150);
	}

	// Converts a size given for a 1.5 density screen to the current density.
	public static int scale(float size) {
		// Truncates toward zero. At density 3.0, scale(40) = (3.0 / 1.5) * 40 = 80 px, and at 1.5
		// it stays 40.
		return (int) ((SCREEN_DENSITY / DEFAULT_SCREENDENSITY) * size);
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back is always consumed and routed through dismissRunnable. Menu and search are
		// swallowed, and every other key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dismissRunnable != null) {
				dismissRunnable.run();
			} else {
				dismiss();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each call starts its own thread, which decodes the image to fit 240 px, applies EXIF
	 * rotation, centre-crops to a 240 x 240 thumbnail, caches it and posts a fade-in. Errors,
	 * including out-of-memory, are swallowed and leave the cell's previous image.
	 */
	private void loadImage(final ImageView view, final String path) {
		if (path == null) return;
		// The tag records the path this ImageView was last bound to. Recycled cells are rebound to
		// other paths, so the worker skips decoding when the tag no longer matches at the moment
		// it starts, and drops the image when the tag no longer matches once it is decoded.
		view.setTag(path);
		(new Thread() {
			public void run() {
				if (path.equals(view.getTag())) {
					try {
						final Bitmap thumb = getThumbBitmap(createBitmapByOrientation(path, 240), 240, true);
						final Drawable drawable = new BitmapDrawable(thumb);
						imageCache.put(path, new SoftReference<Drawable>(
								drawable));
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								if (path.equals(view.getTag()))
									setEmergingImage(view, drawable);
							}
						});
					} catch (Error error) {
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}
	
	/**
	 * The query runs off the UI thread, then the worker rebinds the grid on the UI thread.
	 */
	private void refresh() {
		(new Thread() {
			public void run() {
				cursor = context.getContentResolver()
						.query(Uri.parse(URI_MEDIA_IMAGE),
								new String[] { MediaStore.Images.Media._ID,
										MediaStore.Images.Media.DATA },
								null, null, MediaStore.Images.Media._ID
										+ " desc");
				// After a dismiss during the query, the dismiss listener may have found no cursor to
				// close.
				synchronized (ImageSelector.this) {
					if (cursor != null && !isShowing())
						cursor.close();
				}
				// Emptying the folder data marks it stale, so the next folder-button tap parses it
				// again from the cursor.
				folders.clear();
				folderNames.clear();
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	private void showFolder() {
		// The popup sits above the button bar, using its current height as the offset. The
		// callback passes null for the all-images row, or a folder name, to choose what the grid
		// shows.
		new ImageFolders(context, cursor == null ? 0 : cursor.getCount(),
				folderNames, folders, new StringRunnable() {
					public void run(final String s) {
						if (s == null) {
							files = null;
							folderButton.setText("\u022b\ufffd\ufffd");
						} else {
							files = folders.get(s);
							folderButton.setText(s);
						}
						adapter.notifyDataSetChanged();
						(new Handler()).postDelayed(new Runnable() {
							public void run() {
								grid.setSelection(0);
							}
						}, 150);
					}
				}, frame.buttons.getHeight());
	}

	// Runs on a worker thread. The lock keeps the adapter from moving the cursor meanwhile and the
	// dismiss listener from closing it.
	private synchronized void parseFolder() {
		// Returns with no folders when the cursor is missing or already closed, so the popup then
		// lists only the all-images row.
		if (cursor == null || cursor.isClosed())
			return;
		folders.clear();
		folderNames.clear();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			final String file = cursor.getString(1);
			// "/storage/emulated/0/DCIM/Camera/a.jpg" splits into segments ending "Camera",
			// "a.jpg", so the folder is "Camera". Grouping uses the directory's own name alone, so
			// "/a/Camera" and "/b/Camera" share one entry.
			final String[] t = file.split("\\/");
			final String folderName = t[t.length - 2];
			ArrayList<String> folder = null;
			if (folders.containsKey(folderName)) {
				folder = folders.get(folderName);
			} else {
				folder = new ArrayList<String>();
				folders.put(folderName, folder);
				folderNames.add(folderName);
			}
			folder.add(file);
		}
		// Names are ordered by a Collator for Locale.CHINESE. Paths inside each folder keep the
		// cursor's newest-first order.
		Collections.sort(folderNames, Collator.getInstance(Locale.CHINESE));
	}

	/**
	 * Uses a 300 ms fade.
	 */
	public static void setEmergingImage(ImageView view, Drawable drawable) {
		setEmergingImage(view, drawable, 300);
	}

	/**
	 * Builds a two-layer TransitionDrawable from the current image to the new one. It fades over
	 * interval only when the view holds a plain drawable, such as the fling placeholder. With no
	 * image, the placeholder is the first layer, and a previous transition contributes its last
	 * layer so transitions never nest. In both of those cases the duration is 0, so the new image
	 * appears at once.
	 */
	public static void setEmergingImage(final ImageView view, Drawable drawable,
			final int interval) {
		try {
			final Context context = view.getContext();
			final TransitionDrawable tDrawable;
			final Drawable preDrawable;
			final Drawable[] drawables = new Drawable[2];
			final Drawable originalDrawable = view.getDrawable();
			final int beginInterval;
			if (originalDrawable == null) {
				preDrawable = getAssetDrawable(context, "file_waiting.png");
				beginInterval = 0;
			} else if (originalDrawable instanceof TransitionDrawable) {
				preDrawable = ((TransitionDrawable) originalDrawable)
						.getDrawable(((TransitionDrawable) originalDrawable)
								.getNumberOfLayers() - 1);
				beginInterval = 0;
			} else {
				preDrawable = originalDrawable;
				beginInterval = interval;
			}
			drawables[0] = preDrawable;
			drawables[1] = drawable;
			tDrawable = new TransitionDrawable(drawables);
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					try {
						view.setImageDrawable(tDrawable);
						tDrawable.startTransition(beginInterval);
					} catch (Error error) {
					} catch (Exception e) {
					}
				}
			});
		} catch (Error error) {
		} catch (Exception e) {
		}
	}

	/**
	 * Opens and decodes the asset on every call, with no caching. If the asset cannot be opened or
	 * decoded, a grey ColorDrawable is returned instead of null.
	 */
	public static Drawable getAssetDrawable(Context context, String uri) {
		Drawable drawable;
		try {
			InputStream is = context.getResources().getAssets().open(uri);
			drawable = Drawable.createFromResourceStream(
					context.getResources(), new TypedValue(), is, null);
			is.close();
		} catch (Exception e) {
			drawable = new ColorDrawable(0xffcccccc);
		}
		return drawable;
	}

	/**
	 * Produces a bounds x bounds square.
	 */
	public static Bitmap getThumbBitmap(Bitmap bmp, int bounds,
			boolean recycleWhenReturn) {
		return getThumbBitmap(bmp, bounds, bounds, recycleWhenReturn);
	}

	public static Bitmap createBitmapByOrientation(String path, int bounds) {
		if (path == null)
			return null;
		Bitmap bitmap = getBoundedBitmap(path, bounds);
		if (bitmap == null)
			return null;
		final int orientation = getJpegOrientation(path);
		if (orientation != 0) {
			final Bitmap rotated = createRotate(bitmap, orientation);
			if (rotated != null) {
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		return bitmap;
	}

	private static Bitmap createRotate(Bitmap bmp, float degrees) {
		if (bmp == null)
			return null;
		final Matrix matrix = new Matrix();
		// Bitmap.createBitmap with a matrix returns a new bitmap containing the rotated image. For
		// 90 or 270 degrees, width and height swap.
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				matrix, false);
	}

	private static Bitmap getBoundedBitmap(String photoPath, int bounds) {
		if (photoPath == null)
			return null;
		Bitmap bitmap = null;
		photoPath = Uri.parse(photoPath).getPath();
		if (bounds > 0) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the image's size. inSampleSize then makes the second
				// decode skip pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoPath, options);
				options.inJustDecodeBounds = false;

				final float ratio_H = (float) options.outHeight
						/ (float) bounds;
				final float ratio_W = (float) options.outWidth / (float) bounds;
				// A 4000 x 3000 photo with bounds 240 gives ratios 12.5 and 16.7, so the requested
				// sample size is 17. The decoder may round that down to a power of two, 16, giving
				// about 250 x 187.
				options.inSampleSize = Math.max(1,
						Math.round(Math.max(ratio_H, ratio_W)));

				bitmap = BitmapFactory.decodeFile(photoPath, options);
			} catch (Exception e) {
			}
		} else {
			// Bounds of zero or less decode at full size.
			bitmap = BitmapFactory.decodeFile(photoPath);
		}
		return bitmap;
	}

	private static int getJpegOrientation(final String photoPath) {
		int result = 0;
		// GIF files skip the EXIF lookup and get 0 degrees.
		if (isGif(photoPath)) {
			return result;
		}
		try {
			final ExifInterface exif = new ExifInterface(Uri.parse(photoPath).getPath());
			String valueString = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag counts as normal. Only the 90, 180 and 270 tags map to an
			// angle, so mirrored and unknown values give 0.
			if (valueString == null) {
				valueString = "1";
			}
			final int orientation = getInt(valueString, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				result = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				result = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				result = 270;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * An image button that swaps between asset images for its normal and pressed looks.
	 * View.setSelected serves as the pressed flag, and the runnable runs on a release inside the
	 * bounds that follows a press.
	 */
	public static class ResourceButton extends ImageView {

		public static class ButtonResource {
			public final String normal;
			public final String pressed;
			public final String disabled;

			public ButtonResource(String normal, String pressed) {
				this(normal, pressed, normal);
			}

			public ButtonResource(String normal, String pressed, String disabled) {
				this.normal = normal;
				this.pressed = pressed;
				this.disabled = disabled;
			}
		}

		ButtonResource br;

		public ResourceButton(final Context context, ButtonResource br,
				final Runnable runnable) {
			super(context);
			this.br = br;
			setBackgroundColor(0x00000000);
			setImageDrawable(getAssetDrawable(context, this.br.normal));
			final ResourceButton view = this;
			this.runnable = runnable;
			this.setClickable(true);
			this.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// A disabled button consumes every event. An enabled one returns false, so the
					// view's own click handling still sees the events.
					if (v.isEnabled()) {
						final int action = event.getAction();
						final float x = event.getX();
						final float y = event.getY();
						if (action == MotionEvent.ACTION_DOWN) {
							view.setImageDrawable(getAssetDrawable(context,
									view.br.pressed));
							view.setSelected(true);
						} else if (action == MotionEvent.ACTION_UP) {
							if (view.isSelected()) {
								view.setImageDrawable(getAssetDrawable(context,
										view.br.normal));
								view.setSelected(false);
								if (x > 0 && x < v.getWidth() && y > 0
										&& y < v.getHeight()
										&& view.runnable != null) {
									view.playSoundEffect(SoundEffectConstants.CLICK);
									view.runnable.run();
								}
							}
						} else if (action == MotionEvent.ACTION_MOVE) {
							// Sliding off the button restores the normal image and clears the
							// pressed flag, so the later release runs nothing.
							if (x < 0 || x > v.getWidth() || y < 0
									|| y > v.getHeight()) {
								view.setImageDrawable(getAssetDrawable(context,
										view.br.normal));
								view.setSelected(false);
							}
						} else if (action == MotionEvent.ACTION_CANCEL) {
							view.setImageDrawable(getAssetDrawable(context,
									view.br.normal));
							view.setSelected(false);
						}
						return false;
					} else {
						return true;
					}
				}
			});
			this.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Set by the constructor and read on each release, so reassigning it changes the action.
		 */
		Runnable runnable = null;
	}

	public static abstract class StringRunnable {
		public abstract void run(String s);
	}

	/**
	 * Parses integers with an optional "px" suffix in any case, ignoring surrounding spaces. For
	 * example " 12PX " gives 12, while null or "abc" gives def.
	 */
	public static int getInt(String s, int def) {
		int result = def;
		if (s != null) {
			try {
				result = Integer.parseInt(s.toLowerCase(Locale.getDefault())
						.trim().replaceAll("px", ""));
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Compares the file's first three bytes with "GIF", ignoring case. Any open or read failure
	 * reports false.
	 */
	private static boolean isGif(String photoPath) {
		boolean result = false;
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(new File(Uri.parse(photoPath).getPath())));
			byte[] b = new byte[3];
			bis.read(b);
			String s = new String(b);
			bis.close();
			result = s.equalsIgnoreCase("GIF");
		} catch (Exception e) {
		}
		return result;
	}

	// Crops the centre of bmp to the target aspect ratio and draws it scaled to w x h.
	private static Bitmap getThumbBitmap(Bitmap bmp, int w, int h,
			boolean recycleWhenReturn) {
		if (bmp == null)
			return null;
		// A 250 x 187 source with w = h = 240 gives scale max(0.96, 1.28) = 1.28. The crop is then
		// about 187 x 187, taken from x = 31 across the full height, so the short side fills the
		// target.
		int height = bmp.getHeight(), width = bmp.getWidth();
		float scale = Math.max((float) w / width, (float) h / height);
		int w2 = (int) (w / scale), h2 = (int) (h / scale);
		Rect src = new Rect((width - w2) / 2, (height - h2) / 2, (width + w2)
				/ 2, (height + h2) / 2);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap thumb = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		canvas.drawColor(0xff000000);
		canvas.drawBitmap(bmp, src, new Rect(0, 0, w, h), paint);
		// loadImage passes true, so the decoded full bitmap is freed once the thumbnail exists.
		// Callers passing true must not use bmp afterwards.
		if (recycleWhenReturn)
			bmp.recycle();
		return thumb;
	}

	public static abstract class OnMotionEvent {
		public abstract void run(MotionEvent event);
	}

	/**
	 * A press is a touch that went down and has not left the view or been cancelled. A release
	 * while pressed clicks. The pressed colour appears only if the press lasts 60 ms, and a press
	 * held 500 ms vibrates and fires onLongPress. onTouch returns false, so other handling still
	 * sees the events.
	 */
	public static class TouchListener implements View.OnTouchListener {

		public int pressedBg = 0xffcccccc, normalBg = 0x00000000;

		public TouchListener setBg(int normalBg, int pressedBg) {
			this.normalBg = normalBg;
			this.pressedBg = pressedBg;
			return this;
		}

		public TouchListener(View view, Runnable click, OnMotionEvent longPress) {
			this.context = view.getContext();
			this.view = view;
			this.onClick = click;
			this.onLongPress = longPress;
			this.view.setClickable(true);
		}

		/**
		 * Cleared by finish. Both delayed runnables check it, so an early release or slide-off
		 * cancels the pending colour change and long press.
		 */
		boolean pressed = false;
		final OnMotionEvent onLongPress;
		final View view;
		final Context context;
		private final Runnable onClick;

		public boolean onTouch(final View v, final MotionEvent event) {
			final int action = event.getAction();
			final float x = event.getX();
			final float y = event.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				start(event);
			} else if (action == MotionEvent.ACTION_UP) {
				if (onClick != null && pressed && inView(x, y)) {
					view.playSoundEffect(SoundEffectConstants.CLICK);
					onClick.run();
				}
				finish();
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (!inView(x, y)) {
					finish();
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				finish();
			}
			return false;
		}

		private boolean inView(float x, float y) {
			return x > 0 && x < view.getWidth() && y > 0
					&& y < view.getHeight();
		}

		private void start(final MotionEvent event) {
			pressed = true;
			(new Handler()).postDelayed(new Runnable() {
				public void run() {
					if (pressed) {
						view.setBackgroundColor(pressedBg);
					}
				}
			}, 60);
			if (onLongPress != null) {
				(new Handler()).postDelayed(new Runnable() {
					public void run() {
						if (pressed) {
							Vibrator vibrator = (Vibrator) context
									.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(25);
							// finish runs right after the long press, so the following ACTION_UP
							// sees pressed false and no click fires.
							onLongPress.run(event);
							finish();
						}
					}
				}, 500);
			}
		}

		final void finish() {
			pressed = false;
			this.view.setBackgroundColor(normalBg);
		}
	}

	/**
	 * A bar holding back, title and progress at child indexes 0, 1 and 2. addButton inserts at
	 * index 3, so each new button sits just after the progress slot and pushes earlier ones right.
	 */
	public static class TitleLayout extends LinearLayout {

		/**
		 * Computed from SCREEN_DENSITY when the bar is built, so bars built before ImageSelector's
		 * constructor use the default density.
		 */
		private final int padding = scale(12);
		private final int size = scale(72);
		public final ImageFrameButton back;
		public final TextView title;
		public final FrameLayout progress;
		/**
		 * Read on each back tap, so setBack can replace the action at any time.
		 */
		Runnable onBack = null;

		public TitleLayout(Context context) {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(0xff000000);

			back = new ImageFrameButton(context, getAssetDrawable(context,
					"menu_close.png"), new Runnable() {
				public void run() {
					if (onBack != null)
						onBack.run();
				}
			});
			back.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			back.normalColor = 0xff000000;
			back.pressedColor = 0xff444444;
			back.setPadding(padding, padding, scale(8), padding);
			this.addView(back, new LinearLayout.LayoutParams(size, size));

			title = new TextView(context);
			title.setBackgroundColor(0x00000000);
			title.setGravity(Gravity.LEFT);
			title.setTextSize(16 /* SP */);
			title.setTextColor(0xffffffff);
			title.setSingleLine(true);
			title.setEllipsize(TruncateAt.END);
			final int titlePadding = scale(5 /* DP */);
			title.setPadding(titlePadding, titlePadding, titlePadding,
					titlePadding);
			this.addView(title, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			progress = new FrameLayout(context);
			final int progresspadding = scale(22 /* DP */);
			progress.setPadding(progresspadding, progresspadding,
					progresspadding, progresspadding);
			progress.addView(new ProgressBar(context),
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
			progress.setVisibility(View.GONE);
			this.addView(progress, new LinearLayout.LayoutParams(size, size));

			this.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, size));
		}

		public void addButton(Drawable res, Runnable runnable) {
			final ImageFrameButton button = new ImageFrameButton(getContext(),
					res, runnable);
			button.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.normalColor = 0xff000000;
			button.pressedColor = 0xff444444;
			button.setPadding(padding, padding, padding, padding);
			this.addView(button, 3, new LinearLayout.LayoutParams(size, size));
		}

		public void setBack(Runnable runnable) {
			this.onBack = runnable;
		}
	}

	/**
	 * Stacks the title bar, a content area weighted to take all spare height, and a button row.
	 * title refers to the bar's own TextView.
	 */
	public static class UpDialogLayout extends FrameLayout {

		public final TitleLayout titleLayout;
		public final TextView title;
		public final LinearLayout content;
		public final LinearLayout buttons;

		public UpDialogLayout(Context context) {
			super(context);
			this.setBackgroundColor(0xffffffff);

			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(0x00000000);
			layout.setOrientation(LinearLayout.VERTICAL);

			titleLayout = new TitleLayout(context);
			title = titleLayout.title;
			layout.addView(titleLayout);

			final FrameLayout frame = new FrameLayout(context);
			frame.setBackgroundColor(0x00000000);
			content = new LinearLayout(context);
			content.setBackgroundColor(0x00000000);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT | Gravity.TOP);
			frame.addView(content, new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			layout.addView(frame, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));

			buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER);
			buttons.setBackgroundColor(0x00000000);
			layout.addView(buttons, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			this.addView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * A grid cell holding a square, centre-cropped image. In multi-choice mode, onDraw adds the
	 * check icon (when selected) or its dimmed form in the top-right corner.
	 */
	public static class ImageSelectorView extends FrameLayout {
		public final ImageView image;

		public ImageSelectorView(Context context, int size, boolean isSingleChoice) {
			super(context);
			this.setBackgroundColor(0);

			// At density 1.5 the icon is 36 px with 9 px padding, drawn from (width - 45, 9) to
			// (width - 9, 45).
			int iconSize = scale(36);
			int iconPadding = iconSize / 4;
			final Bitmap icon;
			final Bitmap iconDark;
			if (!isSingleChoice) {
				final Drawable iconDrawable = getAssetDrawable(context,
						"button_confirm.png");
				final Drawable iconDarkDrawable = getAssetDrawable(context,
						"button_confirm_disabled.png");
				Bitmap iconTmp = null;
				Bitmap iconDarkTmp = null;
				// If an asset is missing, getAssetDrawable returns a ColorDrawable and the cast
				// throws. Both icons then stay null and no mark is drawn.
				try {
					iconTmp = ((BitmapDrawable) iconDrawable).getBitmap();
					iconDarkTmp = ((BitmapDrawable) iconDarkDrawable).getBitmap();
				} catch (Exception e) {
				}
				icon = iconTmp;
				iconDark = iconDarkTmp;
			} else {
				icon = null;
				iconDark = null;
			}

			image = new ImageView(context) {
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					if (!isSingleChoice && icon != null) {
						try {
							if (iconDark != null) {
								canvas.drawBitmap(
										selected ? icon : iconDark,
										new Rect(0, 0, icon.getWidth(),
												icon.getHeight()),
										new Rect(getWidth() - iconSize - iconPadding, iconPadding,
												getWidth() - iconPadding, iconPadding + iconSize),
										null);
							}
						} catch (Exception e) {
						}
					}
				}
			};
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.setPadding(scale(5), scale(5), scale(5), scale(5));
			this.addView(image, size, size);
		}

		boolean selected = false;

		/**
		 * Does not call super, so View's own selected state is unchanged. Only the flag read by
		 * onDraw changes.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * getView calls this on every bind, replacing the listener so the click acts on the path
		 * just bound.
		 */
		public void setRunnable(final Runnable click,
				final OnMotionEvent longPress) {
			this.setOnTouchListener(new TouchListener(this, click, longPress)
					.setBg(0, 0xffcccccc));
		}
	}

	/**
	 * Weighted layout params are used only when weight is positive.
	 */
	public static class Blank extends FrameLayout {
		public Blank(Context context, int width, int height, int weight) {
			super(context);
			this.setBackgroundColor(0x00000000);
			if (weight > 0) {
				this.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
			} else {
				this.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			}
		}
	}

	/**
	 * A full-width horizontal rule, size px tall, light grey and 1 px by default.
	 */
	public static class Line extends FrameLayout {
		public Line(Context context) {
			this(context, 0xffcccccc);
		}

		public Line(Context context, int color) {
			this(context, color, 1);
		}

		public Line(Context context, int color, int size) {
			super(context);
			this.setBackgroundColor(color);
			this.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, size));
		}
	}

	/**
	 * A full-height vertical rule, size px wide, light grey and 1 px by default.
	 */
	public static class LineVertical extends FrameLayout {
		public LineVertical(Context context) {
			this(context, 0xffcccccc);
		}

		public LineVertical(Context context, int color) {
			this(context, color, 1);
		}

		public LineVertical(Context context, int color, int size) {
			super(context);
			this.setBackgroundColor(color);
			this.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Padding equals the stroke width, so children are inset and do not cover the outline drawn in
	 * onDraw.
	 */
	public static class Border extends LinearLayout {
		public final Paint paint = new Paint();

		public Border(Context context, int borderColor) {
			this(context, borderColor, 2);
		}

		public Border(Context context, int borderColor, int borderWidth) {
			super(context);
			paint.setColor(borderColor);
			paint.setStrokeWidth(borderWidth);
			paint.setStyle(Paint.Style.STROKE);
			this.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), paint);
		}
	}

	/**
	 * A popup list with an all-images row showing total, then one row per folder with its path
	 * count. A tap dismisses the popup and reports null or the folder name. More than 8 folders
	 * caps the height at scale(570). It is anchored bottom-left and raised by buttonHeight above
	 * the button bar.
	 */
	public static class ImageFolders extends Dialog {
		public ImageFolders(Context context, int total,
				ArrayList<String> folderNames,
				HashMap<String, ArrayList<String>> folders,
				final StringRunnable onClick, int buttonHeight) {
			super(context, android.R.style.Theme_Panel);

			final LinearLayout layout = new Border(context, 0xff444444);
			layout.setBackgroundColor(0xffffffff);

			final LinearLayout inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setBackgroundColor(0x00000000);

			final LayoutListLine all = new LayoutListLine(context, null,
					"\u022b\ufffd\ufffd" + "(" + total + ")", getAssetDrawable(context,
							"next.png"), new Runnable() {
						public void run() {
							dismiss();
							if (onClick != null)
								onClick.run(null);
						}
					});
			all.valueView.setTextSize(14 /* SP */);
			all.valueView.setEllipsize(TruncateAt.END);
			inner.addView(all, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			for (int i = 0; i < folderNames.size(); i++) {
				inner.addView(new Line(context, 0xffcccccc));
				final String name = folderNames.get(i);
				// Every name in folderNames is also a key in folders, since parseFolder adds both
				// together.
				final int number = folders.get(name).size();
				final LayoutListLine line = new LayoutListLine(context, null,
						name + "(" + number + ")", getAssetDrawable(context,
								"next.png"), new Runnable() {
							public void run() {
								dismiss();
								if (onClick != null)
									onClick.run(name);
							}
						});
				line.valueView.setTextSize(14 /* SP */);
				line.valueView.setEllipsize(TruncateAt.END);
				inner.addView(line, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			final ScrollView scroller = new ScrollView(context);
			scroller.setBackgroundColor(0);
			scroller.addView(inner);
			layout.addView(scroller, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			final Window window = this.getWindow();
			window.requestFeature(Window.FEATURE_NO_TITLE);
			this.setCancelable(true);
			this.setCanceledOnTouchOutside(true);
			this.setContentView(layout);
			this.show();

			final WindowManager.LayoutParams attr = window.getAttributes();
			attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			attr.windowAnimations = android.R.style.Animation_Dialog;
			attr.alpha = 1.0F;
			attr.gravity = Gravity.LEFT | Gravity.BOTTOM;
			attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
			attr.height = (folderNames.size() > 8) ? scale(570)
					: WindowManager.LayoutParams.WRAP_CONTENT;
			attr.x = scale(10);
			attr.y = buttonHeight;
			window.setAttributes(attr);
		}
	}

	/**
	 * setTextSize(int) uses SP units. The TouchListener swaps the background between bgColor and
	 * pressedColor.
	 */
	public static class TextButton extends TextView {
		public TextButton(Context context, String text, int textSize,
				int textColor, int bgColor, int pressedColor,
				final Runnable onClick) {
			super(context);
			this.setGravity(Gravity.CENTER);
			this.setTextSize(textSize);
			this.setTextColor(textColor);
			this.setBackgroundColor(bgColor);
			this.setText(text);
			this.setOnTouchListener(new TouchListener(this, new Runnable() {
				public void run() {
					if (onClick != null)
						onClick.run();
				}
			}, null).setBg(bgColor, pressedColor));
		}
	}

	/**
	 * A row of an optional title, an optional value and an optional action icon, with title and
	 * value rendered from HTML. With a value present, the title is fixed at scale(TITLE_WIDTH) px
	 * and the value fills the rest. Otherwise the title fills the row.
	 */
	public static class LayoutListLine extends LinearLayout {

		public int TITLE_WIDTH = 135; // /DP
		public final TextView titleView;
		public final TextView valueView;
		public final ImageView actionIcon;
		Runnable mActionRunnable = null;

		public LayoutListLine(Context context, String title, String value,
				Drawable actionIconRes, final Runnable actionRunnable) {
			super(context);
			this.mActionRunnable = actionRunnable;

			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setBackgroundColor(0xffffffff);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setPadding(scale(20), scale(15), scale(20),
					scale(15));
			if (title != null) {
				titleView = new TextView(context);
				titleView.setBackgroundColor(0x00000000);
				titleView.setGravity(Gravity.LEFT);
				titleView.setTextSize(16 /* SP */);
				titleView.setTextColor(0xff000000);
				titleView.setText(Html.fromHtml(title));
				titleView.setPadding(0, 0, scale(10), 0);
				if (value != null) {
					this.addView(titleView, new LinearLayout.LayoutParams(
							scale(TITLE_WIDTH),
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					this.addView(titleView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				}
			} else {
				titleView = null;
			}

			if (value != null) {
				valueView = new TextView(context);
				valueView.setBackgroundColor(0x00000000);
				valueView.setGravity(Gravity.LEFT);
				valueView.setTextSize(16 /* SP */);
				valueView.setTextColor(0xff000000);
				valueView.setText(Html.fromHtml(value));
				valueView.setPadding(0, 0, scale(10), 0);
				valueView.setSingleLine(false);
				this.addView(valueView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			} else {
				valueView = null;
			}

			if (actionIconRes != null) {
				actionIcon = new ImageView(context);
				actionIcon.setImageDrawable(actionIconRes);
				actionIcon
						.setPadding(0, 0, scale(10), 0);
				this.addView(actionIcon, new LinearLayout.LayoutParams(
						scale(36),
						scale(36)));
			} else {
				actionIcon = null;
			}

			if (actionRunnable != null) {
				this.setOnTouchListener(new TouchListener(this, new Runnable() {
					public void run() {
						// Read at tap time, so reassigning mActionRunnable changes the action. No
						// touch listener is attached when the constructor gets null.
						if (mActionRunnable != null)
							mActionRunnable.run();
					}
				}, null).setBg(0xffffffff, 0xffcccccc));
			}
		}
	}

	/**
	 * An icon button whose background shows pressedColor while touched. It reverts to light grey
	 * when selected or normalColor otherwise, and clicks on a release inside the bounds after a
	 * down. The constructor's background uses the default normalColor, and later assignments apply
	 * from the next touch.
	 */
	public static class ImageFrameButton extends LinearLayout {
		public final ImageView icon;
		public int normalColor = 0x00000000;
		public int pressedColor = 0xff444444;

		public ImageFrameButton(Context context, Drawable icon,
				final Runnable onClick) {
			super(context);
			paint.setColor(0xffcccccc);
			paint.setStrokeWidth(1.0F);
			paint.setStyle(Paint.Style.STROKE);

			this.icon = new ImageView(context);
			this.icon.setImageDrawable(icon);

			this.setBackgroundColor(normalColor);
			final int padding = scale(5 /* DP */);
			this.setPadding(padding, padding, padding, padding);
			this.addView(this.icon, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			this.setClickable(true);
			final ImageFrameButton view = this;
			this.setOnTouchListener(new OnTouchListener() {
				PointF touchDown = null;

				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					final float x = event.getX();
					final float y = event.getY();
					if (action == MotionEvent.ACTION_DOWN) {
						view.setBackgroundColor(pressedColor);
						touchDown = new PointF(x, y);
					} else if (action == MotionEvent.ACTION_UP) {
						view.setBackgroundColor(view.isSelected() ? 0xffcccccc
								: normalColor);
						// touchDown is cleared on slide-off and cancel, so only a release inside
						// that follows a down still inside the button counts as a click.
						if (touchDown != null && x > 0 && x < v.getWidth() && y > 0 && y < v.getHeight()) {
							if (onClick != null) {
								view.playSoundEffect(SoundEffectConstants.CLICK);
								onClick.run();
							}
							touchDown = null;
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
							view.setBackgroundColor(view.isSelected() ? 0xffcccccc : normalColor);
							touchDown = null;
						}
					} else if (action == MotionEvent.ACTION_CANCEL) {
						view.setBackgroundColor(view.isSelected() ? 0xffcccccc : normalColor);
						touchDown = null;
					}
					return false;
				}
			});
		}

		private final Paint paint = new Paint();
	}
}
