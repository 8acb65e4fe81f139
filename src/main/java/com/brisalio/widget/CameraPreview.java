/*
 * Shows a live camera preview on a SurfaceView and captures still pictures, using either the first
 * front-facing or the first back-facing camera the device reports. The surface callbacks drive the
 * camera's life: surfaceCreated opens it through setupCamera, surfaceChanged orients and starts
 * the preview, and surfaceDestroyed releases it. Pausing, resuming, switching cameras and
 * orientation changes reuse the same sequence of teardownCamera, then setupCamera, then
 * startCameraPreview. That order matters because setupCamera overwrites mCamera without releasing
 * it, and the preview can only start once a camera is attached to the surface.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brisalio.util.TristanLogger;

public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback {

    public interface CameraResultListener {
        void onPictureTaken(Bitmap b, boolean wasFrontCamera);
    }
    /**
     * Listener for the capture in progress. While it is non-null, takePicture refuses new
     * captures; the picture callback or teardownCamera clears it.
     */
    private CameraResultListener cameraListener = null;

    Camera mCamera = null;

    // Ids for front and back cameras
    int mCameraId = -1;
    /**
     * Camera indexes found by setupCamera, where -1 means none found yet. The < 0 guards in the
     * scan keep the first match of each facing.
     */
    int mCameraIdFront = -1;
    int mCameraIdBack = -1;
    /**
     * Only true when a front camera index is known; see setUsingFrontCamera.
     */
    boolean mUsingFrontCamera = false;

    /**
     * Tracks the surface's lifetime; setupCamera only opens a camera while this is set.
     */
    boolean mSurfaceCreated = false;

    /**
     * Set by pause only after an open camera was torn down, so resume does nothing unless a real
     * pause came first.
     */
    private boolean _paused = false;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("deprecation")
    private void setSurfaceType() {
        SurfaceHolder holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void init() {
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setSurfaceType();
    }

    public final Camera getCamera() {
        return mCamera;
    }

    public boolean usingFrontCamera() {
        return mUsingFrontCamera;
    }

    /**
     * The value is not used; any call just rebuilds the camera through onOrientationChanged.
     */
    @Deprecated
    public void setPortrait(boolean value) {
        onOrientationChanged();
    }

    private void onOrientationChanged() {
        if(mSurfaceCreated) {
            // Orientation changed, reinitialize drawing
            teardownCamera();
            setupCamera();
            startCameraPreview();
        }
    }

    /**
     * Returns 0 to 2, and 0 before setupCamera has scanned the devices.
     */
    public int numberOfCameras() {
        return (mCameraIdFront >= 0 ? 1 : 0) + (mCameraIdBack >= 0 ? 1 : 0);
    }

    public void setUsingFrontCamera(boolean toggle) {
        // If the surface is created, stop the preview so the camera resources are freed up
        // for the new camera.
        if(mSurfaceCreated) {
            teardownCamera();
        } else {
            // Without a surface this only scans the camera IDs; no camera is opened.
            setupCamera();
        }

        // Asking for the front camera on a device without one falls back to the back camera. The
        // scan above makes sure the indexes are filled even when no surface exists yet.
        mUsingFrontCamera = toggle && mCameraIdFront >= 0;

        // Surface is created; setup camera and start preview with a fresh surface
        if(mSurfaceCreated) {
            setupCamera();
            startCameraPreview();
        }
    }

    /**
     * Returns false when no camera is open or a capture is already pending.
     */
    public boolean takePicture(final CameraResultListener listener) {
        if (mCamera != null && cameraListener == null) {
            cameraListener = listener;
            mCamera.takePicture(null, null, new CameraPreview.PictureCallbackWrapper(new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The Camera API stops the preview after a capture, so it is restarted before
                    // handling the image.
                    mCamera.startPreview();
                    // The third takePicture callback receives JPEG bytes, which are decoded here
                    // into a Bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    cameraListener.onPictureTaken(bitmap, mUsingFrontCamera);
                    cameraListener = null;
                }
            }));
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns early if a camera is already open or pause was never applied.
     */
    public void resume() {
        if(mCamera != null) {
            return;
        }

        if(!_paused) {
            return;
        }
        // Kick off preview
        setupCamera();
        startCameraPreview();

        _paused = false;
    }

    public void pause() {
        if(mCamera == null) {
            return;
        }

        if(_paused) {
            return;
        }

        // Tear down our camera resources, etc.
        teardownCamera();

        _paused = true;
    }

    private void setupCamera() {
        // Search for front and/or back cameras
        int nCameras = Camera.getNumberOfCameras();
        for(int i = 0; i < nCameras; ++i) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(mCameraIdFront < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCameraIdFront = i;
            }
            if(mCameraIdBack < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraIdBack = i;
            }
        }
        mCameraId = mUsingFrontCamera ? mCameraIdFront : mCameraIdBack;

        // Without a surface, or with no camera of the wanted facing, the method only scans the
        // indexes.
        if(!mSurfaceCreated || mCameraId < 0) {
            return;
        }

        try {
            mCamera = Camera.open(mCameraId); // attempt to get a Camera instance
            mCamera.setPreviewDisplay(getHolder());
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            TristanLogger.error(e);
            // If setPreviewDisplay fails after open succeeded, the opened camera is released so it
            // is not held.
            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    private void teardownCamera() {
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            // A pending capture can no longer complete once the camera is released.
            cameraListener = null;
        }
    }

    private void setCameraDisplayOrientation() {
        if(mCamera == null || !mSurfaceCreated) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mUsingFrontCamera ? mCameraIdFront : mCameraIdBack, info);
        // Maps the screen rotation to degrees, so that ROTATION_90 becomes 90.
        int rotation = getDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                parameters.set("orientation", "portrait");
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                parameters.set("orientation", "landscape");
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                parameters.set("orientation", "portrait");
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                parameters.set("orientation", "landscape");
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so its orientation is added and then inverted.
            // For example, with a sensor orientation of 270 and 90 degrees of rotation,
            // (270+90)%360 = 0 and then (360-0)%360 = 0. For a back camera with orientation 90 and
            // rotation 0, the result is (90-0+360)%360 = 90.
            result = ((info.orientation + degrees) % 360);
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);

        mCamera.setParameters(parameters);
    }

    private void startCameraPreview() {
        if(mCamera != null && mSurfaceCreated) {
            setCameraDisplayOrientation();
            mCamera.startPreview();
        }
    }
    /**
     * Picks the supported preview size with the largest area that fits within width by height, or
     * null if none fits. For example, within 800×600, the size 800×480 (384000) beats 640×480
     * (307200).
     */
    private Camera.Size getBestPreviewSize(int width, int height,
                                           Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        return (result);
    }

    /**
     * Forwards only the first onPictureTaken call and then drops the callback, so any later call
     * is ignored.
     */
    public static class PictureCallbackWrapper implements Camera.PictureCallback {
        private Camera.PictureCallback callback = null;
        public PictureCallbackWrapper(Camera.PictureCallback callback) {
            this.callback = callback;
        }
        public void onPictureTaken(byte[] camdata, Camera camera) {
            if(callback != null)
                callback.onPictureTaken(camdata, camera);
            callback = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        setupCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released while mSurfaceCreated is still true, before the flag is cleared.
        teardownCamera();
        mSurfaceCreated = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // The camera was already opened in surfaceCreated; here its orientation is set and the
        // preview starts.
        startCameraPreview();
    }

}
