/*
 * Connects the media player of a MediaController to a video view and keeps a stack of candidate
 * views, so the player follows whichever view is on top. The front of the deque is the only host
 * that gets the player's display, the surface and size callbacks, and the on-screen controls.
 * Attaching a host pushes it and relinks. Detaching a view removes it from the stack of every
 * video controller and relinks the next host. SurfaceView and TextureView are handled behind one
 * VideoHost interface; TextureView gets a hand-built SurfaceHolder adapter and matrix-based
 * scaling. Surface lifecycle callbacks, onPrepared and the transition helpers all act only on the
 * front host.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoController extends MediaController {
    /**
     * FIT shows the whole frame inside the view; FILL covers the view and crops the overflow.
     */
    public enum ScaleMode {
        FIT,
        FILL
    }
    
    /**
     * Receives surface events from every attached holder, but acts only when the holder belongs to
     * the front host, so events from a stacked host underneath are ignored.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int fmt, int width, int height) {            
            VideoHost current = videoHosts.peekFirst();
            // Reloads on any size change of the active surface, but only once media is loaded.
            if (current != null && current.getHolder().equals(holder) && isLoaded()) {
                loadMedia();
            }
        }
        
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VideoHost current = videoHosts.peekFirst();
            if (current != null && current.getHolder() == holder && isLoaded()) {
                Log.v("MediaController", StringUtils.strf("%s: surfaceCreated -> setDisplay %s", name(), ViewUtils.getViewName(current.getVideoView())));
                MediaPlayer player = getMediaPlayer();
                // The size and scaling are applied before setDisplay, so the first frame goes onto
                // a surface that is already sized.
                current.setVideoSize(scaleMode, player, player.getVideoWidth(), player.getVideoHeight());
                player.setDisplay(holder);
                loadMedia();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
           // The player is paused and its display cleared before the surface goes away, so it
           // stops rendering to a surface that is being torn down.
           VideoHost current = videoHosts.peekFirst();
           if (current == null || !current.getHolder().equals(holder)) {
               return;
           }
           
           if (getMediaPlayer().isPlaying()) {
               Log.v("MediaController", StringUtils.strf("%s: surfaceDestroyed -> pause", name()));
               getMediaPlayer().pause();
           }
           Log.v("MediaController", StringUtils.strf("%s: surfaceDestroyed -> setDisplay null", name()));
           getMediaPlayer().setDisplay(null);
        }
    };
    
    /**
     * Forwards the decoder's reported video size to the current front host so it can recompute
     * scaling. It is installed on the player by getMediaPlayer.
     */
    private final class VideoListener implements MediaPlayer.OnVideoSizeChangedListener {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            VideoHost current = videoHosts.peekFirst();
            if (current != null) {
                current.setVideoSize(scaleMode, mp, width, height);
            }
        }
    }
    
    /**
     * Removes a view from every controller's host stack as soon as the view leaves its window, so
     * a stale view is never left as a display target.
     */
    private static class VideoAttachStateListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
            
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            _detachVideoView(v);
        }
    }
    
    /**
     * Adapts this controller to the framework MediaController widget's player interface. Pausing
     * is allowed only when media is present, and seeking is always reported as possible. It also
     * acts as the click listener that toggles the widget on the anchored video view.
     */
    private class MediaPlayerControl implements android.widget.MediaController.MediaPlayerControl, View.OnClickListener {
        @Override
        public void start() {
            play();
        }

        @Override
        public void pause() {
            VideoController.this.pause();
        }

        @Override
        public int getDuration() {
            return VideoController.this.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return VideoController.this.getPosition();
        }

        @Override
        public void seekTo(int pos) {
            VideoController.this.seekTo(pos);
        }

        @Override
        public boolean isPlaying() {
            return VideoController.this.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return VideoController.this.getBufferPercentage();
        }

        @Override
        public boolean canPause() {
            return !isEmpty();
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return getMediaPlayer().getAudioSessionId();
        }
        
        @Override
        public void onClick(View v) {
            if (mediaControls != null) {
                if (mediaControls.isShowing()) {
                    mediaControls.hide();
                } else {
                    mediaControls.show();
                }
            }
        }
    }
    
    /**
     * Wraps one video view, its SurfaceHolder and an optional subtitle view. Subclasses supply the
     * holder and the scaling strategy.
     */
    public abstract class VideoHost {
        private boolean attached;
        
        /**
         * Returns false without doing anything when the host is already attached. linkTop depends
         * on this: loadMedia calls linkTop, and linkTop can call loadMedia, so the second pass
         * stops here instead of looping.
         */
        boolean attach() {
            if (attached) {
                return false;
            }
            
            getHolder().addCallback(surfaceCallback);
            getVideoView().addOnAttachStateChangeListener(attachStateListener);
            getVideoView().setFocusableInTouchMode(true);
            getVideoView().setVisibility(View.VISIBLE);
            if (mediaControls != null) {
                mediaControls.setAnchorView(getVideoView());
                getVideoView().setOnClickListener(mediaPlayerControl);
            }
            
            TextView tracksView = getTracksView();
            if (tracksView != null) {
                // The subtitle view stays hidden until timed text actually arrives in onPrepared's
                // listener.
                tracksView.setVisibility(View.GONE);
            }
            
            attached = true;
            return true;
        }
        
        void detach() {
            // Passing 0,0 resets the host's sizing: SurfaceVideoHost returns to layout size and
            // TextureVideoHost clears its transform.
            setVideoSize(scaleMode, getMediaPlayer(), 0, 0);
            // The display is cleared only if this host had been linked, so detaching a host that
            // never attached leaves the player's current display alone.
            if (attached) {
                getMediaPlayer().setDisplay(null);
            }
            getVideoView().setVisibility(View.GONE);
            getVideoView().removeOnAttachStateChangeListener(attachStateListener);
            getHolder().removeCallback(surfaceCallback);
            if (mediaControls != null) {
                getVideoView().setOnClickListener(null);
                mediaControls.hide();
                mediaControls.setAnchorView(null);
            }
            attached = false;
        }
        
        abstract SurfaceHolder getHolder();
        
        abstract View getVideoView();
        
        @Nullable abstract TextView getTracksView();
        
        abstract public void setVideoSize(ScaleMode mode, MediaPlayer mp, int width, int height);
    }
    
    /**
     * SurfaceView host. Scaling is done by the player's scaling mode plus a fixed buffer size on
     * the holder.
     */
    public class SurfaceVideoHost extends VideoHost {
        private final SurfaceView surfaceView;
        private @Nullable final TextView timedTracksView;
        
        public SurfaceVideoHost(SurfaceView surfaceView, @Nullable TextView tracksView) {
            super();
            this.surfaceView = surfaceView;
            this.timedTracksView = tracksView;
        }

        @Override
        public SurfaceHolder getHolder() {
            return surfaceView.getHolder();
        }

        @Override
        public View getVideoView() {
            return surfaceView;
        }
        
        @Override
        @Nullable
        public TextView getTracksView() {
            return timedTracksView;
        }

        @Override
        public void setVideoSize(ScaleMode mode, MediaPlayer mp, int width, int height) {
            try {
                switch (mode) {
                case FIT:
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    break;
                case FILL:
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    break;
                }
                // Only the exact pair 0,0 restores layout sizing. Any other pair, including one
                // with a single zero, goes to setFixedSize.
                if (width == 0 && height == 0) {
                    surfaceView.getHolder().setSizeFromLayout();
                } else {
                    surfaceView.getHolder().setFixedSize(width, height);
                }
            } catch (RuntimeException e) {
                TristanLogger.error(e);
            }
        }
        
        /**
         * Equality and hash follow the wrapped view, so two hosts built around the same
         * SurfaceView count as the same host in attachVideoHost.
         */
        @Override
        public int hashCode() {
            return surfaceView.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof SurfaceVideoHost && ((SurfaceVideoHost)o).surfaceView.equals(surfaceView));
        }
    }
    
    /**
     * TextureView host. The video fills the view's buffer and is then corrected by a scale matrix,
     * because a TextureView has no player scaling mode.
     */
    public class TextureVideoHost extends VideoHost {
        private final TextureView textureView;
        private @Nullable final TextView timedTracksView;
        private final Matrix transform = new Matrix();
        private TextureSurfaceHolder surfaceHolder;
        
        /**
         * Presents a TextureView's SurfaceTexture as a SurfaceHolder, so the player and
         * SurfaceCallback can treat both view types alike. It forwards texture lifecycle events to
         * the registered callbacks.
         */
        protected class TextureSurfaceHolder implements SurfaceHolder, TextureView.SurfaceTextureListener {
            private final Lock surfaceLock = new ReentrantLock();
            private final CopyOnWriteArraySet<SurfaceHolder.Callback> callbacks = new CopyOnWriteArraySet<SurfaceHolder.Callback>();
            /**
             * Starts from the view's measured size at construction and is updated on each texture
             * availability or size change.
             */
            @SuppressWarnings("deprecation")
            private final Rect frame = new Rect(0, 0, textureView.getMeasuredWidth(), textureView.getMeasuredHeight());
            /**
             * MIN_VALUE is the marker for "no saved layout size". setFixedSize saves the original
             * layout params once, and setSizeFromLayout restores them and clears the marker.
             */
            private int layoutWidth = Integer.MIN_VALUE, layoutHeight = Integer.MIN_VALUE;
            private SurfaceTexture surfaceTexture;
            private Surface surface;
            private boolean creating;

            /**
             * If the texture is not yet available, the surface stays null and isCreating reports
             * true until onSurfaceTextureAvailable has run. onPrepared checks isCreating first, so
             * it never reads the null surface.
             */
            protected TextureSurfaceHolder() {
                surfaceTexture = textureView.getSurfaceTexture();
                if (surfaceTexture == null) {
                    surface = null;
                } else {
                    surface = new Surface(surfaceTexture);
                }
                creating = surface == null;
            }
            
            @Override
            public void addCallback(Callback callback) {
                callbacks.add(callback);
            }

            @Override
            public boolean isCreating() {
                return creating;
            }

            @Override
            public void removeCallback(Callback callback) {
                callbacks.remove(callback);
            }

            @Override
            public void setFixedSize(int width, int height) {
                if (surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(width, height);
                }
                // The original layout size is captured only on the first call after a restore.
                // Repeated fixed sizes therefore still restore the size the view had before any of
                // them.
                if (layoutWidth == Integer.MIN_VALUE && layoutHeight == Integer.MIN_VALUE) {
                    layoutWidth = textureView.getLayoutParams().width;
                    layoutHeight = textureView.getLayoutParams().height;
                }
                ViewUtils.viewop(textureView).setLayoutWidth(width).setLayoutHeight(height);
            }

            @Override
            public void setSizeFromLayout() {
                if (layoutWidth == Integer.MIN_VALUE || layoutHeight == Integer.MIN_VALUE) {
                    return;
                }

                ViewUtils.viewop(textureView).setLayoutWidth(layoutWidth).setLayoutHeight(layoutHeight);

                layoutWidth = layoutHeight = Integer.MIN_VALUE;
            }
                
            @SuppressWarnings("deprecation")
            @Override
            public void setFormat(int format) {
                //no-op
            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {
                textureView.setKeepScreenOn(screenOn);
            }

            @Override
            public Canvas lockCanvas() {
                // The lock is held from lockCanvas until unlockCanvasAndPost. A ReentrantLock must
                // be released by the thread that locked it, so both calls have to run on the same
                // thread.
                surfaceLock.lock();
                return surface.lockCanvas(null);
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                surfaceLock.lock();
                return surface.lockCanvas(dirty);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                surface.unlockCanvasAndPost(canvas);
                surfaceLock.unlock();
            }

            @Override
            public Rect getSurfaceFrame() {
                return frame;
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
            
            @SuppressWarnings("deprecation")
            @Override
            public void setType(int type) {
                //no-op
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // isCreating reports true while the callbacks run, and it only becomes false after
                // the buffer size is set.
                creating = true;
                this.surfaceTexture = surfaceTexture;
                surface = new Surface(surfaceTexture);
                frame.set(0, 0, width, height);
                for (Callback callback : callbacks) {
                    callback.surfaceCreated(this);
                }
                // Only positive layout sizes are used as buffer size. Match-parent and
                // wrap-content widths are negative, so they leave the default buffer size in
                // place.
                if (textureView.getLayoutParams().width > 0 &&
                        textureView.getLayoutParams().height > 0) {
                    this.surfaceTexture.setDefaultBufferSize(textureView.getLayoutParams().width, textureView.getLayoutParams().height);
                }
                creating = false;
            }
            
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                frame.set(0, 0, width, height);
                for (Callback callback : callbacks) {
                    callback.surfaceChanged(this, 1, width, height);
                }
            }

            /**
             * Callbacks run before the texture reference is dropped. Returning true lets the
             * TextureView release the SurfaceTexture itself.
             */
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                for (Callback callback : callbacks) {
                    callback.surfaceDestroyed(this);
                }
                // The texture is cleared only if it is the one being destroyed, so a newer texture
                // already stored here is kept.
                if (this.surfaceTexture == surfaceTexture) {
                    this.surfaceTexture = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                /* no-op */
            }
            
            
        }
        
        public TextureVideoHost(TextureView textureView, @Nullable TextView timedTracksView) {
            super();
            this.textureView = textureView;
            this.timedTracksView = timedTracksView;
        }

        /**
         * A new adapter is created and installed whenever the view's texture listener is not this
         * host's current adapter, for example after another host took over the same view.
         * Callbacks added to an earlier adapter do not carry over.
         */
        @Override
        public SurfaceHolder getHolder() {
            if (surfaceHolder == null || surfaceHolder != textureView.getSurfaceTextureListener()) {
                textureView.setSurfaceTextureListener(surfaceHolder = new TextureSurfaceHolder());
            }
            return surfaceHolder;
        }

        @Override
        public View getVideoView() {
            return textureView;
        }
        
        @Override
        @Nullable
        public TextView getTracksView() {
            return timedTracksView;
        }

        @Override
        public void setVideoSize(ScaleMode mode, MediaPlayer mp, int width, int height) {
            transform.reset();
            // Example in a 1080x1920 view with 1920x1080 video: scaleX=0.5625 and scaleY≈1.778.
            // FIT takes the else branch, giving scaleY≈0.316 and scaleX=1, so the video is drawn
            // about 607 px tall, letterboxed. FILL flips the XOR, giving scaleX≈3.16 and scaleY=1,
            // so it is drawn about 3413 px wide and cropped. Scaling is about the view centre.
            if (width != 0 && height != 0) {
                float scaleX = (float) textureView.getWidth() / (float) width;
                float scaleY = (float) textureView.getHeight() / (float) height;
                if ((scaleX > scaleY) ^ (mode == ScaleMode.FILL)) {
                    scaleX = scaleY / scaleX;
                    scaleY = 1f;
                } else {
                    scaleY = scaleX / scaleY;
                    scaleX = 1f;
                }
                transform.setScale(scaleX, scaleY, (float) textureView.getWidth() / 2f, (float) textureView.getHeight() / 2f);
            }
            // With a zero width or height the matrix stays identity, so the video stretches to the
            // view's bounds.
            textureView.setTransform(transform);
        }
        
        @Override
        public int hashCode() {
            return textureView.hashCode();
        }
        
        @Override
        public boolean equals(Object o) {
            return (o instanceof TextureVideoHost && ((TextureVideoHost)o).textureView.equals(textureView));
        }
    }
    
    /**
     * Delay in milliseconds before endTransition resumes playback.
     */
    private static final int TRANSITION_DELAY = 600;
    
    @SuppressWarnings("unchecked")
    public static VideoController videoControllerForFile(@Nullable FileVersion file) {
        return controllerForFile(VideoController.class, file);
    }
    
    @SuppressWarnings("unchecked")
    public static VideoController videoControllerForRaw(int resId) {
        return controllerForRaw(VideoController.class, resId);
    }
    
    @SuppressWarnings("unchecked")
    public static VideoController videoControllerForURI(@Nullable Uri uri) {
        return controllerForURI(VideoController.class, uri);
    }
    
    @SuppressWarnings("unchecked")
    public static VideoController videoControllerForActiveFile() {
        return controllerForActiveFile(VideoController.class);
    }
    
    public static VideoController videoControllerEmpty() {
        return emptyController(VideoController.class);
    }

    /**
     * The front element is the active host. Hosts further down are older attachments that become
     * active again when the ones above them are detached.
     */
    private final Deque<VideoHost>     videoHosts = new LinkedList<VideoController.VideoHost>();
    private final View.OnAttachStateChangeListener attachStateListener = new VideoAttachStateListener();
    private final SurfaceHolder.Callback    surfaceCallback = new SurfaceCallback();
    private final MediaPlayer.OnVideoSizeChangedListener videoListener = new VideoListener();
    private final MediaPlayerControl mediaPlayerControl = new MediaPlayerControl();
    /**
     * Null until installMediaControls runs. Every use of it is null-checked.
     */
    private android.widget.MediaController mediaControls;
    private ScaleMode scaleMode = ScaleMode.FIT;
    /**
     * Set by beginTransition only when it paused playback, and consumed by endTransition.
     */
    private boolean playAfterTransitionEnds = false;

    protected VideoController(@Nullable FileVersion file, @Nullable Uri uri) {
        super(file, uri);
    }
    
    @Override
    public MediaPlayer getMediaPlayer() {
        // The size listener is set again on each access, so whatever player the base returns
        // reports size changes to the front host.
        MediaPlayer mediaPlayer = super.getMediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(videoListener);
        return mediaPlayer;
    }
    
    @Override
    public synchronized MediaController release() {
        // The front host is unlinked before the stack is cleared, so its view is hidden and its
        // display dropped before the base releases the player.
        unlinkTop();
        videoHosts.clear();
        return super.release();
    }

    
    @Override
    protected synchronized boolean loadMedia() {
        // Hosts are linked only after a successful base load. On failure the stack is left
        // untouched.
        boolean result = super.loadMedia();
        if (!result) {
            return false;
        }
        
        linkTop();
        return true;
    }
    
    public android.widget.MediaController installMediaControls(Context context) {
        return installMediaControls(context, null);
    }
    
    public android.widget.MediaController installMediaControls(Context context, @Nullable View anchorView) {
        // An earlier widget is hidden, disabled and unanchored, so only one widget drives this
        // controller.
        if (mediaControls != null) {
            mediaControls.hide();
            mediaControls.setEnabled(false);
            mediaControls.setAnchorView(null);
        }
        mediaControls = new android.widget.MediaController(context);
        mediaControls.setMediaPlayer(mediaPlayerControl);
        // The widget is usable only once prepared. onMediaPrepared and onMediaStarted enable it
        // later, and onMediaUnloaded disables it again.
        mediaControls.setEnabled(isPrepared());
        
        // Without an explicit anchor, the widget anchors to the current front host's view, if
        // there is one.
        if (anchorView == null) {
            VideoHost currentHost = videoHosts.peekFirst();
            if (currentHost != null) {
                anchorView = currentHost.getVideoView();
            }
        }
        
        if (anchorView != null) {
            mediaControls.setAnchorView(anchorView);
            anchorView.setOnClickListener(mediaPlayerControl);
        }
                
        return mediaControls;
    }
    
    public synchronized VideoController attachVideoView(@Nullable SurfaceView view, @Nullable TextView subtitleView) {
        // A null view is ignored and the controller is returned unchanged.
        if (view != null) {
            attachVideoHost(new SurfaceVideoHost(view, subtitleView));
        }
        return this;
    }
    
    public synchronized VideoController attachVideoView(@Nullable TextureView view, @Nullable TextView subtitleView) {
        if (view != null) {
            attachVideoHost(new TextureVideoHost(view, subtitleView));
        }
        return this;
    }
    
    public synchronized VideoController attachVideoHost(VideoHost sourceView) {
        // Nothing happens for an empty controller or when the same view is already on top, because
        // host equality follows the wrapped view.
        if (isEmpty() || sourceView.equals(videoHosts.peekFirst())) {
            return this;
        }
                
        // The view is first removed from every controller, including this one, so it appears in
        // only one stack. Example with stack [A,B] and new host C: C's view is removed elsewhere,
        // A is unlinked, the stack becomes [C,A,B], and C is linked.
        _detachVideoView(sourceView.getVideoView());
        unlinkTop();
        videoHosts.addFirst(sourceView);
        linkTop();

        return this;
    }
    
    public static boolean detachVideoView(@Nullable SurfaceView view) {
        return _detachVideoView(view);
    }
    
    public static boolean detachVideoView(@Nullable TextureView view) {
        return _detachVideoView(view);
    }
    
    // shared by the SurfaceView and TextureView variants; detaches the view from every video controller
    private static boolean _detachVideoView(@Nullable View view) {
        // A null view is reported as not found.
        if (view == null) {
            return false;
        }
        boolean found = false;
        // found is OR-ed across controllers, so the result is true if any controller held the
        // view.
        for (VideoController controller : allControllers(VideoController.class)) {
            found |= controller.__detachVideoView(view);
        }
        return found;
    }
    
    private synchronized boolean __detachVideoView(View view) {
        if (videoHosts.isEmpty()) {
            return false;
        }
        
        // Only when the removed view is on top does the player need to be moved. Example:
        // detaching A from [A,B] unlinks A, leaves [B], then links B.
        boolean mediaPlayerNeedsToUnlink = videoHosts.peekFirst().getVideoView().equals(view);
        if (mediaPlayerNeedsToUnlink) {
            unlinkTop();
        }
        
        boolean result = false;
        Iterator<VideoHost> it = videoHosts.iterator();
        // Every host wrapping the view is removed, not just the first.
        while (it.hasNext()) {
            if (it.next().getVideoView().equals(view)) {
                it.remove();
                result = true;
            }
        }
        if (mediaPlayerNeedsToUnlink) {
            linkTop();
        }
        return result;
    }
    
    private synchronized void unlinkTop() {
        // The player is paused directly rather than through this controller's pause(). Its display
        // is always cleared, even when there is no host to detach.
        if (getMediaPlayer().isPlaying()) {
            Log.v("MediaController", StringUtils.strf("%s: unlinkTop -> pause", name()));
            getMediaPlayer().pause();
        }
        getMediaPlayer().setDisplay(null);
        Log.v("MediaController", StringUtils.strf("%s: unlinkTop -> setDisplay null", name()));
        VideoHost toDetach = videoHosts.peekFirst();
        if (toDetach == null) {
            return;
        }
        
        toDetach.detach();
    }
    
    private synchronized void linkTop() {
        VideoHost newHost = videoHosts.peekFirst();

        if (newHost == null) {
            return;
        }
        
        // A host that was already attached stops the link here, which ends any loadMedia and
        // linkTop recursion.
        if (!newHost.attach()) {
            return;
        }

        MediaPlayer mediaPlayer = getMediaPlayer();
        // If media is already prepared, onPrepared runs again to bind the new host's display,
        // apply sizing and select tracks.
        if (isPrepared()) {
            onPrepared(mediaPlayer);
        }

        // When the controller reports playing but the player itself is not (for example after
        // unlinkTop paused it), playback resumes if prepared, or the media is reloaded if not.
        if (isPlaying() && !mediaPlayer.isPlaying()) {
            if (isPrepared()) {
                mediaPlayer.start();
            } else {
                loadMedia();
            }
        }
    }
    
    public void beginTransition() {
        // Only an active playback is paused. It is also stepped back by 5000 through seekBy, so
        // resuming after the transition replays the moment it cut off.
        if (isPlaying()) {
            playAfterTransitionEnds = true;
            pause();
            seekBy(-5000);
        }
    }
    
    public void endTransition() {
        if (playAfterTransitionEnds) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, TRANSITION_DELAY);
        }
        // The flag is cleared on every call, so a second endTransition without a new
        // beginTransition does nothing.
        playAfterTransitionEnds = false;
    }
    
    public VideoController setScaleMode(ScaleMode mode) {
        scaleMode = mode;
        // The new mode is read on the next setVideoSize call. Reloading lets an already loaded
        // video pick it up.
        if (isLoaded()) {
            loadMedia();
        }
        return this;
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        VideoHost host = videoHosts.peekFirst();
        if (host != null) {
            // The display is bound only when the holder has finished creating its surface and that
            // surface is valid. Otherwise SurfaceCallback binds it when the surface arrives.
            if (!host.getHolder().isCreating() && host.getHolder().getSurface().isValid()) {
                Log.v("MediaController", StringUtils.strf("%s: onPrepared -> setDisplay %s", name(), ViewUtils.getViewName(host.getVideoView())));
                player.setDisplay(host.getHolder());
                host.setVideoSize(scaleMode, player, player.getVideoWidth(), player.getVideoHeight());
            }

            boolean hasTimedText = false;
            MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) {
                MediaPlayer.TrackInfo track = tracks[i];
                String ln = track.getLanguage();
                // A track matches when its language starts with the stored language or is the
                // undetermined code "und". Subtitle tracks are always selected. Timed-text tracks
                // are selected only when the host has a view to show them in.
                if (ln.startsWith(Datastore.get_language()) || ln.equals("und")) {
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                        player.selectTrack(i);
                    }
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT && host.getTracksView() != null) {
                        hasTimedText = true;
                        player.selectTrack(i);
                    }
                }
            }
            
            // The listener captures the host of this call, so text keeps going to that host's
            // subtitle view. Empty or null text hides the view.
            if (hasTimedText) {
                final VideoHost videoHost = host;
                player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, final TimedText text) {
                        final TextView timedTracksView = videoHost.getTracksView();
                        ViewUtils.postOrCleanup(timedTracksView, new Runnable() {
                            @Override
                            public void run() {
                                timedTracksView.setText(text == null ? null : text.getText());
                                timedTracksView.setVisibility(TextUtils.isEmpty(timedTracksView.getText()) ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                });
            }           
        }
        
        // The base class handles preparation only after the display and tracks are set up.
        super.onPrepared(player);
    }
    
    @Override
    public void onMediaPrepared(MediaController mediaController) {
        if (mediaControls != null) {
            mediaControls.setEnabled(true);
        }
        super.onMediaPrepared(mediaController);
    }
    
    @Override
    public void onMediaStarted(MediaController mediaController) {
        if (mediaControls != null) {
            mediaControls.setEnabled(true); 
        }
        if (!videoHosts.isEmpty()) {
            // The front host's view fades in over 500 ms each time playback starts.
            Animations.fadeIn().durationMillis(500L).start(videoHosts.peekFirst().getVideoView());
        }
        super.onMediaStarted(mediaController);
    }
    
    @Override
    public void onMediaUnloaded(MediaController mediaController) {
        if (mediaControls != null) {
            mediaControls.setEnabled(false);
        }
        super.onMediaUnloaded(mediaController);
    }
}
