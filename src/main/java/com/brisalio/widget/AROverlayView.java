package com.brisalio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.brisalio.component.ARTracker;
import com.brisalio.component.GeoUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An overlay view for AR.  Tracks points of interests and lays their views out according to
 * the position of the POI's coordinate as seen from the device.
 */
public class AROverlayView extends ThreadedLayout implements ARTracker.Delegate
{
    /**
     * An interface that allows the rendered view to interface with the host activity
     */
    public interface Delegate
    {
        /**
         * Update position prompts the delegate to set the position for a POI's view
         * @param view this view
         * @param poi the POI to change the position for
         * @param proposedRect the rectangle filled by the POI currently
         */
        public void updatePOIPosition(AROverlayView view, IPointOfInterest poi, RectF proposedRect);

        /**
         * Respond to user selection of the given POI
         * @param view this view
         * @param poi the POI that responded to the tap
         */
        public void onPOISelected(AROverlayView view, IPointOfInterest poi);
    }

    public interface IPointOfInterest
    {
        /**
         * Get the latitude for this POI
         * @return the latitude
         */
        public double getLatitude();

        /**
         * Get the longitude for this POI
         * @return the longitude
         */
        public double getLongitude();

        /**
         * Get the altitude for this POI, normalized, above ground level
         * @return the altitude
         */
        public double getAltitude();

        /**
         * Get the height for this POI, in meters, to display (so the image will appear
         * proportional to the environment).
         * @return the height
         */
        public double getHeight();

        /**
         * Whether to use the value returned by getHeight() to determine the fraction of
         * the view height the POI should occupy (regardless of approximate distance)
         * @return wether to use the value returned by getHeight() as a fixed relative size indicator
         */
        public boolean useHeightAsFixedSize();

        /**
         * Create and answer a view for this POI
         * @param context the context to use for creating the view
         * @return a view for this POI
         */
        public View getView(Context context);
    }



    /**
     * Shows the tracker's debug string; refreshed on every layout pass in layoutChanged and laid
     * out at the top-left only when not GONE.
     */
    private final TextView debugText;
    private final HeadingView headingView;

    /**
     * Pairs a POI with the single view it produced; the view is created once here and reused for
     * every layout pass, so getView on the POI is called only once per added POI.
     */
    private class POIDot implements OnClickListener
    {
        private IPointOfInterest poi;
        private View view;

        /**
         * Create a POI dot for the given POI object and context
         * @param poi the poi object represented
         * @param context the context to use for creating a new view
         */
        POIDot(IPointOfInterest poi, Context context)
        {
            this.poi = poi;
            this.view = poi.getView(context);

            // Measures with UNSPECIFIED so the natural size is known before the first layout;
            // createUpdatedLayout uses this measured size to derive the aspect ratio, and a zero
            // measured height there would divide by zero.
            this.view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            this.view.setOnClickListener(this);
        }

        /**
         * Get the POI represented by this view
         * @return the POI
         */
        IPointOfInterest getPOI()
        {
            return this.poi;
        }

        /**
         * Get the view of the POI
         * @return the view of the POI
         */
        View getView()
        {
            return this.view;
        }

        /**
         * Get the width of the view
         * @return the width of the view
         */
        int getWidth()
        {
            return this.view.getMeasuredWidth();
        }

        /**
         * Get the height of the view
         * @return the height of the view
         */
        int getHeight()
        {
            return this.view.getMeasuredHeight();
        }

        /*
            (non-Javadoc)
            @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            // The delegate may be unset, so taps are ignored until setDelegate has been called.
            if (delegate != null)
            {
                delegate.onPOISelected(AROverlayView.this, this.poi);
            }
        }
    }

    /**
     * Create a heading view with neighbor compass labels
     */
    public class HeadingView extends ViewGroup implements View.OnClickListener
    {
        /**
         * The four compass labels are laid out on a strip that scrolls with the heading, so only
         * the labels near the current heading fall inside the view.
         */
        private final TextView northLabel, southLabel, eastLabel, westLabel;

        private HeadingView(Context context)
        {
            super(context);

            this.northLabel = new TextView(context);
            this.addView(this.northLabel);

            this.southLabel = new TextView(context);
            this.addView(this.southLabel);

            this.eastLabel = new TextView(context);
            this.addView(this.eastLabel);

            this.westLabel = new TextView(context);
            this.addView(this.westLabel);

            this.northLabel.setText("N");
            this.southLabel.setText("S");
            this.eastLabel.setText("E");
            this.westLabel.setText("W");

            this.setOnClickListener(this);

            // Eight dip of vertical padding above and below the labels; onMeasure adds this
            // padding to the tallest label to get the strip height.
            this.setPadding(
                0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  8, this.getResources().getDisplayMetrics()), //padding.top
                0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  8, this.getResources().getDisplayMetrics()) //padding.bottom
            );

            this.setBackgroundColor(Color.argb(153, 0, 0, 0));
            this.setTextColor(Color.WHITE);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            this.setTypeface(Typeface.MONOSPACE);
        }

        public void setTextColor(int color)
        {
            this.northLabel.setTextColor(color);
            this.southLabel.setTextColor(color);
            this.eastLabel.setTextColor(color);
            this.westLabel.setTextColor(color);
        }

        public void setTextSize(int unity, float size)
        {
            this.northLabel.setTextSize(unity, size);
            this.southLabel.setTextSize(unity, size);
            this.eastLabel.setTextSize(unity, size);
            this.westLabel.setTextSize(unity, size);
        }

        public void setTypeface(Typeface typeface)
        {
            this.northLabel.setTypeface(typeface);
            this.southLabel.setTypeface(typeface);
            this.eastLabel.setTypeface(typeface);
            this.westLabel.setTypeface(typeface);
        }

        /*
            (non-Javadoc)
            @see android.view.ViewGroup#onMeasure(int, int)
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            this.measureChild(this.northLabel, widthMeasureSpec, heightMeasureSpec);
            this.measureChild(this.southLabel, widthMeasureSpec, heightMeasureSpec);
            this.measureChild(this.eastLabel, widthMeasureSpec, heightMeasureSpec);
            this.measureChild(this.westLabel, widthMeasureSpec, heightMeasureSpec);

            // The strip is as tall as the tallest label plus padding, so every label fits on one
            // row whatever its font metrics.
            int dmax = 0;
            dmax = Math.max(this.northLabel.getMeasuredHeight(), this.southLabel.getMeasuredHeight());
            dmax = Math.max(dmax, this.eastLabel.getMeasuredHeight());
            dmax = Math.max(dmax, this.westLabel.getMeasuredHeight());

            dmax += this.getPaddingTop() + this.getPaddingBottom();

            // Width takes whatever the parent offers, since the labels are positioned across the
            // full width; height is resolved against the spec so an exact parent height still
            // wins.
            this.setMeasuredDimension(
                ViewGroup.getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec),
                ViewGroup.resolveSize(dmax, heightMeasureSpec)
            );
        }

        /*
            (non-Javadoc)
            @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int width = r - l;
            int half = width / 2;

            // Maps the heading to a horizontal offset at a rate of half the width per 90 degrees,
            // so a full 360 degree turn spans twice the width. For width 400 and heading 90 the
            // offset is 200 - 90*200/90 = 0.
            double offset = half - (AROverlayView.this.tracker.getCurrentHeading() * half / 90d);

            // shift by twice the width before wrapping so the positions stay positive
            int north = (int) (offset + width * 2) + half;
            // Neighbouring compass points are a quarter turn, that is half the width, apart along
            // the strip.
            int east = north + half;
            int south = east + half;
            int west = south + half;

            // Wraps each position into one full turn of 2*width, so a label that scrolls off one
            // side reappears on the other. With width 400, north = 0 + 800 + 200 = 1000 wraps to
            // 200, then the shift below gives 0.
            north %= (2 * width);
            east %= (2 * width);
            south %= (2 * width);
            west %= (2 * width);

            // Undoes the half-width shift added to north, so a position can lie from -half up to
            // 1.5*width and labels slide partly off either edge instead of popping in.
            north -= half;
            east -= half;
            south -= half;
            west -= half;

            // Each label is centred horizontally on its computed position and sits just below the
            // top padding.
            this.northLabel.layout(
                north - (this.northLabel.getMeasuredWidth() / 2),
                this.getPaddingTop(),
                north + (this.northLabel.getMeasuredWidth() / 2),
                this.getPaddingTop() + this.northLabel.getMeasuredHeight()
            );
            this.southLabel.layout(
                south - (this.southLabel.getMeasuredWidth() / 2),
                this.getPaddingTop(),
                south + (this.southLabel.getMeasuredWidth() / 2),
                this.getPaddingTop() + this.southLabel.getMeasuredHeight()
            );
            this.eastLabel.layout(
                east - (this.eastLabel.getMeasuredWidth() / 2),
                this.getPaddingTop(),
                east + (this.eastLabel.getMeasuredWidth() / 2),
                this.getPaddingTop() + this.eastLabel.getMeasuredHeight()
            );
            this.westLabel.layout(
                west - (this.westLabel.getMeasuredWidth() / 2),
                this.getPaddingTop(),
                west + (this.westLabel.getMeasuredWidth() / 2),
                this.getPaddingTop() + this.westLabel.getMeasuredHeight()
            );
        }

        /*
            (non-Javadoc)
            @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v)
        {
            // Tapping the heading strip recalibrates the tracker's heading; layoutChanged colours
            // the labels yellow while calibration is in progress.
            AROverlayView.this.calibrateHeading();
        }
    }


    private ARTracker tracker;
    private Delegate delegate = null;

    private final RectF rect = new RectF();
    private final List<POIDot> poiDots = Lists.newLinkedList();

    /**
     * Create the view with default sensors
     * @param context the context to use
     */
    public AROverlayView(Context context, @Nullable AttributeSet attributes)
    {
        super(context, attributes);

        // The tracker drives this view through onARUpdate, so it is created and given its delegate
        // before any child views are added.
        this.tracker = new ARTracker(context, false);
        this.tracker.setDelegate(this);

        this.debugText = new TextView(context);
        this.addView(this.debugText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.debugText.setBackgroundColor(Color.argb(153, 0, 0, 0));
        this.debugText.setTextColor(Color.WHITE);
        this.debugText.setTypeface(Typeface.MONOSPACE);
        this.debugText.setVisibility(View.VISIBLE);

        this.headingView = new HeadingView(context);
        this.addView(this.headingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AROverlayView(Context context)
    {
        this(context, null);
    }

    /*
        (non-Javadoc)
        @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Tracker updates run only while the view is attached, so sensors are not kept running for
        // a detached view.
        this.tracker.onResume();
    }

    /*
        (non-Javadoc)
        @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        this.tracker.onPause();
    }

    /*
        (non-Javadoc)
        @see com.brisalio.widget.ThreadedLayout#createUpdatedLayout()
     */
    @Override
    protected Map<View, Viewpos> createUpdatedLayout()
    {
        // Starts from the base layout map and adds a placement for every POI view; the returned
        // map decides where each POI view is drawn.
        Map<View, Viewpos> layouts = super.createUpdatedLayout();

        for (POIDot pd : this.poiDots)
        {
            GeoUtil.Coordinate coord = new GeoUtil.Coordinate(pd.getPOI().getLatitude(), pd.getPOI().getLongitude());
            // With a fixed size, getHeight is taken as a length in the same units as this view's
            // height, giving a fraction of it; otherwise the tracker derives the scale from
            // distance, altitude and the real height.
            float scale = pd.getPOI().useHeightAsFixedSize() ?
                (float)pd.getPOI().getHeight() / (float)this.getHeight() :
                (float)this.tracker.screenImageScale(
                    coord,
                    pd.getPOI().getAltitude(),
                    pd.getPOI().getHeight(),
                    pd.getHeight(),
                    this.getHeight()
                );

            // size the view from the scale, keeping its aspect ratio
            float length = scale * this.getHeight();
            // The ratio between the target height and the measured height is applied to the width
            // too, keeping proportions: a 40x80 view given a length of 160 gets aspect 2 and width
            // 80.
            float aspect = length / (float)pd.getHeight();

            float width = aspect * pd.getWidth();

            // Horizontal placement subtracts half the width and vertical placement half the
            // length, so the box is centred on the projected point.
            float left = (float) (this.tracker.screenX(coord, this.getWidth()) - (width / 2));
            float top = (float) (this.tracker.screenY(coord, pd.getPOI().getAltitude(), this.getHeight()) - (length / 2));

            Viewpos vp = new Viewpos(
                (int) left, (int) top,
                (int) (left + width), (int) (top + length)
            );

            layouts.put(pd.getView(), vp);
        }

        return layouts;
    }

    /*
        (non-Javadoc)
        @see com.brisalio.widget.ThreadedLayout#layoutChanged()
     */
    @Override
    protected void layoutChanged()
    {
        // Runs after each new layout is applied, refreshing the debug text and the calibration
        // colour; requestLayout is needed because the heading strip positions its labels from the
        // current heading in onLayout.
        this.debugText.setText(this.tracker.getDebugString());
        this.headingView.setTextColor(this.tracker.isCalibratingHeading() ? Color.YELLOW : Color.WHITE);
        this.headingView.requestLayout();

        super.layoutChanged();
    }

    /*
        (non-Javadoc)
        @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A GONE debug text is neither measured nor laid out, leaving no space reserved for it.
        if (this.debugText.getVisibility() != GONE)
        {
            this.measureChild(this.debugText, widthMeasureSpec, heightMeasureSpec);
        }

        // The heading strip is measured before the base measure so its size is ready when onLayout
        // places it.
        this.measureChild(this.headingView, widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /*
        (non-Javadoc)
        @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The base layout places the POI views first, so the bounds passed to the delegate below
        // are those of this pass.
        super.onLayout(changed, l, t, r, b);

        // update view positions on delegate
        if (this.delegate != null)
        {
            for (POIDot pd : this.poiDots)
            {
                View view = pd.getView();
                // The same RectF is reused for every POI and every pass; the delegate must copy
                // the values if it keeps them.
                this.rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                this.delegate.updatePOIPosition(this, pd.getPOI(), this.rect);
            }
        }

        if (this.debugText.getVisibility() != View.GONE)
        {
            this.debugText.layout(0, 0, this.debugText.getMeasuredWidth(), this.debugText.getMeasuredHeight());
        }

        // The heading strip is centred horizontally and sits on the bottom edge of this view.
        this.headingView.layout(
            ((r - l) / 2) - (this.headingView.getMeasuredWidth() / 2), (b - t) - this.headingView.getMeasuredHeight(),
            ((r - l) / 2) + (this.headingView.getMeasuredWidth() / 2), (b - t)
        );
    }

    /**
     * Clear the points of interest
     */
    public void clearPOIs()
    {
        // Each POI view is removed from the view tree before the list is emptied, so no orphaned
        // view stays on screen.
        for (POIDot pd : this.poiDots)
        {
            this.removeView(pd.getView());
        }

        this.poiDots.clear();
    }

    /**
     * Add a POI to the overlay
     * @param poi the POI to add
     */
    public void addPOI(IPointOfInterest poi)
    {
        // Each call makes a new dot and view, even for a POI that is already present.
        POIDot pd = new POIDot(poi, this.getContext());
        this.poiDots.add(pd);

        this.addView(pd.getView());
    }

    /**
     * Set the delegate for this view
     * @param delegate the delegate to use
     */
    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Calibrate the tracker's heading
     */
    public void calibrateHeading()
    {
        this.tracker.calibrateHeading();
    }

    @Override
    public void onARUpdate(ARTracker view)
    {
        this.updateLayout();
    }
}
