/*
 * Lays out a horizontal paging ParallaxView in which each page spans at least one viewport width
 * and its views slide at speeds set by per-view parallax factors. getOffsetForPage sums page sizes
 * into page start offsets. That mapping drives layout, fling limits, snap targets, the navigation
 * rate and the lookup from offset to page. onLayout places each page's views relative to the
 * scrolled offset and damps their movement when scrolled past either end. Fields such as
 * offsetScrolled, currentPage, desiredPage, viewport and items come from the parent class and are
 * only read or set here.
 */
package com.brisalio.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.common.collect.Sets;
import com.brisalio.util.ViewUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ParallaxPagingView extends ParallaxView {

   public ParallaxPagingView(Context context) {
      this(context, null);
   }

   public ParallaxPagingView(Context context, AttributeSet attrs) {
      this(context, attrs, 0); // standard default style resource ID
   }

   public ParallaxPagingView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public ValueAnimator navigateToPage(int page, boolean smooth) {
      // Without animation the offset and the current page are set at once and null is returned;
      // otherwise interacting is set and a 1500 ms eased animation to the page start is returned.
      int pageOffset = getOffsetForPage(page);
      if (!smooth) {
         ViewUtils.printIfDebugTag(this, "navigateToPage, non-animated: page=%d, offset=%d", page, pageOffset);
         setOffsetScrolled(pageOffset);
         setCurrentPage(page);
         return null;
      }
      interacting = true;
      ViewUtils.printIfDebugTag(this, "navigateToPage, animated: page=%d, offset=%d", page, pageOffset);
      return animateScrollOffsetTo(pageOffset, 1500, new AccelerateDecelerateInterpolator());
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      
      // Walks back from currentPage to the page whose start lies at or before the scrolled offset;
      // the parallax halving below is measured from this page.
      int indexPage = currentPage;
      while (offsetScrolled < getOffsetForPage(indexPage)) {
         indexPage--;  // Find the actually currentPage
      }
      
      // For example, a maximum offset of 2000 and offsetScrolled of 2100 give offsetAllowed 2000
      // and offsetDiff 100.
      int offsetAllowed = Math.max(getMinimumOffset(), Math.min(getMaximumOffset(), offsetScrolled));
      // offsetDiff is 0 except when we're outside the bounds
      int offsetDiff = offsetScrolled - offsetAllowed;

      boolean isElastic = (offsetScrolled < getMinimumOffset() || offsetScrolled > getMaximumOffset());
      ViewUtils.printIfDebugTag(this, "-- layout, offsetScrolled=%d --", offsetScrolled);

      for (Item item : items) {
         if (item == null) continue;

         int pageAbs = item.getPage();
         int pageOffset = getOffsetForPage(pageAbs);
         
         for (Map.Entry<View,Double> entry : item.getViewsToParallax().entrySet()) {
            View v = entry.getKey();
            double parallaxFactor = entry.getValue();
            
            // parallax effect, halved for each page before the current one
            double parallax = parallaxFactor * Math.pow(2.0, indexPage - pageAbs);
            int offsetParallax;
            if (isElastic) {
               // Past either end, views with a factor other than 1 follow the clamped offset plus
               // one twentieth of the overscroll times their parallax. Factor-1 views stay at the
               // clamped position. For example, an overscroll of 100 at parallax 0.5 shifts a view
               // 2.5 px further left before truncation.
               if (parallaxFactor != 1.0) {
                  offsetParallax = (int)((pageOffset - offsetAllowed) * parallax - (offsetDiff * parallax / 20));
               } else {
                  offsetParallax = (int)((pageOffset - offsetAllowed) * parallax);
               }
            } else {
               // Within bounds, a page starting at 1000 with the scroll at 600 and parallax 1 is
               // laid out 400 px right of its gravity position.
               offsetParallax = (int)((pageOffset - offsetScrolled) * parallax);
            }
            
            Gravity.apply(gravity, v.getMeasuredWidth(), v.getMeasuredHeight(), bounds, childRect);
            // disregard preferred bounds, since they're used to pick initial alignment, not actual bounds, as in most viewpagers
            childRect.offset(offsetParallax, 0);
            v.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
            
            // scrolled offset is at left
            ViewUtils.printIfDebugTag(this, "Page %d (%s, i:%d): offset=%d (dScrolled=%d), layout=%s, width=%d (pageSize=%d)", pageAbs, v.getClass().getSimpleName(), indexOfChild(v), pageOffset, (pageOffset - offsetScrolled), childRect, v.getWidth(), pageSizes.get(item.page));
         }
      }   
   }

   @Override
   protected int getFlingOffset(float velX, float velY) {
      // a cheat... get the normal max distance we can fling along 
      // one axis only, and then constrain it to the page we're on
      int offset = super.getFlingOffset(velX, velY);
      // The lower limit is the current page's start and the upper limit is its last offset that
      // still shows only this page.
      offset = Math.max(offset, getOffsetForPage(currentPage));
      offset = Math.min(offset, getOffsetForPage(currentPage + 1) - viewport);
      return offset;
   }

   @Override
   protected int getDesiredPageForOffsetScrolled(int offsetScrolled) {
      return getPageForOffset(offsetScrolled);
   }
   
   @Override
   protected int getOffsetSnapTarget(int offset) {
      // Settles a released scroll relative to desiredPage: the page start when behind it, the page
      // end when past it, and otherwise the overall limits. With snapping on, a scroll that
      // getPageForOffset places on an earlier or later page also goes to the start or the end.
      int pageOffset = getOffsetForPage(desiredPage);
      // pageEndOffset is the end of the page; can't scroll beyond that
      int pageEndOffset = getOffsetForPage(desiredPage + 1) - viewport; 

      int steady = getPageForOffset(offset);
      if ((isSnapToPage() && steady < desiredPage) || offset < pageOffset) {
         offset = pageOffset;
      } else if ((isSnapToPage() && steady > desiredPage) || offset > pageEndOffset) {
         offset = pageEndOffset;
      } else if (offset < getMinimumOffset()) {
         offset = getMinimumOffset();
      } else if (offset > getMaximumOffset()) {
         offset = getMaximumOffset();
      }
      return offset;
   }

   @Override
   protected float getPageNavigationRate(int page) {
      // 0 while scrolled within the page, less than 0 before it and more than 0 after it, clamped to [-1, 1]
      int pageOffset = getOffsetForPage(page);
      if (offsetScrolled < pageOffset) {
         // With a viewport of 800, a scroll 100 px before the page start gives -100 / 200 = -0.5,
         // and 200 px or more gives -1.
         return Math.max(-1.0F, Math.min(1.0F, ((float)(offsetScrolled - pageOffset) / (viewport / 4))));
      }
      pageOffset = getOffsetForPage(page + 1) - viewport;
      if (offsetScrolled > pageOffset) {
         return Math.max(-1.0F, Math.min(1.0F, ((float)(offsetScrolled - pageOffset) / (viewport / 4))));
      }
      return 0; // neither before nor after the target page
   }
   
   /**
    * Computes page starts recursively from page 0, where each page advances by its size but never
    * by less than a viewport. With a viewport of 800 and page sizes 800 and 1200, page 2 starts at
    * 2000; negative pages are spaced one viewport apart.
    */
   private int getOffsetForPage(int pageAbs) {
      if (pageAbs == 0) {
         return 0;
      } else if (pageAbs < 0) {
         return pageAbs * viewport;
      }
      return getOffsetForPage(pageAbs - 1) + Math.max(viewport, getPageSize(pageAbs - 1)); // minimum page interval is viewport
   }

   private int getMinimumOffset() {
      return 0;
   }
   
   private int getMaximumOffset() {
      // The last offset still inside the content: the end of the last page minus one viewport.
      return getOffsetForPage(items.size()) - viewport;
   }

   /**
    * Advances from currentPage while more than a quarter viewport of the next page is in view; for
    * example, with a viewport of 800 and the next page at 1600, offset 1000 advances. Steps back
    * only if it did not advance, and the result is clamped to valid item indices.
    */
   private int getPageForOffset(int offset) {
      int page = currentPage;
      while (page < items.size() && offset >= (getOffsetForPage(page + 1) - viewport * 3 / 4)) {
         page++;
      }
      if (page == currentPage) {
         while (page >= 0 && offset <= (getOffsetForPage(page) - viewport / 4)) {
            page--;
         }
      }
      return Math.max(0, Math.min(items.size() - 1, page));
   }
   
   @Override
   protected boolean addViewsForPages(Set<Integer> desiredPages) {
      boolean opChanges = false;
      Iterator<Integer> descending = Sets.newTreeSet(desiredPages).descendingIterator();  // add the highest pages first for proper overlapping
      while (descending.hasNext()) {
         int page = descending.next();
         Item item = getItem(page);
         int viewIndex = findLastViewIndexForPage(page);
         if (viewIndex <= -1 && item != null) {
            viewIndex = -1;
            int downPage = page + 1;
            // Each loop stops as soon as the computed index is not negative.
            while (viewIndex < 0 && downPage < items.size()) {
               viewIndex = findLastViewIndexForPage(downPage++) + 1;
            }
            int upPage = page - 1;
            while (viewIndex < 0 && upPage >= 0) {
               viewIndex = findFirstViewIndexForPage(upPage--);
            }
            opChanges |= addViewsForPage(item, viewIndex);
         }
      }
      return opChanges;
   }

}
