/*
 * Wraps one lazily created Android MediaPlayer per media source (a FileVersion or a Uri) and turns
 * its callbacks into MediaListener events. Static per-subclass TypeState registries hand out a
 * cached controller per source, keep an empty controller, and track the one most recently played.
 * play() walks every registry and pauses or releases the other controllers according to the
 * exclusivity mode. Loading runs in stages through loadMedia(): a successful setDataSource marks
 * the controller loaded, the next call starts prepareAsync, and onPrepared marks it prepared and
 * calls loadMedia again, which starts playback if play() asked for it. Once prepared, a
 * per-instance Timer polls the position every 250 ms; release() tears down the player, resets all
 * flags and drops the controller from its registry.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.brisalio.autour.Autour;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.FileVersion;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * A MediaController manages an Android {@link android.media.MediaPlayer} with three goals in mind:
 *
 * - Simplify the lifecycle of the underlying media player (no need to cache the media player
 *   since the MediaController API is relatively efficient, and the MediaController
 *   will only be correct (and efficient) if instantiated/managed properly).
 * - Abstract which exceptions can be thrown and which MediaPlayer state is necessary to call
 *   each method (requiring manual retrying and messy error handling).
 * - Provide consolidated state via a {@link com.brisalio.util.MediaListener},
 *   rather than having to implement all the listener methods in the media player.
 *
 * Note that the media player is not created until necessary to minimize the impact of
 * creating a MediaController.
 */
public abstract class MediaController
implements OnCompletionListener,
           OnPreparedListener,
           OnBufferingUpdateListener,
           OnSeekCompleteListener,
           MediaListener,
           OnErrorListener,
           OnInfoListener {

    /**
     * Resolved in play() as the playing controller's own mode if set, else the default of each
     * other controller's type, then applied to every other registered controller.
     */
    public enum ExclusivityMode {
        /** No interaction with other controllers. */
        INDEPENDENT,
        /** When playing, pause every other controller. */
        EXCLUSIVE_PAUSE,
        /** When playing, release every other controller. */
        EXCLUSIVE_RESET
    }


    /**
     * Maps the (what, extra) pairs delivered to onInfo onto constants; of() falls back to UNKNOWN.
     */
    public enum Info {
        VIDEO_RENDERING_START( android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ),

        VIDEO_TRACK_LAGGING( android.media.MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING ),
        BUFFERING_START( android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START ),
        BUFFERING_END( android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END ),
        BAD_INTERLEAVING( android.media.MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING ),
        NOT_SEEKABLE( android.media.MediaPlayer.MEDIA_INFO_NOT_SEEKABLE ),
        METADATA_UPDATE( android.media.MediaPlayer.MEDIA_INFO_METADATA_UPDATE ),
        UNSUPPORTED_SUBTITLE( android.media.MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE ),
        SUBTITLE_TIMED_OUT( android.media.MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT ),

        /**
         * UNKNOWN's code is declared last, so of() checks it only after every other constant has
         * failed to match.
         */
        UNKNOWN( 1 );


        /**
         * The platform code that of() compares against both the what and the extra value.
         */
        private final int code;

        Info(int codeIn) {
            code = codeIn;
        }


        // Convert values from OnInfoListener to Info enums.

        private static Info of(int what, int extra) {
            // The first constant in declaration order whose code equals either what or extra wins,
            // so the two values are not told apart; if what matches a later constant and extra an
            // earlier one, the earlier constant is returned.
            for( Info info : Info.values() )
                if (info.code == what || info.code == extra)
                    return info;

            // OsConstants.errnoName exists only from Lollipop on; the codes are negated before
            // lookup so that negative values print as errno names, and older devices log the raw
            // numbers only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                TristanLogger.error(new IllegalArgumentException( "Unknown info: what="+what+" ("+ OsConstants.errnoName(-what)+"), extra="+extra+" ("+ OsConstants.errnoName(-extra)+")" ));
            else
                TristanLogger.error(new IllegalArgumentException( "Unknown info: what="+what+", extra="+extra ));

            // Unmatched codes are logged as an exception but still yield a value, so onInfo never
            // fails on a new code.
            return UNKNOWN;
        }
    }


    /**
     * Maps the (what, extra) pairs delivered to onError onto constants, matching either value just
     * as Info.of does.
     */
    public enum Error {
        INSUFFICIENT_MEMORY( -12 ),
        NOT_INITIALIZED( -19 ),
        ILLEGAL_ARGUMENT( -22 ),
        ALREADY_STATE( -114 ),
        INVALID_STATE( -38 ),
        SERVER_DIED( android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED ),
        NOT_VALID_FOR_PROGRESSIVE_PLAYBACK( android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ),

        IO( android.media.MediaPlayer.MEDIA_ERROR_IO ),
        MALFORMED( android.media.MediaPlayer.MEDIA_ERROR_MALFORMED ),
        UNSUPPORTED( android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED ),
        TIMED_OUT( android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT ),

        UNKNOWN( android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN );


        private final int code;

        Error(int codeIn) {
            code = codeIn;
        }


        // Convert values from OnErrorListener to Error enums.

        private static Error of(int what, int extra) {
            // First match in declaration order against what or extra; the negative literal codes
            // are compared the same way as the platform constants.
            for( Error error : Error.values() )
                if (error.code == what || error.code == extra )
                    return error;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                TristanLogger.error(new IllegalArgumentException( "Unknown error: what="+what+" ("+ OsConstants.errnoName(-what)+"), extra="+extra+" ("+ OsConstants.errnoName(-extra)+")" ));
            else
                TristanLogger.error( new IllegalArgumentException( "Unknown error: what="+what+", extra="+extra ) );

            // Reached only after logging, so onError always gets a non-null Error to report.
            return UNKNOWN;
        }
    }


    /**
     * Copied into each new TypeState; setDefaultExclusivityMode overrides it per type.
     */
    private static final ExclusivityMode DEFAULT_EXCLUSIVITY = ExclusivityMode.EXCLUSIVE_PAUSE;

    /**
     * Keyed by concrete subclass; entries are created on first use by stateForType and never
     * removed.
     */
    private static final Map<Class<? extends MediaController>, TypeState<?>> stateByType = Maps.newHashMap();
    /**
     * Per-subclass registry: the controllers by source, a sourceless empty controller, and the
     * active controller.
     */
    private static class TypeState<T extends MediaController> {
        private final Class<T> type;
        /**
         * Built with a null file and a null URI, so isEmpty() is true and play() returns false on
         * it.
         */
        private final T emptyController;
        /**
         * Keyed by the FileVersion, or by the Uri when there is no file; weak keys let an entry
         * vanish once nothing else references the key.
         */
        private final Map<Object, T> controllerBySource = new WeakHashMap<Object, T>();
        /**
         * Set by play() and reset to the empty controller by release(), so it is never null.
         */
        private T activeController;
        private ExclusivityMode defaultExclusivity = DEFAULT_EXCLUSIVITY;

        public TypeState(Class<T> typeIn) {
            type = typeIn;
            // Creating the state instantiates the empty controller by reflection, so every
            // subclass needs a (FileVersion, Uri) constructor even before any media is requested.
            emptyController = newController(null, null);
            activeController = emptyController;
        }

        /**
         * The file takes priority over the URI as the lookup key; with neither, the shared empty
         * controller is returned.
         */
        public T get(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
            T controller;

            if (mediaFile != null)
                controller = type.cast( controllerBySource.get( mediaFile ) );
            else if (uri != null)
                controller = type.cast( controllerBySource.get( uri ) );
            else
                controller = emptyController;

            // Only a lookup miss reaches this point, and the empty controller is never null, so a
            // new controller is always stored under a non-null key.
            if (controller == null)
                controllerBySource.put( ObjectUtils.ifNotNullElseNullable( mediaFile, uri ), controller = newController(mediaFile, uri) );

            return controller;
        }

        private T newController(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
            try {
                // getDeclaredConstructor with setAccessible also reaches non-public constructors;
                // any failure is logged and rethrown unchecked through Throwables.propagate.
                Constructor<T> constructor = type.getDeclaredConstructor( FileVersion.class, Uri.class );
                constructor.setAccessible( true );
                return constructor.newInstance( mediaFile, uri );
            }
            catch (Exception e) {
                TristanLogger.error( e );
                throw Throwables.propagate( e );
            }
        }
    }


    /**
     * A null file yields the type's empty controller.
     */
    protected static <T extends MediaController> T controllerForFile(Class<T> type, @Nullable FileVersion mediaFile) {
        return stateForType(type).get(mediaFile, null);
    }

    protected static <T extends MediaController> T controllerForRaw(Class<T> type, int raw) {
        return controllerForURI( type,
                    Uri.parse( "android.resource://"+ Autour.getAndroidApplication().getResources().getResourceName( raw ).replace(':', '/' ) )
                );
    }

    protected static <T extends MediaController> T controllerForURI(Class<T> type, @Nullable Uri uri) {
        return stateForType(type).get(null, uri);
    }

    /** @return The active <T> controller, possibly an empty controller. */
    protected static <T extends MediaController> T controllerForActiveFile(Class<T> type) {
        // Never null: release() points it back at the empty controller.
        return stateForType(type).activeController;
    }

    /** @return A default <T> controller, which is never playing. */
    protected static <T extends MediaController> T emptyController(Class<T> type) {
        return stateForType(type).emptyController;
    }

    /** @return A default {@link AudioController}, which is never playing. */
    public static MediaController emptyController() {
        // Returns the AudioController type's empty controller, so AudioController must have the
        // reflective constructor that TypeState needs.
        return emptyController(AudioController.class);
    }

    /** @return Every <T> controller for this class. */
    protected static <T extends MediaController> Collection<T> allControllers(Class<T> type) {
        // Returns the registry's live values view rather than a copy, so it reflects later
        // additions and removals.
        return stateForType(type).controllerBySource.values();
    }

    /** @return The existing state for {@code type}, lazily creating a default state if necessary. */
    protected static <T extends MediaController> TypeState<T> stateForType(Class<T> type) {
        // Each key's state was created for that same class, so the unchecked cast matches the
        // stored type.
        TypeState<T> state = (TypeState<T>) stateByType.get( type );
        if (state == null)
            stateByType.put( type, state = new TypeState<T>( type ) );

        return state;
    }


    /** Set the default exclusivity mode for controllers of {@code type}. */
    public static void setDefaultExclusivityMode(Class<? extends MediaController> type, ExclusivityMode exclusivity) {
        // Takes effect for controllers of this type whenever another controller that has no mode
        // of its own starts playing.
        stateForType(type).defaultExclusivity = exclusivity;
    }



    /**
     * Copy-on-write iteration lets listeners add or remove themselves during dispatch; the set
     * also ignores duplicates, which addListener relies on.
     */
    private final CopyOnWriteArraySet<MediaListener> listeners = new CopyOnWriteArraySet<MediaListener>();
    /**
     * Created on demand by getMediaPlayer() and set to null again by release().
     */
    @Nullable private MediaPlayer mediaPlayer;

    /**
     * Used as the registry key and name before the URI, but loadMedia tries the URI as a data
     * source first.
     */
    @Nullable private final FileVersion mediaFile /** or {@link com.brisalio.util.Platform#getFile(String)} */;
    @Nullable private final Uri uri;
    /**
     * Null means each other controller's type default applies in play().
     */
    @Nullable private ExclusivityMode exclusivity;

    /**
     * loaded is set after setDataSource succeeds, preparing during prepareAsync, prepared in
     * onPrepared; playing records requested playback and can be true before the player has
     * started, finished is set on completion.
     */
    private boolean preparing, /* to avoid calling MediaPlayer#prepare multiple times */
                    prepared,
                    playing,
                    finished,
                    loaded;

    /**
     * Values as read from MediaPlayer; bufferPercentage starts at 100 and is reset to 100 by
     * release().
     */
    private int position,
                duration,
                bufferPercentage = 100;

    /**
     * Each controller, including every empty controller, owns its own Timer thread, named after
     * the subclass.
     */
    private final Timer stateTimer = new Timer( "UpdateState:"+ getClass().getSimpleName() );
    private @Nullable TimerTask stateTask;


    ///////////////////////////
    // Instance methods
    ///////////////////////////

    protected MediaController(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
        // Only stores the source; no MediaPlayer is created until getMediaPlayer() is called.
        this.mediaFile = mediaFile;
        this.uri = uri;
    }

    /**
     * Overrides the type default for this controller when it plays; returns this for chaining.
     */
    public MediaController setExclusivityMode(ExclusivityMode exclusivityIn) {
        this.exclusivity = exclusivityIn;
        return this;
    }

    public boolean isAudio() {
        return (this instanceof AudioController);
    }

    public boolean isVideo() {
        return (this instanceof VideoController);
    }

    /**
     * Every player is created here with STREAM_MUSIC and all six callbacks pointed at this
     * controller, so other code must reach the player through this method for events to be wired.
     */
    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer != null)
            return mediaPlayer;

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(
                AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);

        Log.v("MediaController", StringUtils.strf("%s: new", name()));
        return mediaPlayer;
    }

    /**
     * Runs on the timer thread and from onSeekComplete; being synchronized keeps it from
     * interleaving with the other synchronized state changes.
     */
    private synchronized void updatePosition() {
        if ( ! prepared)
            return;

        try {
            int tmpPosition = getMediaPlayer().getCurrentPosition(),
                tmpDuration = getMediaPlayer().getDuration();

            // updated stays true once the position changes, so the duration is then copied too;
            // e.g., position 1000 to 1250 with an unchanged duration sends one event.
            boolean updated = position != tmpPosition;
            if (updated)
                position = tmpPosition;

            updated |= duration != tmpDuration;
            if (updated)
                duration = tmpDuration;

            if (updated) {
                Log.v("MediaController", StringUtils.strf("%s: updatePosition: %s", this.name(), this.toString()));
                onMediaPosition(this, position, duration, bufferPercentage);
            }
        }
        catch (RuntimeException e) {
            TristanLogger.error(e);
        }
    }

    /** If {@link #uri} or {@link #mediaFile} is available, prepare the media player if possible. */
    protected synchronized boolean loadMedia() {

        // A sourced controller registers itself under its file or else its URI on every call, so
        // one removed from the registry by release() becomes findable again when it loads.
        if (mediaFile == null && uri == null)
            return false; // Only {@link #emptyController} will exist like this.

        ((TypeState) stateForType( getClass() )).controllerBySource.put(
                ObjectUtils.ifNotNullElseNullable( mediaFile, uri ),
                this
            );

        boolean retval = true;
        // Once loaded, each call advances one stage: if prepared, start when playback was
        // requested; if not prepared and not preparing, begin prepareAsync; while preparing, do
        // nothing and return true.
        if (loaded) {
            if (prepared) {
                // If loaded, prepared, and playing, start it.

                if (playing && ! getMediaPlayer().isPlaying()) {
                    // A failed start clears playing and emits stopped, so listeners and play() see
                    // that playback did not begin.
                    try {
                        Log.v("MediaController", StringUtils.strf("%s: loadMedia: start", name()));

                        // Keeps the screen awake for as long as the player plays.
                        getMediaPlayer().setScreenOnWhilePlaying(true);

                        getMediaPlayer().start();
                        finished = false;
                        onMediaStarted(this);
                    }
                    catch (RuntimeException e) {
                        TristanLogger.error(e);
                        playing = false;
                        onMediaStopped(this);
                        return false;
                    }
                }

                retval = true;
            }
            else if ( ! preparing) {
                try {
                    // Set before the call so a second loadMedia during preparation does not start
                    // another prepare; cleared again if prepareAsync throws.
                    preparing = true;
                    Log.v("MediaController", StringUtils.strf("%s: loadMedia: prepareAsync", name()));

                    getMediaPlayer().prepareAsync();  // Asynchronous
                    retval = true;
                }
                catch (RuntimeException e) {
                    TristanLogger.error(e);
                    preparing = false;
                    return false;
                }
            }

            return retval;
        }


        // Not yet loaded: data sources are tried in order (the URI, then a local copy of the file,
        // then a web stream); the first setDataSource that succeeds returns, and each failure is
        // logged before the next is tried.
        try {

            if (uri != null) {
                try {
                    Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), uri));
                    getMediaPlayer().setDataSource(Autour.getAndroidApplication(), uri);
                    retval = loaded = true;
                    return retval;
                }
                catch (IOException e) {
                    TristanLogger.error(e);
                }
                catch (RuntimeException e) {
                    TristanLogger.error(e);
                }
            }

            if (mediaFile != null) {
                // First: Is the file downloaded locally ?
                try {
                    // Maps the file's stored path to a local File; it is used only when that file
                    // exists.
                    File destination = Platform.getFile( mediaFile.get_path() );
                    if (destination.exists()) {
                        Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), destination.getPath()));
                        getMediaPlayer().setDataSource(destination.getPath());
                        retval = loaded = true;
                        return retval;
                    }
                }
                catch (IOException e) {
                    TristanLogger.error(e);
                }
                catch (RuntimeException e) {
                    TristanLogger.error(e);
                }
            }

            if (mediaFile != null) {
                // Second: Stream from the web:
                try {
                    // Falls back to streaming from the address Hosts builds for this file.
                    Uri address = Hosts.address_for_video_stream(mediaFile);
                    Log.v("MediaController", StringUtils.strf("%s: loadMedia: setDataSource: %s", name(), address));
                    getMediaPlayer().setDataSource(Autour.getAndroidApplication(), address);
                    retval = loaded = true;
                    return retval;
                }
                catch (IOException e) {
                    TristanLogger.error(e);
                }
                catch (RuntimeException e) {
                    TristanLogger.error(e);
                }
            }

            // Reached only when every source failed or none applied, leaving loaded false and
            // returning false.
            return retval = loaded;
        }
        finally {
            // Only the not-loaded path reaches this finally, so loaded being true means it just
            // changed; the recursive call then moves on to prepareAsync, e.g., play() on a new
            // controller runs setDataSource, onMediaLoaded and prepareAsync in one call, and
            // onPrepared later starts it.
            if (loaded) // Then we changed from !loaded to loaded.
            {
                this.onMediaLoaded(this);
                this.loadMedia();
            }
        }
    }

    /**
     * Replays the current state to the new listener; for an empty controller the listener is never
     * stored, it only receives this one snapshot.
     */
    public MediaController addListener(MediaListener listener) {

        if( isEmpty() || listeners.add(listener) ) {
            if (loaded)
                listener.onMediaLoaded(this);
            if (loaded && prepared)
                listener.onMediaPrepared(this);
            // Exactly one of started or stopped is sent, and started only when the player was also
            // loaded and prepared.
            if (loaded && prepared && playing)
                listener.onMediaStarted(this);
            else
                listener.onMediaStopped(this);
            if (!loaded)
                listener.onMediaUnloaded(this);
            // The position snapshot is always sent last.
            listener.onMediaPosition(this, position, duration, bufferPercentage);
        }

        return this;
    }

    public boolean isEmpty() {
        return mediaFile == null && uri == null;
    }

    public boolean removeListener(MediaListener listener) {
        return listeners.remove( listener );
    }


    /**
     * Chains {@code controller} through MediaPlayer#setNextMediaPlayer, so that it automatically
     * continues playing after this media controller completes. An empty controller clears the chain.
     */
    @TargetApi(16)
    public void setNext(MediaController controller) {
        // Needs API 16; calling getMediaPlayer on the next controller creates its player if it has
        // none yet.
        Log.v("MediaController", StringUtils.strf("%s: setNextMediaPlayer: %s", name(), controller));

        if (controller.isEmpty())
            getMediaPlayer().setNextMediaPlayer( null );
        else
            getMediaPlayer().setNextMediaPlayer( controller.getMediaPlayer() );
    }


    /**
     * Advances loading by one stage without requesting playback.
     */
    public boolean prepare() { return loadMedia(); }

    /** Calls {@link #loadMedia()} to explicitly prepare if necessary. */
    public synchronized boolean play() {
        // Empty controllers have no source to play.
        if (isEmpty()) return false;

        // playing is the requested state, so this also returns true while a requested start is
        // still loading or preparing.
        if( isPlaying() )
            return true; // Avoid resetting or pausing ourself.

        // Enforce exclusivity:

        for( TypeState state : stateByType.values() )
            for( Object object : new ArrayList<Object>( state.controllerBySource.values() ) )
            {
                // The loop runs over copies of each registry's values because release() removes
                // the other controller from its registry during iteration.
                MediaController other = (MediaController)object;
                if (other == this)
                    continue;

                // The mode is this controller's own setting if present, else the default of the
                // other controller's type.
                switch( ObjectUtils.ifNotNullElse( exclusivity, state.defaultExclusivity ) )
                {
                case EXCLUSIVE_PAUSE:
                    // Pausing a controller that is not playing only clears its playing flag,
                    // emitting stopped if a start was pending.
                    other.pause();
                    break;
                case EXCLUSIVE_RESET:
                    // Release discards the other controller's player and state; a later play()
                    // loads it again from its source.
                    other.release();
                    break;

                case INDEPENDENT:
                    // Fall through:
                default:
                    break;
                }
            }

        // Now that anything that's playing has been stopped, i.e.
        // paused or reset, start ourself:

        ((TypeState) stateForType( getClass() )).activeController = this;

        ((AudioManager)Autour.getAndroidApplication().getSystemService( Context.AUDIO_SERVICE ))
            .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Becomes active and requests audio focus without a focus listener, then sets playing
        // before loadMedia so the start stage knows to start.
        playing = true;
        loadMedia();
        // loadMedia clears playing when start fails, so false means failure; true can mean started
        // or still loading or preparing.
        return playing;
    }

    /**
     * Returns true only when a loaded player was actually playing and got paused.
     */
    public synchronized boolean pause() {
        boolean retval = false;
        try {
            if (loaded && getMediaPlayer().isPlaying()) {
                Log.v("MediaController", StringUtils.strf("%s: pause", name()));
                getMediaPlayer().pause();
                // The assignment clears playing and the expression still evaluates to true.
                retval = (playing = false) || true;
                onMediaStopped(this);
            }
            else if (playing)
                onMediaStopped(this);

            playing = false;
            return retval;
        }
        catch (RuntimeException e) {
            TristanLogger.error(e);
            // On failure, reports whether the controller still counts as playing.
            return retval = loaded && playing;
        }
    }

    /**
     * Calls getMediaPlayer, so a controller without a player gets one; rewinds via seekTo(0),
     * which on an unprepared controller only resets the cached position.
     */
    public synchronized boolean stop() {
        boolean retval = false;
        try {
            if (getMediaPlayer().isPlaying()) {
                Log.v("MediaController", StringUtils.strf("%s: stop: pause", name()));
                getMediaPlayer().pause();
            }

            retval = seekTo(0);
            // The rewind still happened, but only a controller that was playing reports true and
            // emits stopped.
            if (!playing)
                return false;
            retval = (playing = false) || true;
            onMediaStopped(this);
            return retval;
        }
        catch (RuntimeException e) {
            TristanLogger.error(e);
            return retval = loaded && playing;
        }
    }

    /**
     * pause() returns true only if it paused a playing player; in every other case play() runs.
     */
    public synchronized boolean playOrPause() {
        return pause() || play();
    }

    public synchronized boolean seekBy(int amount) {
        if( prepared ) {
            try {
                // Clamps the target to [0, duration]: at 5000 with amount -8000 the target is
                // max(0, -3000) = 0.
                amount = Math.min(getMediaPlayer().getDuration(), Math.max(0, getMediaPlayer().getCurrentPosition() + amount));
    
                Log.v("MediaController", StringUtils.strf("%s: seekBy: seekTo: %s", name(), amount));
                getMediaPlayer().seekTo(amount);
                return true;
            }
            catch (RuntimeException e) {
                TristanLogger.error(e);
                return false;
            }
        }
        else {
            // Before preparation only the cached position is shifted, unclamped, and false is
            // returned.
            position += amount;
            return false;
        }
    }

    public synchronized boolean seekTo(int amount) {
        if (prepared) {
            try {
                // Clamps the requested target to [0, duration] before seeking; the cached position
                // is updated later through onSeekComplete.
                amount = Math.min(getMediaPlayer().getDuration(), Math.max(0, amount));

                Log.v("MediaController", StringUtils.strf("%s: seekTo: seekTo: %s", name(), amount));
                getMediaPlayer().seekTo(amount);
                return true;
            }
            catch (RuntimeException e) {
                TristanLogger.error(e);
                return false;
            }
        }
        else {
            // Before preparation only the cached position changes, and false is returned.
            position = amount;
            return false;
        }
    }

    /**
     * Maps SeekBar progress onto the duration; with updateDuringTrackingTouch the player seeks
     * while the thumb is dragged, otherwise once when it is released.
     */
    public OnSeekBarChangeListener installSeekBarListener(SeekBar seekBar, final boolean updateDuringTrackingTouch) {
        final OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
            private boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek while dragging only when updateDuringTrackingTouch
                if (fromUser && updateDuringTrackingTouch && seekBar.getMax() > 0) {
                    // Long arithmetic avoids int overflow: progress 800 of max 1000 with a
                    // duration of 3600000 multiplies to 2880000000, above the int range, and gives
                    // 2880000.
                    seekTo((int)((long) seekBar.getProgress() * getDuration() / seekBar.getMax()));
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the parent view from taking over the drag gesture while the thumb is held.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);

                // True only if playback was actually running and got paused, so a paused
                // controller stays paused after the drag.
                wasPlaying = MediaController.this.pause();
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.getParent().requestDisallowInterceptTouchEvent(false);

                // Without live seeking, a single seek is made from the final thumb position.
                if( ! updateDuringTrackingTouch && seekBar.getMax() > 0 )
                    seekTo((int)((long) seekBar.getProgress() * getDuration() / seekBar.getMax()));

                // Resumes only if the drag interrupted playback.
                if( wasPlaying )
                    MediaController.this.play();
            }
        };

        // Replaces any listener already set on the SeekBar; the returned listener is the one
        // installed.
        seekBar.setOnSeekBarChangeListener(listener);
        return listener;
    }

    /**
     * Stops polling, releases the player, resets every flag and cached value, notifies listeners,
     * and unregisters this controller; the instance can load again later.
     */
    public synchronized MediaController release() {
        if(stateTask != null) { stateTask.cancel(); stateTask = null; }

        if (mediaPlayer != null) {
            try {
                Log.v("MediaController", StringUtils.strf("%s: release: setDisplay null", name()));
                // Detaches any display surface before the player is released.
                mediaPlayer.setDisplay(null);
                Log.v("MediaController", StringUtils.strf("%s: release: release", name()));
                mediaPlayer.release();
            }
            catch (RuntimeException e) {
                TristanLogger.error(e);
            }
        }

        mediaPlayer = null;
        // Clears all stage flags so the next loadMedia starts over from setDataSource.
        preparing = playing = prepared = loaded = false;
        finished = false;
        duration = position = 0;
        bufferPercentage = 100;

        // Listeners get the reset position, then stopped, then unloaded, in that order.
        onMediaPosition(this, position, duration, bufferPercentage);
        onMediaStopped(this);
        onMediaUnloaded(this);

        TypeState state = stateForType( getClass() );

        // The active controller falls back to the empty one, never to null.
        if (state.activeController == this)
            state.activeController = state.emptyController;

        // Removes the entry whose value is this controller; loadMedia registers it again on the
        // next load.
        state.controllerBySource.values().remove( this );

        return this;
    }

    public boolean isLoaded() { return loaded; }
    public boolean isPrepared() { return prepared; }
    public boolean isPlaying() { return playing; }
    public boolean isFinished() { return finished; }

    /**
     * A null argument always yields false.
     */
    public boolean isMediaFile(FileVersion mediaFile) { return mediaFile != null && mediaFile.equals(this.mediaFile); }
    /**
     * A null argument always yields false.
     */
    public boolean isMediaURI(Uri uri) { return uri != null && uri.equals(this.uri); }

    public @Nullable FileVersion getMediaFile() { return mediaFile; }
    public @Nullable Uri getURI() { return uri; }
    public int getPosition() { return position; }
    public int getDuration() { return duration; }
    public int getBufferPercentage() { return bufferPercentage; }

    public String name() {
        if (mediaFile != null)
            return mediaFile.name;
        else if (uri != null)
            return uri.toString().replaceFirst( "^android.resource://[^/]*?/([^/]*)/", "R.$1." );
        else
            return "empty";
    }

    @Override
    public String toString() {
        // Used in log lines; shows the subclass, the name, every stage flag and the cached values.
        return StringUtils.strf(
                "{%s, [%s], loaded=%s, preparing=%s, prepared=%s, playing=%s, position=%d, duration=%d, bufferPercentage=%d%%}",
                getClass().getSimpleName(),
                name(),
                loaded, preparing, prepared, playing, position, duration, bufferPercentage
            );
    }


    ///////////////////////////////
    // Callbacks (SDK-specific)
    ///////////////////////////////

    /** Implementation of OnPreparedListener. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v("MediaController", StringUtils.strf("%s: onPrepared", name()));
        // Preparation finished; the flags move on so the next loadMedia call takes the start
        // stage.
        preparing = false;
        prepared = true;

        onMediaPrepared(this);

        // Polling starts only once: its first run is immediate, then every 250 ms on the timer
        // thread; release() cancels it and clears stateTask, so a later preparation schedules it
        // again.
        if (stateTask == null)
            stateTimer.scheduleAtFixedRate(stateTask = new TimerTask() {
                @Override public void run() {
                    updatePosition();
                }
            }, 0, 250);

        // Starts playback now if play() requested it during preparation.
        loadMedia();
    }

    /** Implementation of {@link OnBufferingUpdateListener} */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Repeated percentages are dropped so listeners hear only changes.
        if (this.bufferPercentage == percent)
            return;
        this.bufferPercentage = percent;
        onMediaPosition(this, position, duration, bufferPercentage);
    }

    /** Implementation of {@link OnSeekCompleteListener} */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.v("MediaController", StringUtils.strf("%s: onSeekComplete: %d", name(), mp.getCurrentPosition()));
        // Refreshes the cached position after a seek, notifying listeners if it moved.
        updatePosition();
    }

    /** Implementation of {@link OnCompletionListener} */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v("MediaController", StringUtils.strf("%s: onCompletion", name()));

        // finished is set before listeners hear of completion.
        finished = true;
        onMediaCompletion(this);

        // playing is brought in line with the player after completion; in the usual case the
        // player has stopped, so playing is cleared and stopped is emitted.
        boolean isPlaying = getMediaPlayer().isPlaying();
        if (playing != isPlaying) {
            if (playing = isPlaying)
                onMediaStarted(this);
            else
                onMediaStopped(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Listeners receive the mapped error before release() emits stopped and unloaded;
        // returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        Error error = Error.of(what, extra);
        Log.e("MediaController", StringUtils.strf("%s: ERROR: %s (%d, %d), in controller: %s", name(), error, what, extra, this.toString()));
        onMediaError(this, error);
        release();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Info info = Info.of(what, extra);
        Log.i("MediaController", StringUtils.strf("%s: INFO: %s (%d, %d), in controller: %s", name(), info, what, extra, this.toString()));
        onMediaInfo(this, info);
        // Info events are forwarded only; the player's state is left as it is.
        return true;
    }

    ///////////////////////////////////
    // Events (SDK-agnostic)
    ///////////////////////////////////

    @Override public void onMediaLoaded(MediaController controller) { for( MediaListener l : listeners ) l.onMediaLoaded(controller); }
    /**
     * Each of these forwards the event to every registered listener; internal code raises events
     * by calling these methods on itself, so a subclass override that skips super stops the
     * forwarding.
     */
    @Override public void onMediaPrepared(MediaController controller) { for( MediaListener l : listeners ) l.onMediaPrepared(controller); }
    @Override public void onMediaStarted(MediaController controller) { for( MediaListener l : listeners ) l.onMediaStarted(controller); }
    @Override public void onMediaPosition(MediaController controller, int currentSeconds, int totalSeconds, int bufferPercentage) { for( MediaListener l : listeners ) l.onMediaPosition(controller, currentSeconds, totalSeconds, bufferPercentage); }
    @Override public void onMediaStopped(MediaController controller) { for( MediaListener l : listeners ) l.onMediaStopped(controller); }
    @Override public void onMediaCompletion(MediaController controller) { for( MediaListener l : listeners ) l.onMediaCompletion(controller); }
    @Override public void onMediaUnloaded(MediaController controller) { for( MediaListener l : listeners ) l.onMediaUnloaded(controller); }

    /**
     * Forwards the mapped info constant, which falls back to UNKNOWN for unmatched codes.
     */
    @Override public void onMediaInfo(MediaController controller, Info info) { for( MediaListener l : listeners ) l.onMediaInfo(controller, info); }
    /**
     * Called from onError before the controller is released.
     */
    @Override public void onMediaError(MediaController controller, Error error) { for( MediaListener l : listeners ) l.onMediaError(controller, error); }
}
