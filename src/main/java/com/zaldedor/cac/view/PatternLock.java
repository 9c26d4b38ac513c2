/*
 * Draws a pattern lock on a SurfaceView and turns the discs a finger passes over into a string of
 * their tags. registerButtons wraps each disc, target and arrow ImageView in a PatternDisc and
 * enables touch handling. onTouchEvent then routes down, move and up events to touchStart,
 * touchMove and touchUp. The hit test in PatternDisc marks a disc, adds any skipped middle disc,
 * points the previous disc's arrow at the new one and appends the tag to pass, all through state
 * shared with the outer view. On touch up every disc is coloured by result and the registered
 * PatternListener is called, after which getPattern returns the tags.
 */
package com.zaldedor.cac.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.interfaces.PatternListener;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be built with an Activity context, because init casts getContext() to Activity to read the
 * display. Any other context makes every constructor throw ClassCastException.
 */
public class PatternLock extends SurfaceView {

	private SurfaceHolder surfaceHolder;

	private Path mPath;
	private Paint mPaint;
	/**
	 * Minimum move in pixels, along either axis, before touchMove rebuilds the path.
	 */
	private static final float TOUCH_TOLERANCE = 2;
	/**
	 * Static, so one display-sized bitmap is shared by every instance; each init replaces it and
	 * closeActivity clears it.
	 */
	private static Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mBitmapPaint;
	/**
	 * Path up to the middle of the last disc reached after the first one. touchMove restarts mPath
	 * from it on each move, so only the final segment changes. It stays null until a second disc
	 * is reached.
	 */
	private Path hPath = null;
	private List<PatternDisc> discs = null;
	private TextView error;
	private ProgressDialog dialog;

	/**
	 * True once the gesture has hit a disc; until then each move is retried as a fresh touch down.
	 */
	private boolean firstDisc = false;
	/**
	 * True when every disc is touched; further moves are ignored until touch up.
	 */
	private boolean allDiscs = false;
	/**
	 * Touch is ignored until registerButtons sets this.
	 */
	private boolean canDraw = false;
	/**
	 * Tag of the disc added most recently, or 0 for none. discTouched reads it to find a skipped
	 * middle disc and the arrow to turn. Only touchUp resets it.
	 */
	private int lastDisc = 0;
	/**
	 * Discs added this gesture, counting middle discs added automatically; patternFinished treats
	 * more than 3 as success.
	 */
	private int discCount = 0;
	/**
	 * Middle of the gesture's first disc. touchMove measures the tolerance from here and starts
	 * the line here while hPath is null.
	 */
	private float mX, mY;
	private float sX, sY;
	/**
	 * Squared hit radius, compared with squared distances so no square root is needed.
	 */
	private float rad;
	/**
	 * Divisors for the arrow margins: each margin is the disc size divided by one of these, so
	 * larger values give smaller margins. For a 120 px disc, the margin45 offset is 30 px on a
	 * phone (120/4) and 100 px on a tablet (120/1.2).
	 */
	private float margin90, margin180, margin45, margin301, margin302, margin601, margin602;
	/**
	 * Tags in the order the discs were added, such as "1235"; cleared on each touch down.
	 */
	private String pass = "";

	/**
	 * Called without a null check by patternFinished, so registerListener must run before the
	 * first gesture ends on a disc.
	 */
	private PatternListener listener;

	public PatternLock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PatternLock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PatternLock(Context context) {
		super(context);
		init();
	}

	// METHOD INITIALIZATION PATTERN LOCK
	private void init() {
		surfaceHolder = getHolder();

		setDrawingCacheEnabled(true);
		setBackgroundColor(Color.WHITE);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.LTGRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(30);

		// The backing bitmap is sized once, here, to the whole display rather than to this view.
		final Display d = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay();
		mBitmap = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mBitmapPaint.setColor(Color.WHITE);
		
		// CHECK IF DEVICE IS TABLET
		final DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
	    // Either side over 900 pixels selects the tablet divisors; a 1280×800 screen takes this
	    // branch because 1280 > 900.
	    if (metrics.widthPixels > 900 || metrics.heightPixels > 900) { // tablet
	    	SLog.e("device is tablet, width="+metrics.widthPixels+" height="+metrics.heightPixels);
	    	margin90 = 1.5f;
	    	margin180 = 1.2f;
	    	margin45 = 1.2f;
	    	margin301 = 1.2f;
	    	margin302 = 1.2f;
	    	margin601 = 1.1f;
	    	margin602 = 1.3f;
	    } else {
	    	margin90 = 6;
	    	margin180 = 6;
	    	margin45 = 4;
	    	margin301 = 3;
	    	margin302 = 5;
	    	margin601 = 3;
	    	margin602 = 5;
	    }

	}

	// OVERRIDING METHOD TO DRAW BITMAP ON SURFACE
	@Override
	protected void onDraw(Canvas canvas) {
		// The order matters: white fill, then the bitmap, then the live path on top so the stroke
		// is not covered.
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	// OVERRIDING METHOD TO HANDLE TOUCH EVENTS
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true even while ignoring the event still consumes it before registerButtons
		// has run.
		if (discs == null || !canDraw) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		try {
			// lockCanvas can return null, so the post below runs only when a canvas was obtained;
			// the helpers draw on this mCanvas.
			mCanvas = surfaceHolder.lockCanvas();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The error view came from registerButtons and is hidden at the start of every
				// gesture.
				error.setVisibility(View.GONE);
				touchStart(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touchUp(x, y);
				invalidate();
				break;
			}

			if (mCanvas != null) {
				surfaceHolder.unlockCanvasAndPost(mCanvas);
			}
		} catch (Exception e) {
			// Any exception raised while handling the event is logged and the event is still
			// consumed. An exception thrown before the post skips unlockCanvasAndPost.
			SLog.e(e);
		}
		return true;
	}

	// EVENT TOUCH DOWN TO SHOW ONE POINT
	private void touchStart(float x, float y) {
		// Clears the previous gesture before testing the touch point; lastDisc is left as touchUp
		// set it.
		pass = "";
		discCount = 0;
		for (PatternDisc disc : discs) {
			disc.reset();
		}
		allDiscs = false;
		firstDisc = false;
		mPath.reset();
		if (hPath != null) {
			hPath.reset();
			hPath = null;
		}
		// Only the first disc within rad is taken. ckeckIfTouched also registers it, so a touch
		// down on a disc already puts its tag in pass.
		for (PatternDisc disc : discs) {
			if (disc.ckeckIfTouched(x, y)) {
				firstDisc = true;
				float[] point = disc.getMiddle();
				mPath.moveTo(point[0], point[1]);
				mX = point[0];
				mY = point[1];
				break;
			}
		}
	}

	// EVENT TOUCH MOVE. SHOW MOVING
	private void touchMove(float x, float y) {
		// IF START POINT IS NOT ON DIAL, START AGAIN FROM CURRENT POINT
		if (!firstDisc) {
			touchStart(x, y);
			return;
		}
		// Once every disc is in, further moves change nothing until touch up.
		if (allDiscs) {
			return;
		}
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// The distance is measured from the first disc's middle, not the last finger position.
		// With that middle at (100,100), a finger at (101,101) is skipped and one at (101,103) is
		// drawn.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The path is rebuilt every time: the committed segments from hPath (or a start at the
			// first disc), then one new segment.
			mPath.reset();
			if (hPath != null) {
				mPath.addPath(hPath);
			} else {
				mPath.moveTo(mX, mY);
			}
			boolean drawed = false;
			// ckeckIfTouched skips discs already in the pattern, so this loop finds at most one
			// new disc and registers it as a side effect.
			for (PatternDisc disc : discs) {
				if (disc.ckeckIfTouched(x, y)) {
					drawed = true;
					float[] point = disc.getMiddle();
					mPath.lineTo(point[0], point[1]);
					// The snapshot ends at the new disc's middle, so later moves draw on from
					// there.
					hPath = new Path(mPath);
					break;
				}
			}
			if (!drawed) {
				// With no new disc, this is a temporary line to the finger that the next rebuild
				// discards.
				mPath.lineTo(x, y);
			} else {
				allDiscs = true;
				for (PatternDisc disc : discs) {
					if (!disc.getAlreadyTouched()) {
						allDiscs = false;
						break;
					}
				}
				// touchUp(true) only restores each target image here; the listener is not called
				// until touch up.
				if (allDiscs) {
					allDiscs = true;
					for (PatternDisc disc : discs) {
						disc.touchUp(true);
					}
				}
			}
		}
		// mCanvas is the canvas locked in onTouchEvent for this event.
		mCanvas.drawBitmap(mBitmap, mX, mY, mPaint);
	}

	// TOUCH UP. FINISH PATTERN AND CALL REGISTERED LISTENER
	private void touchUp(float x, float y) {
		if (!firstDisc) {
			return;
		}
		// Cleared so that the next pattern's first disc has no predecessor, giving no arrow and no
		// middle-disc jump.
		lastDisc = 0;
		// Drops the line to the finger and keeps only the lines between reached discs. When
		// allDiscs is set, mPath already ends at a disc.
		if (!allDiscs) {
			mPath.reset();
			if (hPath != null) {
				mPath.addPath(hPath);
			}
			mCanvas.drawPath(mPath, mPaint);
		}
		// Always reports with send true, so the listener is called for every gesture that began on
		// a disc, whatever its length.
		patternFinished(true);
	}

	/**
	 * Releases the shared static bitmap reference for all instances and dismisses the loading
	 * dialog if it is still showing.
	 */
	public void closeActivity() {
		mBitmap = null;
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// SHOW LOADING DIALOG UNTIL ALL ELEMENTS ARE REGISTERED
	public void showPattern() {
		// The dialog cannot be cancelled, so it stays until registerButtons or closeActivity
		// dismisses it.
		dialog = new ProgressDialog(getContext());
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	// REGISTER LISTENER EVENTS FOR CALL METHOD IN ACTIVITY THAT CONTAINS
	// PATTERN LOCK
	public void registerListener(PatternListener listener) {
		this.listener = listener;
	}

	// REGISTER BUTTONS FOR PATTERN LOCK. ALL ARRAYS MUST BE SAME SIZE
	public void registerButtons(ImageView[] disc, ImageView[] target, ImageView[] arrow, TextView error) throws TechnicalException {
		// The arrays are matched by index: disc[i], target[i] and arrow[i] form one PatternDisc.
		// discTouched indexes the list as tag minus 1 and jumps to indices up to 7, so element i
		// must carry tag i+1. The error view is not checked and must be non-null.
		if (disc == null || target == null || arrow == null || disc.length == 0 || disc.length != target.length || disc.length != arrow.length) {
			throw new TechnicalException("Invalid number of elements");
		}
		
		// Replaces any earlier list, so calling again re-registers from scratch.
		discs = new ArrayList<PatternDisc>();
		if (mPath != null) {
			mPath.reset();
			invalidate();
		}

		if (discs != null) {
			discs.clear();
		}

		for (int i = 0; i < disc.length; i++) {
			discs.add(new PatternDisc(disc[i], target[i], arrow[i]));
		}
		// The squared hit radius comes from the first disc's width: a 135 px disc gives
		// (135/2.7)^2 = 2500, a 50 px radius. Sizes and positions read before layout are 0, which
		// would make rad 0 and misplace every middle.
		rad = (float) Math.pow(disc[0].getWidth() / 2.7f, 2);

		this.error = error;
		error.setVisibility(View.GONE);
		// Touch handling starts only from this point.
		this.canDraw = true;

		// HIDE PROGRESS DIALOG
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	// IS CALLED AUTOMATICALLY ON TOUCH UP EVENT
	public void patternFinished(boolean send) {
		// With send false, every touched disc turns red and no listener is called, which lets a
		// caller mark the pattern wrong. With send true, discs turn red only when 3 or fewer were
		// added ("123" is red, "1235" is not), and then the listener runs.
		if(!send) {
			for (PatternDisc disc : discs) {
				disc.touchUp(false);
			}
		} else {
			for (PatternDisc disc : discs) {
				disc.touchUp(discCount > 3);
			}

			// CALL LISTENER METHOD
			listener.patternFinished();
		}
	}

	// THIS METHOD IS CALLED WHEN USER WANT TO REPEAT ENTIRE PATTERN. CALL FROM
	// OUTSIDE
	public void repeatPattern() {
		// Clears discs and lines the way touchStart does but keeps pass, so getPattern returns the
		// last pattern until the next touch down.
		discCount = 0;
		for (PatternDisc disc : discs) {
			disc.reset();
		}
		allDiscs = false;
		firstDisc = false;
		mPath.reset();
		if (hPath != null) {
			hPath.reset();
			hPath = null;
		}

		invalidate();
	}

	// RETURN PATTERN CODE
	public String getPattern() {
		// Includes middle discs that were added automatically.
		return pass;
	}

	// INNERCLASS TO MANAGE ALL DIALS COMPONENTS
	private class PatternDisc {

		private ImageView disc;
		private ImageView target;
		private ImageView arrow;
		/**
		 * Hit-test centre in window coordinates, taken from the target view.
		 */
		private float[] middle = { 0, 0 };
		/**
		 * Set by discTouched and cleared by reset; a touched disc cannot be hit again in the same
		 * pattern.
		 */
		private boolean alreadyTouched = false;
		/**
		 * Number parsed from the disc view's tag; setArrow and discTouched use it as the grid
		 * position.
		 */
		private int tag = 0;

		/**
		 * RelativeLayout placements for the arrow, one per direction; setArrow picks one together
		 * with its angle.
		 */
		private LayoutParams lu;
		private LayoutParams u;
		private LayoutParams ru;
		private LayoutParams l;
		private LayoutParams r;
		private LayoutParams ld;
		private LayoutParams d;
		private LayoutParams rd;
		private LayoutParams luu;
		private LayoutParams llu;
		private LayoutParams ruu;
		private LayoutParams rru;
		private LayoutParams ldd;
		private LayoutParams lld;
		private LayoutParams rdd;
		private LayoutParams rrd;

		public PatternDisc(ImageView disc, ImageView target, ImageView arrow) {
			this.disc = disc;
			this.target = target;
			this.arrow = arrow;
			int[] loc = { 0, 0 };
			target.getLocationInWindow(loc);
			// The centre x is the target's left plus half its width (integer halving); y is its
			// top moved up by two thirds of its height. A 60×60 target at (100,400) gives
			// (130,360).
			middle[0] = loc[0] + target.getWidth() / 2;
			middle[1] = loc[1] - (target.getHeight() / 1.5f);
			// Throws if the disc view has no tag or a non-numeric one.
			tag = Integer.valueOf(disc.getTag().toString());

			lu = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			u = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ru = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			r = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ld = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			d = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rd = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			luu = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llu = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ruu = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rru = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ldd = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lld = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rdd = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rrd = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Each placement pins the arrow to an edge or corner of its parent and moves it inward
			// by the disc size divided by a divisor. Mirrored placements copy the same margins.
			lu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lu.topMargin = (int) (disc.getHeight() / margin45);
			lu.leftMargin = (int) (disc.getWidth() / margin45);
			u.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			u.addRule(RelativeLayout.CENTER_HORIZONTAL);
			u.topMargin = (int) (disc.getHeight() / margin180);
			ru.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ru.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ru.topMargin = lu.topMargin;
			ru.rightMargin = lu.leftMargin;
			l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l.addRule(RelativeLayout.CENTER_VERTICAL);
			l.leftMargin = (int) (disc.getWidth() / margin90);
			r.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r.addRule(RelativeLayout.CENTER_VERTICAL);
			r.rightMargin = l.leftMargin;
			ld.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ld.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ld.leftMargin = lu.leftMargin;
			ld.bottomMargin = lu.topMargin;
			d.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			d.addRule(RelativeLayout.CENTER_HORIZONTAL);
			d.bottomMargin = u.topMargin;
			rd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rd.rightMargin = ru.rightMargin;
			rd.bottomMargin = ru.topMargin;

			// POSITIONS FOR 30 AND 60 DEGREE ARROWS
			luu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			luu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The 30-degree placements take the top from margin302 and the side from margin301;
			// the 60-degree ones below use margin601 and margin602.
			luu.topMargin = (int) (disc.getHeight() / margin302);
			luu.leftMargin = (int) (disc.getWidth() / margin301);
			llu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			llu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			llu.topMargin = (int) (disc.getHeight() / margin601);
			llu.leftMargin = (int) (disc.getWidth() / margin602);
			ruu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ruu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ruu.topMargin = luu.topMargin;
			ruu.rightMargin = luu.leftMargin;
			rru.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rru.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rru.topMargin = llu.topMargin;
			rru.rightMargin = llu.leftMargin;
			ldd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			ldd.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ldd.bottomMargin = luu.topMargin;
			ldd.leftMargin = luu.leftMargin;
			lld.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lld.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lld.bottomMargin = llu.topMargin;
			lld.leftMargin = llu.leftMargin;
			rdd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rdd.bottomMargin = luu.topMargin;
			rdd.rightMargin = luu.leftMargin;
			rrd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rrd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rrd.bottomMargin = lld.bottomMargin;
			rrd.rightMargin = lld.leftMargin;

			// Starts in the default look with the arrow hidden.
			reset();
		}

		// METHOD THAT CHECK IF DIAL AT POINT X, Y IS CLICK
		public boolean ckeckIfTouched(float x, float y) {
			if (alreadyTouched) {
				return false;
			}
			// Inside when the squared distance is at most rad: with rad 2500 and middle (130,360),
			// a touch at (160,400) gives 900 + 1600 = 2500 and counts.
			if (Math.pow(x - middle[0], 2) + Math.pow(y - middle[1], 2) <= rad) {
				// A hit also adds the disc to the pattern through discTouched.
				discTouched();
				return true;
			}
			return false;
		}

		// METHOD THAT RETURN MIDDLE POINT COORDINATES
		public float[] getMiddle() {
			return middle;
		}

		// RETURN BOOLEAN IF DIAL IS CLICK OR NOT
		public boolean getAlreadyTouched() {
			return alreadyTouched;
		}

		// RESET DIAL. DOT VISIBILITY, DISC BACKGROUND
		public void reset() {
			disc.setImageResource(R.drawable.indicator_code_lock_point_area_default);
			target.setImageResource(R.drawable.btn_code_lock_default);
			arrow.setImageResource(R.drawable.indicator_code_lock_drag_direction_green_up);
			// Clearing the matrix and hiding the arrow lets setArrow set a fresh direction in the
			// next pattern.
			arrow.setImageMatrix(null);
			arrow.setVisibility(View.GONE);
			alreadyTouched = false;
		}

		// METHOD CALLED WHEN PATTERN ENDS. MARK TOUCHED DIAL RED IF PATTERN IS WRONG
		public void touchUp(boolean success) {
			// Disc images stay green on success. On failure only touched discs turn red; untouched
			// ones keep the default look.
			target.setImageResource(R.drawable.btn_code_lock_default);
			if (!success && alreadyTouched) {
				disc.setImageResource(R.drawable.indicator_code_lock_point_area_red);
				arrow.setImageResource(R.drawable.indicator_code_lock_drag_direction_red_up);
			}
		}

		// METHOD THAT SET ARROW DIRECTION ACCORDING TO PREVIOUS DIAL AND CURRENT DIAL
		public void setArrow(int current) {
			// Only the first direction out of a disc is kept per pattern, because reset is what
			// hides the arrow again.
			if (arrow.getVisibility() == View.VISIBLE) {
				return;
			}
			float angle = 0;
			arrow.setImageMatrix(null);
			// current is the tag of the disc moved to, and tag is this disc's own. The up-pointing
			// image is rotated clockwise by positive angles. The table implies tags 1 to 9 laid
			// out row by row in a 3×3 grid: from 1, moving to 2 gives 90 (right), to 4 gives 180
			// (down), and to 6 gives 120 with a 60-degree placement.
			switch (current) {
			case 1:
				switch (tag) {
				case 2:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 3:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 4:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 5:
					angle = -45;
					arrow.setLayoutParams(lu);
					break;
				case 6:
					angle = -60;
					arrow.setLayoutParams(llu);
					break;
				case 7:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 8:
					angle = -30;
					arrow.setLayoutParams(luu);
					break;
				case 9:
					angle = -45;
					arrow.setLayoutParams(lu);
					break;
				}
				break;
			case 2:
				switch (tag) {
				case 1:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 3:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 4:
					angle = 45;
					arrow.setLayoutParams(ru);
					break;
				case 5:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 6:
					angle = -45;
					arrow.setLayoutParams(lu);
					break;
				case 7:
					angle = 30;
					arrow.setLayoutParams(ruu);
					break;
				case 8:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 9:
					angle = -30;
					arrow.setLayoutParams(luu);
					break;
				}
				break;
			case 3:
				switch (tag) {
				case 1:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 2:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 4:
					angle = 60;
					arrow.setLayoutParams(rru);
					break;
				case 5:
					angle = 45;
					arrow.setLayoutParams(ru);
					break;
				case 6:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 7:
					angle = 45;
					arrow.setLayoutParams(ru);
					break;
				case 8:
					angle = 30;
					arrow.setLayoutParams(ruu);
					break;
				case 9:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				}
				break;
			case 4:
				switch (tag) {
				case 1:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 2:
					angle = -135;
					arrow.setLayoutParams(ld);
					break;
				case 3:
					angle = -120;
					arrow.setLayoutParams(lld);
					break;
				case 5:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 6:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 7:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 8:
					angle = -45;
					arrow.setLayoutParams(lu);
					break;
				case 9:
					angle = -60;
					arrow.setLayoutParams(llu);
					break;
				}
				break;
			case 5:
				switch (tag) {
				case 1:
					angle = 135;
					arrow.setLayoutParams(rd);
					break;
				case 2:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 3:
					angle = -135;
					arrow.setLayoutParams(ld);
					break;
				case 4:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 6:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 7:
					angle = 45;
					arrow.setLayoutParams(ru);
					break;
				case 8:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				case 9:
					angle = -45;
					arrow.setLayoutParams(lu);
					break;
				}
				break;
			case 6:
				switch (tag) {
				case 1:
					angle = 120;
					arrow.setLayoutParams(rrd);
					break;
				case 2:
					angle = 135;
					arrow.setLayoutParams(rd);
					break;
				case 3:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 4:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 5:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 7:
					angle = 60;
					arrow.setLayoutParams(rru);
					break;
				case 8:
					angle = 45;
					arrow.setLayoutParams(ru);
					break;
				case 9:
					angle = 0;
					arrow.setLayoutParams(u);
					break;
				}
				break;
			case 7:
				switch (tag) {
				case 1:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 2:
					angle = -150;
					arrow.setLayoutParams(ldd);
					break;
				case 3:
					angle = -135;
					arrow.setLayoutParams(ld);
					break;
				case 4:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 5:
					angle = -135;
					arrow.setLayoutParams(ld);
					break;
				case 6:
					angle = -120;
					arrow.setLayoutParams(lld);
					break;
				case 8:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				case 9:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				}
				break;
			case 8:
				switch (tag) {
				case 1:
					angle = 150;
					arrow.setLayoutParams(rdd);
					break;
				case 2:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 3:
					angle = -150;
					arrow.setLayoutParams(ldd);
					break;
				case 4:
					angle = 135;
					arrow.setLayoutParams(rd);
					break;
				case 5:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 6:
					angle = -135;
					arrow.setLayoutParams(ld);
					break;
				case 7:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 9:
					angle = -90;
					arrow.setLayoutParams(l);
					break;
				}
				break;
			case 9:
				switch (tag) {
				case 1:
					angle = 135;
					arrow.setLayoutParams(rd);
					break;
				case 2:
					angle = 150;
					arrow.setLayoutParams(rdd);
					break;
				case 3:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 4:
					angle = 120;
					arrow.setLayoutParams(rrd);
					break;
				case 5:
					angle = 135;
					arrow.setLayoutParams(rd);
					break;
				case 6:
					angle = 180;
					arrow.setLayoutParams(d);
					break;
				case 7:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				case 8:
					angle = 90;
					arrow.setLayoutParams(r);
					break;
				}
				break;
			}
			// Rotation is about the arrow view's centre. A pair not listed above keeps angle 0 and
			// the previous placement.
			Matrix matrix = new Matrix();
			matrix.postRotate(angle, arrow.getWidth() / 2, arrow.getHeight() / 2);
			arrow.setImageMatrix(matrix);
			arrow.setVisibility(View.VISIBLE);
		}

		// MARK DISC AS TOUCHED, ALSO TOUCHING THE SKIPPED MIDDLE DISC
		private void discTouched() {
			// A disc already in the pattern, jumped over again, is not added twice.
			if (alreadyTouched)
				return;
			disc.setImageResource(R.drawable.indicator_code_lock_point_area_green);
			target.setImageResource(R.drawable.btn_code_lock_touched);
			alreadyTouched = true;

			// A straight jump over one disc first adds that middle disc through its own
			// discTouched, using list index tag−1, so 1→9 adds disc 5 at index 4. The nested call
			// still sees the old lastDisc and then sets it to the middle tag. For 1→3, the middle
			// call appends "2" and turns disc 1's arrow toward 2, and this call then turns disc
			// 2's arrow toward 3, so pass goes from "1" to "123".
			switch (lastDisc) {
			case 1:
				if (tag == 9) {
					discs.get(4).discTouched();
				} else if (tag == 3) {
					discs.get(1).discTouched();
				} else if (tag == 7) {
					discs.get(3).discTouched();
				}
				break;
			case 3:
				if (tag == 9) {
					discs.get(5).discTouched();
				} else if (tag == 1) {
					discs.get(1).discTouched();
				} else if (tag == 7) {
					discs.get(4).discTouched();
				}
				break;
			case 7:
				if (tag == 9) {
					discs.get(7).discTouched();
				} else if (tag == 1) {
					discs.get(3).discTouched();
				} else if (tag == 3) {
					discs.get(4).discTouched();
				}
				break;
			case 9:
				if (tag == 1) {
					discs.get(4).discTouched();
				} else if (tag == 3) {
					discs.get(5).discTouched();
				} else if (tag == 7) {
					discs.get(7).discTouched();
				}
				break;
			case 2:
				if (tag == 8) {
					discs.get(4).discTouched();
				}
				break;
			case 4:
				if (tag == 6) {
					discs.get(4).discTouched();
				}
				break;
			case 6:
				if (tag == 4) {
					discs.get(4).discTouched();
				}
				break;
			case 8:
				if (tag == 2) {
					discs.get(4).discTouched();
				}
				break;
			}
			// The arrow belongs to the previous disc (index lastDisc−1) and points toward this
			// one. An exception here is only logged, so the disc still counts.
			try {
				if (lastDisc > 0) {
					discs.get(lastDisc - 1).setArrow(tag);
				}
			} catch (Exception e) {
				SLog.e(e);
			}
			// Updated last, after any middle disc's own update, so the order of tags in pass
			// follows the drawn path.
			lastDisc = tag;
			discCount++;
			pass += String.valueOf(tag);
		}

	}

}
