/*
 * Lays out exactly two child views on either side of a draggable splitter, side by side when
 * horizontal and stacked when vertical. The splitter location is held both as a pixel position and
 * as a fraction of the view's size. updateSplitterBounds, run on every measure, derives whichever
 * of the two is stale, clamps it between the edge-padding limits and rebuilds the drawn splitter
 * rectangle and its wider touch rectangle. While a finger is down only a drag indicator moves; on
 * release the new pixel position is committed and relayout measures and lays out both children
 * around it. dispatchDraw paints the splitter, and the indicator during a drag, over the children.
 */
package io.talnetor.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SplitPaneLayout extends ViewGroup {
  /**
   * Default for construction in code; when built from XML the orientation attribute defaults to
   * vertical instead.
   */
  private int orientation = LinearLayout.HORIZONTAL;
  /**
   * Thickness of the splitter in pixels; each child gives up half of it, by integer division, on
   * its side of the position.
   */
  private int splitterSize = 8;
  private boolean splitterMovable = true;
  /**
   * Pixel centre of the splitter along the split axis, or SPLITTER_POS_UNDEFINED when it must be
   * derived from splitterFraction.
   */
  private int splitterPosition = SPLITTER_POS_UNDEFINED;
  /**
   * Position as a share of width or height; a negative value marks the pixel position as the newer
   * one, so the next measure recomputes the fraction from it.
   */
  private float splitterFraction = 0.5f;
  /**
   * Extra pixels on each side of the splitter that still count as touching it.
   */
  private int splitterTouchSlop = 0;
  /**
   * Minimum distance of the splitter centre from either end, used for both the lower and the upper
   * position limit.
   */
  private int edgePadding = 0;

  private Drawable splitterDrawable;
  private Drawable dragIndicatorDrawable;
  /**
   * Drawn splitter bounds, rebuilt on each measure from the position and size.
   */
  private Rect splitterRect = new Rect();
  /**
   * splitterRect widened by the touch slop across the split axis; a drag can only start inside it.
   */
  private Rect splitterHitRect = new Rect();
  /**
   * Moving copy of splitterRect shown by the indicator while dragging; the real splitter stays put
   * until release.
   */
  private Rect dragRect = new Rect();
  /**
   * Last touch point the indicator is aligned with; moveDrag offsets dragRect by the distance from
   * here.
   */
  private int lastTouchX;
  private int lastTouchY;
  private boolean dragging = false;
  /**
   * Set once the finger leaves the hit rectangle during a drag; until then moves are ignored, so
   * small jitter does not shift the indicator.
   */
  private boolean dragExceeded = false;

  /**
   * Construction in code reads no attributes, so touch slop and edge padding stay 0, orientation
   * stays horizontal and the focus settings of the XML constructors are not applied.
   */
  public SplitPaneLayout(Context context) {
    super(context);
    splitterFraction = 0.5f;
    splitterDrawable = new PaintDrawable(0x88FFFFFF);
    dragIndicatorDrawable = new PaintDrawable(0x88FFFFFF);
  }

  public SplitPaneLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
    // Children get focus first, and the layout itself takes focus only outside touch mode.
    this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    this.setFocusable(true);
    this.setFocusableInTouchMode(false);
  }

  public SplitPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyAttributes(context, attrs);
    this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    this.setFocusable(true);
    this.setFocusableInTouchMode(false);
  }

  private void applyAttributes(Context context, AttributeSet attr) {
    if (attr != null) {
      // A null attribute set leaves every field at its initial value.
      TypedArray a = context.obtainStyledAttributes(attr, R.styleable.SplitPaneLayout);

      // retrieve orientation value
      orientation = a.getInt(R.styleable.SplitPaneLayout_orientation, LinearLayout.VERTICAL);

      // retrieve splitter size
      splitterSize = a.getDimensionPixelSize(
          R.styleable.SplitPaneLayout_splitterSize,
          context.getResources().getDimensionPixelSize(R.dimen.spl_default_splitter_size));

      splitterMovable = a.getBoolean(R.styleable.SplitPaneLayout_splitterMovable, true);

      // retrieve splitter position
      TypedValue splitterPosValue = a.peekValue(R.styleable.SplitPaneLayout_splitterPosition);
      // A dimension sets the pixel position directly. A fraction such as 30% is read with base
      // 100, giving 30, then scaled by 0.01 to 0.3. Other value types leave both fields unchanged.
      if (splitterPosValue != null) {
        switch (splitterPosValue.type) {
          case TypedValue.TYPE_DIMENSION:
            splitterPosition = a.getDimensionPixelSize(
                R.styleable.SplitPaneLayout_splitterPosition, SPLITTER_POS_UNDEFINED);
            break;
          case TypedValue.TYPE_FRACTION:
            splitterFraction = a.getFraction(R.styleable.SplitPaneLayout_splitterPosition,
                FRACTION_PERCENT, FRACTION_PERCENT, 50f) * 0.01f;
            break;
        }
      } else {
        splitterPosition = SPLITTER_POS_UNDEFINED;
        splitterFraction = 0.5f;
      }

      // retrieve splitter drawable
      TypedValue splitterDrawableValue = a.peekValue(R.styleable.SplitPaneLayout_splitterDrawable);
      // A reference or string is loaded as a drawable and a colour literal is wrapped in a
      // PaintDrawable; with no value, splitterDrawable stays null on this path and dispatchDraw
      // draws no splitter.
      if (splitterDrawableValue != null) {
        switch (splitterDrawableValue.type) {
          case TypedValue.TYPE_REFERENCE:
          case TypedValue.TYPE_STRING:
            splitterDrawable = a.getDrawable(R.styleable.SplitPaneLayout_splitterDrawable);
            break;
          case TypedValue.TYPE_INT_COLOR_ARGB8:
          case TypedValue.TYPE_INT_COLOR_RGB8:
          case TypedValue.TYPE_INT_COLOR_ARGB4:
          case TypedValue.TYPE_INT_COLOR_RGB4:
            splitterDrawable = new PaintDrawable(
                a.getColor(R.styleable.SplitPaneLayout_splitterDrawable, Color.BLACK));
          default:
        }
      }

      // retrieve drag indicator drawable
      TypedValue dragIndicatorDrawableValue =
              a.peekValue(R.styleable.SplitPaneLayout_splitterLine);
      // Same rules for the drag indicator, except that an absent value gives the translucent
      // default PaintDrawable, as in the code-only constructor.
      if (dragIndicatorDrawableValue != null) {
        switch (dragIndicatorDrawableValue.type) {
          case TypedValue.TYPE_REFERENCE:
          case TypedValue.TYPE_STRING:
            dragIndicatorDrawable =
                    a.getDrawable(R.styleable.SplitPaneLayout_splitterLine);
            break;
          case TypedValue.TYPE_INT_COLOR_ARGB8:
          case TypedValue.TYPE_INT_COLOR_RGB8:
          case TypedValue.TYPE_INT_COLOR_ARGB4:
          case TypedValue.TYPE_INT_COLOR_RGB4:
            dragIndicatorDrawable = new PaintDrawable(
                a.getColor(R.styleable.SplitPaneLayout_splitterLine, 0x88FFFFFF));
          default:
        }
      } else {
        dragIndicatorDrawable = new PaintDrawable(0x88FFFFFF);
      }

      // retrieve splitter touchSlop
      splitterTouchSlop = a.getDimensionPixelSize(
          R.styleable.SplitPaneLayout_splitterTouchSlop,
          ViewConfiguration.get(context).getScaledTouchSlop());

      edgePadding = a.getDimensionPixelSize(
          R.styleable.SplitPaneLayout_edgePadding, 0);

      // recycle
      a.recycle();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // super.onMeasure fixes this view's own size from the specs; the children are then measured
    // exactly to fill the space on each side of the splitter.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // check if the correct child views are set
    requireTwoChildren();

    // update splitter bounds and measure both children
    if (width > 0 && height > 0) {
      updateSplitterBounds();

      int first = 0, second = 1;
      View firstChild, secondChild;

      switch (orientation) {
        case LinearLayout.HORIZONTAL:
          firstChild = getChildAt(first);
          // Example: width 1000, splitter size 8 and position 500 give each child 496 pixels, 500
          // − 4 for the first and 1000 − 4 − 500 for the second.
          firstChild.measure(
              MeasureSpec.makeMeasureSpec(splitterPosition - splitterSize / 2,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

          secondChild = getChildAt(second);
          secondChild.measure(
              MeasureSpec.makeMeasureSpec(width - splitterSize / 2 - splitterPosition,
                  MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
          break;

        case LinearLayout.VERTICAL:
          firstChild = getChildAt(first);
          firstChild.measure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(splitterPosition - splitterSize / 2,
                  MeasureSpec.EXACTLY));

          secondChild = getChildAt(second);
          secondChild.measure(
              MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(height - splitterSize / 2 - splitterPosition,
                  MeasureSpec.EXACTLY));
          break;
      }
    }
  }

  /**
   * Three cases decide which value wins. No position and a negative fraction puts the splitter at
   * the midpoint. No position with a fraction computes the position and rewrites the fraction only
   * if clamping moved it. A position with a negative fraction clamps the position and recomputes
   * the fraction. A defined position with a non-negative fraction is kept as it is, so later
   * resizes keep the pixel position, not the proportion.
   */
  private void updateSplitterBounds() {
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // Before the first measure, or at zero size, nothing is derived and the rectangles keep their
    // previous bounds.
    if (width <= 0 || height <= 0) {
      return;
    }

    // update fraction or splitter position
    switch (orientation) {
      case LinearLayout.HORIZONTAL:
        if (splitterPosition == SPLITTER_POS_UNDEFINED && splitterFraction < 0.0f) {

          splitterPosition = (width / 2);

        } else if (splitterPosition == SPLITTER_POS_UNDEFINED && splitterFraction >= 0.0f) {

          // Example: width 1000 and fraction 0.3 give 300; with edge padding 50, a fraction of
          // 0.02 gives 20, which is clamped to 50 and the fraction rewritten to 0.05.
          splitterPosition = (int) (width * splitterFraction);

          if (isOutOfRange(splitterPosition, getMinSplitterPosition(), getMaxSplitterPosition())) {
            splitterPosition = clampInt(splitterPosition, getMinSplitterPosition(),
                getMaxSplitterPosition());
            splitterFraction = (float) splitterPosition / width;
          }


        } else if (splitterPosition != SPLITTER_POS_UNDEFINED && splitterFraction < 0.0f) {

          if (isOutOfRange(splitterPosition, getMinSplitterPosition(), getMaxSplitterPosition())) {
            splitterPosition = clampInt(splitterPosition, getMinSplitterPosition(),
                getMaxSplitterPosition());
          }
          // Reached after a drag has set the fraction negative; a position of 600 in a width of
          // 1000 becomes fraction 0.6, which stops this branch firing again.
          splitterFraction = (float) splitterPosition / width;

        }

        // update splitter rect and hit rect
        splitterRect.set(splitterPosition - splitterSize / 2,
            0,
            splitterPosition + splitterSize / 2,
            height);
        // Only the horizontal extent is widened by the slop; the hit rectangle spans the same full
        // height as the splitter.
        splitterHitRect.set(splitterRect.left - splitterTouchSlop,
            splitterRect.top,
            splitterRect.right + splitterTouchSlop,
            splitterRect.bottom);
        break;


      case LinearLayout.VERTICAL:
        if (splitterPosition == SPLITTER_POS_UNDEFINED && splitterFraction < 0.0f) {

          splitterPosition = (height / 2);

        } else if (splitterPosition == SPLITTER_POS_UNDEFINED && splitterFraction >= 0.0f) {

          splitterPosition = (int) (height * splitterFraction);

          if (isOutOfRange(splitterPosition, getMinSplitterPosition(), getMaxSplitterPosition())) {
            splitterPosition = clampInt(splitterPosition, getMinSplitterPosition(),
                getMaxSplitterPosition());
            splitterFraction = (float) splitterPosition / height;
          }

        } else if (splitterPosition != SPLITTER_POS_UNDEFINED && splitterFraction < 0.0f) {

          if (isOutOfRange(splitterPosition, getMinSplitterPosition(), getMaxSplitterPosition())) {
            splitterPosition = clampInt(splitterPosition, getMinSplitterPosition(),
                getMaxSplitterPosition());
          }
          splitterFraction = (float) splitterPosition / height;

        }

        //update splitter rect and hit rect
        splitterRect.set(0, splitterPosition - splitterSize / 2,
            width, splitterPosition + splitterSize / 2);

        // Here the slop widens vertically: a splitter from 496 to 504 with slop 16 accepts touches
        // from 480 to 520.
        splitterHitRect.set(splitterRect.left,
            splitterRect.top - splitterTouchSlop,
            splitterRect.right,
            splitterRect.bottom + splitterTouchSlop);
        break;
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Children draw first, so the splitter and the drag indicator paint over their edges.
    super.dispatchDraw(canvas);

    // draw splitter
    if (splitterDrawable != null) {
      // The drawable takes this view's drawable state, so a stateful drawable can change look with
      // it.
      splitterDrawable.setState(getDrawableState());
      splitterDrawable.setBounds(splitterRect);
      splitterDrawable.draw(canvas);
    }

    if (dragging) {
      dragIndicatorDrawable.setState(getDrawableState());
      dragIndicatorDrawable.setBounds(dragRect);
      dragIndicatorDrawable.draw(canvas);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    // Uses the same half-splitter split as onMeasure, so the children sit at 0 to position −
    // size/2 and from position + size/2 to the end; with an odd size such as 9 the gap is 8 pixels
    // because of integer division.
    int width = r - l;
    int height = b - t;
    int first = 0, second = 1;

    View firstChild, secondChild;

    switch (orientation) {
      case LinearLayout.HORIZONTAL:
        firstChild = getChildAt(first);
        firstChild.layout(0, 0, splitterPosition - splitterSize / 2, height);

        secondChild = getChildAt(second);
        secondChild.layout(splitterPosition + splitterSize / 2, 0, width, height);
        break;
      case LinearLayout.VERTICAL:
        firstChild = getChildAt(first);
        firstChild.layout(0, 0, width, splitterPosition - splitterSize / 2);

        secondChild = getChildAt(second);
        secondChild.layout(0, splitterPosition + splitterSize / 2, width, height);
        break;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // When the splitter is movable every event is claimed by returning true, which keeps MOVE and
    // UP events arriving after DOWN; when it is not, false lets the gesture pass on.
    super.onTouchEvent(e);
    if (splitterMovable) {
      int x = (int) e.getX();
      int y = (int) e.getY();

      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          startDrag(x, y);
          break;
        case MotionEvent.ACTION_MOVE:
          moveDrag(x, y);
          break;
        case MotionEvent.ACTION_UP:
          finishDrag(x, y);
          break;
      }
      return true;
    }
    return false;
  }

  private void startDrag(int x, int y) {
    // Only a press inside the hit rectangle starts a drag, with haptic feedback, and the indicator
    // starts exactly over the splitter.
    if (splitterHitRect.contains(x, y)) {
      performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      dragging = true;
      dragRect.set(splitterRect);
      invalidate(dragRect);
      lastTouchX = x;
      lastTouchY = y;
    }
  }

  private void moveDrag(int x, int y) {
    if (dragging) {
      if (!dragExceeded) {
        if (splitterHitRect.contains(x, y)) {
          return;
        } else {
          dragExceeded = true;
        }
      }
      int fix, diffx, diffy;
      boolean inRange;
      switch (orientation) {
        case LinearLayout.HORIZONTAL:
          inRange = true;
          diffx = x - lastTouchX;
          fix = 0;
          dragRect.offset(diffx, fix);
          // If the indicator centre passes an edge limit it is pushed back, and the remembered
          // touch is shifted by the same amount.
          if (dragRect.centerX() < getMinSplitterPosition()) {
            fix = getMinSplitterPosition() - dragRect.centerX();
            dragRect.offset(fix, 0);
            inRange = false;
          }
          if (dragRect.centerX() > getMaxSplitterPosition()) {
            fix = getMaxSplitterPosition() - dragRect.centerX();
            dragRect.offset(fix, 0);
            inRange = false;
          }
          // Example with edge padding 20: centre and last touch at 30, finger moves to 10, so the
          // centre drops to 10, fix is 10 and pushes it back to 20, and the last touch becomes 20;
          // a later move to 25 then shifts the indicator by 5 to 25, matching the finger.
          if (inRange) {
            lastTouchX = x;
            lastTouchY = y;
          } else {
            // the touch that matches the clamped splitter, so that it follows the finger back
            lastTouchX = x + fix;
          }
          invalidate();
          break;
        case LinearLayout.VERTICAL:
          inRange = true;
          diffy = y - lastTouchY;
          fix = 0;
          dragRect.offset(fix, diffy);
          if (dragRect.centerY() < getMinSplitterPosition()) {
            fix = getMinSplitterPosition() - dragRect.centerY();
            dragRect.offset(0, fix);
            inRange = false;
          }
          if (dragRect.centerY() > getMaxSplitterPosition()) {
            fix = getMaxSplitterPosition() - dragRect.centerY();
            dragRect.offset(0, fix);
            inRange = false;
          }

          if (inRange) {
            lastTouchX = x;
            lastTouchY = y;
          } else {
            // the touch that matches the clamped splitter, so that it follows the finger back
            lastTouchY = y + fix;
          }
          invalidate();
          break;
        default:
          lastTouchX = x;
          lastTouchY = y;
          invalidate();
          break;
      }
    }
  }

  /**
   * Commits the finger's coordinate, clamped to the edge limits, rather than the indicator centre,
   * and sets the fraction to −1 so the next measure recomputes it; a release that never left the
   * hit rectangle still moves the splitter to the finger.
   */
  private void finishDrag(int x, int y) {
    if (dragging) {
      dragging = false;
      dragExceeded = false;
      switch (orientation) {
        case LinearLayout.HORIZONTAL:
          splitterPosition = clampInt(x, getMinSplitterPosition(), getMaxSplitterPosition());
          splitterFraction = -1f;
          relayout();
          break;

        case LinearLayout.VERTICAL:
          splitterPosition = clampInt(y, getMinSplitterPosition(), getMaxSplitterPosition());
          splitterFraction = -1f;
          relayout();
          break;

        default:
          relayout();
          break;
      }
    }
  }

  /**
   * Limits are the edge padding from each end of the measured size along the split axis; an
   * orientation value other than the two handled gives a maximum of 0.
   */
  private int getMinSplitterPosition() {
    return edgePadding;
  }

  private int getMaxSplitterPosition() {
    switch (orientation) {
      case LinearLayout.HORIZONTAL:
        return getMeasuredWidth() - edgePadding;
      case LinearLayout.VERTICAL:
        return getMeasuredHeight() - edgePadding;
    }
    return 0;
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    if (this.orientation != orientation) {
      this.orientation = orientation;
      // Relayout only runs with two children, since measuring throws for any other count.
      if (getChildCount() == 2) {
        relayout();
      }
    }
  }

  public void setSplitterMovable(boolean splitterMovable) {
    this.splitterMovable = splitterMovable;
  }

  /**
   * Clears the pixel position so the next measure derives it from the clamped fraction: 1.5
   * becomes 1 and −0.2 becomes 0. Unlike the other setters it relayouts without checking the child
   * count.
   */
  public void setSplitterPositionPercent(float splitterFraction) {
    splitterPosition = SplitPaneLayout.SPLITTER_POS_UNDEFINED;
    splitterFraction = clampFraction(splitterFraction);
    this.splitterFraction = splitterFraction;
    relayout();
  }

  public void setSplitterSize(int size) {
    splitterSize = size;
    if (getChildCount() == 2) {
      relayout();
    }
  }

  private void relayout() {
    // Marks the layout stale, then measures at once with the current measured size so splitter
    // bounds and child sizes are refreshed before drawing, then requests a layout pass to place
    // the children.
    forceLayout();
    measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    requestLayout();
  }

  /**
   * Both ends of the range are inclusive.
   */
  private boolean isOutOfRange(int value, int start, int end) {
    return !(start <= value && value <= end);
  }

  private static int clampInt(int v, int min, int max) {
    return v < min ? min : (v > max ? max : v);
  }

  private static float clampFraction(float v) {
    return v < 0 ? 0 : (v > 1 ? 1 : v);
  }

  private void requireTwoChildren() {
    // Checked on every measure; any other child count throws.
    if (getChildCount() != 2) {
      throw new RuntimeException("SplitPaneLayout must have exactly two child views.");
    }
  }

  /**
   * Sentinel for "no pixel position yet", telling updateSplitterBounds to derive the position from
   * the fraction.
   */
  private static final int SPLITTER_POS_UNDEFINED = Integer.MIN_VALUE;
  /**
   * Used as both base and parent base when reading percentage fractions, so 30% reads as 30 before
   * scaling.
   */
  private static final int FRACTION_PERCENT = 100;
}
