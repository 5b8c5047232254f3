/*
 * Blends a cut-out photo over a background photo. The host intent supplies the background path
 * under "url" and an optional cut path under "cutPath"; both are decoded off the UI thread at a
 * screen-sized sample rate, with EXIF rotation applied. Once the background is shown, viewRect
 * records the letterboxed area it fills inside stickerView. Each cut is then fitted centred into
 * that area and replaces currentSticker, whether it comes from the intent, from the paste list via
 * addStickerFromPath, or from the gallery and cut screens via onActivityResult and CollageTask.
 * The vertical seek bar drives the current sticker's opacity, and saving renders the whole view
 * after a write-permission check.
 */
package com.vm.cutpastephoto.removephotobackground.smartblend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.utils.PermissionUtils;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.utility.LoadingDialog;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements SaveImageListener so that SaveImageTask can hand the written file back to shareImage.
 */
public class SmartBlendFragment extends Fragment implements SaveImageTask.SaveImageListener {
	private View mainLayout;

	private SmartBlendListener listener;
	public LoadingDialog loadingDialog;
	private StickerView stickerView;
	private LinearLayout bottomLayout, seekBarLayout;
	private VerticalSeekBar opacitySeekBar;
	/**
	 * The one sticker that the opacity slider acts on; it is null until the first cut arrives, and
	 * each new cut takes its place in stickerView.
	 */
	private BlendSticker currentSticker = null;
	/**
	 * Area in stickerView coordinates that the scaled background fills; set in onBitmapLoaded and
	 * used as the fit target for every later cut.
	 */
	private RectF viewRect = new RectF();
	private RectF imageRect = new RectF();
	/**
	 * Where the latest cut was fitted inside viewRect; handed to setStickerBounds.
	 */
	private RectF displayRect;

	/**
	 * The three task fields are kept so that onDestroy can cancel whichever is still running.
	 */
	private AsyncTask<String, Integer, Bitmap> loadTask;
	private CollageTask collageTask;
	private SaveImageTask saveTask;

	/**
	 * Display size captured in onCreateView; it bounds the BitmapLoader used by
	 * addStickerFromPath.
	 */
	private Point screenSize = new Point();
	
	// Callback
	public interface SmartBlendListener {
		/**
		 * Sent after the paste button hides the bottom toolbar.
		 */
		public void onPasteRequested();

		/**
		 * Sent when the cut screen (request 20) returns a single path.
		 */
		public void onStickerPicked();
	}

	@Override
	public void shareImage(File saveFile) {
		Intent shareIntent = new Intent(getContext(), ShareActivity.class);
		shareIntent.putExtra("imageUrl", saveFile.getPath());
		startActivity(shareIntent);
	}
	
	/**
	 * Decides whether a gallery pick (request 100) goes on to the cut screen; when false, the pick
	 * is dropped.
	 */
	boolean canCut = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_smartblend, container, false);
		mainLayout = layout.findViewById(R.id.layout_main);
		// Throws ClassCastException if the host activity does not implement SmartBlendListener.
		listener = (SmartBlendListener) getActivity();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenSize.x = display.getWidth();
		screenSize.y = display.getHeight();
		return layout;
	}

	public ThumbnailCache thumbnailCache;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views exist only after onCreateView, so lookups happen here rather than earlier.
		initViews();
		View rootView = getView();

		// Load requested background
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			String imagePath = null;
			// cutPath is stored before loadImage starts, because the load's completion reads it to
			// add the initial cut.
			try {
				imagePath = intent.getStringExtra("url");
				cutPath = intent.getStringExtra("cutPath");
				loadImage(imagePath);
			} catch (Exception e) {
				Toast.makeText(getActivity(), getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}
		}

		// Setup opacity slider
		seekBarLayout = (LinearLayout) rootView.findViewById(R.id.layout_seekbar);
		opacitySeekBar = (VerticalSeekBar) rootView.findViewById(R.id.seekBarOpacity);
		// Progress runs 0–255 and is passed to setOpacity unchanged; the starting value 100 is
		// 100/255 of the maximum.
		opacitySeekBar.setMax(255);
		opacitySeekBar.setProgress(100);
		opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Change sticker's opacity
				if (currentSticker != null) {
					currentSticker.setOpacity(progress);
					stickerView.invalidate();
				}
			}
		});
	}
	
	private String cutPath = null;
	private void initViews() {
		View rootView = getView();
		thumbnailCache = new ThumbnailCache(getActivity(), 150, 150);
		stickerView = (StickerView) rootView.findViewById(R.id.sticker);
		bottomLayout = (LinearLayout) rootView.findViewById(R.id.layoutBottom);
		FloatingActionButton btnPaste = (FloatingActionButton) rootView.findViewById(R.id.imageButtonIcPaste);
		FloatingActionButton btnOpacity = (FloatingActionButton) rootView.findViewById(R.id.layoutBlend);
		btnPaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide bottom toolbar
				bottomLayout.setVisibility(View.GONE);
				// Trigger paste mode
				listener.onPasteRequested();
			}
		});
		btnOpacity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isShown is false whenever an ancestor is hidden too, and in that case this
				// branch makes the slider visible.
				if (seekBarLayout.isShown()) {
					seekBarLayout.setVisibility(View.INVISIBLE);
				}else {
					seekBarLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/*
	 * Load the background image into the SmartBlend view.
	 */
	private void loadImage(final String fileUrl) {
		loadTask = new AsyncTask<String, Integer, Bitmap>() {

			// Shadows the fragment's public loadingDialog; this one belongs only to the background
			// load.
			LoadingDialog loadingDialog;

			// Load the bitmap
			@Override
			protected Bitmap doInBackground(String... args) {
				Bitmap loadedBitmap = null;
				try {
					// Load background image
					loadedBitmap = decodeScaledBitmap(args[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return loadedBitmap;
			}

			// Called when the loading is completed
			@Override
			protected void onPostExecute(Bitmap result) {
				onBitmapLoaded(result);
			}

			// Pre loading
			@Override
			protected void onPreExecute() {
				loadingDialog = new LoadingDialog(getActivity());
			}

			// Called when loading is completed
			protected void onBitmapLoaded(Bitmap result) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (result != null) {
					// Load the bitmap as background in the view
					stickerView.setBackgroundBitmap(result);
					stickerView.invalidate();

					// Calculate the sizes and offsets of the bounding rectangle
					// to store the actual image in the layout
					float ratio = result.getWidth() * 1.0f / result.getHeight();
					float height = stickerView.getWidth() / ratio;
					float width = stickerView.getWidth();
					RectF offset = new RectF();
					offset.top = (stickerView.getHeight() - height) / 2;
					offset.bottom = (stickerView.getHeight() - height) / 2;
					if (height > stickerView.getHeight()) {
						// Need to adjust due to format differences
						height = stickerView.getHeight();
						width = stickerView.getHeight() * ratio;
						offset.left = (stickerView.getWidth() - width) / 2;
						offset.right = (stickerView.getWidth() - width) / 2;
						offset.top = 0;
						offset.bottom = 0;
					}

					// Store the rectangle
					viewRect.set(offset.left, offset.top, offset.left + width, offset.top + height);
					Bitmap cutBitmap = null;
					
					// With no cut path, only the background is shown.
					if(cutPath == null || TextUtils.isEmpty(cutPath)){
						return;
					}
					try {
						// A FileNotFoundException leaves cutBitmap null, so no sticker is added.
						cutBitmap = decodeScaledBitmap(cutPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (cutBitmap != null) {
						// Create a sticker from the image
						BlendSticker sticker = new BlendSticker(cutBitmap, getResources());

						// Fit the cut in the view object
						imageRect = new RectF(0, 0, cutBitmap.getWidth(), cutBitmap.getHeight());
						Matrix rectMatrix = new Matrix();
						// CENTER keeps the cut's aspect ratio and centres it. For example, a
						// 400x800 cut into (0,690,1080,1230) scales by min(2.7, 0.675)=0.675 to
						// 270x540, giving (405,690,675,1230).
						rectMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
						displayRect = new RectF(imageRect);
						rectMatrix.mapRect(displayRect);

						stickerView.clearSelection();
						stickerView.addSticker(sticker);
						stickerView.setStickerBounds(getActivity(), false, displayRect);
						// The old sticker is removed only after the new one is added; on the first
						// cut, currentSticker is still null here.
						stickerView.removeSticker(currentSticker);
						currentSticker = sticker;
						currentSticker.setOpacity(opacitySeekBar.getProgress());
						stickerView.invalidate();
					}
				} else {
					// A null background ends the whole screen, not just this load.
					Toast.makeText(getActivity(), getString(R.string.unable_to_load), Toast.LENGTH_LONG).show();
					getActivity().finish();
				}
			}
		}.execute(fileUrl);
	}

	/*
	 * Load the image into a Bitmap and scale it to the proper size
	 */
	private Bitmap decodeScaledBitmap(String fileUrl) throws FileNotFoundException {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int currentWidth = display.getWidth();
		int currentHeight = display.getHeight();

		File file = new File(fileUrl);
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file);
		// inJustDecodeBounds fills only outWidth and outHeight; no pixels are allocated.
		BitmapFactory.decodeStream(fis, null, boundsOptions);
		try {
			fis.close();
		} catch (IOException e) {
		}

		// Determine if the picture is rotated
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(fileUrl);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
				orientation = 90;
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
				orientation = 180;
			} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
				orientation = 270;
			}
		} catch (IOException e) {
		}

		// Scale against the shorter side of the screen
		int maxSize = currentWidth;
		if (currentWidth >= currentHeight) {
			maxSize = currentHeight;
		}

		int w = boundsOptions.outWidth;
		int h = boundsOptions.outHeight;
		int scale = 1;
		// Halves while both halved sides stay at or above maxSize. For example, 4000x3000 with
		// maxSize 1080 halves once to 2000x1500 (scale 2) and stops because 1000 < 1080. Images
		// already smaller keep scale 1, as do failed bounds decodes, whose -1 sizes halve to 0.
		while (true) {
			if (w / 2 < maxSize || h / 2 < maxSize) {
				break;
			}
			w /= 2;
			h /= 2;
			scale *= 2;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scale;
		fis = new FileInputStream(file);
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
		try {
			fis.close();
		} catch (IOException e) {
		}
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// The rotated copy replaces the decoded bitmap, which is recycled to free its pixels.
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = rotatedBitmap;
		}

		return bitmap;
	}

	/*
	 * Process the pick-photo result (from user selection of a cut photo)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 100 comes from openGalleryForResult, and 20 from the cut screen started below.
		// Any exception, such as a null data intent on 20 or 30, is printed and otherwise ignored.
		try {
			if (resultCode != Activity.RESULT_OK) {
				// Only the host activity's result is touched; the fragment keeps its current
				// state.
				getActivity().setResult(Activity.RESULT_CANCELED);
			} else {
				switch (requestCode) {
				case 100:
					imagePaths = new ArrayList<String>();
					if (data != null) {
						String url = data.getStringExtra("path");
						if (canCut) {
							Intent intent = new Intent(getActivity(), CutPhotoScreen.class);
							intent.putExtra("result_return", true);
							intent.putExtra("iscut", true);
							intent.putExtra("url", url);
							if (data.getStringExtra("licence") != null) {
								intent.putExtra("licence",
										data.getStringExtra("licence"));
							}
							// The cut screen's result comes back as request 20.
							startActivityForResult(intent, 20);
						}
					}

					break;
				case 20:
					imagePaths = new ArrayList<String>();
					String url = data.getStringExtra("path");

					if (url != null) {
						// open screen CanCut to cut photo
						if (!data.getBooleanExtra("open advance selector_btn_edit", false)) {
							imagePaths.add(url);

							if (imagePaths != null) {
								collageTask = new CollageTask();
								collageTask.execute();
							}
						}
						listener.onStickerPicked();
					} else {

						// No single path means a list may have come back; CollageTask then decodes
						// every entry.
						imagePaths = data.getStringArrayListExtra("image_list");
						if (imagePaths != null) {

							collageTask = new CollageTask();
							collageTask.execute();

						}
					}
					break;
				// Handled like 20, but without the flag check or the listener callback.
				case 30:
					imagePaths = new ArrayList<String>();
					url = data.getStringExtra("path");

					if (url != null) {
						imagePaths.add(url);

						if (imagePaths != null) {
							collageTask = new CollageTask();
							collageTask.execute();
						}

					} else {

						imagePaths = data.getStringArrayListExtra("image_list");
						if (imagePaths != null) {

							collageTask = new CollageTask();
							collageTask.execute();

						}
					}
					break;
				default:
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The superclass is called for every result, including failed ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * Extract Bitmap from the view
	 */
	private Bitmap captureStickerBitmap() {
		// Renders the whole view at its own size, including the letterbox margins around the
		// background.
		// The selection frame is for the screen only.
		stickerView.clearSelection();
		// ARGB_8888 uses 4 bytes per pixel, so a 1080x1600 view needs about 6.9 MB.
		Bitmap newBitmap = Bitmap.createBitmap(stickerView.getWidth(), stickerView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		stickerView.draw(canvas);
		return newBitmap;
	}

	@Override
	public void onDestroyView() {
		// The cache is created in initViews, so it is released along with the views.
		if (thumbnailCache != null)
			thumbnailCache.release();
		super.onDestroyView();
	}

	/**
	 * Runs synchronously on the caller's thread. It loads the image bounded by screenSize, removes
	 * the previous sticker before adding the new one, and fits it into viewRect as the load path
	 * does.
	 */
	public void addStickerFromPath(String imagePath) {
				BitmapLoader loader = new BitmapLoader(getActivity(), screenSize.x, screenSize.y);

				// An empty or null path returns before any decode.
				if (TextUtils.isEmpty(imagePath)) {
					return;
				}

				Bitmap cutBitmap = loader.loadBitmap(imagePath, true);
				// Check if valid selection
				if (cutBitmap != null) {
					// Reset the current sticker
					if (currentSticker != null) {
						stickerView.removeSticker(currentSticker);
					}
					stickerView.clearSelection();
					// Create a new sticker from the image
					currentSticker = new BlendSticker(cutBitmap, getResources());
					currentSticker.setOpacity(opacitySeekBar.getProgress());
					stickerView.addSticker(currentSticker);

					// Fit the cut in the view object
					imageRect = new RectF(0, 0, cutBitmap.getWidth(), cutBitmap.getHeight());
					Matrix rectMatrix = new Matrix();
					rectMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
					displayRect = new RectF(imageRect);
					rectMatrix.mapRect(displayRect);

					stickerView.setStickerBounds(getActivity(), false, displayRect);
					stickerView.invalidate();
				}
	
	}

	public void onOpenGalleryClicked() {
		openGalleryForResult();
	}

	/**
	 * Restores the toolbar that the paste button hid; the host calls this when it closes the paste
	 * list.
	 */
	public void showBottomLayout() {
		bottomLayout.setVisibility(View.VISIBLE);
	}

	/*
	 * Open the gallery to pick a photo
	 */
	public void openGalleryForResult() {
		// The pick comes back to onActivityResult as request 100.
		Intent intent = new Intent(getActivity(), GalleryTabsPagerActivity.class);
		intent.putExtra("isCutSelected", true);
		startActivityForResult(intent, 100);

	}

	/**
	 * Matched in onRequestPermissionsResult to recognise the write request.
	 */
	private final int REQUEST_PERMISSION_WRITE_CODE = 0;

	/**
	 * When permission is missing, this only requests it. The user has to save again after
	 * granting, because the permission result just shows a message.
	 */
	public void saveImage() {

		// Save only if a sticker has been added
		if (stickerView.hasStickers()) {
			// Write Storage permission is required in order to save an image.
			int writePermission = ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (writePermission != PackageManager.PERMISSION_GRANTED) {
				requestWritePermission();
			} else {
				// Write permission has been granted, save the image.
				saveTask = new SaveImageTask(getActivity(), captureStickerBitmap(), false, this);
				saveTask.execute();
			}

		} else {
			Toast.makeText(getActivity(), getString(R.string.msg_pls_add_sticker), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Requests the {@link Manifest.permission#WRITE_EXTERNAL_STORAGE} permission.
	 * If an additional rationale should be displayed, the user has to launch the
	 * request from a SnackBar that includes additional information.
	 */
	private void requestWritePermission() {
		Log.i("CreateCollageScreen", "Write permission has NOT been granted. Requesting permission.");
		// Permission has not been granted and must be requested.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Provide an additional rationale to the user.
			Log.i("CreateCollageScreen", "Displaying permission rationale to provide additional context.");

			// Display a SnackBar with an explanation and a button to trigger the request.
			Snackbar.make(mainLayout, R.string.permission_rationale_write, Snackbar.LENGTH_INDEFINITE)
					.setAction(R.string.done, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ActivityCompat.requestPermissions(getActivity(),
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									REQUEST_PERMISSION_WRITE_CODE);
						}
					}).show();
		} else {
			// Write permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					REQUEST_PERMISSION_WRITE_CODE);
		}
	}

	// Receive the permissions request result
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_WRITE_CODE) {
			// Exactly one result is expected, since only one permission was requested.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Write permission has been granted
				Snackbar
						.make(mainLayout, R.string.permision_available_write, Snackbar.LENGTH_SHORT).show();
			} else {
				Snackbar
						.make(mainLayout, R.string.write_permissions_not_granted,
								Snackbar.LENGTH_SHORT)
						.setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Lets the user grant the permission from system settings after a
								// denial.
								PermissionUtils.openPermissionSettings(getActivity());
							}
						}).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the completion code
		// that touches views does not run.
		if (saveTask != null && !saveTask.isCancelled()) {
			saveTask.cancel(true);
		}
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		if (collageTask != null && !collageTask.isCancelled()) {
			collageTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Written by onActivityResult before a CollageTask starts, and read from that task's
	 * background thread.
	 */
	ArrayList<String> imagePaths;
	/**
	 * Decodes each path in imagePaths and builds a sticker fitted into viewRect. When the loop
	 * ends, only the sticker and displayRect of the last path remain, and onPostExecute puts that
	 * sticker in place of currentSticker.
	 */
	private class CollageTask extends AsyncTask<Void, Integer, Integer> {

		BlendSticker sticker;
		/**
		 * Read from the seek bar in onPreExecute, because views are touched only on the UI thread.
		 */
		int opacity;

		@Override
		protected Integer doInBackground(Void... args) {
			// 1 means success and 0 means failure; onCollageFinished finishes the activity on 0.
			int result = 1;
			Bitmap cutBitmap = null;
			try {
				if (imagePaths != null) {

					Resources resources = SmartBlendFragment.this.getResources();

					for (int i = 0; i < imagePaths.size(); i++) {
						if (i < imagePaths.size()) {

							cutBitmap = decodeScaledBitmap(imagePaths.get(i));
						}
						sticker = new BlendSticker(cutBitmap, resources);
						sticker.setOpacity(opacity);

						// Fit the cut in the view object
						imageRect = new RectF(0, 0, cutBitmap.getWidth(), cutBitmap.getHeight());
						Matrix rectMatrix = new Matrix();
						rectMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
						displayRect = new RectF(imageRect);
						rectMatrix.mapRect(displayRect);
					}
				}
			} catch (Exception e) {
				Log.v("ERROR", e.toString());
				result = 0;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Uses the fragment's public loadingDialog, which onCollageFinished dismisses.
			loadingDialog = new LoadingDialog(getActivity());
			loadingDialog.setMessage(getString(R.string.progress_title));
			opacity = opacitySeekBar.getProgress();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onCollageFinished(result);
		}

		protected void onCollageFinished(Integer result) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			// Any exception during decoding, such as a missing file, ends the screen here.
			if (result == 0) {
				// Error creating the paste
				Toast.makeText(getActivity(), getString(R.string.unable_collage), Toast.LENGTH_SHORT).show();
				getActivity().finish();
			} else {
				stickerView.clearSelection();
				stickerView.addSticker(sticker);
				stickerView.setStickerBounds(getActivity(), false, displayRect);
				stickerView.removeSticker(currentSticker);
				currentSticker = sticker;
				// Opacity is read again in case the slider moved while decoding ran.
				currentSticker.setOpacity(opacitySeekBar.getProgress());
				stickerView.invalidate();
			}
		}
	}

}
