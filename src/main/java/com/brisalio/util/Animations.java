/*
 * Builds Android view animations with preset durations and interpolators, each wrapped in an
 * AnimationBuilder whose AnimationResultListener runs tasks queued to fire before, after or on
 * each repeat of the animation. Callers configure a builder with chained calls and then call
 * start(host). That call records the host, clears any animation already on it and starts the
 * animation on the main thread, or only fires its start and end callbacks when the run is skipped.
 * parallel merges builders into one AnimationSet whose listener forwards events to the children's
 * listeners. serial and sequence chain builders by starting each next one from the previous one's
 * end task. The visibility changes made by fades, slides and scales happen inside those tasks.
 */
package com.brisalio.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class Animations {
	
	// animation [min] durations
	private static final long DEFAULT_COLOR_TIME = 200;
	private static final long DEFAULT_SLIDE_TIME = 200;
	private static final long DEFAULT_ROTATION_TIME = 200;
	private static final long DEFAULT_SCALE_TIME = 200;
	/**
	 * All times are in milliseconds; the fade time is also the shortest length a parallel set can
	 * have.
	 */
	private static final long DEFAULT_FADE_TIME = 300;
	
	/**
	 * Task run by a builder's listener; host is null when it fires before any host was given to
	 * the builder, which is why the tasks here check it.
	 */
	public static interface AnimationEvent {
		
		void fired(Animation animation, View host);
		
	}
	
	/**
	 * Used by start to move work onto the main thread when start is called from another thread.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Fade from transparent to opaque that is skipped when the view already looks fully opaque,
	 * and that makes the view VISIBLE as it starts so a GONE or INVISIBLE view can appear.
	 */
	public static AnimationBuilder fadeIn() {
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		
		alpha.setInterpolator(new DecelerateInterpolator());
		alpha.setDuration(DEFAULT_FADE_TIME);
		
		return new AnimationBuilder(alpha).skipIf(new Predicate<View>() {

			@Override
			public boolean apply(View input) {
				
				// The fade runs (is not skipped) if any of these shows the view as hidden or
				// partly transparent: its visibility, its own alpha on API 11 and up where
				// getAlpha exists, or the alpha a running animation applies at this moment.
				if (input.getVisibility() != View.VISIBLE) {
					return false;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (input.getAlpha() < 1) {
						return false;
					}
				}
				Animation animation = input.getAnimation();
				if (null != animation) {					
					Transformation transform = new Transformation();
					// getTransformation returns false once that animation has finished, so a
					// finished animation's alpha is not consulted.
					if (animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transform)) {
						if (transform.getAlpha() < 1) {
							return false;
						}
					}
				}
				return true;
			}
			
		}).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
	}
	
	/**
	 * GONE makes the view stop taking layout space once faded.
	 */
	public static AnimationBuilder fadeOut() {
		return fadeOut(View.GONE);
	}
	
	/**
	 * Skipped when the view is already not VISIBLE or at zero alpha; finalVisibility is applied at
	 * the end unless it is negative or fillAfter is set, and with either of those the view's
	 * visibility is left unchanged.
	 */
	public static AnimationBuilder fadeOut(final int finalVisibility) {
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		
		alpha.setInterpolator((new DecelerateInterpolator()));
		alpha.setDuration(DEFAULT_FADE_TIME);
		
		return new AnimationBuilder(alpha).skipIf(new Predicate<View>() {

			@Override
			public boolean apply(View input) {
				
				if (input.getVisibility() != View.VISIBLE) {
					return true;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (input.getAlpha() == 0) {
						return true;
					}
				}
				Animation animation = input.getAnimation();
				if (null != animation) {					
					Transformation transform = new Transformation();
					if (animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transform)) {
						if (transform.getAlpha() == 0) {
							return true;
						}
					}
				}
				return false;
			}
			
		}).afterwards(new AnimationEvent() {

			@Override
			public void fired(Animation finished, View host) {
				if (null != host && finalVisibility >= 0 && !finished.getFillAfter()) {
					host.setVisibility(finalVisibility);
				}				
			}
			
		});
	}
	
	public static AnimationBuilder fade(boolean fadeIn) {
		if (fadeIn) {
			return fadeIn();
		} 
		return fadeOut();
	}
	
	/**
	 * Pivots on the view's centre from its current size; before layout the size is 0, so the pivot
	 * becomes its top-left corner.
	 */
	public static AnimationBuilder rotateTo(float degrees,
			View host) {
		return rotateTo(degrees, host.getWidth() / 2, host.getHeight() / 2);
	}
	
	public static AnimationBuilder rotateTo(float degrees, 
			float transX, float transY) {
		
		// Turns from 0 to degrees and keeps the final angle through fillAfter; rotateFrom instead
		// ends at 0, so it needs no fill.
		RotateAnimation rotation = new RotateAnimation(0, degrees, transX, transY);
		
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setDuration(DEFAULT_ROTATION_TIME);
		rotation.setFillAfter(true);
		
		return new AnimationBuilder(rotation);
	}
	
	public static AnimationBuilder rotateFrom(float degrees,
			View host) {
		return rotateFrom(degrees, host.getWidth() / 2, host.getHeight() / 2);
	}
	
	public static AnimationBuilder rotateFrom(float degrees,
			float transX, float transY) {
		RotateAnimation rotation = new RotateAnimation(degrees, 0, transX, transY);
		
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setDuration(DEFAULT_ROTATION_TIME);
		
		return new AnimationBuilder(rotation);
	}
	
	public static AnimationBuilder lightTo(
			int startRGB,
			int startAlpha) {
		
		LightingColorAnimation animation = new LightingColorAnimation(-1, startRGB, 
				0xFF000000, startAlpha);		
		
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(DEFAULT_COLOR_TIME);
		
		return new AnimationBuilder(animation);
	}
	
	/**
	 * Passes the same two pairs of values as lightTo in swapped positions, with the opposite
	 * interpolator, to run the same change the other way.
	 */
	public static AnimationBuilder lightFrom (
			int endRGB,
			int endAlpha
			) {
		
		LightingColorAnimation animation = new LightingColorAnimation(
				endRGB, -1,
				endAlpha, 0xFF000000);
		
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(DEFAULT_COLOR_TIME);
		
		return new AnimationBuilder(animation);
		
	}
	
	/**
	 * Deltas are pixel offsets from the view's laid-out position; the view is made VISIBLE at the
	 * start and ends at its own position.
	 */
	public static AnimationBuilder slideFrom(int fromXDelta, int fromYDelta) {
	
		TranslateAnimation animation = new TranslateAnimation(fromXDelta, 0, fromYDelta, 0);
				
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(DEFAULT_SLIDE_TIME);
		
		return new AnimationBuilder(animation).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
	}
	
	public static AnimationBuilder slideTo(int toXDelta, int toYDelta) {
		return slideTo(View.GONE, toXDelta, toYDelta);
	}
	
	/**
	 * Moves the view away by the deltas; with a negative finalVisibility and no fillAfter it shows
	 * again at its original position once done.
	 */
	public static AnimationBuilder slideTo(final int finalVisibility, 
			int toXDelta, int toYDelta) {
		
		TranslateAnimation translation = new TranslateAnimation(0, toXDelta, 0, toYDelta);
		
		translation.setInterpolator(new DecelerateInterpolator());
		translation.setDuration(DEFAULT_SLIDE_TIME);
		
		return new AnimationBuilder(translation).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		}).afterwards(new AnimationEvent() {

			@Override
			public void fired(Animation finished, View host) {
				if (null != host && finalVisibility >= 0 && !finished.getFillAfter()) {
					host.setVisibility(finalVisibility);
				}				
			}
			
		});
	}
	
	public static AnimationBuilder fadeFrom(float fromAlpha) {
		
		AlphaAnimation alpha = new AlphaAnimation(fromAlpha, 1);
		
		alpha.setInterpolator(new AccelerateInterpolator());
		alpha.setDuration(DEFAULT_FADE_TIME);
		
		return new AnimationBuilder(alpha).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		});
		
	}
	
	/**
	 * Makes the view VISIBLE but sets no end visibility; unless fillAfter is set, the view shows
	 * at full alpha once the fade ends.
	 */
	public static AnimationBuilder fadeTo(float toAlpha) {
		
		AlphaAnimation alpha = new AlphaAnimation(1, toAlpha);
		
		alpha.setInterpolator(new DecelerateInterpolator());
		alpha.setDuration(DEFAULT_FADE_TIME);
		
		return new AnimationBuilder(alpha).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		});
	}	
	
	public static AnimationBuilder scaleFrom(float startingScale,
			View host) {
		return scaleFrom(startingScale, 
				host.getWidth() / 2, 
				host.getHeight() / 2);
	}
	
	/**
	 * Goes from fromScale to natural size around a pivot given in pixels from the view's top-left
	 * corner.
	 */
	public static AnimationBuilder scaleFrom(
			float fromScale,
			float xOrigin,
			float yOrigin) {
		
		ScaleAnimation animation = new ScaleAnimation(fromScale, 1,
				fromScale, 1,
				xOrigin,
				yOrigin);
		
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(DEFAULT_SCALE_TIME);
		
		return new AnimationBuilder(animation).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		});
	}
	
	public static AnimationBuilder scaleTo(float toScale,
			View host) {
		return scaleTo(toScale, 
				host.getWidth() / 2, 
				host.getHeight() / 2);
	}
	
	public static AnimationBuilder scaleTo(
			float toScale, 
			float xOrigin, 
			float yOrigin) {
		return scaleTo(View.GONE, toScale, xOrigin, yOrigin);
	}
	
	/**
	 * Shrinks or grows to toScale, then applies finalVisibility under the same rules as fadeOut;
	 * the shorter overloads pass GONE.
	 */
	public static AnimationBuilder scaleTo(
			final int finalVisibility,
			float toScale,
			float xOrigin,
			float yOrigin) {
		
		ScaleAnimation animation = new ScaleAnimation(1, toScale,
				1, toScale,
				xOrigin, 
				yOrigin);
		
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(DEFAULT_SCALE_TIME);
		
		return new AnimationBuilder(animation).before(new AnimationEvent() {

			@Override
			public void fired(Animation animation, View host) {
				if (null != host) {
					host.setVisibility(View.VISIBLE);
				}
			}
			
		}).afterwards(new AnimationEvent() {

			@Override
			public void fired(Animation finished, View host) {
				if (null != host && finalVisibility >= 0 && !finished.getFillAfter()) {
					host.setVisibility(finalVisibility);
				}				
			}
			
		});
	}
	
	/**
	 * Puts every child animation in one AnimationSet and gathers each child builder's listener, so
	 * the returned builder's listener forwards the host and every start, end and repeat event to
	 * them; the children's own before and afterwards tasks thus fire with the set's events. The
	 * set keeps its end state if any child does.
	 */
	private static AnimationBuilder parallel(
			boolean shareInterpolator, 
			AnimationBuilder... animations) {
		
		List<AnimationBuilder.AnimationResultListener> listeners = Lists.newArrayListWithCapacity(
				animations.length);
		
		AnimationSet set = new AnimationSet(shareInterpolator);
		
		// maxEnd starts at the fade time, so children of 200 ms each give 300, while a child with
		// a 150 ms offset and a 200 ms duration gives 350.
		long maxEnd = DEFAULT_FADE_TIME;
		for (AnimationBuilder ab : animations) {
			
			Animation child = ab.animation();
			set.addAnimation(child);
			if (child.getFillAfter()) {
				set.setFillAfter(true);
			}
			
			maxEnd = Math.max(maxEnd, child.getStartOffset() + child.getDuration());
			
			listeners.add(ab.listener);
		}
		
		if (shareInterpolator) {
			// With sharing, the first child's interpolator drives the whole set, so at least one
			// animation must be given or get(0) fails.
			set.setInterpolator(set.getAnimations().get(0).getInterpolator());
		} 
		
		// An extra child that changes nothing but lasts maxEnd keeps the set running at least that
		// long.
		set.addAnimation(delay(maxEnd));
		
		AnimationBuilder result = new AnimationBuilder(set);
		result.listener.addParallelListeners(listeners);
		return result;
	}
	
	/**
	 * Same merging for plain animations, but with no listeners to forward, and the set's own
	 * duration is set to maxEnd instead of adding a delay child.
	 */
	private static AnimationBuilder parallel(
			boolean shareInterpolator,
			Animation... animations) {
		
		AnimationSet set = new AnimationSet(shareInterpolator);
		long maxEnd = DEFAULT_FADE_TIME;
		for (Animation child : animations) {
			
			set.addAnimation(child);
			
			if (child.getFillAfter()) {
				set.setFillAfter(true);
			}
			
			maxEnd = Math.max(maxEnd, child.getStartOffset() + child.getDuration());
		}
		
		if (shareInterpolator) {
			set.setInterpolator(set.getAnimations().get(0).getInterpolator());
		}
		
		set.setDuration(maxEnd);
				
		return new AnimationBuilder(set);
	}
	
	public static AnimationBuilder parallel(AnimationBuilder... animations) {
		return parallel(false, animations);
	}
	
	public static AnimationBuilder parallel(Animation... animations) {
		return parallel(false, animations);
	}
	
	public static AnimationBuilder parallelShared(AnimationBuilder... animations) {
		return parallel(true, animations);
	}
	
	public static AnimationBuilder parallelShared(Animation... animations) {
		return parallel(true, animations);
	}
	
	/**
	 * Chains the animations so that each one starts when the previous one ends. It returns a
	 * builder that starts the series and ends after the last animation, or null when none are given.
	 */
	public static AnimationBuilder serial(
			Animation... animations) {
		
		AnimationBuilder[] builders = new AnimationBuilder[animations.length];
		for (int i = 0; i < animations.length; i++) {
			// A new builder replaces any listener the animation already had, since an Android
			// Animation holds only one.
			builders[i] = new AnimationBuilder(animations[i]);
		}
		return animations.length == 0 ? null : serial(builders);
	}
	
	public static AnimationBuilder serial(
			AnimationBuilder... animations) {
		
		// Needs at least one builder, since element 0 is read before any check.
		final AnimationBuilder firstAnimationBuilder = animations[0];
		final AnimationBuilder animationSetBuilder = new AnimationBuilder(
				new AlphaAnimation(1, 1)) {// placeholder animation; only its builder's listener
											// is used to report the start and end of the series
			
			@Override
			public boolean start(View host) {
				// start is overridden to fire the placeholder's start tasks with the first
				// animation and then start the first builder; skipIf, durations and similar
				// settings on the returned builder touch only the placeholder and have no effect
				// on the chain.
				getListener().setHost(host);
				getListener().onAnimationStart(firstAnimationBuilder.animation());
				return firstAnimationBuilder.start(host);
			}
			
		};
		
		AnimationBuilder previous = null;
		for (int i = 0; i < animations.length; i++) {
			
			final AnimationBuilder animationBuilder = animations[i];
			
			// Each builder after the first is started from its predecessor's end task, on the host
			// the predecessor ran on.
			if (null != previous) {
				previous.afterwards(new AnimationEvent() {
					
					@Override
					public void fired(Animation animation, View host) {
						animationBuilder.start(host);
					}
				});
			}
			
			if (i == animations.length - 1) { // last
								
				// The last end reports the end of the series through the placeholder's listener,
				// passing the last animation; a skipped builder still fires its end, so the chain
				// goes on past it.
				animationBuilder.afterwards(new AnimationEvent() {
					
					@Override
					public void fired(Animation animation, View host) {
						animationSetBuilder.getListener().onAnimationEnd(animation);
					}
				});
					
			}
			
			previous = animationBuilder;
			
		}
		
		return animationSetBuilder;
		
	}
	
	/**
	 * An animation with no transformation that only takes time, used by parallel as a spacer.
	 */
	public static Animation delay(final long millis) {
		return new Animation() {{
			setDuration(millis);
		}};
	}
	
	/**
	 * Wraps one Animation and owns its listener; each call changes that same animation and returns
	 * this, except sequence, which returns the next builder.
	 */
	public static class AnimationBuilder {
		
		private final Animation animation;
		private final AnimationResultListener listener = new AnimationResultListener();
		private View host;
		/**
		 * Interpolator resource applied at start, where the host's Context is available; 0 means
		 * none.
		 */
		private int interpolatorResID;
		/**
		 * Any true predicate skips the run, so their order is irrelevant; adding the same
		 * predicate object twice keeps one copy.
		 */
		private final Set<Predicate<View>> skipIfPredicates = Sets.newHashSet();
		
		public AnimationBuilder(Animation animation) {
			this.animation = animation;
			// Android keeps one listener per animation, so a second builder for the same animation
			// takes over its events.
			animation.setAnimationListener(listener);
		}
		
		public AnimationBuilder(Animation animation, View host) {
			this.host = host;
			this.animation = animation;
			// setHost rejects null, so this constructor needs a real view.
			animation.setAnimationListener(listener.setHost(host));
		}
		
		public AnimationBuilder skipIf(Predicate<View> predicate) {
			skipIfPredicates.add(predicate);
			return this;
		}
		
		public AnimationBuilder noSkip() {
			skipIfPredicates.clear();
			return this;
		}
		
		public Animation animation() {
			return animation;
		}
		
		protected AnimationResultListener getListener() {
			return listener;
		}
		
		public AnimationBuilder fillAfter() {
			return fillAfter(true);
		}
		
		public AnimationBuilder fillAfter(boolean fill) {
			animation().setFillAfter(fill);
			return this;
		}
		
		public AnimationBuilder durationMillis(long millis) {
			animation.setDuration(millis);
			return this;
		}
		
		public AnimationBuilder durationMillis(long millis, Interpolator interpolator) {
			animation.setDuration(millis);
			animation.setInterpolator(interpolator);
			// Clearing the resource ID keeps start from overwriting the interpolator given here.
			interpolatorResID = 0;
			return this;
		}
		
		public AnimationBuilder durationMillis(long millis, int interpolatorResID) {
			animation.setDuration(millis);
			// The resource is resolved at start and replaces any interpolator set earlier.
			this.interpolatorResID = interpolatorResID;
			return this;
		}
		
		public AnimationBuilder durationInstant() {
			// With no fillAfter, a zero duration makes start skip the run and only fire the start
			// and end callbacks.
			return durationMillis(0);
		}
		
		public AnimationBuilder repeatInfinitely() {
			return repeat(Animation.INFINITE);
		}
		
		public AnimationBuilder repeatInfinitely(int mode) {
			return repeat(Animation.INFINITE, mode);
		}
		
		public AnimationBuilder repeat(int count) {
			return repeat(count, Animation.RESTART);
		}
		
		public AnimationBuilder repeat(int count, int mode) {
			animation().setRepeatCount(count);
			animation().setRepeatMode(mode);
			return this;
		}
		
		/**
		 * If the animation has already started, the task runs at once with the current host, which
		 * is null if start was never called; otherwise it is queued and runs on every later start.
		 */
		public AnimationBuilder before(AnimationEvent task) {
			if (animation().hasStarted()) {
				task.fired(animation(), host);
			} else {
				listener.onStartTasks.add(task);
			}
			return this;
		}
		
		/**
		 * Runs at once if the animation has ended, else it is queued and runs on every end, in the
		 * order tasks were added.
		 */
		public AnimationBuilder afterwards(AnimationEvent task) {
			if (animation().hasEnded()) {
				task.fired(animation(), host);
			} else {
				listener.onEndTasks.add(task);
			}
			return this;
		}
		
		/**
		 * Repeat tasks are only queued; unlike before and afterwards they never fire at once.
		 */
		public AnimationBuilder each(AnimationEvent task) {
			listener.onRepeatTasks.add(task);
			return this;
		}

		public boolean start(final View host) {
			
			this.host = host;
			this.listener.setHost(host);

			// Drops any animation already on the view, so the new one replaces it.
			host.clearAnimation();
			
			final Animation animation = animation();
			
			if (interpolatorResID != 0) {
				animation.setInterpolator(host.getContext(), interpolatorResID);
			}
			// A zero-length animation with fillAfter still runs, so its end state is applied and
			// kept.
			if ((animation.getDuration() == 0l && !animation.getFillAfter())
					|| shouldSkipStart()) {// don't run the animation, just fire its start and end
				
				// On the main thread this runs right away, so start and end tasks have finished
				// before start returns false.
				post(new Runnable() {
					
					@Override
					public void run() {
						listener.onAnimationStart(animation);
						listener.onAnimationEnd(animation);
					}
				});
				
				return false;
			}
			
			// On the main thread the animation starts before start returns; from other threads it
			// starts later through the handler.
			post(new Runnable() {
				
				@Override
				public void run() {
					host.startAnimation(animation);
				}
			});
			
			return true;
		}
		
		private void post(Runnable runnable) {
			// myLooper is null on a thread without a looper, which also counts as off the main
			// thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				runnable.run();
			} else {
				handler.post(runnable);
			}
		}
		
		private boolean shouldSkipStart() {
			
			if (host.isInEditMode()) {// don't mess with animations in previews
				return true;
			}
			
			for (Predicate<View> predicate : skipIfPredicates) {
				if (predicate.apply(host)) {
					return true;
				}
			}
			
			return false;
		}
		
		public AnimationBuilder sequence(Animation nextAnimation) {
			return sequence(new AnimationBuilder(nextAnimation));
		}
		
		/**
		 * Each time this animation ends, nextAnimation is started on the same host; returning it
		 * makes further chained calls configure the next builder, not this one.
		 */
		public AnimationBuilder sequence(final AnimationBuilder nextAnimation) {
			
			this.afterwards(new AnimationEvent() {
								
				@Override
				public void fired(Animation animation, View host) {
					nextAnimation.start(host);
				}
			});
			
			return nextAnimation;
		}
		
		/**
		 * Fans animation events out to queued tasks and to the listeners of builders merged by
		 * parallel; the host must be set by start or the two-argument constructor before an end
		 * event arrives, since onAnimationEnd reads it.
		 */
		@SuppressWarnings("unused")
		public static class AnimationResultListener implements Animation.AnimationListener {
			
			private View host;
			
			private final List<AnimationEvent> onStartTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onEndTasks = Lists.newLinkedList();
			private final List<AnimationEvent> onRepeatTasks = Lists.newLinkedList();
			private final List<AnimationResultListener> parallelListeners = Lists.newLinkedList();
			
			protected AnimationResultListener setHost(View view) {
				
				Preconditions.checkNotNull(view);
				this.host = view;
				
				// Forwarded listeners get the same host, down through nested parallel sets.
				for (AnimationResultListener parallel : parallelListeners) {
					parallel.setHost(view);
				}
				return this;
			}

			/**
			 * For a set, onAnimationStart is re-entered for each child, so this listener's start
			 * tasks and forwarded listeners fire once per child and then once more for the set
			 * itself.
			 */
			private void setAnimationHost(Animation animation) {
				
				if (animation instanceof HostAnimation) {
					((HostAnimation) animation).setHost(host);
				}
				
				if (animation instanceof AnimationSet) {
					
					AnimationSet set = ((AnimationSet)animation);
					for (Animation child : set.getAnimations()) {
						onAnimationStart(child);
					}
				}
			}
			
			@Override
			public void onAnimationStart(Animation animation) {

				setAnimationHost(animation);

				for (AnimationEvent event : onStartTasks) {
					event.fired(animation, host);
				}
				
				for (Animation.AnimationListener listener : parallelListeners) {
					listener.onAnimationStart(animation);
				}
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				for (AnimationEvent event : onEndTasks) {
					event.fired(animation, host);
				}
				
				for (Animation.AnimationListener listener : parallelListeners) {
					listener.onAnimationEnd(animation);
				}
				
				// Checking that the view still holds this animation matters in chains: an end task
				// may already have started the next animation on the same view, and that one must
				// not be cleared.
				if (!animation.getFillAfter() && host.getAnimation() == animation) {
					host.clearAnimation();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
				for (AnimationEvent event : onRepeatTasks) {
					event.fired(animation, host);
				}
				
				for (Animation.AnimationListener listener : parallelListeners) {
					listener.onAnimationRepeat(animation);
				}
				
			}
			
			/**
			 * Listeners added here get the host from setHost and every event, with the set or one
			 * of its children as argument.
			 */
			public void addParallelListeners(
					Collection<? extends AnimationResultListener> listeners) {
				parallelListeners.addAll(listeners);
			}			
		}
	}
	
}
