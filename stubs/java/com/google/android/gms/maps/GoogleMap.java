// Stand-in for Google Play services maps' GoogleMap (com.google.android.gms.maps): the served
// play-services-maps is AndroidX-only and cannot join this support-library app, and the real map is
// a renderer fed by Google's servers (see README). This one keeps markers, circles, camera and
// listeners as state, draws the markers and circles on a plain background, and turns taps into
// marker, info-window and map clicks. Its my-location layer draws the device's position, which it
// takes from the fused location provider, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** True when the click is consumed; false lets the map centre on the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** The colour of the my-location dot. */
    public static final int MY_LOCATION_COLOR = 0xFF1E88E5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Surface surface;
    private final float density;
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private GoogleApiClient locationClient;
    private volatile LatLng myLocation;
    private boolean cameraChangePending;

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindow;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void redraw() {
            GoogleMap.this.redraw();
        }

        @Override
        public void remove(final Marker marker) {
            markers.remove(marker);
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (infoWindowMarker == marker) {
                        hideInfoWindow();
                    }
                }
            });
            redraw();
        }

        @Override
        public void showInfoWindow(final Marker marker) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    openInfoWindow(marker);
                }
            });
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };

    GoogleMap(Context context) {
        surface = new Surface(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    View getView() {
        return surface;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerHost, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(redraw, options);
        circles.add(circle);
        redraw();
        return circle;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Always 21 here, whereas the real map's maximum depends on the map type and the camera's
     * location.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, surface.getWidth(), surface.getHeight(), density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled && locationClient == null) {
            locationClient = new GoogleApiClient.Builder(surface.getContext()).addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle hint) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, LocationRequest.create(), new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                                    redraw();
                                }
                            });
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    }).build();
            locationClient.connect();
        }
        redraw();
    }

    /** The stand-in moves at once; the camera-change listener hears of it on the main thread. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, surface.getWidth(), surface.getHeight(), density);
        redraw();
        cameraChanged();
    }

    /**
     * The real map animates the camera over time; this one jumps at once, exactly as moveCamera
     * does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored and the move is instant. The callback always gets onFinish, posted to
     * the main thread, and never onCancel, whereas the real map cancels an animation that another
     * camera move interrupts.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Changes that come close together reach the listener once, with the camera as it then is. */
    private synchronized void cameraChanged() {
        if (cameraChangePending) {
            return;
        }
        cameraChangePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleMap.this) {
                    cameraChangePending = false;
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private void redraw() {
        onMain(new Runnable() {
            @Override
            public void run() {
                surface.invalidate();
                surface.requestLayout();
            }
        });
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    private void tap(float x, float y) {
        if (infoWindow != null && x >= infoWindow.getLeft() && x < infoWindow.getRight()
                && y >= infoWindow.getTop() && y < infoWindow.getBottom()) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF point = projection.toScreenLocation(marker.getPosition());
            int w = iconWidth(marker);
            int h = iconHeight(marker);
            if (x >= point.x - w / 2f && x < point.x + w / 2f && y >= point.y - h && y < point.y) {
                clickMarker(marker);
                return;
            }
        }
        hideInfoWindow();
    }

    private void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        openInfoWindow(marker);
        animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder(camera).target(marker.getPosition()).build()));
    }

    /** The adapter's window, else its contents in a plain frame, else the title and snippet. */
    private void openInfoWindow(Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents != null) {
                FrameLayout frame = new FrameLayout(surface.getContext());
                frame.addView(contents);
                window = frame;
            } else if (marker.getTitle() != null) {
                TextView text = new TextView(surface.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                window = text;
            }
            if (window != null) {
                int pad = (int) (8 * density);
                window.setPadding(pad, pad, pad, pad);
                window.setBackgroundColor(Color.WHITE);
            }
        }
        hideInfoWindow();
        if (window != null) {
            infoWindowMarker = marker;
            infoWindow = window;
            surface.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            surface.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    private int iconWidth(Marker marker) {
        return marker.getIcon() == null ? (int) (16 * density) : marker.getIcon().getBitmap().getWidth();
    }

    private int iconHeight(Marker marker) {
        return marker.getIcon() == null ? (int) (16 * density) : marker.getIcon().getBitmap().getHeight();
    }

    /** The map's view: background by map type, circles, markers, and the open info window above its marker. */
    private final class Surface extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            cameraChanged();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoWindow != null) {
                PointF point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
                int w = infoWindow.getMeasuredWidth();
                int h = infoWindow.getMeasuredHeight();
                int l = (int) point.x - w / 2;
                int t = (int) point.y - iconHeight(infoWindowMarker) - h;
                infoWindow.layout(l, t, l + w, t + h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // No tiles are drawn; the map type only picks a flat background colour. Types 2 and 4
            // each get their own colour, and every other type, 0 and 3 included, gets the same one
            // as the normal map.
            canvas.drawColor(mapType == 2 ? 0xFF3A4A33 : mapType == 4 ? 0xFF556B48 : 0xFFF2EFE9);
            Projection projection = getProjection();
            for (Circle circle : circles) {
                PointF c = projection.toScreenLocation(circle.getCenter());
                float r = projection.metresToPixels(circle.getRadius(), circle.getCenter().latitude);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                // The outline is always black here, whereas the real map draws it in the circle's
                // own stroke colour.
                canvas.drawCircle(c.x, c.y, r, paint);
                if (circle.getStrokeWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(circle.getStrokeWidth());
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(c.x, c.y, r, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : markers) {
                PointF p = projection.toScreenLocation(marker.getPosition());
                if (marker.getIcon() == null) {
                    // A marker without an icon is drawn as a plain dot of radius 8 dp sitting on
                    // its position, not as the real map's default pin image.
                    paint.setColor(0xFFD32F2F);
                    canvas.drawCircle(p.x, p.y - 8 * density, 8 * density, paint);
                } else {
                    Bitmap icon = marker.getIcon().getBitmap();
                    canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
                }
            }
            LatLng me = myLocation;
            if (myLocationEnabled && me != null) {
                PointF p = projection.toScreenLocation(me);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, 8 * density, paint);
                paint.setColor(MY_LOCATION_COLOR);
                canvas.drawCircle(p.x, p.y, 6 * density, paint);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // The info window is shown as a picture, as on the real map: its views get no touches.
            return true;
        }

        /**
         * Only a finger lifting counts, as a tap at that point, even at the end of a drag.
         * Dragging, flinging and pinching never move the camera, whatever UiSettings says, unlike
         * the real map's gestures.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                tap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
