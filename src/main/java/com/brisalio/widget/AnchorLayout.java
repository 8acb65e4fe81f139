package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.ViewOperator;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A layout where each child anchors one of its points (a corner, an edge midpoint or the center)
 * to a point of a host view, or of the layout itself when it has no host.
 *
 * The host is given by id through the `layout_alignAnchorTo` attribute; it is looked up among
 * this layout's descendants first and then in the root view. `layout_alignAnchorWithPoint`
 * picks the child's point and `layout_alignAnchorToPoint` the host's point; both default to NW.
 * A host that is GONE is treated as if the child had no host.
 *
 * When a child anchors to a sibling that comes after it in the child order, the children are
 * measured and laid out again once the layout has been placed.
 */
public class AnchorLayout
extends ViewGroup {
  /**
   * Set when a child anchors to a sibling with a higher child index. onLayout then measures and
   * lays out once more, because that host's rect was still missing or stale when the child was
   * measured.
   */
  private boolean relayout;

  /**
   * Map of child -> layout rect used during layout pass.
   * Used to guide subsequent dependent's layout.
   */
  private final Map<View, Rect> layoutRectByChild = new WeakHashMap<>();

  /**
   * Not read or written anywhere in this class.
   */
  private final List<View> measuredViews =
      Lists.newLinkedList();

  private final Rect contentRect = new Rect();

  public AnchorLayout(Context context) {
    this(context, null);
  }

  public AnchorLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AnchorLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    return new LayoutParams(p);
  }

  /**
   * Scratch rect reused for every child whose host has no cached rect. It is only valid until the
   * next child is processed.
   */
  private Rect tmpRect = new Rect();

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Start from the minimum size and grow the layout until every child fits, restarting the
    // pass whenever it grows. The measure specs cap how far it may grow.

    int padding = this.getPaddingLeft() + this.getPaddingRight();
    int totalPadding = this.getPaddingTop() + this.getPaddingBottom();

    // With AT_MOST or EXACTLY specs this returns the spec size, which caps growth. With
    // UNSPECIFIED it stays Integer.MAX_VALUE, so growth is bounded only by what children ask for.
    int maxWidth = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
    int maxHeight = resolveSize(Integer.MAX_VALUE, heightMeasureSpec);

    // initial layout size
    int layoutWidth = resolveSize(Math.max(
        padding,
        getSuggestedMinimumWidth()),
        widthMeasureSpec);

    int layoutHeight = resolveSize(Math.max(
        totalPadding,
        getSuggestedMinimumHeight()),
        heightMeasureSpec);

    boolean layoutGrew = true;
    int layoutPass;

    // Each restart happens only after width or height strictly grew, and both are capped by
    // maxWidth/maxHeight. With a finite spec the loop therefore ends after at most a limited
    // number of passes.
    for (layoutPass = 0; layoutGrew; ++layoutPass) {
      ViewUtils.printIfDebugTag(this, "[pass %d] started with layout: %dx%d",
          layoutPass, layoutWidth, layoutHeight);

      layoutGrew = false;

      for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
        final View view = this.getChildAt(childIndex);
        if (view.getVisibility() == View.GONE) {
          continue;
        }

        final LayoutParams lp = (LayoutParams) view.getLayoutParams();

        ViewOperator hostView = ViewUtils.viewop(this, lp.alignAnchorHost);
        Anchor hostViewAnchor = ObjectUtils.ifNotNullElse(lp.alignAnchorToPoint, Anchor.NW);
        Anchor viewAnchor = ObjectUtils.ifNotNullElse(lp.alignAnchorWithPoint, Anchor.NW);


        // An id of 0 means no host, so the root view is searched only when an id was actually
        // given.
        if (!hostView.found() && lp.alignAnchorHost != 0) {
          // try root view
          hostView = ViewUtils.viewop(this.getRootView(), lp.alignAnchorHost);
        }

        if (hostView.found() && hostView.get().getVisibility() == GONE) {
          // a hidden host falls back to the layout's top left corner
          hostViewAnchor = Anchor.NW;
          // viewAnchor is also forced to NW, so the child's top left sits at the layout's content
          // top left.
          hostView = ViewUtils.viewop(null);
          viewAnchor = hostViewAnchor;
        }

        Rect r;
        if (hostView.found()) {
          // A host that is a child measured earlier in this pass (or in an earlier pass) uses its
          // cached rect. Otherwise the host's current on-screen rect, mapped into this layout, is
          // used.
          r = this.layoutRectByChild.get(hostView.get());

          if (r == null) {
            r = this.tmpRect;

            hostView.rectInView(this, r);
          }
        } else {
          r = this.tmpRect;

          // Rect.set takes right and bottom, so the content edges are passed.
          r.set(
              this.getPaddingLeft(),
              this.getPaddingTop(),
              (layoutWidth - this.getPaddingRight()),
              (layoutHeight - this.getPaddingBottom()));
        }

        // The host was not measured yet in this pass, so the rect used above came from an earlier
        // pass or from its current position.
        if (hostView.found() && this.indexOfChild(hostView.get()) > childIndex) {
          relayout = true;
        }

        int hostLy;
        int hostLx;

        /*** DETERMINE LAYOUT HOST MEASURE LIMITS (ly/lx) ***/

        int offsetDx = 0;
        int offsetDy = 0;

        if (hostViewAnchor.anchorsToNorth()) {
          hostLy = r.top;
        } else if (hostViewAnchor.anchorsToSouth()) {
          hostLy = r.bottom;
        } else {
          hostLy = r.centerY();

          if (!hostView.found()) {
            // Centering on the layout itself: the offset starts at the content top and is
            // completed once the child rect is known, so the layout keeps room for symmetric
            // centering.
            offsetDy = r.top;
          }
        }

        if (hostViewAnchor.anchorsToWest()) {
          hostLx = r.left;
        } else if (hostViewAnchor.anchorsToEast()) {
          hostLx = r.right;
        } else {
          hostLx = r.centerX();

          if (!hostView.found()) {
            offsetDx = r.left;
          }
        }

        // space already used by the anchor position, passed to the child measure
        int constrainedHeight;

        if (viewAnchor.anchorsToNorth()) {
          // the child grows down from the anchor
          constrainedHeight = hostLy;
        } else if (viewAnchor.anchorsToSouth()) {
          // the child grows up from the anchor
          constrainedHeight = layoutHeight - hostLy;
        } else {
          // center align vertically
          constrainedHeight = layoutHeight -
              Math.min(2 * hostLy, 2 * (layoutHeight - hostLy));
        }

        int constrainedWidth;

        if (viewAnchor.anchorsToWest()) {
          // the child grows right from the anchor
          constrainedWidth = hostLx;
        } else if (viewAnchor.anchorsToEast()) {
          // the child grows left from the anchor
          constrainedWidth = layoutWidth - hostLx;
        } else {
          // center align horizontally
          constrainedWidth = layoutWidth -
              Math.min(2 * hostLx, 2 * (layoutWidth - hostLx));
        }

        // Passing the used space as widthUsed/heightUsed shrinks the child's AT_MOST/EXACTLY limit
        // by that amount.
        this.measureChildWithMargins(
            view,
            widthMeasureSpec,
            constrainedWidth,
            heightMeasureSpec,
            constrainedHeight);

        final int vw = view.getMeasuredWidth();
        final int vh = view.getMeasuredHeight();

        // establish view position from measure & align params
        final int y, x;

        if (viewAnchor.anchorsToNorth()) {
          // child's anchor is top
          y = hostLy + lp.topMargin;
        } else if (viewAnchor.anchorsToSouth()) {
          // child's anchor is bottom
          y = hostLy - vh - lp.bottomMargin;
          // Adds the bottom margin to the needed height, since the child's rect ends before the
          // margin.
          offsetDy += lp.bottomMargin;
        } else {
          // child's anchor is centered y
          y = hostLy - (vh / 2);
        }

        if (viewAnchor.anchorsToWest()) {
          // child's anchor is left
          x = hostLx + lp.leftMargin;
        } else if (viewAnchor.anchorsToEast()) {
          // child's anchor is right
          x = hostLx - vw - lp.rightMargin;
          offsetDx += lp.rightMargin;
        } else {
          // child's anchor is centered x
          x = hostLx - (vw / 2);
        }

        // cache child layout properties
        Rect vr = this.layoutRectByChild.get(view);
        if (vr == null) {
          vr = new Rect();
          this.layoutRectByChild.put(view, vr);
        }
        // The cached rect is what onLayout uses and what later dependents read as their host rect.
        ViewUtils.updateRect(vr, x, y, x + vw, y + vh);

        ViewUtils.printIfDebugTag(this,
            "[pass %d] child #%d (%s is %dx%d): anchored its %s to %s:%s => %s",
            layoutPass, childIndex,
            ViewUtils.getViewName(view),
            vw, vh,
            viewAnchor,
            hostView.found() ? hostView.name() : "<layout>",
            hostViewAnchor,
            vr);

        // recompute parent's desired dimensions with the desired geometry of its children.
        // a child extending past the left/top edge adds that overflow to the needed size.
        if (!hostView.found()
            && !hostViewAnchor.anchorsToWest() && !hostViewAnchor.anchorsToEast()) {
          // centered on the layout: twice the child's larger extent from the center
          offsetDx += Math.min(0, vr.left) - vr.right
              + 2 * Math.max(vr.right - hostLx, hostLx - vr.left);
        }
        if (!hostView.found()
            && !hostViewAnchor.anchorsToNorth() && !hostViewAnchor.anchorsToSouth()) {
          offsetDy += Math.min(0, vr.top) - vr.bottom
              + 2 * Math.max(vr.bottom - hostLy, hostLy - vr.top);
        }
        int xpad = (-Math.min(0, vr.left) + vr.right + offsetDx);
        int desiredChildWidth = xpad + this.getPaddingRight();
        // repeat for the height
        int ypad = (-Math.min(0, vr.top) + vr.bottom + offsetDy);
        int desiredChildHeight = ypad + this.getPaddingBottom();

        int grownWidth = Math.min(maxWidth, Math.max(layoutWidth, desiredChildWidth));
        int grownHeight = Math.min(maxHeight, Math.max(layoutHeight, desiredChildHeight));

        // run another layout pass if size has changed.
        layoutGrew = grownWidth != layoutWidth || grownHeight != layoutHeight;

        if (layoutGrew) {
          ViewUtils.printIfDebugTag(this,
              "[pass %d] layout grew %dx%d => %dx%d, rewinding layout",
              layoutPass,
              layoutWidth, layoutHeight,
              grownWidth, grownHeight);

          // restart the layout - terminate the loop, and record the new layout size
          layoutWidth = grownWidth;
          layoutHeight = grownHeight;

          // Restarts from the first child so that earlier children are measured against the new
          // size.
          break;
        }
      } // done with all children.
    }

    // Measured size never falls below the suggested minimum, and resolveSize still clamps it to
    // the spec.
    this.setMeasuredDimension(
        resolveSize(Math.max(layoutWidth, this.getSuggestedMinimumWidth()), widthMeasureSpec),
        resolveSize(Math.max(layoutHeight, this.getSuggestedMinimumHeight()), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // start layout and place the children within our geometry.
    for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
      final View view = this.getChildAt(childIndex);

      final Rect layoutRect = this.layoutRectByChild.get(view);

      // Children that are GONE, or were never measured, have no cached rect and are not
      // positioned.
      if (view != null && layoutRect != null) {
        view.layout(
            layoutRect.left,
            layoutRect.top,
            layoutRect.right,
            layoutRect.bottom);
      }
    }

    final int width = this.getMeasuredWidth();
    final int height = this.getMeasuredHeight();

    // Measuring again with EXACTLY specs at the current size lets later-sibling hosts supply their
    // final cached rects. relayout is never cleared here, so this repeats on every layout once it
    // has been set.
    if (this.relayout) {
      // measure again at the current size so that children anchored to later siblings get
      // placed against their final rects.

      this.forceLayout();

      this.measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      );

      for (int childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
        final View view = this.getChildAt(childIndex);

        final Rect layoutRect = this.layoutRectByChild.get(view);

        if (view != null && layoutRect != null) {
          view.layout(
              layoutRect.left,
              layoutRect.top,
              layoutRect.right,
              layoutRect.bottom);
        }
      }
    }
  }

  public static class LayoutParams extends ViewGroup.MarginLayoutParams {
    /**
     * view id
     */
    private int alignAnchorHost = 0;
    private Anchor alignAnchorWithPoint;
    private Anchor alignAnchorToPoint;

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);

      TypedArray array = context.obtainStyledAttributes(
          attrs, R.styleable.AnchorLayout_Layout);

      final int attrCount = array.getIndexCount();

      // go through the xml attributes that were set
      for (int i = 0; i < attrCount; ++i) {
        final int attr = array.getIndex(i);

        if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorTo) {
          this.alignAnchorHost = array.getResourceId(attr, 0);
        } else if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorWithPoint) {
          // The attribute's int is used as an Anchor ordinal, so the xml enum values must follow
          // the Anchor declaration order.
          this.alignAnchorWithPoint = Anchor.values()[array.getInt(
              attr,
              Anchor.CENTER.ordinal())];
        } else if (attr == R.styleable.AnchorLayout_Layout_layout_alignAnchorToPoint) {
          this.alignAnchorToPoint = Anchor.values()[array.getInt(
              attr,
              Anchor.CENTER.ordinal())];
        }
      }

      array.recycle();
    }

    public LayoutParams(android.view.ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(MarginLayoutParams source) {
      super(source);
    }

    public int getAlignAnchorHost() {
      return alignAnchorHost;
    }

    public void setAlignAnchorHost(int alignAnchorHost) {
      this.alignAnchorHost = alignAnchorHost;
    }

    public Anchor getAlignAnchorWithPoint() {
      return alignAnchorWithPoint;
    }

    public void setAlignAnchorWithPoint(Anchor alignAnchorWithPoint) {
      this.alignAnchorWithPoint = alignAnchorWithPoint;
    }

    public Anchor getAlignAnchorToPoint() {
      return alignAnchorToPoint;
    }

    public void setAlignAnchorToPoint(Anchor alignAnchorToPoint) {
      this.alignAnchorToPoint = alignAnchorToPoint;
    }
  }
}
