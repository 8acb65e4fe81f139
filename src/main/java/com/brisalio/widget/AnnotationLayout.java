package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.brisalio.util.ViewUtils;
import com.brisalio.widget.AnnotationConfig.AnnotationPlacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * ViewGroup displaying annotation views anchored at positions supplied by an
 * {@link AnnotationDelegate}. Positions follow the scroll and zoom of a
 * {@link PanZoomView}, or of a {@link StandaloneConfig} when none is attached.
 * <p/>
 * Extend {@link AnnotationConfig} to customize the placement and scale of annotation views.
 * Annotations are indexed by type and by their index within that type.
 */
public class AnnotationLayout extends ViewGroup {
    /**
     * Supplies sizes, scroll position and scale when no {@link PanZoomView} drives this layout.
     */
    public interface StandaloneConfig {
        float getAnnotationWidth();

        float getAnnotationHeight();

        int getContentX();

        int getContentY();

        float getPctScale();

        float getZoomScale();
    }

    /**
     * Default scroll of zero and unit scales; subclasses supply only the annotation sizes.
     */
    public static abstract class StandaloneConfigAdaptor implements StandaloneConfig{
        @Override
        public int getContentX() {
            return 0;
        }

        @Override
        public int getContentY() {
            return 0;
        }

        @Override
        public float getPctScale() {
            return 1;
        }

        @Override
        public float getZoomScale() {
            return 1;
        }
    }
    /**
     * Listener notifies the annotated View has been reloaded.
     */
    public interface ReloadListener {
        /**
         * Called after the annotation data has been reloaded.
         */
        void onReloadFinished();
    }
    private ReloadListener m_listener;
    @Nullable
    private AnnotationDelegate delegate;
    private StandaloneConfig standaloneConfig;
    private boolean hasPanZoomView;
    private boolean hasShadeView;
    private View shadeView;

    /**
     * One annotation view with its cached placement, scale range and anchor; also its own click
     * listener.
     */
    private class Annotation implements OnClickListener {
        public View view;
        public AnnotationPlacement placement;
        public float minScale, maxScale;
        public Anchor anchor;
        public int type, index;
        public boolean isZoomable;

        Annotation(View view, AnnotationConfig config, int type, int index) {
            this.view = view;
            this.type = type;
            this.index = index;
            // Starts east-anchored; rectForAnnotation resets the anchor on each layout.
            this.anchor = Anchor.E;
            updatePlacement(config);
        }

        void setAnchor(Anchor anchor) {
            this.anchor = anchor;
        }

        public void setIsZoomable(boolean isZoomable) {
            this.isZoomable = isZoomable;
        }

        public void updatePlacement (AnnotationConfig config) {
            placement = config.annotationPlacement(type, index, view);
            maxScale = config.maxAnnotationScale(type, index);
            minScale = config.minAnnotationScale(type, index);
        }

        @Override
        public void onClick(View v) {
            // Clicks before a delegate is set do nothing, not even showing the shade.
            if (delegate != null) {
                updateShadeView(true);
                delegate.onAnnotationActivated(type, index, v);
            }
        }
    }

    /**
     * Per type, the child index at which that type's next new view is inserted, so each type's
     * views stay together in child order.
     */
    private final ArrayList<Integer> insertion_index_by_type = new ArrayList<>();
    /**
     * Annotation View where the first index is the type, second index the ordinal location.
     */
    private final List<List<Annotation>> annotations_by_type = new ArrayList<>();
    /**
     * Per type flag meaning the type must be reloaded; guarded by synchronizing on this list.
     */
    private final ArrayList<Boolean> update_by_type = new ArrayList<>(2); // initial capacity

    private final Rect annotationRect = new Rect();
    /**
     * Configure definitional placement here.
     */
    private AnnotationConfig config = new AnnotationConfig();

    private int contentX = 0; // x-scroll position relative to content
    private int contentY = 0; // y-scroll position relative to content
    private float annotationW = 0;
    private float annotationH = 0;
    private float contentW = 0;
    private float contentH = 0;
    private float pctScale = 1; // interpolates annotation scale between min and max
    private float zoomScale = 1; // current zoom factor
    private boolean update_requested; // whether an update is pending
    
    public AnnotationLayout(Context context) {
        super(context);
        init();
    }

    public AnnotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnnotationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init () {
        setStandaloneConfig(new StandaloneConfigAdaptor() {
            @Override
            public float getAnnotationWidth() {
                // Returning the content size makes data and content coordinates equal when nothing
                // else is configured, so positions map one to one.
                return contentW;
            }

            @Override
            public float getAnnotationHeight() {
                return contentH;
            }
        });
    }

    public void setStandaloneConfig (final StandaloneConfig config) {
        standaloneConfig = config;
    }

    /**
     * Sets the delegate class for data updates
     * @param delegate supplies annotation data and views
     */
    public void setDelegate(final AnnotationDelegate delegate) {
        this.delegate = delegate;
        updateData();
    }

    /**
     * Change placement configuration.
     */
    public void setConfig(AnnotationConfig config) {
        this.config = config;
        updateData();
    }
    /**
     * A shade view covers the annotation views.
     *
     * @param hasShade if true, a non-null shade view from the delegate will be added to this view group and displayed
     */
    public void setHasShadeView(boolean hasShade) {
        hasShadeView = hasShade;
    }

    /**
     * Shows or hides the shade view; it is shown when an annotation is activated.
     *
     * @param isVisible When false, hides the shade view.
     *                  When true, shows the shade view and brings it to front.
     */
    public void updateShadeView(boolean isVisible) {
        if (!hasShadeView || shadeView == null) {
            return;
        }
        if (!isVisible) {
            shadeView.setVisibility(GONE);
        } else {
            shadeView.setVisibility(VISIBLE);
            bringChildToFront(shadeView);
        }
    }

    /**
     * Set by user to get notified of an update, which can occur asynchronously
     * @param listener notified when a reload finishes
     */
    public void setReloadListener(final ReloadListener listener) {
        m_listener = listener;
    }
    /**
     * Only requests a new layout; the annotation type is ignored.
     *
     * @deprecated use {@link #updateType(int)} to reload a type.
     */
    @Deprecated
    public void updateAnnotations (int annotationType) {
        ViewUtils.postRequestLayout(this);
    }

    /**
     * Bring the annotation to the front of the drawing
     * @param type
     * @param position
     */
    public void bringAnnotationToFront (int type, int position) {
        final Annotation annotation = annotations_by_type.get(type).get(position);
        bringChildToFront(annotation.view);
    }
    public View getAnnotationView (int type, int position) {
        return annotations_by_type.get(type).get(position).view;
    }
    /**
     * Convenience method for all types.
     *
     * @deprecated use {@link #updateData()}.
     */
    @Deprecated
    public void reloadData() {
        updateData();
    }

    /**
     * Marks all annotation types for reload and requests an update.
     * Existing annotation views are reused and reloaded.
     * @see #updateType(int)
     */
    public void updateData() {
        synchronized (update_by_type) {
            // Fill marks only types already known; the loop extends the list to cover new types.
            Collections.fill(update_by_type, true);
            if ( delegate != null) {
                while(update_by_type.size() < delegate.getNumberOfAnnotationTypes()) {
                    update_by_type.add(true);
                }
            }
        }
        requestUpdate();
    }

    public void updateType(int type) {
        synchronized (update_by_type) {
            // Types beyond the list are skipped here, but performUpdateData adds them marked true.
            if (type < update_by_type.size()) {
                update_by_type.set(type, true);
            }
        }
        requestUpdate();
    }
    /**
     * Runs the data update now on the main thread, otherwise posts it.
     * Requests made while one is pending are ignored.
     */
    private void requestUpdate() {
        // The flag collapses repeated requests into one update until performUpdateData clears it.
        synchronized (this) {
            if (update_requested) {
                return;
            }
            update_requested = true;
            // On the main thread the update runs synchronously inside this lock.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                performUpdateData();
            } else {
                ViewUtils.postOrCleanup(this, new Runnable() {
                    @Override
                    public void run() {
                        performUpdateData();
                    }
                });
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        performUpdateData();
    }

    /**
     * Retrieves all new or updated marker objects.
     */
    private void performUpdateData() {

        // Cleared before work so a request arriving during the update schedules another one.
        update_requested = false; // reset to allow data or config changes in the interim
        if (null == delegate) {
            return;
        }
        synchronized (update_by_type) {
            int nTypes = delegate.getNumberOfAnnotationTypes();
            while (update_by_type.size() < nTypes) {
                update_by_type.add(true);
            }
            // Starts as all children; every view still in use is removed, and what remains is
            // removed from the layout.
            Set<View> hidden_views = new HashSet<View>(getChildCount());

            for (int i = 0; i < getChildCount(); i++) {
                hidden_views.add(getChildAt(i));
            }

            for (int i_type = 0; i_type < nTypes; i_type++) {
                int new_marker_count = delegate.getNumberOfAnnotations (i_type);
                List<Annotation> current_annotations;

                if (i_type < annotations_by_type.size()) {
                    current_annotations = annotations_by_type.get(i_type);
                } else {
                    annotations_by_type.add (current_annotations = new ArrayList<Annotation>(new_marker_count));
                }

                // Types not marked for reload keep all their views unchanged.
                if (!update_by_type.get(i_type)) {
                    for (Annotation a : current_annotations)
                        hidden_views.remove (a.view);
                } else {
                    if (current_annotations.size() > new_marker_count) {
                        // Replaces the list with a view of its first entries; current_annotations
                        // still refers to the longer list, so the loop below reads it only below
                        // new_marker_count.
                        annotations_by_type.set(i_type, current_annotations.subList (0, new_marker_count));
                    }

                    for (int i = 0; i < new_marker_count; ++i) {
                        if (i < current_annotations.size()) {
                            delegate.loadAnnotationView(i_type, i, current_annotations.get(i).view);
                            hidden_views.remove (current_annotations.get(i).view);
                        } else {
                            int current_insertion_index;

                            // A type seen for the first time starts inserting at the current end
                            // of the children.
                            while (insertion_index_by_type.size() <= i_type) {
                                insertion_index_by_type.add (getChildCount());
                            }
                            current_insertion_index = insertion_index_by_type.get(i_type);

                            final View annotationView = delegate.getAnnotationView(i_type, i);
                            delegate.loadAnnotationView(i_type, i, annotationView);

                            addView(annotationView, current_insertion_index);
                            // shift insertion points forward for subsequent markers of other types
                            for (int k = 0; k < insertion_index_by_type.size(); ++k) {
                                int k_insertion_index = insertion_index_by_type.get(k);
                                if (k_insertion_index >= current_insertion_index) {
                                    insertion_index_by_type.set(k, k_insertion_index+1);
                                }
                            }

                            final Annotation annotation = new Annotation(annotationView, config, i_type, i);
                            if (delegate.isZoomableAnnotation(i_type, i)) {
                                annotation.setIsZoomable(true);
                            }
                            current_annotations.add(annotation);

                            View clickView = config.annotationViewForClickListener(i_type, i, annotation.view);
                            if (null != clickView) {
                                clickView.setOnClickListener(annotation);
                            }
                        }
                    }
                    // Cleared only after a reload so the type is skipped next time unless marked
                    // again.
                    update_by_type.set(i_type, false);
                }
            }
            hidden_views.remove(shadeView);
            for (View v : hidden_views) {
                int child_index = this.indexOfChild(v);
                removeViewAt (child_index);
                // shift insertion points back
                for (int i_type = 0; i_type < insertion_index_by_type.size(); i_type++) {
                    final int insertion_index = insertion_index_by_type.get(i_type);
                    if (insertion_index > child_index) {
                        insertion_index_by_type.set(i_type, insertion_index - 1);
                    }
                }
            }

            // The shade view is fetched once and added last, so it sits on top of annotations at
            // that time.
            if(hasShadeView && shadeView==null) {
                shadeView = delegate.getShadeView();
                if (shadeView!=null) {
                    addView(shadeView);
                }
            }

        } // end synchronized
        // Called outside the lock, even when no type was reloaded.
        if (null != m_listener) {
            m_listener.onReloadFinished();
        }
        requestLayout();
    }

    /**
     * Called by {@link PanZoomView} to pass its current scroll position,
     * scale and sizes, after which a layout is requested.
     *
     * @param panZoomView the view whose state is tracked
     */
    public void onPanZoom(final PanZoomView panZoomView) {
        // From now on onMeasure no longer takes values from the standalone config.
        hasPanZoomView = true;
        contentX = panZoomView.scrollPointContentX();
        contentY = panZoomView.scrollPointContentY();
        pctScale = panZoomView.pctScale();
        zoomScale = panZoomView.zoomScale();
        annotationW = panZoomView.annotationWidth();
        annotationH = panZoomView.annotationHeight();
        contentW = panZoomView.contentWidth();
        contentH = panZoomView.contentHeight();
        ViewUtils.postRequestLayout (this);
    }

    /**
     * Computes the on-screen rectangle of an annotation from its data position,
     * the zoom scale and the scroll position. With an outside placement the
     * annotation is put beside its paired annotation, east or, if that leaves
     * the left edge, west of it.
     *
     * @param rect          output
     * @param annotation
     * @param placement
     */
    private void rectForAnnotation(Rect rect, Annotation annotation, AnnotationPlacement placement, AnnotationPlacement outsidePlacement, boolean isZoomable) {
        if (null == delegate) {
            rect.setEmpty();
            return;
        }
        // annotation position in data coordinates
        final Point annotationCenterPoint = delegate.getAnnotationPosition(annotation.type, annotation.index);
        // scale data coordinates to content size
        final Point annotationPlacementPoint = new Point((int) (annotationCenterPoint.x * contentW / annotationW), (int) (annotationCenterPoint.y * contentH / annotationH));

        int left, top, right, bottom;

        if (outsidePlacement == null) {
            // Content position scaled by zoom, less the scaled scroll, less the center offset,
            // gives the view's left edge.
            left = (int) (annotationPlacementPoint.x * zoomScale - placement.xCenter - contentX * zoomScale);
            top = (int) (annotationPlacementPoint.y * zoomScale - placement.yCenter - contentY * zoomScale);
            right = left + placement.width;
            bottom = top + placement.height;
            annotation.setAnchor(Anchor.CENTER);
        } else {
            // East of the paired annotation: the view's right side lands near the paired center,
            // moved by the paired half width and the offset.
            left = (int) (annotationPlacementPoint.x * zoomScale - placement.xCenter * 2  - outsidePlacement.xCenter + outsidePlacement.xOffset - contentX * zoomScale);
            top = (int) (annotationPlacementPoint.y * zoomScale - placement.yCenter - contentY * zoomScale);
            right = left + placement.width;
            bottom = top + placement.height;

            // If that leaves the left edge, the view goes west, beside the paired annotation's
            // right side, and the delegate is told of the new anchor.
            if (left < 0) {
                left =  (int)(annotationPlacementPoint.x * zoomScale +  outsidePlacement.xCenter - outsidePlacement.xOffset - contentX * zoomScale);
                top = (int) (annotationPlacementPoint.y * zoomScale - placement.yCenter - contentY * zoomScale);
                right = left + placement.width;
                bottom = top + placement.height;
                annotation.setAnchor(Anchor.W);
                delegate.updateAnnotationView(annotation.type, annotation.index, annotation.view, annotation.anchor, zoomScale);
            } else {
                annotation.setAnchor(Anchor.E);
            }
        }
        rect.set (left, top, right, bottom);
    }

    /**
     * Lays out and scales all annotation views of one type.
     *
     * @param annotationType
     */
    private void layoutAnnotationViews(int annotationType) {
    	if (null == delegate) {
    		return;
		}
        int index = -1;

        // index counts all annotations, including skipped ones, so it matches the position in the
        // type's list.
        for (Annotation annotation : annotations_by_type.get(annotationType)) {
            index++;
            if(annotation.view.getVisibility() == View.GONE) {
                annotation.view.clearAnimation();
                continue;
            }

            // Without a content size, positions cannot be scaled, so the view is left unplaced.
            if (contentW == 0 || contentH == 0) {
                annotation.view.clearAnimation();
                continue;
            }
            Annotation centerAnnotation;
            // Paired-type annotations and center annotations are placed on their own positions;
            // others beside the paired annotation with the same index, which must exist.
            if (annotation.type == delegate.getPairedAnnotationType() || !delegate.isNotCenterAnnotationType(annotation.type, annotation.index) ) {
                rectForAnnotation(annotationRect, annotation, annotation.placement, null, annotation.isZoomable);
            } else {
                centerAnnotation = annotations_by_type.get(delegate.getPairedAnnotationType()).get(annotation.index);
                rectForAnnotation(annotationRect, annotation, annotation.placement, centerAnnotation.placement, false);
            }
            final Rect screenPlacement = config.screenPlacementRect(this);
            // Bounds cover the larger of the screen rectangle and the scaled content extent.
            int minX = Math.min(screenPlacement.left, (int) (-contentX * zoomScale));
            int maxX = Math.max(screenPlacement.right, (int) ((contentW - contentX) * zoomScale));
            int minY = Math.min(screenPlacement.top, (int) (-contentY * zoomScale));
            int maxY = Math.max(screenPlacement.bottom, (int) ((contentH - contentY) * zoomScale));

            int moveX = annotationRect.left < minX ? annotationRect.left - minX :
                    annotationRect.right > maxX ? annotationRect.right - maxX : 0;
            if (annotation.view.getLeft() < minX) {
                moveX = annotation.view.getLeft() - annotationRect.left - minX;
            }

            int moveY = annotationRect.top < minY ? annotationRect.top - minY
                    : annotationRect.bottom > maxY ? annotationRect.bottom - maxY : 0;

            // The config's placement is used for this layout only; annotation.placement is not
            // replaced.
            if (moveX != 0 || moveY != 0) {
                // let the config reposition an annotation outside the bounds
                final AnnotationPlacement newPlacement = config.annotationUpdateOffscreenPlacement(annotationType, index, annotation.view, annotation.placement, moveX, moveY);
                rectForAnnotation(annotationRect, annotation, newPlacement, null, false);
            }


            // Remeasures exactly only when the cached placement size differs from the measured
            // size.
            if (annotation.placement.width != annotation.view.getMeasuredWidth() || annotation.placement.height != annotation.view.getMeasuredHeight()) {
                annotation.view.measure(MeasureSpec.makeMeasureSpec(annotation.placement.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(annotation.placement.height, MeasureSpec.EXACTLY));
	        }
            annotation.view.layout(annotationRect.left, annotationRect.top, annotationRect.right, annotationRect.bottom);

            // Example: min 0.5, max 1.5 and pctScale 0.5 give a scale of 1.0.
            float scale = (annotation.maxScale - annotation.minScale) * pctScale + annotation.minScale;
            // Scales around the placement center, so the anchored point stays fixed while the view
            // grows or shrinks.
            Animation annotationAnimation = new ScaleAnimation(scale, scale, scale, scale, annotation.placement.xCenter, annotation.placement.yCenter);


            // Fill after keeps the scale once the animation ends instead of snapping back.
            annotationAnimation.setFillAfter(true);
            annotation.view.startAnimation(annotationAnimation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without a PanZoomView, content size is this layout's own size and the rest comes from
        // the standalone config.
        if (!hasPanZoomView) {
            contentW = getMeasuredWidth();
            contentH = getMeasuredHeight();
            annotationW = standaloneConfig.getAnnotationWidth();
            annotationH = standaloneConfig.getAnnotationHeight();
            contentX = standaloneConfig.getContentX();
            contentY = standaloneConfig.getContentY();
            pctScale = standaloneConfig.getPctScale();
            zoomScale = standaloneConfig.getZoomScale();
        }

        if(hasShadeView && shadeView!=null) {
            measureChild(shadeView,widthMeasureSpec,heightMeasureSpec);
        }

        for (int i = 0; i < annotations_by_type.size(); i++) {
            List<Annotation> marker_set = annotations_by_type.get(i);
            for (int k = 0; k < marker_set.size(); ++k) {
                final Annotation annotation = marker_set.get(k);
                if (null != delegate) {
                    // Updated before measuring so a change of content or anchor affects the
                    // measured size.
                    delegate.updateAnnotationView(i, k, annotation.view, annotation.anchor, zoomScale);
                }

                if(annotation.view.getVisibility() != View.GONE) {
                    measureChild(annotation.view, 0, 0); // unspecified specs: measured at its own size
                    // Placement is refreshed from the new measurement for use by onLayout.
                    annotation.updatePlacement(config);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < annotations_by_type.size(); i++) {
            layoutAnnotationViews(i);
        }

        if(hasShadeView && shadeView!=null) {
            // The shade view fills the layout area given to this view.
            shadeView.layout(0, 0, r - l, b - t);
        }
    }
/**
     * Without a shade view, moves the child to the top of its own annotation type,
     * below the views of later inserted types. With a shade view, moves it to the very front.
     */
    @Override
    public void bringChildToFront(View child) {
        if(hasShadeView && shadeView!=null) {
            super.bringChildToFront(child);
        } else {
            int index = indexOfChild(child);
            if (index < 0) { // -1
                return;
            }
            // The limit is the nearest insertion point above the child, that is the end of its
            // type's block, or the child count if none.
            int max_index = getChildCount();
            for (int k = 0; k < insertion_index_by_type.size(); ++k) {
                int tentative = insertion_index_by_type.get(k);
                if (index < tentative && tentative < max_index) {
                    max_index = tentative;
                }
            }
            removeViewAt(index);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // After removal the indices above drop by one, so max_index - 1 is the last slot of
            // the type's block.
            addViewInLayout(child, max_index - 1, params, true);
        }
    }
}
