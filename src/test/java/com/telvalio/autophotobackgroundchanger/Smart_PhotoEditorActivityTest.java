/*
 * Robolectric tests drive the whole flow: picking a photo, loading it upright into the editor,
 * clearing pixels by taps and strokes with undo/redo, handing the cut-out to the preview screen,
 * and deleting the temp file. Helpers write solid-colour test photos, open the editor with async
 * tasks run inline, send touches to the cut view, and read back its rendered pixels.
 */
package com.telvalio.autophotobackgroundchanger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telvalio.utils.Smart_CutPasteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Smart_PhotoEditorActivityTest {
	/** B differs from A by exactly 100, the diff slider's start, and C by 101. */
	static final int A = 0xFF000000, B = 0xFF320032, C = 0xFF320033;
	ActivityController<Smart_PhotoEditorActivity> controller;
	Smart_PhotoEditorActivity editor;
	View cut;

	/** Writes a 200x100 photo of fields, left to right: a PNG, or a JPEG with an orientation. */
	static File photo(String name, int orientation, int... fields) throws Exception {
		// Each colour is one pixel of a fields.length x 1 strip. It is stretched without
		// filtering, so every field stays a solid block 200/fields.length pixels wide.
		Bitmap b = Bitmap.createScaledBitmap(
				Bitmap.createBitmap(fields, fields.length, 1, Bitmap.Config.ARGB_8888), 200, 100, false);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		// An orientation of 0 writes no EXIF tag.
		if (orientation > 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		return f;
	}

	void open(File f) throws Exception {
		controller = Robolectric.buildActivity(
				Smart_PhotoEditorActivity.class, new Intent().putExtra("imgUri", f.getPath())).setup();
		editor = controller.get();
		// Buttons pressed before the photo has loaded do nothing.
		for (int id : new int[] { R.id.btnUndo, R.id.btnRedo, R.id.btn_auto, R.id.btn_manual, R.id.btnNext })
			click(id);
		// Makes async tasks run on the calling thread, so the photo has loaded by the time the
		// focus change returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.windowFocusChanged(true);
		// The cut view is expected as the first child of llDraw once loading has finished.
		cut = ((ViewGroup) editor.findViewById(R.id.llDraw)).getChildAt(0);
	}

	int pixel(int x, int y) {
		// Renders the view into a bitmap of its own size, so assertions see exactly what onDraw
		// shows, strokes included.
		Bitmap b = Bitmap.createBitmap(cut.getWidth(), cut.getHeight(), Bitmap.Config.ARGB_8888);
		cut.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	void drag(int action, int x, int y) {
		// Down time, event time and meta state are all 0; only the action and position matter to
		// the cut view.
		cut.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void click(int id) {
		editor.findViewById(id).performClick();
	}

	/** Opens fields A | B | C (x 0-79, 80-159, 160-319 on screen) and taps A in auto mode. */
	int tapA() throws Exception {
		open(photo("fields.png", 0, A, B, C, C));
		// Mid-height keeps the tap and the later strokes inside the picture.
		int y = cut.getHeight() / 2;
		drag(MotionEvent.ACTION_DOWN, 40, y);
		drag(MotionEvent.ACTION_UP, 40, y);
		return y;
	}

	@Test
	public void pickedPhotoOpensInEditor() throws Exception {
		File picked = photo("picked.png", 0, A, C);
		Smart_CutPasteMainActivity main = Robolectric.setupActivity(Smart_CutPasteMainActivity.class);
		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick with a file URI, which the start screen copies into its cache.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Smart_PhotoEditorActivity.class.getName(), started.getComponent().getClassName());
		File copy = new File(started.getStringExtra("imgUri"));
		// The editor must receive a byte-for-byte copy in a different file.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void editorShowsPhotoUprightAtScreenWidthAndFrameHeight() throws Exception {
		open(photo("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90, Color.RED, Color.BLUE));
		int w = editor.getResources().getDisplayMetrics().widthPixels, h = cut.getHeight();
		assertEquals(w, cut.getWidth());
		assertEquals(editor.findViewById(R.id.flEditor).getHeight(), h);
		// Turning by 90 degrees moves the red left half to the top and the blue right half to the
		// bottom, so these two points show that the rotation was applied.
		assertTrue(Color.red(pixel(3 * w / 4, h / 4)) > 200 && Color.blue(pixel(w / 4, 3 * h / 4)) > 200);
		assertEquals(View.GONE, editor.findViewById(R.id.slider).getVisibility());
	}

	@Test
	public void missingPhotoFinishesEditor() throws Exception {
		open(new File("/nonexistent/photo.jpg"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void autoTapClearsColoursWithinDiffAndUndoRedo() throws Exception {
		int y = tapA();
		assertEquals(Color.TRANSPARENT, pixel(40, y));
		assertEquals(Color.TRANSPARENT, pixel(120, y));
		assertEquals(C, pixel(240, y));
		// Losing and regaining focus must not load the photo again or add a second cut view.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(1, ((ViewGroup) cut.getParent()).getChildCount());
		click(R.id.btnUndo);
		assertEquals(A, pixel(40, y));
		click(R.id.btnRedo);
		assertEquals(Color.TRANSPARENT, pixel(40, y));
	}

	@Test
	public void manualDragClearsBandOfStrokeWidthAndUndoKeepsTapCut() throws Exception {
		int y = tapA();
		// In manual mode, Undo and Redo act on strokes, which is why the tap's cut survives the
		// undo below.
		click(R.id.btn_manual);
		drag(MotionEvent.ACTION_DOWN, 20, y);
		drag(MotionEvent.ACTION_MOVE, 160, y);
		drag(MotionEvent.ACTION_UP, 300, y);
		// The band is centred on y, so clearing at 12 pixels away but not at 18 bounds the default
		// stroke's half-width.
		assertEquals(Color.TRANSPARENT, pixel(240, y + 12));
		assertEquals(C, pixel(240, y + 18));
		click(R.id.btnUndo);
		assertEquals(C, pixel(240, y));
		assertEquals(Color.TRANSPARENT, pixel(40, y));
		click(R.id.btnRedo);
		assertEquals(Color.TRANSPARENT, pixel(240, y));
		((SeekBar) editor.findViewById(R.id.seekbarStroke)).setProgress(40);
		drag(MotionEvent.ACTION_DOWN, 200, y + 60);
		drag(MotionEvent.ACTION_UP, 300, y + 60);
		assertEquals(Color.TRANSPARENT, pixel(240, y + 82));
	}

	@Test
	public void nextHandsCutOutToNextScreen() throws Exception {
		int y = tapA();
		click(R.id.btnNext);
		// Runs pending main-thread tasks so that the work behind Next finishes before the frame is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap frame = Smart_CutPasteUtils.bmp;
		assertEquals(Color.TRANSPARENT, frame.getPixel(40, y));
		assertEquals(C, frame.getPixel(240, y));
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("gallery", false));
		Activity shown = Robolectric.buildActivity(Smart_CutPasteTransparentViewEditorActivity.class, next).setup().get();
		ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		// The preview must show the very bitmap object the editor stored, not a copy.
		assertSame(frame, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void backDeletesTempPhotoAndReturnsToStart() throws Exception {
		File temp = photo(Smart_PhotoEditorActivity.TEMP_PHOTO_FILE_NAME, 0, A);
		open(temp);
		click(R.id.btnBack);
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing Back alone keeps the temp file; it is removed only when the editor is
		// destroyed.
		assertTrue(temp.exists());
		controller.pause().stop().destroy();
		assertFalse(temp.exists());
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals(Smart_CutPasteMainActivity.class.getName(), back.getComponent().getClassName());
	}
}
