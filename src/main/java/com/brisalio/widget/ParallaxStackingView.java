/*
 * Lays out and animates a horizontally paged parallax view: views on the current page are placed
 * by the scroll offset, and views on the page next to it are shown only while the user scrolls
 * past an edge. onLayout reads definiteOffsetScrolled, which setOffsetScrolled keeps in step with
 * the base class, clamps it to the current page and turns any overflow into a damped translation.
 * Page changes, whether from an animated navigateToPage or from snapping onto a different desired
 * page, go through animatePageChange. When the new page's first view finishes its animation, it
 * calls navigateToPage(newPage, false), which sets the current page and resets the offset to zero.
 * Gesture hooks clamp fling targets to the current page and choose the desired page from how far
 * the offset goes past either edge.
 */
package com.brisalio.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brisalio.util.Animations;
import com.brisalio.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A ParallaxView whose behavior for animating to a new page is to scroll the current page
 * "offscreen" and scroll the new page "onscreen".
 */
public class ParallaxStackingView extends ParallaxView {
    /**
     * Set to true by flingTo, and by snapTo when the desired page equals the current page.
     */
    private boolean animationIsDefinite;
    /**
     * The offset most recently passed through setOffsetScrolled; onLayout positions every view
     * from this value.
     */
    private int definiteOffsetScrolled;

    public ParallaxStackingView(Context context) {
        this(context, null);
    }

    public ParallaxStackingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParallaxStackingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ValueAnimator navigateToPage(int page, boolean animate) {
        // Captured before setDesiredPage so animatePageChange gets the page being left.
        final int previousPage = currentPage;
        if(animate) {
            setDesiredPage(page);
            // set up the animation to position the pages correctly
            final AccelerateInterpolator interpolator = new AccelerateInterpolator();
            // The offset animation and the page animation share the 1500 ms duration, so both run
            // over the same span.
            animateScrollOffsetTo(0, 1500, interpolator);
            animatePageChange(1500, previousPage, page);
        } else {
            // The non-animated path is also how an animated change finishes: the first new-page
            // view's callback calls it once its slide ends.
            setCurrentPage(page);
            setOffsetScrolled(0);
        }
        // Neither path hands an animator back to the caller; the result is always null.
        return null;
    }
    
    /**
     * Sets up the animations necessary to transition from the old page to the new page.
     * @param duration Animation duration in ms.
     * @param oldPage The current page.
     * @param newPage The page to navigate to.
     */
    protected void animatePageChange(int duration, int oldPage, int newPage) {
        // reset the scroll offset
        setOffsetScrolled(0);
        // Moving forward slides the old page's views further left. Moving backward, or calling
        // this with the same page, fades the old views out and slides them toward viewport
        // instead.
        if(oldPage < newPage) {
            // The old page's size is read here, before any page change, so it measures the page
            // that is sliding away.
            final int pageSize = getPageSize(oldPage);
            // scroll the old page off screen
            int firstViewIndex = findFirstViewIndexForPage(oldPage);
            int lastViewIndex = findLastViewIndexForPage(oldPage);
            // findFirstViewIndexForPage gives -1 when the page has no child views, so the
            // viewIndex > -1 test skips the loop for such a page.
            for(int viewIndex = firstViewIndex; viewIndex > -1 && viewIndex <= lastViewIndex; ++viewIndex) {
                final View child = getChildAt(viewIndex);
                Animations.slideTo(-child.getLeft() - pageSize, 0).durationMillis(duration)
                    .start(child);
            }
            // move the new page on screen
            firstViewIndex = findFirstViewIndexForPage(newPage);
            lastViewIndex = findLastViewIndexForPage(newPage);
            for(int viewIndex = firstViewIndex; viewIndex > -1 && viewIndex <= lastViewIndex; ++viewIndex) {
                final View child = getChildAt(viewIndex);
                // Only one view per page registers the completion callback, so
                // navigateToPage(newPage, false) runs once even though several views animate.
                final boolean isFirstItem = (viewIndex == firstViewIndex);
                Animations.slideTo(-child.getLeft(), 0).durationMillis(duration)
                    .afterwards(new Animations.AnimationEvent() {
                        @Override
                        public void fired(Animation a, View v) {
                            if(isFirstItem) {
                                // this serves as our callback for the animation
                                navigateToPage(newPage, false);
                            }
                        }
                    })
                    .start(child);
            }
        } else {
            // scroll the old page off screen
            int firstViewIndex = findFirstViewIndexForPage(oldPage);
            int lastViewIndex = findLastViewIndexForPage(oldPage);
            for(int viewIndex = firstViewIndex; viewIndex > -1 && viewIndex <= lastViewIndex; ++viewIndex) {
                final View child = getChildAt(viewIndex);
                Animations.parallel(Animations.fadeOut().animation(), Animations.slideTo(viewport, 0).animation())
                    .durationMillis(duration)
                    .start(child);
            }
            // move the new page on screen
            firstViewIndex = findFirstViewIndexForPage(newPage);
            lastViewIndex = findLastViewIndexForPage(newPage);
            for(int viewIndex = firstViewIndex; viewIndex > -1 && viewIndex <= lastViewIndex; ++viewIndex) {
                final View child = getChildAt(viewIndex);
                final boolean isFirstItem = (viewIndex == firstViewIndex);
                Animations.slideTo(-child.getLeft(), 0).durationMillis(duration)
                    .afterwards(new Animations.AnimationEvent() {
                        @Override
                        public void fired(Animation a, View v) {
                            if(isFirstItem)
                                // this serves as our callback for the animation
                                navigateToPage(newPage, false);
                        }
                    })
                    .start(child);
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout runs first; every child laid out in this class is then laid out again
        // below with its translation.
        super.onLayout(changed, l, t, r, b);
        final int pageSize = getPageSize(currentPage);
        final int boundRange = pageSize - viewport;
        final int offsetLowerBound = 0, offsetUpperBound = boundRange;
        // For example, with viewport 1000 and page size 1500, the allowed range is 0 to 500. An
        // offset of -200 clamps to 0 (epsilon -200), and an offset of 700 clamps to 500 (epsilon
        // 200).
        final int boundOffsetScrolled = Math.max(offsetLowerBound, Math.min(offsetUpperBound, definiteOffsetScrolled));
        final int epsilon = definiteOffsetScrolled - boundOffsetScrolled;
        // True only when the overflow is past the first page's start or the last page's end, where
        // there is no neighbour to reveal.
        final boolean scrolledOffEdge = (currentPage == 0 && definiteOffsetScrolled < 0) || (currentPage >= items.size() - 1 && definiteOffsetScrolled + viewport > pageSize);
        
        ViewUtils.printIfDebugTag(this, "-- layout, offsetScrolled=%d --", definiteOffsetScrolled);
        
        for(Item item : items) {
            if(item == null)
                continue;
            final int page = item.getPage();
            for(Map.Entry<View, Double> view : item.getViewsToParallax().entrySet()) {
                final View child = view.getKey();
                final double parallaxRate = view.getValue();
                int translationX;
                if(page != currentPage) {
                    // With offset -200 and viewport 1000, the previous page's views get
                    // translationX -(800)/4 = -200.
                    if(epsilon != 0 && page == currentPage - 1 && definiteOffsetScrolled < 0) {
                        // we are scrolling left, show the previous page
                        translationX = -(definiteOffsetScrolled + viewport) / 4;
                    } else if(epsilon != 0 && page == currentPage + 1 && definiteOffsetScrolled > 0) {
                        // we are scrolling right, show the next page
                        translationX = viewport - (definiteOffsetScrolled + viewport * 2 - pageSize) / 4;
                    } else {
                        // Views on every other page are laid out with zero size at the origin, so
                        // they take up no visible space.
                        child.layout(0, 0, 0, 0);
                        continue;
                    }
                } else {
                    if(scrolledOffEdge) {
                        // if we are scrolled "past" the edge of the page, make sure the parallax views are still visible
                        final double baseOffset = -boundOffsetScrolled;
                        // epsilon is an int, so this divides as integers before widening: -200
                        // gives -10, and -15 gives 0.
                        final double epsilonParallax = epsilon / 20;
                        if(parallaxRate == 1) {
                            // for the sticky item, make sure it doesn't scroll off
                            translationX = (int) (baseOffset*parallaxRate);
                        } else {
                            // At offset -200 on the first page, baseOffset is 0 and
                            // epsilonParallax is -10. This view therefore moves by 10 times
                            // parallaxRate, while a view with rate 1 stays put.
                            translationX = (int) ((baseOffset - epsilonParallax)*parallaxRate);
                        }
                    } else {
                        // Overflow is damped, not followed one to one. With bound 500, epsilon 200
                        // and viewport 1000, this gives -500 - (200/1.1)*0.9 ≈ -663.6.
                        final double baseOffset = (epsilon == 0? -definiteOffsetScrolled : (-boundOffsetScrolled - epsilon / 1.1 * (1 - Math.abs(epsilon) / (viewport * 2.0))));
                        translationX = (int) (baseOffset*parallaxRate);
                    }
                }
                
                // Gravity.apply places the measured view inside bounds, writing the result into
                // childRect; only the horizontal translation is added afterward.
                Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), bounds, childRect);
                childRect.offset(translationX, 0);
                child.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
                ViewUtils.printIfDebugTag(this, "Page %d (%s): layout=%s, width=%d (pageSize=%d)", page, child.getClass().getSimpleName(), childRect, child.getWidth(), getPageSize(page));
            }
        }
    }
    
    @Override
    protected void snapTo(int targetOffset) {
        final int previousPage = currentPage;
        final int newPage = desiredPage;
        
        // Staying on the same page snaps within it; a different desired page runs the 400 ms page
        // animation and ignores targetOffset.
        if(previousPage == newPage) {
            animationIsDefinite = true;
            super.snapTo(targetOffset);
            return;
        } else {
            animatePageChange(400, previousPage, desiredPage);
        }
    }
    
    @Override
    protected void flingTo(int targetOffset) {
        animationIsDefinite = true;
        super.flingTo(targetOffset);
    }
    
    @Override
    protected int getFlingOffset(float velocityX, float velocityY) {
        // Flings never leave the current page. Page changes come only from snapTo when desiredPage
        // differs.
        return getOffsetBoundToPage(super.getFlingOffset(velocityX, velocityY), currentPage);
    }
    
    @Override
    protected void setOffsetScrolled(int newOffset) {
        // Stored before calling super, so onLayout always reads the offset last set through this
        // override.
        definiteOffsetScrolled = newOffset;
        super.setOffsetScrolled(definiteOffsetScrolled);
    }
    
    private int getOffsetBoundToPage(int val, int page) {
        // min is applied last, so if the page is narrower than the viewport the upper bound wins.
        // Page size 800 with viewport 1000 returns -200 for any input.
        return Math.min(Math.max(val, 0), getPageSize(page) - viewport);
    }
    
    @Override
    protected int getDesiredPageForOffsetScrolled(int offsetScrolled) {
        // With viewport 1000 and page size 1500, an offset below -250 picks the previous page, and
        // above 750 (250 past the end range) picks the next one.
        if(offsetScrolled < -viewport / 4)
            return currentPage - 1;
        else if(offsetScrolled > getPageSize(currentPage) - viewport * 3 / 4)
            return currentPage + 1;
        return currentPage;
    }
    
    @Override
    protected int getOffsetSnapTarget(int offsetScrolled) {
        // When the desired page changes, the snap target is 0, the start of the page.
        return (desiredPage == currentPage? getOffsetBoundToPage(offsetScrolled, currentPage) : 0);
    }
    
    @Override
    protected float getPageNavigationRate(int page) {
        // This uses the base class's offsetScrolled, not definiteOffsetScrolled. viewport/4
        // divides as integers, so with viewport 1000 an offset of -125 gives -125/250 = -0.5.
        if(offsetScrolled < 0)
            // navigate backwards if we are over-scrolled
            return Math.max(-1, Math.min(1, offsetScrolled / (float) (viewport / 4)));
        else if(offsetScrolled > getPageSize(page) - viewport)
            // and conversely for the next page
            return Math.max(-1, Math.min(1, (offsetScrolled - (getPageSize(page) - viewport)) / (float) (viewport / 4)));
        // Offsets inside the page range give a rate of 0.
        return 0;
    }

    @Override
    protected boolean addViewsForPages(Set<Integer> pages) {
        // The TreeSet orders the requested pages ascending and removes the current page from its
        // sorted position.
        final TreeSet<Integer> modifiedPages = Sets.newTreeSet(pages);
        modifiedPages.remove(currentPage);
        final List<Integer> sortedModifiedPages = Lists.newLinkedList(modifiedPages);
        // The current page is appended last, so it is processed after all others even if it was
        // not in the requested set.
        sortedModifiedPages.add(currentPage);
        // make sure we add the children for the current page in the right order, appending each page to the child list
        boolean changed = false;
        for(int page : sortedModifiedPages) {
            final Item item = getItem(page);
            // Only pages with an item and no child views yet are added; pages that already have
            // views are left alone.
            if(findLastViewIndexForPage(page) <= -1 && item != null) {
            	if (page != currentPage) {
                    int nextPageIndex = -1;
	                // Scans later pages for the first one that has views and uses the index just
	                // past its last view. The index stays -1 if no later page has views.
	                for(int pageIndex = page + 1; nextPageIndex < 0 && pageIndex < items.size(); ++pageIndex) {
	                    final int lastViewIndex = findLastViewIndexForPage(pageIndex);
	                    nextPageIndex = (lastViewIndex < 0 ? -1 : lastViewIndex + 1);
	                }
	                changed |= addViewsForPage(item, nextPageIndex);
            	} else {
            	    // The current page always gets -1, the same value used when no later page has
            	    // views.
            	    changed |= addViewsForPage(item, -1);
            	}
            }
        }
        // True if any addViewsForPage call reported a change.
        return changed;
    }
}
