/*
 * Loads the photo whose file path arrives in the "imgUri" extra, decodes it at screen size on a
 * background thread, and places a Smart_DrawingCutView into llDraw so the user can cut it out in
 * auto (tap) or manual (stroke) mode. Loading starts from the first window-focus callback so the
 * editor frame's height can be used, and drawView stays null until it finishes, which is why the
 * click handlers return early before then. Next snapshots flEditor into Smart_CutPasteUtils.bmp
 * and opens the transparent-view editor, while Back snapshots and returns to the main screen.
 * onDestroy recycles the decoded bitmap and deletes the temp file.
 */
package com.telvalio.autophotobackgroundchanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.telvalio.gesturedraw.Smart_DrawingCutView;
import com.telvalio.utils.Smart_CutPasteBitmapCompression;
import com.telvalio.utils.Smart_CutPasteUtils;

import java.io.File;

public class Smart_PhotoEditorActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {
	FrameLayout flEditor;

	public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

	Intent intent;
	Bitmap bitmap;
	Button btnNext;
	ImageView btnBack;
	LinearLayout llDraw;
	Smart_DrawingCutView drawView;
	/**
	 * Decoded, orientation-corrected photo; recycled in onDestroy.
	 */
	Bitmap b, mb;
	Bitmap croppedImage, mutableBitmap;
	SeekBar seekbarStroke,seekbarDiff;
	int progressStroke = 0, progressDiff = 0, viewHeight = 0;
	Button btnUndo, btnRedo, btnauto, btnmanual;
	
	/**
	 * Source photo file; deleted and rescanned in onDestroy.
	 */
	private File mFileTemp;
	/**
	 * Chooses which undo/redo pair runs and is passed to drawView.automode.
	 */
	Boolean isAuto = true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.photochooser);
	
		intent = getIntent();
		 // The extra must be present, since new File with a null path throws NullPointerException.
		 mFileTemp = new File(intent.getStringExtra("imgUri"));
		findByID();
		btnauto.setPressed(false);
		findViewById(R.id.slider).setVisibility(View.GONE);
	}

	private void findByID() {

		flEditor = findViewById(R.id.flEditor);
		llDraw = findViewById(R.id.llDraw);
		seekbarStroke = findViewById(R.id.seekbarStroke);
		// Both progress values are set before their listeners are attached, so no callback runs
		// while drawView is still null.
		seekbarStroke.setProgress(20);
		seekbarStroke.setOnSeekBarChangeListener(this);
		seekbarDiff = findViewById(R.id.seekbarDiff);
		seekbarDiff.setProgress(100);
		// Both seekbars stay disabled until manual mode is chosen.
		seekbarDiff.setEnabled(false);
		seekbarStroke.setEnabled(false);
		seekbarDiff.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				drawView.setDiff(progressDiff);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progressDiff  = progress;
				drawView.setDiff(progressDiff);
			}
		});
		btnUndo = findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(onclickbtnUndo);
		btnRedo = findViewById(R.id.btnRedo);
		btnRedo.setOnClickListener(onclickbtnRedo);
		btnNext = findViewById(R.id.btnNext);
		btnNext.setOnClickListener(onclickbtnnext);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(onclickbtnback);
		btnauto = findViewById(R.id.btn_auto);
		btnauto.setOnClickListener(onclickbtnauto);
		btnmanual = findViewById(R.id.btn_manual);
		btnmanual.setOnClickListener(onclickbtnmanual);
		
	}

	/**
	 * Focus can change many times; this flag makes the load run only on the first call.
	 */
	boolean loadStarted = false;
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (loadStarted)
			return;
		loadStarted = true;
		// Read here rather than in onCreate because the frame has usually been laid out by first
		// focus; a zero height makes loadImage fall back to the screen height.
		viewHeight = flEditor.getHeight();
		try {
			new loadImage().execute();
		} catch (Exception e) {

			finish();
			onDestroy();
		}

		llDraw.setVisibility(View.VISIBLE);
	}

	public Bitmap getFrameBitmap() {

		flEditor.postInvalidate();
		flEditor.setDrawingCacheEnabled(true);
		flEditor.buildDrawingCache();
		// Copies the cache so the returned bitmap stays usable after destroyDrawingCache releases
		// it.
		Bitmap bm = Bitmap.createBitmap(flEditor.getDrawingCache());
		flEditor.destroyDrawingCache();
		return bm;
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		// Scales by horizontal dpi over the 160 dpi baseline, rounded; for example 10 dp at an
		// xdpi of 320 gives 20 px.
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void callIntent() {
		Intent inext = new Intent(getApplicationContext(),
				Smart_CutPasteTransparentViewEditorActivity.class);
		// The receiving activity reads the snapshot from Smart_CutPasteUtils.bmp, which
		// getFramedImage fills before this is called.
		inext.putExtra("gallery", true);
		startActivity(inext);
		finish();
	}

	View.OnClickListener onclickbtnUndo = new View.OnClickListener() {
		public void onClick(View v) {
			if (drawView == null)
				return;

			// In manual mode undo uses undoStroke, and in auto mode it uses undoTap; redo follows
			// the same split.
			if (!isAuto)
				drawView.undoStroke();
			else
				drawView.undoTap();

		}
	};

	View.OnClickListener onclickbtnRedo = new View.OnClickListener() {
		public void onClick(View v) {
			if (drawView == null)
				return;

			if (!isAuto)
				drawView.redoStroke();
			else
				drawView.redoTap();

		}
	};
	boolean isNext = false;
	View.OnClickListener onclickbtnnext = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			// Makes getFramedImage's onPostExecute open the next editor, unlike the Back path,
			// which leaves it false.
			isNext = true;
			// Touch is turned off before the snapshot so no further drawing changes the captured
			// frame.
			drawView.setTouch(false);
			new getFramedImage().execute();
		}
	};

	View.OnClickListener onclickbtnback = new View.OnClickListener() {

		public void onClick(View v) {
			onBackPressed();
		}
	};
	View.OnClickListener onclickbtnauto = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			drawView.setTouch(false);
			isAuto = true;
			drawView.automode(isAuto);
			btnauto.setBackgroundResource(R.drawable.auto_presed);
			btnmanual.setBackgroundResource(R.drawable.manual_unpresed);
			
			// Auto mode swaps in the disabled thumb and disables both sliders, mirroring the
			// manual handler below.
			seekbarDiff.setThumb(getResources().getDrawable(R.drawable.thumb_disable));
			seekbarStroke.setThumb(getResources().getDrawable(R.drawable.thumb_disable));
			seekbarDiff.setEnabled(false);
			seekbarStroke.setEnabled(false);
			findViewById(R.id.slider).setVisibility(View.GONE);

		}
	};

	View.OnClickListener onclickbtnmanual = new View.OnClickListener() {

		public void onClick(View v) {
			if (drawView == null)
				return;
			findViewById(R.id.slider).setVisibility(View.VISIBLE);

			isAuto = false;
			drawView.automode(isAuto);
			btnauto.setBackgroundResource(R.drawable.auto_unpresed);
			btnmanual.setBackgroundResource(R.drawable.manual_presed);
			
			seekbarDiff.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
			seekbarStroke.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
			seekbarDiff.setEnabled(true);
			seekbarStroke.setEnabled(true);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The offset keeps the stroke at least 10; progress 20 gives a stroke of 30 and a second
		// value of 15, and odd values round down, so 31 gives 15.
		progressStroke = progress + 10;
		drawView.setStroke(progressStroke, progressStroke / 2);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		drawView.setStroke(progressStroke, progressStroke / 2);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// isNext is false on this path, so the task only stores the snapshot and hides llDraw
		// rather than opening the next editor.
		new getFramedImage().execute();
		Intent iback = new Intent(getApplicationContext(),
				Smart_CutPasteMainActivity.class);
		iback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(iback);
		finish();
	}

	/**
	 * All real work is in onPreExecute, which runs on the UI thread where the view's drawing cache
	 * is read; the background step returns null and does nothing.
	 */
	private class getFramedImage extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			Smart_CutPasteUtils.bmp = getFrameBitmap();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hidden after the snapshot is taken so the captured frame still includes the drawing
			// view.
			llDraw.setVisibility(View.GONE);
			if (isNext)
				callIntent();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		// Keep-screen-on is set in onCreate and onResume, and cleared here and in onDestroy.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
		try {
			if (null != croppedImage) {
				croppedImage.recycle();
			}
		} catch (Exception e) {
		}
		if (null != mFileTemp) {
			if (mFileTemp.exists()) {
				mFileTemp.delete();
			}
			// Rescans the path after deletion so the media store's view of it is refreshed.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { mFileTemp.getAbsolutePath() },
					new String[] { "image/jpeg" }, null);
		}
		// llDraw is null only if onDestroy runs before findByID has assigned it.
		if (null != llDraw)
			llDraw.destroyDrawingCache();

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	class loadImage extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Screen size in pixels, set in doInBackground and reused in onPostExecute for scaling.
		 */
		int reqWidth = 0, reqHeight = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			reqWidth = metrics.widthPixels;
			reqHeight = metrics.heightPixels;
			// Decoding is bounded by the screen size to keep the bitmap near display resolution; a
			// null result makes this return false.
			croppedImage = Smart_CutPasteBitmapCompression.decodeFile(mFileTemp, reqWidth,
					reqHeight);

			if (croppedImage != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Orientation is corrected on the UI thread after decoding, using the file's own
				// data.
				croppedImage = Smart_CutPasteBitmapCompression.adjustImageOrientation(
						mFileTemp, croppedImage);
				Smart_CutPasteUtils.isGallary = false;
			
				// fall back to the screen height when the editor frame has not been laid out yet
				if (viewHeight == 0) {
					// The image is stretched to exactly these sizes without filtering; on a
					// 1080x1920 screen with a 1500 px frame it becomes 1080x1500, or 1080x1920
					// when the frame height is zero.
					drawView = new Smart_DrawingCutView(
							Smart_PhotoEditorActivity.this, Bitmap
									.createScaledBitmap(croppedImage, reqWidth,
											reqHeight, false), reqWidth,
							reqHeight);
				} else {
					drawView = new Smart_DrawingCutView(
							Smart_PhotoEditorActivity.this, Bitmap
									.createScaledBitmap(croppedImage, reqWidth,
											viewHeight, false), reqWidth,
							viewHeight);
				}
				// Adding the view here is what makes drawView non-null for the button handlers.
				llDraw.addView(drawView);
			} catch (Exception e) {
				// Any failure while preparing the view closes the activity, and the direct
				// onDestroy call releases the bitmap and temp file at once.
				finish();
				onDestroy();
			}
		}
	}
}
