/*
 * Holds an editable bitmap as two layers: base, which auto-mode taps change by flood-clearing
 * similar colours, and a list of freehand strokes that clear pixels with PorterDuff CLEAR. compose
 * rebuilds the shown picture from a fresh copy of base with every stroke drawn over it. That lets
 * taps and strokes keep separate undo/redo stacks while staying combined on screen. The editor
 * picks the mode, brush size and colour tolerance through the public setters.
 */
package com.telvalio.gesturedraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/** The editor's cut view: taps (auto) change the base picture, strokes (manual) are cleared over it. */
public class Smart_DrawingCutView extends View {
	private final int width, height;
	/**
	 * picture is what gets drawn; compose replaces it, and it is also painted into directly while
	 * a stroke is in progress.
	 */
	private Bitmap base, picture;
	/**
	 * Tap history holds whole earlier bases, and stepping through it swaps base with the top
	 * entry.
	 */
	private final ArrayList<Bitmap> tapUndo = new ArrayList<>(), tapRedo = new ArrayList<>();
	private final ArrayList<Stroke> strokes = new ArrayList<>(), strokeRedo = new ArrayList<>();
	/**
	 * Non-null only between a manual ACTION_DOWN and its UP or CANCEL; while set, onDraw shows the
	 * red ring.
	 */
	private Stroke current;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float ringX, ringY;
	private boolean auto = true, touch = true;
	private int stroke = 30, radius = 15, diff = 100;

	private static class Stroke extends Path {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Stroke(int width) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(width);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}

	public Smart_DrawingCutView(Context context, Bitmap bitmap, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		// Copied as mutable ARGB_8888, so the caller's bitmap is not altered and pixels can be
		// read and cleared.
		base = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		picture = base.copy(Bitmap.Config.ARGB_8888, true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3);
		ringPaint.setColor(Color.RED);
	}

	public void automode(boolean auto) {
		this.auto = auto;
		touch = true;
	}

	public void setTouch(boolean touch) {
		this.touch = touch;
	}

	public void setStroke(int stroke, int radius) {
		this.stroke = stroke;
		this.radius = radius;
	}

	public void setDiff(int diff) {
		this.diff = diff;
	}

	public void undoTap() {
		moveTap(tapUndo, tapRedo);
	}

	public void redoTap() {
		moveTap(tapRedo, tapUndo);
	}

	public void undoStroke() {
		moveStroke(strokes, strokeRedo);
	}

	public void redoStroke() {
		moveStroke(strokeRedo, strokes);
	}

	private void moveTap(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
		if (from.isEmpty())
			return;
		// The current base goes onto the opposite stack before it is replaced, so an undo followed
		// by a redo restores the same bitmap object.
		to.add(base);
		base = from.remove(from.size() - 1);
		compose();
	}

	private void moveStroke(ArrayList<Stroke> from, ArrayList<Stroke> to) {
		if (from.isEmpty())
			return;
		to.add(from.remove(from.size() - 1));
		compose();
	}

	private void compose() {
		picture = base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(picture);
		for (Stroke s : strokes)
			canvas.drawPath(s, s.paint);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(picture, 0, 0, null);
		if (current != null)
			canvas.drawCircle(ringX, ringY, radius, ringPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touch)
			return false;
		float x = event.getX(), y = event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch that starts outside the bitmap is not consumed, so no stroke or fill begins
			// there.
			if (x < 0 || y < 0 || x >= base.getWidth() || y >= base.getHeight())
				return false;
			if (auto) {
				clearRegion((int) x, (int) y);
				return true;
			}
			current = new Stroke(stroke);
			current.moveTo(x, y);
			strokes.add(current);
			strokeRedo.clear();
		} else if (current == null) {
			return false;
		} else {
			current.lineTo(x, y);
			// Draws only the newest segment onto picture for instant feedback. ringX/ringY still
			// hold the previous point here because they are updated after this.
			new Canvas(picture).drawLine(ringX, ringY, x, y, current.paint);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				current = null;
		}
		ringX = x;
		ringY = y;
		invalidate();
		return true;
	}

	/** Clears the pixels 4-connected to (x, y) whose ARGB differs from it by at most diff in sum. */
	private void clearRegion(int x, int y) {
		int w = base.getWidth(), h = base.getHeight();
		// Each pixel is pushed at most once, because seen is set on push, so w*h stack entries
		// cannot overflow.
		int[] pixels = new int[w * h], stack = new int[w * h];
		boolean[] seen = new boolean[w * h];
		base.getPixels(pixels, 0, w, 0, 0, w, h);
		int target = pixels[y * w + x], top = 0;
		stack[top++] = y * w + x;
		seen[y * w + x] = true;
		while (top > 0) {
			int p = stack[--top];
			pixels[p] = Color.TRANSPARENT;
			// Left and right neighbours are dropped at row edges so the fill does not wrap; p - w
			// and p + w may fall outside the array and are rejected by the bounds test.
			int[] neighbours = { p % w > 0 ? p - 1 : -1, p % w < w - 1 ? p + 1 : -1, p - w, p + w };
			for (int q : neighbours) {
				// Each pixel is compared with the tapped colour, not with its neighbour, so the
				// fill cannot creep across a gradual shading.
				if (q >= 0 && q < w * h && !seen[q] && distance(pixels[q], target) <= diff) {
					seen[q] = true;
					stack[top++] = q;
				}
			}
		}
		tapUndo.add(base);
		tapRedo.clear();
		base = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		compose();
	}

	private static int distance(int a, int b) {
		int sum = 0;
		// Shifts 0, 8, 16 and 24 read blue, green, red and alpha. For example, 0xFF000000 against
		// 0xFF320032 gives 50 + 0 + 50 + 0 = 100.
		for (int shift = 0; shift < 32; shift += 8)
			sum += Math.abs((a >>> shift & 255) - (b >>> shift & 255));
		return sum;
	}
}
