package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ActivityBase extends AppCompatActivity {
	/**
	 * Weak references on both sides keep registrations from holding views or runnables alive; a
	 * view may map to many runnables.
	 */
	private final Multimap<WeakReference<View>, WeakReference<Runnable>> callbacksByView;
	{
		callbacksByView = HashMultimap.create();
	}
	private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean block_touch_events = false;

	/**
	 * Posts a {@link Runnable} callback to a given view and registers it so
	 * that it can be removed later.
	 * <p>
	 * If the view is null, nothing is posted. Otherwise the view's handler is
	 * used to post the Runnable; if the view has no handler or posting fails,
	 * the Runnable is posted to the underlying handler for this instance.
	 * 
	 * @param view The {@link View} object that shall hold this
	 * {@link Runnable}'s callback. This view is unique by its object reference;
	 *        not by its ID.
	 * @param r The {@link Runnable} instance to call.
	 * @param delayMillis The delay in milliseconds, relative to now, at which
	 *        the event is to be scheduled.
	 * @return <code>true</code> if the callback was successfully posted or
	 *         <code>false</code> otherwise.
	 */
	public boolean postOrCleanup(View view, Runnable r, int delayMillis) {
		
		if (view == null) {
			return false;
		}

		Handler h = view.getHandler();
		
		boolean postedOnView;
		if (h != null) {
			// The view's handler is null while the view is detached, so the activity's main-looper
			// handler below serves as the fallback.
			postedOnView = h.postDelayed(r, delayMillis);
		}
		else {
			postedOnView = false;
		}

		boolean postedOnActivityHandler;
		if (!postedOnView) {
			// Tried only when the view's handler was missing or refused the post, so a runnable is
			// never posted twice.
			postedOnActivityHandler = getHandler().postDelayed(r, delayMillis);
		}
		else {
			postedOnActivityHandler = false;
		}

		if (postedOnView || postedOnActivityHandler) {
			synchronized (callbacksByView) {
				// Entries whose runnable was collected are pruned before each new registration to
				// keep the map from growing.
				Iterator<WeakReference<Runnable>> allRunnables = callbacksByView.values().iterator();
				while (allRunnables.hasNext()) {
					if (allRunnables.next().get() == null) {
						allRunnables.remove();
					}
				}
				// A fresh WeakReference is created per call, and WeakReference does not override
				// equals, so each post gets its own key even for the same view.
				callbacksByView.put(new WeakReference<View>(view), new WeakReference<Runnable>(r));
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Shortcut for {@link #postOrCleanup(View, Runnable, int)} with the delay
	 * parameter set to 0.
	 * 
	 * @param view The {@link View} object that shall hold this
	 * {@link Runnable}'s callback. This view is unique by its object reference;
	 *        not by its ID.
	 * @param r The {@link Runnable} instance to call.
	 * @return <code>true</code> if the callback was successfully posted or
	 *         <code>false</code> otherwise.
	 */
	public boolean postOrCleanup(View view, Runnable r) {
		// Delay 0 runs the runnable on the next pass of the handler's queue, not inline.
		return postOrCleanup(view, r, 0);
	}

	/**
	 * Removes the {@link Runnable} callbacks registered for a given view from
	 * both the view and this instance's handler, and drops the view's entry
	 * from the registration map. Entries whose view has been garbage collected
	 * are dropped along the way.
	 * <p>
	 * The given view's children are processed recursively.
	 * 
	 * @param view The {@link View} object whose
	 * {@link Runnable}s are to be removed.
	 */
	public void cleanupPosts(View view) {
		synchronized (callbacksByView) {
			// Keys use identity equality, so the matching key must be found by scanning and
			// comparing referents.
			Iterator<WeakReference<View>> iterator = callbacksByView.keySet().iterator();
			while (iterator.hasNext()) {
				WeakReference<View> testRef = iterator.next();
				if (testRef != null) {
					
					// let the view be gc'ed if there's no existing reference.
					View safe = testRef.get();
					if (safe == null) {
						// Removing through the key-set iterator drops every runnable stored under
						// that collected view.
						iterator.remove();
						continue;
					}
					
					// Every matching key is cleared, since each post registers the view under its
					// own key.
					if (safe == view) {
						Collection<WeakReference<Runnable>> runnables = callbacksByView.get(testRef);
						for (WeakReference<Runnable> weakRunnable : runnables) {
							// Removal is attempted on both the view and the handler because the
							// post may have fallen back to either; a collected runnable yields
							// null.
							view.removeCallbacks(weakRunnable.get());
							getHandler().removeCallbacks(weakRunnable.get());
						}
						iterator.remove();
					}
					
				}
				else {
					// a null key stops the scan
					break;
				}
			}
			
			// Don't forget to clean up the child elements
			if (view instanceof ViewGroup) {
				// Children are processed while the lock is still held; the lock is reentrant, so
				// the recursive calls can take it again.
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					cleanupPosts(((ViewGroup)view).getChildAt(i));
				}
			}
		}
	}
	
	/**
	 * @return the {@link Handler} associated with this Activity; primarily
	 * used to create time delays that aren't localized to a view.
	 */
	public Handler getHandler() {
		return m_handler;
	}

	/**
	 * {@link PowerManager.WakeLock} object used to keep the screen on.
	 */
	private PowerManager.WakeLock wakeLock;
	private boolean wakeLockEnabled;

	/**
	 * Acquires or releases the wake lock, creating it on first use.
	 * 
	 * @param onOff <code>true</code> to turn on the wake lock and
	 *        <code>false</code> to turn it off
	 */
	public void setWakeLock(boolean onOff) {
		// Repeated calls with the same state return early, keeping acquire and release balanced.
		if (wakeLockEnabled == onOff) {
			return;
		}

		
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The lock is created once and reused on every later toggle; its tag includes
			// appname(), which subclasses may override.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Guide App (" + appname() + ")");
		}
		
		wakeLockEnabled = onOff;
		
		if (onOff) {
			wakeLock.acquire();
		}
		else {
			wakeLock.release();
		}
	}
	
	protected String appname() {
		return getPackageName();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Removes all registered pending callbacks from their views and the
	 * handler, then unbinds the activity's views.
	 */
	@Override
	protected void onDestroy() {
		// Pending callbacks are removed before the views are unbound, so none run against a
		// torn-down hierarchy.
		synchronized (callbacksByView) {
			Iterator<Map.Entry<WeakReference<View>, WeakReference<Runnable>>> iterator = callbacksByView.entries().iterator();
			while (iterator.hasNext()) {
				Map.Entry<WeakReference<View>, WeakReference<Runnable>> entry = iterator.next();
				View view = entry.getKey().get();
				Runnable runnable = entry.getValue().get();
				if (runnable != null) {
					if (view != null) {
						view.removeCallbacks(runnable);
					}
					getHandler().removeCallbacks(runnable);
				}
			}
			callbacksByView.clear();
		}
		
		// Unbind listeners and drawables from the view hierarchy.
		removeAllViewsFromActivity(this);

		super.onDestroy();
	}
	
	/**
	 * Removes all child views from the activity's content view, unbinds
	 * their listeners and drawables, and then requests a garbage collection.
	 */
	public static void removeAllViewsFromActivity(Activity activity) {
		// The content container is unbound, so its children are detached, but the container itself
		// stays attached to the window.
		ViewGroup contentView = (ViewGroup)activity.findViewById(android.R.id.content);
		
		unbindViewGroupReferences(contentView);
		System.gc();
	}

	private static void unbindViewGroupReferences(ViewGroup parent) {
		// iterate over all the views and remove references
		final int count = parent.getChildCount();
		// Children are copied first because removeAllViews empties the parent before they are
		// visited.
		final ArrayList<View> children = Lists.newArrayListWithCapacity(count);
		
		for (int i = 0; i < count; i++) {
			children.add(parent.getChildAt(i));
		}
		try {
			parent.removeAllViews();
		} catch (final Throwable t) {
			// ignore failures while removing the views
		}
		
		for (final View child : children) {
			unbindViewReferences(child);
			if (child instanceof ViewGroup) {
				unbindViewGroupReferences((ViewGroup) child);
			}
		}
	}

	/**
	 * The deprecated setter is isolated here so the suppression covers only this call.
	 */
	@SuppressWarnings("deprecation")
	private static void setImageViewBackground(ImageView iView, Drawable drawable) {
		iView.setBackgroundDrawable(drawable);
	}

	private static void unbindViewReferences(View view) {
		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}
		
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}

		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}

		try {
			view.setOnKeyListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}

		try {
			view.setOnLongClickListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}

		try {
			view.setOnClickListener(null);
		} catch (Throwable t) {
			// just swallow the throwable ...
		}

		// unbind any drawable references
		final Drawable background = view.getBackground();
		if (background != null) {
			// Clearing drawable callbacks stops drawables from holding references back to their
			// views.
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			final Drawable drawable = imageView.getDrawable();

			if (drawable != null) {
				drawable.setCallback(null);
			}

			imageView.setImageDrawable(null);
			setImageViewBackground(imageView, null);
		}
		if (view instanceof WebView) {
			final WebView webView = (WebView) view;
			webView.destroyDrawingCache();
			// WebViews are destroyed outright since they are detached and never reused after this
			// point.
			webView.destroy();
		}
	}

	public boolean isBlockingTouchEvents() {
		return block_touch_events;
	}

	public void setBlockTouchEvents(boolean block_touch_events) {
		this.block_touch_events = block_touch_events;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While blocking, every touch event is reported unhandled and never reaches any view.
		if (!block_touch_events) {
			return super.dispatchTouchEvent(event);
		}
		return false;
	}
}
