/*
 * Produces the launcher wallpaper bitmap for the current screen size and keeps one cached copy.
 * getWallpaper decides when that cache must be rebuilt by comparing the instance's type, resource
 * and size with the static wallpaperType and wallpaperResource. generateBitmap then loads either
 * an external image file from the cache directory or a drawable picked by index from a resource
 * array, and scales or crops it. The static fields are shared by all instances, and they are reset
 * together with the wallpaper preferences when an external wallpaper cannot be loaded.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.client.support.DeviceParams;
import camera.CameraLog;
import camera.CameraLogBuilder;
import com.taldalio.api.ClientApp;
import com.taldalio.api.NuboParams;
import com.taldalio.login.R;
import com.taldalio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public final class WallpaperManager {

	/**
	 * Set lazily by getInstance, so it keeps the first Context passed in.
	 */
	public static WallpaperManager instance;

	/**
	 * Weak, so the bitmap can be collected at any time; getWallpaper regenerates it when the
	 * reference is cleared or the bitmap has been recycled.
	 */
	public WeakReference cachedBitmap;
	public final Context context;

	/**
	 * Static selection: type 1 picks the graphic array and other values the solid array, while
	 * type -1 with resource -1 and a non-empty name marks an external file.
	 */
	public static int wallpaperType = 1;
	public static int wallpaperResource = 0;

	public static String wallpaperResourceName = "";

	/**
	 * Size the cached bitmap was generated for; generateBitmap sets it.
	 */
	public int width, height;

	/**
	 * Instance copies of the static selection, taken at construction; getWallpaper compares them
	 * with the statics to detect a changed choice.
	 */
	public int type = wallpaperType;
	public int resource = wallpaperResource;
	public static Bitmap externalWallpaper = null;

	/**
	 * Returns the drawable's own bitmap when it is a BitmapDrawable that has one. Otherwise it
	 * renders the drawable into a new ARGB_8888 bitmap of size[0] x size[1]. It logs and returns
	 * null when no drawable comes back.
	 */
	public final Bitmap decodeDrawable(int[] size, int resource) {
		Drawable drawable = context.getResources().getDrawable(resource);

		if (drawable == null) {
			CameraLog.logError("Unable to get drawable from resurce id: ", resource, "WallpaperManager");
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bdrawable = (BitmapDrawable)drawable;
			if (bdrawable.getBitmap() != null) {
				return bdrawable.getBitmap();
			}
		}

		Bitmap result = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return result;
	}

	public final Bitmap generateBitmap(int width, int height) {
		this.width    = width;
		this.height   = height;
		Bitmap b      = null;

		Log.e("WallpaperManager", "generateBitmap. width: " + width + ", height: " + height);

		// Check For external wallpaper
		if ((WallpaperManager.wallpaperResource == -1) && (wallpaperType == -1) && ( ! wallpaperResourceName.isEmpty())) {
			// Only the last path segment of the name is used, so a name "a/b/sky.jpg" loads
			// wallpapers/sky.jpg from the cache directory.
			String fileUrl = wallpaperResourceName;
			File wallpaperDir = new File(context.getCacheDir() + "/wallpapers");

			if (wallpaperDir.exists()) {
				String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				File wallpaperFile = new File(wallpaperDir, fileName);
				FileInputStream fis = null;

				if (wallpaperFile.exists()) {
					try {
						fis = new FileInputStream(wallpaperFile);

					} catch (FileNotFoundException e) {
						Log.e("vela.Debugger","getExternalWallpaper. FileNotFoundException. " + e.getMessage());
						fis = null;
					}
				}

				// decodeStream returns null for unreadable data and scaleToScreen passes that null
				// through, so a bad file leads to the reset branch below.
				if (fis != null) {
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(fis);

						// scale to screen
						externalWallpaper = scaleToScreen(bitmap);

					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}

			if (externalWallpaper != null) {
				return externalWallpaper;
			}
			else {
				Log.e("WallpaperManager","generateBitmap. mExternalWallpaper is null");
				// Falls back to graphic type 1 and persists that choice with commit; resource
				// keeps the static value, which is -1 on this path.
				wallpaperResourceName = "";
				wallpaperType = 1;
				type = wallpaperType;
				resource = wallpaperResource;
				CameraLogBuilder.logValue(new StringBuilder("generateBitmap. local_res: "), resource, "WallpaperManager");
				context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit()
						.putInt("type", type)
						.putInt("resource", resource)
						.putString("resource_name", "")
						.commit();

				//Copy them to static variable
				WallpaperManager.wallpaperType = type;
				WallpaperManager.wallpaperResource = resource;
				WallpaperManager.wallpaperResourceName = "";
			}
		}

		TypedArray array;

		// hideNuboApp takes priority over type and uses its own array, but in that mode the id is
		// never used and a blank bitmap is returned below.
		if (NuboParams.getInstance().hideNuboApp) {
			Log.e("WallpaperManager","generateBitmap. Using graphic wallpapers with vela app hidden");
			array = context.getResources().obtainTypedArray(R.array.wallpapers_graphic_hide_nubo_app);
		}
		else if(type == 1) {
			Log.e("WallpaperManager","generateBitmap. Using graphic wallpapers");
			array = context.getResources().obtainTypedArray(R.array.wallpapers_graphic);
		}
		else {
			Log.e("WallpaperManager","generateBitmap. Using solid wallpapers");
			array = context.getResources().obtainTypedArray(R.array.wallpapers_solid);
		}

		int wallpaperId;
		try {
			Log.e("WallpaperManager","generateBitmap. local_res: " + resource);
			// If the lookup throws, as it can for an index such as the -1 left by the external
			// fallback, the id becomes -1 and the first array entry is used below.
			wallpaperId = array.getResourceId(resource, -1);

		} catch (Exception e) {
			Log.e("WallpaperManager","generateBitmap. error getting resource id", e);
			wallpaperId = -1;
		}

		final int[] size = new int[]{ width, height };

		if (!NuboParams.getInstance().hideNuboApp) {

			if (wallpaperId == -1) {
				wallpaperId = array.getResourceId(0, -1);
			}

			System.gc();

			// Each failed decode, from OutOfMemoryError or any other exception, uses up a try.
			int tries = 2;
			// Two attempts; a success breaks out at once, so b is null only when both attempts
			// failed or decodeDrawable returned null.
			while (tries > 0) {

				try {
					b = decodeDrawable(size, wallpaperId);
				} catch (OutOfMemoryError e) {
					tries--;
					continue;
				} catch (Exception e) {
					Log.e("WallpaperManager","decodeResource error: ", e);
					tries--;
					continue;
				}

				break;
			}
			// Kept so the code can tell later whether b is still the unscaled decode result.
			Bitmap decoded = b;

			// Labelled block so a failed RGB_565 fallback (an OutOfMemoryError or no bitmap) can skip
			// all scaling and return null.
			scale: {
				// Last try at half the memory per pixel: RGB_565 uses 2 bytes per pixel, against 4
				// for ARGB_8888.
				if (b == null) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						b = BitmapFactory.decodeResource(context.getResources(), wallpaperId, options);
					} catch (OutOfMemoryError e) {
						break scale;
					}
					if (b == null) {
						break scale;
					}
				}

				// When the sizes differ, large targets (both sides above 500 px) are scaled and
				// smaller ones are cropped.
				if ((size[0] != b.getWidth()) || (size[1] != b.getHeight())) {
						if( size[0] > 500 && size[1] > 500 ) {
							// In case of size is not equal to bitmap
							// result is createdt by using createBitmap
							try {
								Matrix m = new Matrix();
								float scaleHeight = (float) size[1] / (float) b.getHeight();
								float scaleWidth = (float) size[0] / (float) b.getWidth();

								// The larger factor fills the screen on both axes: a 720x1280
								// bitmap for 1080x1920 gives 1.5 both ways, while for 1080x2340 it
								// gives max(1.828, 1.5) = 1.828 and the width overflows.
								float scale = Math.max(scaleHeight, scaleWidth);
								Log.d("WallpaperManager","getScaledBitmap. scaleY: " + scaleHeight + ", scaleX: " + scaleWidth + ", b.getHeight(): " + b.getHeight() + ", b.getWidth(): " + b.getWidth() + ", size[1]: " + size[1] + ", size[0]: " + size[0]);
								if( ! ClientApp.isTablet ){
									// Phones only scale up; a bitmap that is already large enough
									// is copied unchanged, and getWallpaper later crops it to the
									// screen.
									if (scale > 1F) {
										m.setScale(scale, scale);

										b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
										Log.d("WallpaperManager","getScaledBitmap result: b.getHeight(): " + b.getHeight() + ", b.getWidth(): " + b.getWidth());
									} else {
										Log.d("WallpaperManager","getScaledBitmap clone existing bitmap");
										b = b.copy(b.getConfig(), false);
									}
								}
								else {
									// Tablets always double the bitmap, whatever the computed
									// factors.
									m.setScale(2F, 2F);
									b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
								}
							}
							catch (OutOfMemoryError error) {
							}
						}
						else {
							if( ! ClientApp.isTablet ) {
								try {
									// Phones keep the full width and cut the height down to the
									// target, and when memory runs out they cut the width as well;
									// tablets leave the bitmap as it is.
									b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), (size[1] > b.getHeight() ? b.getHeight() : size[1]));
								} catch (OutOfMemoryError e) {
									b = Bitmap.createBitmap(b, 0, 0, (size[0] > b.getWidth() ? b.getWidth() : size[0]), (size[1] > b.getHeight() ? b.getHeight() : size[1]));
								}
							}
						}
				}
			}

			// The decoded bitmap may be the resource's own bitmap, so it is copied before caching.
			if (b != null && b == decoded) {
				try {
					b = b.copy(b.getConfig(), false);
				} catch (OutOfMemoryError e) {
				}
			}
		}
		else {

			// In hidden-app mode the result is a blank, fully transparent bitmap of the requested
			// size.
			b = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
		}

		// Reached by every path except the early external return, which happens before the array
		// is obtained.
		array.recycle();
		return b;
	}

	/**
	 * Once the instance exists, contexts passed in later are ignored.
	 */
	public static WallpaperManager getInstance(Context context) {
		if (instance == null) {
			instance = new WallpaperManager(context);
		}
		return instance;
	}

	public WallpaperManager(Context context) {
		this.context = context;
	}

	/**
	 * Scales to a square whose side is the longer of the real display width and the height minus
	 * the top cutout, so 1080x2400 with an 80 px cutout gives 2320x2320. The aspect ratio is not
	 * kept, and running out of memory gives null.
	 */
	public final Bitmap scaleToScreen(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);

		int[] wallpaperSize = { size.x, size.y - DeviceParams.getInstance(context).cutOutTop };

		int wallpaperMaxSize = Math.max(wallpaperSize[0], wallpaperSize[1]);

		Bitmap output = null;
		try {
			output = Bitmap.createScaledBitmap(bitmap, wallpaperMaxSize, wallpaperMaxSize, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			output = null;
		}

		return output;
	}

	/**
	 * Returns a bitmap cropped to the metrics' size from the cached wallpaper. The cache is
	 * regenerated when it is empty, collected or recycled, or when the static choice or the screen
	 * size has changed.
	 */
	public final Bitmap getWallpaper(DisplayMetrics metrics) {
		Bitmap r  = null;

		final int newWidth  = metrics.widthPixels;
		final int newHeight = metrics.heightPixels;

		if (this.cachedBitmap == null)
		{
			this.cachedBitmap = new WeakReference(generateBitmap(newWidth, newHeight));
		}
		else {
			// width and height were set by the previous generateBitmap, so a rotation or a size
			// change also forces a rebuild.
			if (this.type != wallpaperType ||
				this.resource != wallpaperResource ||
				this.width != newWidth ||
				this.height != newHeight)
			{
				this.type = wallpaperType;
				this.resource = wallpaperResource;

				// The old pixels are recycled before the replacement is generated.
				if (this.cachedBitmap.get() != null) {
					((Bitmap)this.cachedBitmap.get()).recycle();
					this.cachedBitmap = null;
				}
				this.cachedBitmap = new WeakReference(generateBitmap(newWidth, newHeight));
			}
		}

		r = (Bitmap)this.cachedBitmap.get();
		// Covers a weak reference cleared by the collector or a bitmap recycled elsewhere.
		if( r == null || r.isRecycled()) {
			this.cachedBitmap = new WeakReference(generateBitmap(newWidth, newHeight));
			r = (Bitmap)this.cachedBitmap.get();
		}

		int tries = 2;
		while (r != null && tries > 0) {
			try {
				// Crops from the top-left corner to at most the screen size; a 2320x2320 bitmap on
				// 1080x2400 metrics gives 1080x2320.
				r = Bitmap.createBitmap(r, 0, 0, Math.min(r.getWidth(), metrics.widthPixels), Math.min(r.getHeight(), metrics.heightPixels));
				break;
			} catch (OutOfMemoryError e) {
				tries--;
				System.gc();
			}
		}

		// Null when no wallpaper could be made or both tries ran out of memory.
		return tries != 0 ? r : null;
	}
}
