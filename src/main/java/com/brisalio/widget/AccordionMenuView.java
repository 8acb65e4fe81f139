package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.brisalio.component.AccordionFoldAnimation;

import java.util.Arrays;
import java.util.Collection;

/**
 * A view group that represents the menu/table of a structured
 * data source.  Views added to this view group (or ones added dynamically
 * by the expand and collapse methods) are tagged with an IndexPath
 * that represents the item's place in the hierarchy.
 *
 */
public class AccordionMenuView extends LinearLayout {
    /**
     * An index path
     */
    public static class IndexPath implements Comparable<IndexPath>
    {
        /**
         * Copied on construction and never changed, so an IndexPath is immutable and safe to store
         * as a view tag.
         */
        private final int[] path;

        /**
         * Create an index path with the given indexes
         * @param indexes an array of indexes, top level first
         */
        public IndexPath(int... indexes)
        {
            this.path = indexes.clone();
        }

        /**
         * Create a new index path with the last index removed
         * @return a new index with the last index deleted
         */
        public IndexPath removeLastIndex()
        {
            // An empty path throws here, since the copy length becomes -1; a one-level path gives
            // an empty path, which is the top-level container.
            return new IndexPath(Arrays.copyOf(this.path, this.path.length - 1));
        }

        /**
         * Create a new index path with the given index added at the end
         * @param index the index to add
         * @return a new index path with the given index added at the end
         */
        public IndexPath addIndex(int index)
        {
            int[] nc = Arrays.copyOf(this.path, this.path.length + 1);
            nc[this.path.length] = index;

            return new IndexPath(nc);
        }

        /**
         * Create and answer a new path with the last index replaced with the given value
         * @param index the replacement index
         * @return a new path
         */
        public IndexPath replaceLastIndex(int index)
        {
            // Like lastIndex, this needs a path of at least one level.
            int[] nc = this.path.clone();
            nc[this.path.length - 1] = index;

            return new IndexPath(nc);
        }

        /**
         * Get the index at the given level
         * @param level the level to query (top is 0)
         * @return the index stored in that level
         */
        public int index(int level)
        {
            return this.path[level];
        }

        /**
         * Get the last index (bottom index)
         * @return the last index
         */
        public int lastIndex()
        {
            return this.path[this.path.length - 1];
        }

        /**
         * Get the length of this path
         * @return the number of indexes in the path
         */
        public int length()
        {
            return this.path.length;
        }

        /*
            (non-Javadoc)
            @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(IndexPath another)
        {
            // Orders paths depth-first as the menu rows appear: [1] < [1 0] < [1 1] < [2]. A
            // shorter path that is a prefix sorts first, so a parent comes before its children.
            for (int i = 0; i < this.path.length; i++)
            {
                if (i >= another.path.length)
                {
                    return 1; //a child sorts after its parent
                }

                // Subtraction is used as the comparison, so indexes far enough apart in sign can
                // overflow; indexes stay small, non-negative menu positions.
                int cmp = this.path[i] - another.path[i];
                if (cmp != 0)
                {
                    return cmp;
                }
            }

            return this.path.length - another.path.length; //less parent will be higher than child
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (int i = 0; i < this.path.length; i++)
            {
                if (i > 0) builder.append(" ");
                builder.append(this.path[i]);
            }
            builder.append("]");

            return builder.toString();
        }
    }

    /**
     * Layout parameters for the accordion menu view
     */
    public static class LayoutParams extends LinearLayout.LayoutParams
    {

        /**
         * Whether or not this view's placement
         * in the layout should use its full vertical real estate
         * (based on its margins and whatnot), or whether to consume no
         * vertical space at its position (other layouts and adjacent
         * menu items may still consider vertical margins).
         */
        protected boolean layoutWithZeroHeight = false;

        /**
         * Create a layout params object from the given layout params
         * @param params the params from which to copy
         */
        public LayoutParams(ViewGroup.LayoutParams params)
        {
            super(params);
        }

        /**
         * Create a layout params object from the given margin layout params
         * @param source the params from which to copy
         */
        public LayoutParams(ViewGroup.MarginLayoutParams source)
        {
            super(source);
        }

        /**
         * Create a layout params object with the given value
         * for layoutWithZeroHeight
         * @param zeroHeight whether or not to create properties for zero-height layout
         */
        public LayoutParams(boolean zeroHeight)
        {
            // Always full width and wrap-content height; only the zero-height flag differs from
            // the default.
            super(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            this.layoutWithZeroHeight = zeroHeight;
        }
    }

    /**
     * The duration of a standard animation
     */
    public static long K_ACCORDION_DURATION = 500;


    /**
     * Create the menu with the given context and attributes
     * @param context
     * @param attrs
     */
    public AccordionMenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Create the menu with the given context
     * @param context
     */
    public AccordionMenuView(Context context)
    {
        super(context);

        // Only this constructor forces vertical orientation; the attribute constructor relies on
        // the XML.
        this.setOrientation(VERTICAL); //force this to be vertical
    }

    /**
     * Add a child at the given index path
     * @param child the child to add
     * @param indexPath the index path to use to add the child
     */
    public void addChildWithIndexPath(View child, IndexPath indexPath)
    {
        // The last index becomes the sibling position and the rest is the container, so [2 3] adds
        // child 3 under item [2].
        IndexPath container = indexPath.removeLastIndex();
        int index = indexPath.lastIndex();

        this.addChildrenAtIndexPath(Arrays.asList(child), index, container);

    }

    /**
     * Add the given children at the given subpath, starting at the given index
     * @param children the children to add
     * @param index the index to start all children on (each child gets index + its index in children)
     * @param containerPath the container path to place children at, to which the last index is appended
     */
    public void addChildrenAtIndexPath(Iterable<View> children, int index, IndexPath containerPath)
    {
        // Children are inserted where the first new child's path would sort, which keeps all
        // child rows in index-path order.
        int iview = this.iviewForIndexPath(containerPath.addIndex(index));

        this.addChildrentAtIndexPath(children, index, containerPath, iview);
    }

    /**
     * Ask whether the menu item at the given index has any visible
     * children (children hidden by accordion fold or not present
     * do not count, though children present in the layout but
     * hidden by layout do).
     * @param indexPath the index path to query for children
     * @return whether there are any children currently visible on screen
     */
    public boolean doesIndexPathHaveChildren(IndexPath indexPath)
    {
        // Find the position of the view for this index path
        int iview = iviewForIndexPath(indexPath);
        // Only the row directly after this one is checked: in depth-first order any child must
        // follow its parent immediately.
        boolean hasChildren = false;

        // For this IndexPath, check if the next index is a sibling or a child.
        // If it is a child, then the current index path has children.
        int iIndexPathPlusOne = iview + 1;
        if ( iIndexPathPlusOne < getChildCount() )
        {
            IndexPath viewIndexPath = (IndexPath) getChildAt(iIndexPathPlusOne).getTag(R.id.menu_index_path);
            // A missing path tag on that row would throw a NullPointerException here, as every row
            // must carry an index path.
            hasChildren = (viewIndexPath.removeLastIndex().compareTo(indexPath)) == 0;
        }

        return hasChildren;
    }

    /**
     * Get the count of visible children beneath the given index path
     * @param parent the parent to whose children are counted
     * @param sibling the sibling path (probably parent sibling)
     * @return the number of children between the two
     */
    public int visibleChildrenCount(IndexPath parent, IndexPath sibling)
    {
        int iparent = this.iviewForIndexPath(parent);
        int isib = this.iviewForIndexPath(sibling);

        // Counts rows from the parent up to where its next sibling would sort, so the parent
        // itself is included; callers subtract one to get only children.
        return isib - iparent;
    }

    /**
     * Get the index path of the cell at the given row
     * @param menuItem the menu item for which an index should be found
     * @return the index path, or null
     */
    public IndexPath indexPathFromMenuItem(View menuItem)
    {
        return (IndexPath)menuItem.getTag(R.id.menu_index_path);
    }

    /**
     * Expand the children at the given parent
     * @param children the children to expand
     * @param parent the parent to whom the children belong
     * @param delegate a delegate to notify on completion/whatnot
     */
    public void expandChildrenAtIndexPath(Collection<View> children, IndexPath parent, final AccordionFoldAnimation.Delegate delegate)
    {
        this.expandChildrenAtIndexPath(children, parent, delegate, true);
    }

    /**
     * Expand the children at the given parent
     * @param children the children to expand
     * @param parent the parent to whom the children belong
     * @param delegate a delegate to notify on completion/whatnot
     * @param animated whether the animation should be animated or not
     */
    public void expandChildrenAtIndexPath(Collection<View> children, IndexPath parent, final AccordionFoldAnimation.Delegate delegate, boolean animated)
    {
        //fix their layout parameters, preventing transitions from occurring
        ScaleAnimation scale = new ScaleAnimation(1f, 1f, 0f, 0f); //hold the views at zero height
        // A zero-duration scale to zero height with fill-after keeps new rows invisible until the
        // fold animation starts, so they do not flash at full size.
        scale.setDuration(0);
        scale.setFillEnabled(true);
        scale.setFillAfter(true); //to maintain state

        for (View child : children)
        {
            child.startAnimation(scale);
            // Zero-height params mean the new rows take no vertical space yet, so the rows below
            // do not jump before the animation grows them.
            child.setLayoutParams(new LayoutParams(true));
        }

        // The insert position must be read before the children are added, as it is the first row
        // the fold animation should animate.
        int iview = this.iviewForIndexPath(parent.addIndex(0));
        this.addChildrenAtIndexPath(children, 0, parent);

        AccordionFoldAnimation.applyToViews(
            animated ? K_ACCORDION_DURATION : 0, 20,
            true, this,
            iview, children.size(),
            new AccordionFoldAnimation.Delegate() {
                @Override
                public void onAccordionStartedForView(View view, AccordionAnimationState state, boolean isVisibleAnimation)
                {
                    if (delegate != null)
                    {
                        delegate.onAccordionStartedForView(view, state, isVisibleAnimation);
                    }

                    AccordionMenuView.this.requestLayout();
                }

                @Override
                public void onAccordionFinishedForView(View view, AccordionAnimationState state, boolean isVisibleAnimation)
                {
                    ((LayoutParams)view.getLayoutParams()).layoutWithZeroHeight = false; //reduced to default

                    if (delegate != null)
                    {
                        delegate.onAccordionFinishedForView(view, state, isVisibleAnimation);
                    }

                    AccordionMenuView.this.requestLayout();
                }

                @Override
                public void onAccordionFinished(boolean isVisibleAnimation)
                {
                    if (delegate != null)
                    {
                        delegate.onAccordionFinished(isVisibleAnimation);
                    }

                    AccordionMenuView.this.requestLayout();
                }
            });
    }

    /**
     * Collapse the children under the given parent index path
     * @param parent the parent of the children to collapse
     * @param delegate a delegate to notify on completion/whatnot
     * @return the number of children collapsed
     */
    public int collapseChildrenUnderIndexPath(IndexPath parent, AccordionFoldAnimation.Delegate delegate)
    {
        return this.collapseChildrenUnderIndexPath(parent, delegate, true);
    }

    /**
     * Collapse the children under the given parent index path
     * @param parent the parent of the children to collapse
     * @param delegate a delegate to notify on completion/whatnot
     * @param animated should the collapesing be animated
     * @return the number of children collapsed
     */
    public int collapseChildrenUnderIndexPath(IndexPath parent, AccordionFoldAnimation.Delegate delegate, boolean animated)
    {
        // The next sibling path marks the end of this parent's block, so all descendants,
        // including nested ones, are counted. Parent at row 4 with the sibling at row 8 gives 8 -
        // 4 - 1 = 3.
        int childCount = this.visibleChildrenCount(parent, parent.replaceLastIndex(parent.lastIndex() + 1)) - 1; //do not include self

        this.collapseChildrenAtIndexPath(parent.addIndex(0), childCount, delegate, animated);

        return childCount;
    }

    /**
     * Collapse children at the given index path
     * @param firstChild the index to start at
     * @param count the number of children to collapse
     * @param delegate a delegate to notify on completion/whatnot
     */
    public void collapseChildrenAtIndexPath(IndexPath firstChild, int count, AccordionFoldAnimation.Delegate delegate)
    {
        this.collapseChildrenAtIndexPath(firstChild, count, delegate, true);
    }

    /**
     * Collapse children at the given index path
     * @param firstChild the index to start at
     * @param count the number of children to collapse
     * @param delegate a delegate to notify on completion/whatnot
     * @param animated should the collapsing be animated
     */
    public void collapseChildrenAtIndexPath(IndexPath firstChild, final int count, final AccordionFoldAnimation.Delegate delegate, boolean animated)
    {
        // The start row is fixed now and captured by the callback; rows added or removed above it
        // before the animation ends would make the removals hit the wrong views.
        final int iview = iviewForIndexPath(firstChild);

        Log.d("count-bug", "collapseChildren: indexPath=" + firstChild + ", count=" + count + ", iview=" + iview + ", animated=" + animated + ", children=" + this.getChildCount());

        AccordionFoldAnimation.applyToViews(
            animated ? K_ACCORDION_DURATION : 0, 20,
            false, this,
            iview, count,
            new AccordionFoldAnimation.Delegate() {
                @Override
                public void onAccordionStartedForView(View view, AccordionAnimationState state, boolean isVisibleAnimation)
                {
                    if (delegate != null)
                    {
                        delegate.onAccordionStartedForView(view, state, isVisibleAnimation);
                    }

                    AccordionMenuView.this.requestLayout();
                }

                @Override
                public void onAccordionFinishedForView(View v, AccordionAnimationState state, boolean isVisibleAnimation)
                {
                    if (delegate != null)
                    {
                        delegate.onAccordionFinishedForView(v, state, isVisibleAnimation);
                    }
                }

                @Override
                public void onAccordionFinished(boolean isVisibleAnimation)
                {
                    if (delegate != null)
                    {
                        delegate.onAccordionFinished(isVisibleAnimation);
                    }

                    Log.d("count-bug", "onAccordionFinished: count=" + count + ", iview=" + iview + ", children=" + AccordionMenuView.this.getChildCount());

                    // Removing at the same position repeatedly deletes count consecutive rows,
                    // since each removal shifts the rest up.
                    for (int i = 0; i < count; i++)
                    {
                        AccordionMenuView.this.removeViewAt(iview);
                    }

                    // Clears the fill-after animations left on the rows that shifted up, so they
                    // draw at their real layout positions.
                    for (int i = iview; i < AccordionMenuView.this.getChildCount(); i++)
                    {
                        AccordionMenuView.this.getChildAt(i).setAnimation(null);
                    }

                    AccordionMenuView.this.requestLayout();
                }
            }
        );
    }

    /**
     * Add an enumerable of views to the menu at the given location
     * @param views the children to add
     * @param firstIndex the first index to add the children to (starts sequential from there)
     * @param parent the parent to whom the children belong
     * @param iview the position in the view group this goes
     */
    protected void addChildrentAtIndexPath(Iterable<View> views, int firstIndex, IndexPath parent, int iview)
    {
        // Rows are tagged before being added, so the binary search in iviewForIndexPath sees a
        // path on every row.
        for (View v : views)
        {
            IndexPath path = parent.addIndex(firstIndex);
            v.setTag(R.id.menu_index_path, path);

            this.addView(v, iview);

            firstIndex++;
            iview++;
        }
    }

    /**
     * Answers the position in the menu of the menu item with the given index path.
     * If no menu item has that index path, the position at which one would expect
     * that index path to exist is answered (which may be past the last child).
     * @param indexPath
     * @return the index in the menu of the menu item this key gets
     */
    protected int iviewForIndexPath(IndexPath indexPath)
    {
        // Binary search over rows sorted by index path; this only works while child order matches
        // path order and every child has a path tag.
        int lo = 0, hi = this.getChildCount();

        while (lo < hi)
        {
            int i = lo + (hi - lo) / 2;
            IndexPath key = (IndexPath)this.getChildAt(i).getTag(R.id.menu_index_path);
            int cmp = indexPath.compareTo(key);

            if (cmp == 0)
            {
                return i;
            }

            if (cmp < 0)
            {
                hi = i;
            }
            else //key greater
            {
                lo = i + 1;
            }
        }

        // On a miss this is the insertion point, which may equal the child count.
        return lo;
    }

    /**
     * Answer the view for the given index path, or null if not present
     * @param indexPath
     * @return the view, or null
     */
    public View viewForIndexPath(IndexPath indexPath)
    {
        int i = this.iviewForIndexPath(indexPath);

        //could be off the end or not exact
        if (i >= this.getChildCount())
        {
            return null;
        }

        View v = this.getChildAt(i);
        // The row at the insertion point may hold a different path, so only an exact match is
        // returned.
        return this.indexPathFromMenuItem(v).compareTo(indexPath) == 0 ? v : null;
    }

    /**
     * Hook for checking the index path of a child about to be added at the given position;
     * currently performs no checks.
     * @param child the child whose index path is checked
     * @param atIndex the position the child is to be added at
     */
    protected void assertChildIndexPath(View child, int atIndex)
    {
        IndexPath childPath = (IndexPath)child.getTag(R.id.menu_index_path);
        this.getChildCount();
    }

    @Override
    public void addView(View child)
    {
        this.addView(child, this.getChildCount());
    }

    // should only be used by the overrides below
    @Override
    public void addView(View child, int index)
    {
        // Rows that already carry this class's params keep them; others get the full-width,
        // wrap-content default with the zero-height flag off.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        this.addView(child, index, params instanceof AccordionMenuView.LayoutParams ? params : new AccordionMenuView.LayoutParams(false));
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params)
    {
        this.addView(child, this.getChildCount(), params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Foreign params are converted so onLayout and the fold callbacks can always cast to this
        // class's LayoutParams.
        if (!(params instanceof AccordionMenuView.LayoutParams)) params = new AccordionMenuView.LayoutParams(params);
        this.assertChildIndexPath(child, index);

        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, int width, int height)
    {
        AccordionMenuView.LayoutParams params = new AccordionMenuView.LayoutParams(false);
        params.width = width;
        params.height = height;

        this.addView(child, this.getChildCount(), params);
    }

    // Stacks the children vertically, honouring horizontal gravity and margins
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int top = 0;

        for (int i = 0; i < this.getChildCount(); i++)
        {
            View view = this.getChildAt(i);
            AccordionMenuView.LayoutParams params = (AccordionMenuView.LayoutParams) view.getLayoutParams();

            // Determine x coordinate to start the view on
            int laygrav = params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            // The masked value is never negative, so LEFT is in practice reached through the
            // default branch of the switch.
            if (laygrav < 0) laygrav = Gravity.LEFT;
            int left;

            switch(laygrav)
            {
                case Gravity.RIGHT:
                    left = (width - view.getMeasuredWidth()) - params.rightMargin;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    left = ((width - view.getMeasuredWidth()) / 2) + params.leftMargin - params.rightMargin;
                    break;
                default:
                    left = params.leftMargin;
                    break;
            }

            // Lay out the child view
            int wchild = params.topMargin + top;
            // The right edge is always the full width minus the right margin, whatever the
            // gravity, so the computed left only shifts where the row starts.
            view.layout(left, wchild, width - params.rightMargin, wchild + view.getMeasuredHeight());

            // The next child starts below this one and its bottom margin, unless this one takes no height
            if (!params.layoutWithZeroHeight) top = wchild + view.getMeasuredHeight() + params.bottomMargin;
        }
    }
}
