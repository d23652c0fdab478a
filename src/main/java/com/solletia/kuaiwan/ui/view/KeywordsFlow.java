/*
 * Shows up to twelve queued keywords as TextViews scattered over a seven-row grid, animating the
 * old set out and the new set in. Callers queue strings with feedKeyword and then call go2Show.
 * go2Show picks a paired out/in movement style, sends the current children out through disapper
 * and lays out the new set in show. show needs a measured size, so a go2Show before the first
 * layout only arms enableShow, and onGlobalLayout draws the set once width and height are known.
 * Queued keywords are not cleared by showing, so the same set can be shown again.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordsFlow extends FrameLayout implements
		ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Pending keywords, capped at MAX by feedKeyword and read in order by show, so index i picks
	 * slot i.
	 */
	private Vector<String> vecKeywords;
	/**
	 * Set by go2Show and cleared by show once it runs, so each go2Show call yields at most one
	 * show, even if onGlobalLayout fires later.
	 */
	private boolean enableShow;
	/**
	 * Last size seen by onGlobalLayout; it is 0 until the first layout, which keeps show from
	 * running.
	 */
	private int width;
	private int height;
	/**
	 * Ten colors; show picks one at random per keyword unless the keyword's JSON gives a color.
	 */
	private int[] textColor = new int[10];
	/**
	 * Indices into the int[3] tag that each keyword view carries: left margin, top margin and
	 * measured text width.
	 */
	public static final int IDX_X = 0;
	public static final int IDX_Y = 1;
	public static final int IDX_TXT_LENGTH = 2;
	public static final int MAX = 12;
	/**
	 * Random sizes run from TEXT_SIZE_MIN to TEXT_SIZE_MAX inclusive, in sp, because show adds
	 * nextInt(5).
	 */
	public static final int TEXT_SIZE_MIN = 18;
	public static final int TEXT_SIZE_MAX = TEXT_SIZE_MIN + 4;

	/**
	 * Arguments to go2Show; each one chooses a pair of the four movement types below.
	 */
	public static final int ANIMATION_IN = 1;
	public static final int ANIMATION_OUT = 2;
	public static final int OUTSIDE_TO_LOCATION = 1;
	public static final int LOCATION_TO_OUTSIDE = 2;
	public static final int CENTER_TO_LOCATION = 3;
	public static final int LOCATION_TO_CENTER = 4;
	/**
	 * Start time of the last show that ran; go2Show ignores calls until animDuration has passed
	 * since then.
	 */
	private long lastStartAnimationTime;
	private long animDuration;
	private int txtAnimInType;
	private int txtAnimOutType;
	public final static long ANIM_DURATION = 800;
	private static Interpolator interpolator;

	private static AlphaAnimation animAlpha2Opaque;
	private static AlphaAnimation animAlpha2Transparent;

	private static ScaleAnimation animScaleLarge2Normal;
	private static ScaleAnimation animScaleNormal2Large;

	private static ScaleAnimation animScaleZero2Normal;
	private static ScaleAnimation animScaleNormal2Zero;

	private Random random;

	public KeywordsFlow(Context context) {
		super(context);
		init();
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KeywordsFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		lastStartAnimationTime = 0L;
		animDuration = ANIM_DURATION;
		random = new Random();
		vecKeywords = new Vector<String>(MAX);
		interpolator = AnimationUtils.loadInterpolator(
				getContext(), android.R.anim.decelerate_interpolator);

		animAlpha2Opaque = new AlphaAnimation(0, 1.0F);
		animAlpha2Transparent = new AlphaAnimation(1.0F, 0);

		animScaleLarge2Normal = new ScaleAnimation(2.0F, 1.0F, 2.0F, 1.0F);
		animScaleNormal2Large = new ScaleAnimation(1.0F, 2.0F, 1.0F, 2.0F);

		animScaleZero2Normal = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F);
		animScaleNormal2Zero = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F);

		textColor[0] = Color.parseColor("#0091ff");
		textColor[1] = Color.parseColor("#fc7a00");
		textColor[2] = Color.parseColor("#fc1e00");
		textColor[3] = Color.parseColor("#fc7a00");
		textColor[4] = Color.parseColor("#219b00");
		textColor[5] = Color.parseColor("#104594");
		textColor[6] = Color.parseColor("#00b78e");
		textColor[7] = Color.parseColor("#cc0000");
		textColor[8] = Color.parseColor("#5c297f");
		textColor[9] = Color.parseColor("#3a28e3");
	}

	public long getDuration() {
		return animDuration;
	}

	public void setDuration(long duration) {
		animDuration = duration;
	}

	/**
	 * Returns false without adding once MAX keywords are queued; duplicates are kept as separate
	 * entries.
	 */
	public boolean feedKeyword(String keyword) {
		boolean result = false;
		if (vecKeywords.size() < MAX) {
			result = vecKeywords.add(keyword);
		}
		return result;
	}

	/**
	 * Returns true only when a new set was laid out. With the default 800 ms, a call made 500 ms
	 * after the last show does nothing and returns false. A call made before the first layout
	 * sends the old views out, returns false and leaves enableShow set for onGlobalLayout.
	 */
	public boolean go2Show(int animType) {
		boolean show = false;
		if (System.currentTimeMillis() - lastStartAnimationTime > animDuration) {
			enableShow = true;
			if (animType == ANIMATION_IN) {
				txtAnimInType = OUTSIDE_TO_LOCATION;
				txtAnimOutType = LOCATION_TO_CENTER;
			} else if (animType == ANIMATION_OUT) {
				txtAnimInType = CENTER_TO_LOCATION;
				txtAnimOutType = LOCATION_TO_OUTSIDE;
			}
			// Out-animations start before the new views are added, so both sets move at once over
			// the same duration.
			disapper();
			show = show();
		}
		return show;
	}

	private void disapper() {
		final int size = getChildCount();
		// Walks backward so that removeView does not shift the indices still to visit. Views
		// hidden by an earlier call's listener are removed here; the rest animate out and are
		// hidden when their animation ends.
		for (int i = size - 1; i >= 0; i--) {
			final TextView txt = (TextView) getChildAt(i);
			if (txt.getVisibility() == View.GONE) {
				removeView(txt);
			} else {
				FrameLayout.LayoutParams layParams = (LayoutParams) txt
						.getLayoutParams();
				// The out-movement uses the view's laid-out width, not the strWidth tag used on
				// the way in.
				int[] xy = new int[] { layParams.leftMargin,
						layParams.topMargin, txt.getWidth() };
				AnimationSet animSet = getAnimationSet(xy, width >> 1,
						height >> 1, txtAnimOutType);
				txt.startAnimation(animSet);
				animSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Clicks are removed so that a fading or hidden keyword can't fire
						// itemClickListener.
						txt.setOnClickListener(null);
						txt.setClickable(false);
						txt.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	private boolean show() {
		// This does not run until go2Show arms enableShow and layout has given a size, so a resize
		// after the set is shown leaves it as it is.
		final boolean go2Show = width > 0 && height > 0 && vecKeywords != null
				&& vecKeywords.size() > 0 && enableShow;
		if (go2Show) {
			enableShow = false;
			lastStartAnimationTime = System.currentTimeMillis();
			final int xCenter = width >> 1;
			final int yCenter = height >> 1;
			final int size = vecKeywords.size();
			// The height is split into seven rows of yItem, and each slot centers its text
			// vertically in its row. For example, height 700 gives yItem 100 and a 30 px text gets
			// offset 35, so slot 3 in row 2 sits at y 235.
			final int yItem = height / 7;
			// Half the width; slots 3, 4, 7 and 8 sit to the left and right of this line.
			final int xItem1 = width / 2;
			LinkedList<TextView> listTxtTop = new LinkedList<TextView>();
			LinkedList<TextView> listTxtBottom = new LinkedList<TextView>();
			for (int i = 0; i < size; i++) {
				String keyword = vecKeywords.get(i);
				int ranColor = textColor[random.nextInt(textColor.length)];
				int txtSize = TEXT_SIZE_MIN + random.nextInt(5);
				// The color is hex without "#", and size is in sp. On a JSONException, or a color
				// that is no hex, values read before the failure are kept and the rest stay random.
				// If "name" is not read, the raw JSON string is shown.
				if (keyword.startsWith("{")) {
					try {
						JSONObject object = new JSONObject(keyword);
						String colorString = object.getString("color");
						ranColor = Color.parseColor("#" + colorString);
						txtSize = object.getInt("size");
						keyword = object.getString("name");
					} catch (JSONException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

				TextView txt = new TextView(getContext());
				// The listener is read when the view is made, so setOnItemClickListener must be
				// called before show to reach these views.
				txt.setOnClickListener(itemClickListener);
				txt.setText(keyword);
				txt.setTextColor(ranColor);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);
				txt.setGravity(Gravity.CENTER);

				Paint paint = txt.getPaint();
				// The text is measured through the Paint because the view has no size yet; these
				// sizes decide where the slot goes.
				int strWidth = (int) Math.ceil(paint.measureText(keyword));
				Paint.FontMetrics fm = paint.getFontMetrics();
				// The height runs from the font's top to its descent, plus 2 px.
				int strHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);
				FrameLayout.LayoutParams layParams = new LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				int x = 0;
				int y = 0;
				int[] xyArray = new int[3];
				// Slots by index: 0 alone and centered in row 0; 1 and 2 at the left and right of
				// row 1; then pairs in rows 2 to 5; 11 centered in row 6. Indices 0 to 6 go to
				// listTxtTop and 7 to 11 to listTxtBottom. For slot 0, width 480 and a 100 px text
				// give x 190.
				switch (i) {
				case 0:
					x = Math.abs((width - strWidth) / 2);
					y = Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 1:
					x = strWidth / 3;
					y = yItem + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 2:
					x = Math.abs(width - strWidth - strWidth / 3);
					y = yItem + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 3:
					x = Math.abs(xItem1 - strWidth - strWidth / 4);
					y = yItem * 2 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 4:
					x = xItem1 + strWidth / 5;
					y = yItem * 2 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 5:
					x = strWidth / 6;
					y = yItem * 3 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 6:
					x = Math.abs(width - strWidth - strWidth / 4);
					y = yItem * 3 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtTop.add(txt);
					break;
				case 7:
					x = Math.abs(xItem1 - strWidth - strWidth / 4);
					y = yItem * 4 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtBottom.add(txt);
					break;
				case 8:
					x = xItem1 + strWidth / 5;
					y = yItem * 4 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtBottom.add(txt);
					break;
				case 9:
					x = strWidth / 4;
					y = yItem * 5 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtBottom.add(txt);
					break;
				case 10:
					x = Math.abs(width - strWidth - strWidth / 4);
					y = yItem * 5 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtBottom.add(txt);
					break;
				case 11:
					x = Math.abs((width - strWidth) / 2);
					y = yItem * 6 + Math.abs((yItem - strHeight) / 2);
					layParams.gravity = Gravity.TOP | Gravity.LEFT;
					layParams.leftMargin = x;
					layParams.topMargin = y;
					listTxtBottom.add(txt);
					break;
				// Any index past 11 keeps margins of 0 and joins neither list, so it gets no
				// in-animation.
				default:
					break;
				}
				xyArray[IDX_X] = x;
				xyArray[IDX_Y] = y;
				xyArray[IDX_TXT_LENGTH] = strWidth;
				// move reads this tag to compute each view's starting offset.
				txt.setTag(xyArray);
				addView(txt, layParams);
			}
			// Both lists get the same animation type; the split only groups the calls.
			move(listTxtTop, xCenter, yCenter);
			move(listTxtBottom, xCenter, yCenter);
		}
		return go2Show;
	}

	private void move(LinkedList<TextView> listTxt, int xCenter, int yCenter) {
		for (int i = 0; i < listTxt.size(); i++) {
			TextView txt = listTxt.get(i);
			int[] xyArray = (int[]) txt.getTag();
			AnimationSet animSet = getAnimationSet(xyArray, xCenter, yCenter,
					txtAnimInType);
			txt.startAnimation(animSet);
		}
	}

	/**
	 * Offsets are relative to the view's laid-out place. Shift binds looser than + and -, so the
	 * outside offset is twice the distance from the text's center to the container's center. For
	 * example, x 40, width 100 and xCenter 240 give (40 + 50 - 240) << 1 = -300, so the text
	 * starts 300 px left of its slot.
	 */
	public AnimationSet getAnimationSet(int[] xy, int xCenter, int yCenter,
			int type) {
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(interpolator);
		if (type == OUTSIDE_TO_LOCATION) {
			animSet.addAnimation(animAlpha2Opaque);
			animSet.addAnimation(animScaleLarge2Normal);
			TranslateAnimation translate = new TranslateAnimation(xy[IDX_X]
					+ (xy[IDX_TXT_LENGTH] >> 1) - xCenter << 1, 0, xy[IDX_Y]
					- yCenter << 1, 0);
			animSet.addAnimation(translate);
		} else if (type == LOCATION_TO_OUTSIDE) {
			animSet.addAnimation(animAlpha2Transparent);
			animSet.addAnimation(animScaleNormal2Large);
			TranslateAnimation translate = new TranslateAnimation(0, xy[IDX_X]
					+ (xy[IDX_TXT_LENGTH] >> 1) - xCenter << 1, 0, xy[IDX_Y]
					- yCenter << 1);
			animSet.addAnimation(translate);
		} else if (type == LOCATION_TO_CENTER) {
			animSet.addAnimation(animAlpha2Transparent);
			animSet.addAnimation(animScaleNormal2Zero);
			TranslateAnimation translate = new TranslateAnimation(0, -xy[IDX_X]
					+ xCenter, 0, -xy[IDX_Y] + yCenter);
			animSet.addAnimation(translate);
		} else if (type == CENTER_TO_LOCATION) {
			animSet.addAnimation(animAlpha2Opaque);
			animSet.addAnimation(animScaleZero2Normal);
			TranslateAnimation translate = new TranslateAnimation(-xy[IDX_X]
					+ xCenter, 0, -xy[IDX_Y] + yCenter, 0);
			animSet.addAnimation(translate);
		}
		// Set on the whole set, so it applies to each child animation.
		animSet.setDuration(animDuration);
		return animSet;
	}

	/**
	 * The layout listener is on the window's observer only while attached, so a removed view is
	 * not kept by a window that stays.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onGlobalLayout() {
		// This runs on every layout pass; only a size change updates width and height and tries
		// show, which still needs enableShow.
		int tmpW = getWidth();
		int tmpH = getHeight();
		if (width != tmpW || height != tmpH) {
			width = tmpW;
			height = tmpH;
			show();
		}
	}

	/**
	 * Returns the live vector, so changes made through it are what show lays out.
	 */
	public Vector<String> getKeywords() {
		return vecKeywords;
	}

	/**
	 * Clears only the queue; shown views stay until rubAllViews or the next go2Show animates them
	 * out.
	 */
	public void rubKeywords() {
		vecKeywords.clear();
	}

	/**
	 * Drops every view at once with no out-animation; the queue is kept.
	 */
	public void rubAllViews() {
		removeAllViews();
	}

	private OnClickListener itemClickListener;

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

}
