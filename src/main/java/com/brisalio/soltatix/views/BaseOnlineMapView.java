/*
 * Provides the shared base for the online map screen: it inflates the map layout, hands the map
 * container to a subclass through addMapViewToParent, and drives the overlay controls drawn above
 * the map. Button modes live as string tags on the ImageViews ("default", "find_me", "compass_on"
 * on the find-me button; "expand_off", "expand_on" on the expand button), which the toggle methods
 * and onLocationChanged read to decide what to do. Content-inset callbacks fill
 * buttonsPositionFromTop and buttonsPositionFromBottom, which set the button and offline-label
 * margins and the full-screen animation distances. fullScreenMode only prepares animations;
 * onLayout starts them in the following layout pass. The connectivity receiver and the location
 * and trigger delegates are registered on attach and removed on detach, and a cluster bubble can
 * be laid over the activity content until it is closed.
 */
package com.brisalio.soltatix.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.controller.AMActivityDelegate;
import com.brisalio.soltatix.controller.AnnotationsMapDelegate;
import com.brisalio.soltatix.controller.GoogleMapMyClusterController;
import com.brisalio.soltatix.controller.ILocationUpdater;
import com.brisalio.soltatix.data.LocationPopupManager;
import com.brisalio.soltatix.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;
import com.brisalio.widget.IContentInsetListener;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.List;

/**
 * Common code that deals with the child-neutral parts of the online map views
 */
public abstract class BaseOnlineMapView extends FrameLayout implements AnnotationsMapDelegate, IContentInsetListener, TouchSpyView.Delegate, ILocationUpdater.Delegate
{
    /**
     * Key passed to Datastore.getTour in init to load the tour shown on this map.
     */
    protected long tourID;
    protected Tour tour;
    protected int tourColor;
    protected ImageView findMe;
    protected ImageView mapExpand;
    protected ImageView tourBack;

    /**
     * Pending translation for both buttons, built by fullScreenMode and started, then cleared, by
     * the next onLayout.
     */
    protected TranslateAnimation animation;

    /**
     * Stays -1 unless the first constructor supplies a stop id.
     */
    protected long stopId = -1;

    /**
     * Both stay -1 until the first content-insets callback; onContentInsetsChanged only ever
     * raises them, so they never shrink.
     */
    protected int buttonsPositionFromTop = -1;
    protected int buttonsPositionFromBottom = -1;

    /**
     * Makes updateButtonsMargin run only on the first inset callback.
     */
    protected boolean hasInitLayoutSet = false;

    /**
     * Pending slide of the offline label, handled by onLayout the same way as animation.
     */
    protected TranslateAnimation mapOfflineAnimation;
    protected TristanTextView mapOffline = null;

    /**
     * Non-null only while the cluster bubble is on screen; getIsClusterClicked and
     * onVisitedChanged depend on this.
     */
    private MapClusterBubbleView bubbleView;

    protected LocationPopupManager triggerManager;
    protected ILocationUpdater locationUpdater;

    /**
     * A new receiver is created on each attach and unregistered on detach.
     */
    protected BroadcastReceiver networkStateReceiver = null;

    /**
     * Last rotation applied to the find-me button; below Honeycomb it is the start angle of the
     * next RotateAnimation.
     */
    private float currentAngle = 0;

    /**
     * Leaves tourBack and triggerManager null. Because init runs from the constructor, the
     * subclass's addMapViewToParent is called before the subclass's own field initializers have
     * run.
     */
    public BaseOnlineMapView(Context context, long tourID, long stopId, ILocationUpdater locationUpdater)
    {
        super(context);

        this.tourID = tourID;
        this.stopId = stopId;
        this.tourBack = null;
        this.locationUpdater = locationUpdater;

        init(context);
    }

    /**
     * stopId keeps its -1 default and no trigger manager is set.
     */
    public BaseOnlineMapView(Context context, long tourID, ImageView tourBack, ILocationUpdater locationUpdater)
    {
        super(context);

        this.tourID = tourID;
        this.tourBack = tourBack;
        this.locationUpdater = locationUpdater;

        init(context);
    }

    /**
     * Only constructor that sets triggerManager, so only views built here register with it in
     * onAttachedToWindow.
     */
    public BaseOnlineMapView(Context context, long tourID, ImageView tourBack, LocationPopupManager triggerManager, ILocationUpdater locationUpdater)
    {
        super(context);

        this.tourID = tourID;
        this.tourBack = tourBack;
        this.triggerManager = triggerManager;
        this.locationUpdater = locationUpdater;

        init(context);
    }

    public LocationPopupManager getTriggerManager()
    {
        return triggerManager;
    }

    /**
     * Order matters: mapOffline has to be looked up before showHideMapOffline uses it, and the map
     * is added last, into the map_spy container.
     */
    public void init(Context context)
    {
        BaseOnlineMapView.inflate(context, R.layout.layout_onlinemap, this);

        this.tour = Datastore.getTour(this.tourID);
        this.tourColor = TourData.tourColorByTour(this.tour);
        this.findMe = (ImageView) findViewById(R.id.find_me_button);
        // Initial tag states that toggleFindMeMode and toogleMapExpand switch on.
        this.findMe.setTag("default");

        this.mapExpand = (ImageView) findViewById(R.id.map_expand_button);
        this.mapExpand.setTag("expand_off");

        this.mapOffline = (TristanTextView) findViewById(R.id.map_offline_text);
        // Sets the label from the connectivity at construction time; later changes come from the
        // receiver registered in onAttachedToWindow.
        showHideMapOffline();

        ((TouchSpyView) findViewById(R.id.map_spy)).setDelegate(this);

        findViewById(R.id.find_me_button).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                toggleFindMeMode(v);
            }
        });

        findViewById(R.id.map_expand_button).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                toogleMapExpand(v);
            }
        });

        // map_spy is the TouchSpyView that has this view as delegate, so every touch-down on the
        // map reaches onTouchHandled.
        ViewGroup mapSpy = (ViewGroup) findViewById(R.id.map_spy);
        addMapViewToParent(mapSpy);
    }

    /**
     * Subclass places its concrete map view inside the given container; this is invoked during
     * construction.
     */
    public abstract void addMapViewToParent(ViewGroup mapSpy);

    /**
     * GONE rather than INVISIBLE, so the hidden label takes no layout space.
     */
    protected void showHideMapOffline()
    {
        if (!WebConnectionManager.hasNetworkConnection())
        {
            mapOffline.setText(S.LABEL_MAP_OFFLINE());
            mapOffline.setVisibility(VISIBLE);
        }
        else
        {
            mapOffline.setVisibility(GONE);
        }
    }

    /**
     * Pushes the two buttons below the top inset by adding buttonsPositionFromTop to an existing
     * side margin, and lifts the offline label above the bottom inset. For example, a top inset of
     * 120 px and a 30 px side margin give a top margin of 150 px.
     */
    protected void updateButtonsMargin()
    {
        FrameLayout.LayoutParams findMeParams = (FrameLayout.LayoutParams) this.findMe.getLayoutParams();
        findMeParams.setMargins(findMeParams.leftMargin, this.buttonsPositionFromTop + findMeParams.rightMargin, findMeParams.rightMargin, findMeParams.bottomMargin);
        this.findMe.setLayoutParams(findMeParams);

        FrameLayout.LayoutParams mapExpandParams = (FrameLayout.LayoutParams) this.mapExpand.getLayoutParams();
        mapExpandParams.setMargins(mapExpandParams.leftMargin, this.buttonsPositionFromTop + mapExpandParams.leftMargin, mapExpandParams.rightMargin, mapExpandParams.bottomMargin);

        FrameLayout.LayoutParams mapOfflineParams = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
        mapOfflineParams.setMargins(mapOfflineParams.leftMargin, mapOfflineParams.topMargin, mapOfflineParams.rightMargin, this.buttonsPositionFromBottom);
        mapOffline.setLayoutParams(mapOfflineParams);
    }

    public abstract void moveToMyLocationWithBearing(Location location, boolean animated);

    public abstract void moveToMyLocation(Location location, boolean animated);

    public abstract void resumeCluster();

    public abstract void zoomMapToShowAllMarkers();

    public abstract void zoomMapToFitCluster(List<? extends GoogleMapMyClusterController.ItemBase> items);

    public int dpToPx(int dp)
    {
        return Platform.pxFromDp(dp, getContext());
    }

    /**
     * The two fresh LayoutParams are shared by the immediate update and the end listener. The
     * buttons get their start margin now; the animation moves them by the inset; on end the final
     * margin equals where the animation stopped, so there is no jump. Example with inset 120 px
     * and 10dp = 30 px: expanding starts at 150, slides up 120 and ends with margin 30.
     */
    protected void fullScreenMode(boolean full)
    {
        final FrameLayout.LayoutParams findMeButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final FrameLayout.LayoutParams expandMapButtonLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (full)
        {
            animation = new TranslateAnimation(0, 0, 0, -this.buttonsPositionFromTop);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation)
                {
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationEnd(Animation animation)
                {
                    mapExpand.setImageResource(R.drawable.map_contract);

                    expandMapButtonLayoutParams.setMargins(dpToPx(10), dpToPx(10), 0, 0);
                    expandMapButtonLayoutParams.gravity = Gravity.LEFT;
                    mapExpand.setLayoutParams(expandMapButtonLayoutParams);
                    mapExpand.clearAnimation();

                    findMeButtonLayoutParams.setMargins(0, dpToPx(10), dpToPx(10), 0);
                    findMeButtonLayoutParams.gravity = Gravity.RIGHT;
                    findMe.setLayoutParams(findMeButtonLayoutParams);
                    findMe.clearAnimation();
                }
            });

            // Switches the tag to "expand_on" and asks the host activity to go full screen,
            // between building the animation and applying the start margins.
            expand();

            expandMapButtonLayoutParams.setMargins(dpToPx(10), this.buttonsPositionFromTop + dpToPx(10), 0, 0);
            expandMapButtonLayoutParams.gravity = Gravity.LEFT;
            mapExpand.setLayoutParams(expandMapButtonLayoutParams);

            findMeButtonLayoutParams.setMargins(0, this.buttonsPositionFromTop + dpToPx(10), dpToPx(10), 0);
            findMeButtonLayoutParams.gravity = Gravity.RIGHT;
            findMe.setLayoutParams(findMeButtonLayoutParams);

            // Skipped while the bottom value is still -1 or not positive, so the label then
            // changes with no slide.
            if (this.buttonsPositionFromBottom > 0)
            {
                // Slides the label down by its bottom margin; the end listener then sets that
                // margin to 0, matching where the slide ended.
                mapOfflineAnimation = new TranslateAnimation(0, 0, 0, this.buttonsPositionFromBottom);
                mapOfflineAnimation.setDuration(200);
                mapOfflineAnimation.setInterpolator(new AccelerateInterpolator());
                mapOfflineAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                        FrameLayout.LayoutParams mapOfflineParams = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
                        mapOfflineParams.setMargins(mapOfflineParams.leftMargin, mapOfflineParams.topMargin, mapOfflineParams.rightMargin, 0);
                        mapOffline.setLayoutParams(mapOfflineParams);
                        mapOffline.clearAnimation();
                    }
                });
            }
        }
        else
        {
            // Reverse path: buttons start at 10dp, slide down by the inset, and on end take inset
            // plus 10dp as top margin.
            animation = new TranslateAnimation(0, 0, 0, this.buttonsPositionFromTop);
            animation.setDuration(200);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation)
                {
                }

                public void onAnimationRepeat(Animation animation)
                {
                }

                public void onAnimationEnd(Animation animation)
                {
                    mapExpand.setImageResource(R.drawable.map_expand);

                    expandMapButtonLayoutParams.setMargins(dpToPx(10), BaseOnlineMapView.this.buttonsPositionFromTop + dpToPx(10), 0, 0);
                    expandMapButtonLayoutParams.gravity = Gravity.LEFT;
                    mapExpand.setLayoutParams(expandMapButtonLayoutParams);
                    mapExpand.clearAnimation();

                    findMeButtonLayoutParams.setMargins(0, BaseOnlineMapView.this.buttonsPositionFromTop + dpToPx(10), dpToPx(10), 0);
                    findMeButtonLayoutParams.gravity = Gravity.RIGHT;
                    findMe.setLayoutParams(findMeButtonLayoutParams);
                    findMe.clearAnimation();
                }
            });

            // Sets the tag to "expand_off" and asks the host activity to leave full screen.
            contract();

            expandMapButtonLayoutParams.setMargins(dpToPx(10), dpToPx(10), 0, 0);
            expandMapButtonLayoutParams.gravity = Gravity.LEFT;
            mapExpand.setLayoutParams(expandMapButtonLayoutParams);

            findMeButtonLayoutParams.setMargins(0, dpToPx(10), dpToPx(10), 0);
            findMeButtonLayoutParams.gravity = Gravity.RIGHT;
            findMe.setLayoutParams(findMeButtonLayoutParams);

            if (this.buttonsPositionFromBottom > 0)
            {
                // Label starts at bottom margin 0, slides up by buttonsPositionFromBottom, and on
                // end gets that margin back.
                mapOfflineAnimation = new TranslateAnimation(0, 0, 0, -this.buttonsPositionFromBottom);
                mapOfflineAnimation.setDuration(200);
                mapOfflineAnimation.setInterpolator(new AccelerateInterpolator());
                mapOfflineAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                        FrameLayout.LayoutParams mapOfflineParams = (FrameLayout.LayoutParams) mapOffline.getLayoutParams();
                        mapOfflineParams.setMargins(mapOfflineParams.leftMargin, mapOfflineParams.topMargin, mapOfflineParams.rightMargin, BaseOnlineMapView.this.buttonsPositionFromBottom);
                        mapOffline.setLayoutParams(mapOfflineParams);
                        mapOffline.clearAnimation();
                    }
                });
            }
        }
    }

    /**
     * "default" goes to find-me mode and "find_me" back to default; in compass mode clicks do
     * nothing, so that mode ends only through turnOff from a touch or from scheduleTurnOff. Any
     * other tag is ignored.
     */
    protected void toggleFindMeMode(View view)
    {
        switch (findMe.getTag().toString())
        {
            case "default":
            {
                turnOnFindMe();
                break;
            }
            case "find_me":
            {
                turnOff();
                break;
            }
            case "compass_on":
            {
                break;
            }
        }
    }

    /**
     * Toggles full-screen mode by reading the tag that expand and contract keep in step.
     */
    protected void toogleMapExpand(View view)
    {
        switch (mapExpand.getTag().toString())
        {
            case "expand_off":
            {
                fullScreenMode(true);
                break;
            }
            case "expand_on":
            {
                fullScreenMode(false);
                break;
            }
        }
    }

    /**
     * Setting new layout params in fullScreenMode requests a layout, so the stored animations
     * start in this pass; nulling the fields makes each run once. Both buttons share one Animation
     * instance.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        if (animation != null)
        {
            mapExpand.startAnimation(animation);
            findMe.startAnimation(animation);
            animation = null;
        }

        if (mapOfflineAnimation != null)
        {
            mapOffline.startAnimation(mapOfflineAnimation);
            mapOfflineAnimation = null;
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Math.max keeps the largest inset seen. The bottom value is reduced by 3dp, e.g. 60 px minus
     * 9 px at 3x density gives 51. Later, larger insets update the fields used by fullScreenMode
     * but do not rerun updateButtonsMargin.
     */
    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect stableInsets, Rect contentInsets)
    {
        this.buttonsPositionFromTop = Math.max(this.buttonsPositionFromTop, contentInsets.top);

        this.buttonsPositionFromBottom = Math.max(this.buttonsPositionFromBottom, contentInsets.bottom - dpToPx(3));

        if (this.hasInitLayoutSet == false)
        {
            this.hasInitLayoutSet = true;
            updateButtonsMargin();
        }
    }

    /**
     * Any touch-down on the map drops find-me or compass mode, so moving the map by hand stops it
     * following the location.
     */
    public void onTouchHandled(TouchSpyView view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            turnOff();
    }

    /**
     * After switching the tag, recenters at once on the last known location; a null location is
     * ignored by onLocationChanged.
     */
    public void turnOnFindMe()
    {
        if (findMe != null)
        {
            findMe.setImageResource(R.drawable.map_find_me);
            findMe.setTag("find_me");
        }

        onLocationChanged(locationUpdater.getLastLocation());
    }

    /**
     * Subclass turns on its compass or bearing behaviour; called only from turnOnCompass when the
     * button exists.
     */
    protected abstract void turnOnCompassOnMap();

    /**
     * Posts turnOff one second later on the looper of the calling thread.
     */
    public void scheduleTurnOff()
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                turnOff();
            }
        }, 1000);
    }

    /**
     * No click handler reaches this mode, and while the tag is "compass_on" clicks on the button
     * are ignored by toggleFindMeMode.
     */
    public void turnOnCompass()
    {
        if (findMe != null)
        {
            findMe.setImageResource(R.drawable.map_compass);
            findMe.setTag("compass_on");
            turnOnCompassOnMap();
        }

        onLocationChanged(locationUpdater.getLastLocation());
    }

    /**
     * Resets the rotation to 0 so no compass bearing stays on the default icon.
     */
    public void turnOff()
    {
        if (findMe != null)
        {
            setFindMeRotation(0);
            findMe.setImageResource(R.drawable.map_find_me_off);
            findMe.setTag("default");
        }
    }

    /**
     * View.setRotation exists only from Honeycomb (API 11); below that a RotateAnimation with
     * fillAfter keeps the button at the new angle, starting from currentAngle.
     */
    public void setFindMeRotation(float rotation)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            RotateAnimation animation = new RotateAnimation(currentAngle, rotation);
            animation.setDuration(100);
            animation.setFillAfter(true);
            findMe.startAnimation(animation);
        }
        else
            findMe.setRotation(rotation);

        currentAngle = rotation;
    }

    /**
     * If the context does not implement AMActivityDelegate only the tag changes.
     */
    public void expand()
    {
        if (mapExpand != null)
        {
            mapExpand.setTag("expand_on");

            if (this.getContext() instanceof AMActivityDelegate)
                ((AMActivityDelegate) this.getContext()).fullScreenMode(true);
        }
    }

    /**
     * Mirror of expand, though it checks the button's context rather than this view's.
     */
    public void contract()
    {
        if (mapExpand != null)
        {
            mapExpand.setTag("expand_off");

            if (this.mapExpand.getContext() instanceof AMActivityDelegate)
                ((AMActivityDelegate) this.mapExpand.getContext()).fullScreenMode(false);
        }
    }

    /**
     * With the button present, the map follows only in "find_me" (centred) or "compass_on" (with
     * bearing); in "default" updates are ignored. Without the button every non-null location
     * recentres the map.
     */
    @Override
    public void onLocationChanged(Location newLocation)
    {
        if (newLocation != null)
        {
            if (this.findMe != null)
            {
                if (this.findMe.getTag().toString().equals("find_me"))
                    moveToMyLocation(newLocation, true);

                if (this.findMe.getTag().toString().equals("compass_on"))
                    moveToMyLocationWithBearing(newLocation, true);
            }
            else
            {
                moveToMyLocation(newLocation, true);
            }
        }
    }

    /**
     * Losing location leaves follow mode, one second later through scheduleTurnOff.
     */
    @Override
    public void onLocationAvailabilityChanged(ILocationUpdater updater)
    {
        if (!updater.isLocationAvailable())
            scheduleTurnOff();
    }

    /**
     * Each attach makes and registers a new receiver and adds this view as delegate;
     * onDetachedFromWindow undoes each of these, so the two have to stay in step.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        networkStateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                showHideMapOffline();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("noConnectivity");
        getContext().registerReceiver(networkStateReceiver, filter);

        if (triggerManager != null)
            triggerManager.addDelegate(this);
        if (locationUpdater != null)
            locationUpdater.addDelegate(this);
    }

    /**
     * Unregisters the receiver from the latest attach and removes the delegates added there.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(networkStateReceiver);

        if (triggerManager != null)
            triggerManager.removeDelegate(this);
        if (locationUpdater != null)
            locationUpdater.removeDelegate(this);
    }

    /**
     * Lays the bubble over the whole activity content (android.R.id.content), so the context has
     * to be an Activity. A touch on the wrapper or the close button closes it; the wrapper
     * listener removes itself after the first touch so it cannot close twice. The container's
     * bottom margin is set to the height from MapUtil.googleMapClusterAnnotationIconHeight, and
     * tourBack is hidden while the bubble shows.
     */
    public void showClusterInfoWindow(List<? extends MapClusterBubbleView.IClusterItem> items)
    {
        bubbleView = new MapClusterBubbleView(getContext(), items);
        final LinearLayout annotationWrapper = (LinearLayout) bubbleView.findViewById(R.id.annotation_wrapper);

        annotationWrapper.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                BaseOnlineMapView.this.onClusterFinishedClick();
                annotationWrapper.setOnTouchListener(null);
                return true;
            }
        });

        ImageView closeButton = (ImageView) annotationWrapper.findViewById(R.id.annotation_close);
        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BaseOnlineMapView.this.onClusterFinishedClick();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        int bottomNavigationHeight = MapUtil.googleMapClusterAnnotationIconHeight(getContext());
        RelativeLayout annotationContainer = (RelativeLayout) annotationWrapper.findViewById(R.id.annotation_container);
        FrameLayout.LayoutParams annotationContainerParams = (FrameLayout.LayoutParams) annotationContainer.getLayoutParams();
        annotationContainerParams.setMargins(0, 0, 0, bottomNavigationHeight);
        tourBack.setVisibility(GONE);
        ((ViewGroup) ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content)).addView(bubbleView, params);
    }

    /**
     * Removes the bubble from the parent it was added to, clears bubbleView so getIsClusterClicked
     * turns false, and shows tourBack again.
     */
    public void onClusterFinishedClick()
    {
        ((ViewGroup) bubbleView.getParent()).removeView(bubbleView);
        bubbleView = null;
        tourBack.setVisibility(VISIBLE);
    }

    /**
     * True while a cluster bubble is on screen.
     */
    public boolean getIsClusterClicked()
    {
        return bubbleView != null;
    }

    /**
     * Refreshes the visited markers in an open bubble; does nothing when none is shown.
     */
    @Override
    public void onVisitedChanged()
    {
        if (bubbleView != null)
            bubbleView.updateVisitMarkers();
    }
}
