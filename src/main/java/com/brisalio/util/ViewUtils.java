package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Miscellaneous utilities for working with views.
 *
 */
public abstract class ViewUtils
{
	private static final Pattern resourceNamePrefix = Pattern.compile("^[^:/]*:?id/");

	// Keyed by view ID.
	private static final Multimap<Integer, WeakReference<Pair<Object, ViewOperator>>> activeOperators = HashMultimap.create();

	/**
	 * Returns a {@link ViewOperator} for the target view.
	 * @param view to wrap. May be null.
	 * @return ViewOperator for the view.
	 */
	public static ViewOperator viewop(@Nullable View view)
	{
		return ViewOperator.of(view, getViewName(view));
	}

	/**
	 * Returns a {@link ViewOperator} for an inner view of the container View.
	 * <p/>
	 * If you pass a null container, the returned operator wraps a null view that is
	 * named after the view ID.
	 * <p/>
	 * @param container to search for the view. May be null.
	 * @param viewId to search for.
	 * @return a {@link ViewOperator} for the inner view.
	 */
	public static ViewOperator viewop(@Nullable View container, int viewId)
	{
		// Operators are cached per (container, viewId). A repeated call returns the operator built
		// the first time, which wraps whatever findViewById returned then, even if that was null.
		ViewOperator activeViewOperator = null;
		// A null container produces a fresh operator on every call. It is never looked up in the
		// cache or added to it.
		if (container == null)
		{
			// No need to check for active ViewOperators for null containers.
			return ViewOperator.of(null, getViewName((Context) null, viewId));
		}
		else if (!container.isInEditMode())
		{
			activeViewOperator = findActiveOperator(container, viewId);
		}
		if (activeViewOperator != null)
		{
			return activeViewOperator;
		}

        // findViewById may return null; the operator then wraps a null view but is still cached
        // under this container and id.
        ViewOperator newViewOperator = ViewOperator.of(container.findViewById(viewId), getViewName(container, viewId));
        // Registration requires the main thread and throws IllegalStateException otherwise.
        addActiveOperator(container, viewId, newViewOperator);
		return newViewOperator;
	}

	/**
	 * Returns a {@link ViewOperator} for an subview of the Activity. (A convenience method. See
	 * {@link #viewop(android.view.View, int)} for more.)
	 *
	 * @param container to search for the view. May be null.
	 * @param viewId to search for.
	 * @return a {@link ViewOperator} for the inner view.
	 */
	public static ViewOperator viewop(@Nullable Activity container, int viewId)
	{
		// A null activity is never cached, which mirrors the View overload.
		if (container == null)
		{
			return ViewOperator.of(null, getViewName((Context) null, viewId));
		}

		// Activities and views share one cache. Entries are matched by identity with the
		// container, so an Activity and its content view get separate operators.
		ViewOperator activeViewOperator = findActiveOperator(container, viewId);
		if (activeViewOperator != null)
		{
			return activeViewOperator;
		}

        ViewOperator newViewOperator = ViewOperator.of(container.findViewById(viewId), getViewName(container, viewId));
        addActiveOperator(container, viewId, newViewOperator);
		return newViewOperator;
	}

	/**
	 * Similar to {@link #viewop(android.view.View, int)},
	 * this overload searches recursively using a list of nested view IDs. (For example, Path: LinearLayout / LinearLayout / TextView).
	 * See {@link #getViewPathIn} for automatically constructing path lists.
	 *
	 * @param container to search for the view. If null, always returns a ViewOperator for a null view.
	 * @param idPath list of view IDs to search for nested views.
	 * @return ViewOperator for the view at the end of the path.
	 */
	public static ViewOperator viewop(@Nullable View container, List<Integer> idPath)
	{
		// The debug name starts with the container name and gets one "::name" segment per path id
		// from resolveViewPath, even for steps that failed to resolve.
		StringBuilder viewPath = new StringBuilder(getViewName(container));
		return ViewOperator.of(resolveViewPath(container, idPath, viewPath), viewPath.toString());
	}

	/**
	 * Similar to {@link #viewop(android.view.View, java.util.List)}, but for view hierarchies rooted in an Activity's
	 * content ViewGroup.
	 *
	 * @param activity with content matching the path.
	 * @param idPath path to search for.
	 * @return ViewOperator for the view at the end of the path.
	 */
	public static ViewOperator viewop(@Nullable Activity activity, List<Integer> idPath)
	{
		// The path search starts at android.R.id.content, so ids outside the content frame (such
		// as the action bar) cannot be reached.
		StringBuilder viewPath = new StringBuilder((activity == null ? "<null>" : activity.getClass().getSimpleName()));
		return ViewOperator.of(resolveViewPath((activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content)), idPath, viewPath),
		                       viewPath.toString());
	}

	/**
	 * Returns a description of the view state with a recursive set of parents.
	 * @param view to describe. May be null.
	 * @return String of the current view and its parent hierarchy.
	 */
	public static String getViewPathName(@Nullable View view)
	{
		if (view == null)
		{
			return "<null>";
		}

		// Built from the leaf upward by inserting at the front, so the result reads root first,
		// for example "@content(...)::@title(!shown, tag=x)".
		StringBuilder viewPathNameBuilder = new StringBuilder();
		final List<String> modes = Lists.newLinkedList();
		while (view != null)
		{
			if (viewPathNameBuilder.length() > 0)
			{
				viewPathNameBuilder.insert(0, "::");
			}
			// The list is reused for each ancestor, so it must be cleared before collecting that
			// ancestor's flags.
			modes.clear();
			// Each version check guards a View method that does not exist below that API level. On
			// older devices the flag is silently omitted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (!view.isLaidOut())) { modes.add("!laidOut"); }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (!view.isAttachedToWindow())) { modes.add("!attached"); }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (view.isDirty())) { modes.add("dirty"); }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (view.isInLayout())) { modes.add("inLayout"); }
			if (view.isLayoutRequested()) { modes.add("layoutRequested"); }
			if (!view.isShown()) { modes.add("!shown"); }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (view.getAlpha() != 1.0f)) { modes.add("alpha=" + view.getAlpha()); }
			if (view.getTag() != null) { modes.add("tag=" + view.getTag()); }
			if (view.getContentDescription() != null) { modes.add("desc=" + view.getContentDescription()); }
			viewPathNameBuilder.insert(0, StringUtils.strf("%s(%s)", getViewName(view), Joiner.on(", ").join(modes)));

			// The walk stops when the parent is not a View, such as the window's root, and the top
			// node is still included.
			if (view.getParent() instanceof View)
			{
				view = (View) view.getParent();
			}
			else
			{
				view = null;
			}
		}
		return viewPathNameBuilder.toString();
	}

	/**
	 * Gets the name of a view for debugging purposes.
	 * @param view to retrieve the name for.
	 * @return the name or ID for the view.
	 */
	public static String getViewName(@Nullable View view)
	{
		if (view == null)
		{
			return "<null>";
		}
		// Both 0 and NO_ID (-1) mean the view has no usable id, so the class name stands in.
		if (view.getId() == 0 || view.getId() == View.NO_ID)
		{
			return view.getClass().getSimpleName();
		}
		try
		{
			// getResourceName throws for ids created at runtime (for example by
			// View.generateViewId), which the catch below handles.
			return resourceNamePrefix.matcher(view.getResources().getResourceName(view.getId())).replaceFirst("@");
		}
		catch (Resources.NotFoundException e)
		{
			// Hex fallback, for example "TextView=#7f0a0012".
			return StringUtils.strf("%s=#%x", view.getClass().getSimpleName(), view.getId());
		}
	}

	/**
	 * Gets the name of a view for debugging purposes.
	 * @param context of the target view. May be null for a generic name.
	 * @param viewId for the target view.
	 * @return the name or fallback ID for the view.
	 */
	public static String getViewName(@Nullable Context context, int viewId)
	{
		if (context == null)
		{
			// With no context the id cannot be named, so only the hex id is returned, for example
			// "#7f0a0012".
			return StringUtils.strf("#%x", viewId);
		}
		if (viewId == 0 || viewId == View.NO_ID)
		{
			return StringUtils.strf("[%s]#%x", context.getClass().getSimpleName(), viewId);
		}
		try
		{
			return resourceNamePrefix.matcher(context.getResources().getResourceName(viewId)).replaceFirst("@");
		}
		catch (Resources.NotFoundException e)
		{
			return StringUtils.strf("[%s]#%x", context.getClass().getSimpleName(), viewId);
		}
	}

	/**
	 * Gets the name of a view (and an apparent inner view) for debugging purposes.
	 * @param container to search for the view within.
	 * @param viewId for the target view.
	 * @return the name or fallback ID for the container and view.
	 */
	public static String getViewName(@Nullable View container, int viewId)
	{
		if (container == null)
		{
			return getViewName((Context) null, viewId);
		}
		View view = container.findViewById(viewId);
		if (view != null)
		{
			return StringUtils.strf("%s::%s", getViewName(container), getViewName(view));
		}
		else
		{
			// ":!:" marks an id that was not found inside the container, as opposed to "::" for a
			// found view.
			return StringUtils.strf("%s:!:%s", getViewName(container), getViewName(container.getContext(), viewId));
		}
	}

	/**
	 * Returns a list of view ids needed to resolve a target view.
	 * Useful in enumeration operations where the target view changes but the path does not.
	 *
	 * @param target view to search for (in the rootBaseViewComponent).
	 * @param rootBaseViewComponent containing the target view.
	 *
	 * @return A list of view IDs leading to the view. Empty list if no path.
	 */
	public static List<Integer> getViewPathIn(@Nullable View target, @Nullable Activity rootBaseViewComponent)
	{
		return getViewPathIn(target, (rootBaseViewComponent == null ? null : (ViewGroup) rootBaseViewComponent.findViewById(android.R.id.content)));
	}

	/**
	 * Returns a list of view ids needed to resolve a target view.
	 * Useful in enumeration operations where the target view changes but the path does not.
	 *
	 * @param target view to search for (in the rootView).
	 * @param rootView containing the target view.
	 * @return A list of view IDs leading to the view. Empty list if no path.
	 */
	public static List<Integer> getViewPathIn(@Nullable View target, @Nullable View rootView)
	{
		// A target without an id returns an empty path, because the final findViewById step could
		// not select it.
		if ((rootView == null) || (target == null) || (target.getId() == View.NO_ID))
		{
			return Lists.newLinkedList();
		}
		LinkedList<Integer> idPath = Lists.newLinkedList();
		View currentView = target;
		// The loop climbs until it reaches rootView or runs out of View parents. Ancestors without
		// ids are skipped, since findViewById searches the whole subtree and does not need them.
		// rootView's own id is never added.
		while ((currentView != rootView) && (currentView.getParent() instanceof View))
		{
			if (currentView.getId() != View.NO_ID)
			{
				idPath.addFirst(currentView.getId());
			}
			currentView = (View) currentView.getParent();
		}

		// Doublecheck that the path resolves before returning it...
		StringBuilder viewPathDebug = new StringBuilder(getViewName(rootView));
		// findViewById returns the first depth-first match, so duplicate ids, or a target that is
		// not under rootView, can make the path lead elsewhere. In that case an empty list is
		// returned rather than a path that points to the wrong view.
		if (target != resolveViewPath(rootView, idPath, viewPathDebug))
		{
			Log.w("ViewOperator", StringUtils.strf("Path to view doesn't resolve; presumably, there are duplicate view id's in the hierarchy: " + viewPathDebug));
			return Lists.newLinkedList();
		}

		return idPath;
	}

	/**
	 * Like {@link #resolveViewPath(android.view.View, java.util.List, StringBuilder)}, except using
	 * an activity's "android.R.id.content" group.
	 */
	@Nullable
	public static View resolveViewPath(@Nullable Activity activity, List<Integer> idPath, @Nullable StringBuilder viewPathDebug)
	{
		return resolveViewPath((activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null), idPath, viewPathDebug);
	}

	/**
	 * Resolve a path (list of view IDs) to a view.
	 *
	 * @param container view to search within. May be null, in which case null is returned.
	 * @param idPath list of view IDs to search for in the container's hierarchy. An empty path returns null.
	 * @param viewPathDebug string to append view names to (for debugging). May be null.
	 *
	 * @return view reference, or null if the path could not be resolved.
	 */
	@Nullable
	public static View resolveViewPath(@Nullable View container, List<Integer> idPath, @Nullable StringBuilder viewPathDebug)
	{
		View currentView = null;

		// An empty path yields null rather than the container itself. Callers cannot use [] to
		// mean "the root".
		if (idPath.isEmpty())
		{
			return null;
		}

		currentView = container;
		for (int viewId : idPath)
		{
			if (viewPathDebug != null)
			{
				// Names are resolved against the container's context, not the current view's, and
				// they are appended for every id even after resolution has failed.
				viewPathDebug.append("::").append(getViewName((container == null ? null : container.getContext()), viewId));
			}
			// Once a step fails, currentView stays null for the rest of the loop. Later ids are
			// only recorded in the debug string.
			if (currentView != null)
			{
				// Each step searches the current view and its whole subtree, so intermediate ids
				// do not need to be direct children.
				currentView = currentView.findViewById(viewId);
			}
		}
		return currentView;
	}

	@Nullable
	private static ViewOperator findActiveOperator(@Nullable Object container, int viewId)
	{
		// Cache access is restricted to the main thread. The lock additionally guards the shared
		// multimap during iteration and removal.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			synchronized(activeOperators)
			{
				// The map holds only weak references to (container, operator) pairs, so an entry
				// can disappear between calls. Callers must be ready to build a new operator.
				for (Iterator<WeakReference<Pair<Object, ViewOperator>>> operators = activeOperators.get(viewId).iterator(); operators.hasNext(); )
				{
					WeakReference<Pair<Object, ViewOperator>> current = operators.next();
					Pair<Object, ViewOperator> currentOperator = current.get();
					if (currentOperator == null)
					{
						// Cleared entries are removed lazily, only when their id is looked up
						// again.
						operators.remove();
						continue;
					}
					else if (currentOperator.first == container)
					{
						return currentOperator.second;
					}
				}
			}
		}
		else
		{
			throw new IllegalStateException("Must be on the main thread.");
		}
		return null;
	}

	private static void addActiveOperator(@Nullable Object container, int viewId, ViewOperator operator)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			synchronized(activeOperators)
			{
				// A new pair is added without checking for an existing one; callers look the key
				// up first.
				activeOperators.put(viewId, new WeakReference<>(new Pair<>(container, operator)));
			}
		}
		else
		{
			throw new IllegalStateException("Must be on the main thread.");
		}
	}

	/**
	 * A debug helper to print all child views recursively.
	 *
	 * @param currentView from which all child views are printed.
	 */
	public static void printChildHierarchy(final View currentView)
	{
		printChildHierarchy(currentView, 0, true, false);
	}

	private static void printChildHierarchy(final View currentView, int indent, boolean isRoot, boolean isLast)
	{
		// Tree glyphs: "/" is a root with children, "[" a childless root, "\" the last leaf of its
		// parent, and "|" everything else.
		final String activePrefix = (isRoot ? (currentView instanceof ViewGroup && ((ViewGroup) currentView).getChildCount() > 0 ? "/" : "[") : (isLast && (!(currentView instanceof ViewGroup) || ((ViewGroup) currentView).getChildCount() <= 0) ? "\\" : "|"));
		StringBuilder prefix = new StringBuilder();
		for (int ii = 0; ii < indent; ii++)
		{
			prefix.append("  ");
		}
		Log.d("ViewUtils", StringUtils.strf("%s %s%s - %s %s", activePrefix, prefix, getViewName(currentView), currentView.getContentDescription(), currentView.toString()));
		if (currentView instanceof ViewGroup)
		{
			for (int ii = 0; ii < ((ViewGroup) currentView).getChildCount(); ii++)
			{
				// The last-child flag only changes the glyph when that child is itself a leaf.
				printChildHierarchy(((ViewGroup) currentView).getChildAt(ii), indent + 1, false, ii == ((ViewGroup) currentView).getChildCount() - 1);
			}
		}
	}

	/**
	 * A debug helper to print all parental views recursively.
	 * @param currentView from which all parental views are printed, to the root of the hierarchy.
	 */
	public static void printParentHierarchy(final View currentView)
	{
		printParentHierarchy(currentView, 0, true);
	}

	private static void printParentHierarchy(final View currentView, int indent, boolean isRoot)
	{
		// Glyphs: "/" starts a chain with parents, "[" a lone view, and "\" the topmost View
		// ancestor.
		final String activePrefix = (isRoot ? (currentView.getParent() instanceof View ? "/" : "[") : (!(currentView.getParent() instanceof View) ? "\\" : "|"));
		StringBuilder prefix = new StringBuilder();
		for (int ii = 0; ii < indent; ii++)
		{
			prefix.append("  ");
		}
		Log.d("ViewUtils", StringUtils.strf("%s %s%s - %s %s", activePrefix, prefix, getViewName(currentView), currentView.getContentDescription(), currentView.toString()));
		if (currentView.getParent() instanceof View)
		{
			printParentHierarchy((View) currentView.getParent(), indent + 1, false);
		}
	}

	/**
	 * Writes to the debug console if a view's tag starts with "debug".
	 *
	 * @param target view to check.
	 * @param message to print if the view's tag is debug.
	 * @param args to format the message.
	 */
	public static void printIfDebugTag(View target, String message, Object ... args)
	{
		// Only String tags are checked. A tag such as "debugList" also matches because this is a
		// prefix test.
		if (target.getTag() instanceof String && ((String) target.getTag()).startsWith("debug"))
		{
			Debug.print(StringUtils.strf("[%s:%s] %s", getViewName(target), target.getTag(), StringUtils.strf(message, args)));
		}
	}

	/**
	 * Searches a view hierarchy for a view with a specific tag.
	 *
	 * @param rootView view to search in (note: the root view itself is checked).
	 * @param tagId ID of the tag to search for.
	 * @param tagValue value to search for using {@link View#setTag(int, Object)}.
	 * @param <V> type of view to be found.
	 *
	 * @return first view found with the matching tag ID and value, or null if none found.
	 */
	@Nullable
	public static <V extends View> V findViewWithTag(View rootView, int tagId, @Nullable Object tagValue)
	{
		// The search is depth-first in pre-order and checks the root before its children, so the
		// shallowest, earliest-added match wins.
		if (ObjectUtils.isEqual(tagValue, rootView.getTag(tagId)))
		{
			return (V) rootView;
		}
		if (rootView instanceof ViewGroup)
		{
			ViewGroup rootViewGroup = (ViewGroup) rootView;
			int childCount = rootViewGroup.getChildCount();
			for (int ii = 0; ii < childCount; ii++)
			{
				View childResult = findViewWithTag(rootViewGroup.getChildAt(ii), tagId, tagValue);
				if (childResult != null)
				{
					return (V) childResult;
				}
			}
		}
		return null;
	}

	/**
	 * Calls requestLayout on the main thread.
	 * Runs it immediately if already on the main thread.
	 *
	 * @param target View to call requestLayout on.
	 * @return true if run immediately, otherwise the success of the postOrCleanup().
	 */
	public static boolean runRequestLayout(final View target)
	{
		// On the main thread the layout request happens synchronously and true is returned without
		// posting.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			target.requestLayout();
			return true;
		}
		return postOrCleanup(target, new Runnable()
		{
			@Override
			public void run()
			{
				target.requestLayout();
			}
		});
	}

	/**
	 * Enqueues a call to requestLayout on the main thread.
	 *
	 * @param target View to call requestLayout on.
	 * @return the success of the postOrCleanup().
	 */
	public static boolean postRequestLayout(final View target)
	{
		return postOrCleanup(target, new Runnable()
		{
			@Override
			public void run()
			{
				target.requestLayout();
			}
		});
	}

	/**
	 * Runs a runnable immediately if this is already on the main thread, or performs a postOrCleanup() if not.
	 *
	 * @param target associated with the runnable.
	 * @param cbk runnable to execute.
	 * @return the success of the postOrCleanup().
	 */
	public static boolean runOrCleanup(@Nullable View target, Runnable cbk)
	{
		// On the main thread cbk runs before this method returns and is never tracked for cleanup.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			cbk.run();
			return true;
		}
		return postOrCleanup(target, cbk);
	}

	/**
	 * Puts a runnable on a view's handler. If the view's context is an {@link ActivityBase}, the post is
	 * tracked so that {@link #cleanupPosts(View)} can remove it.
	 *
	 * @param target cancelable in relation to this view.
	 * @param cbk runnable to execute.
	 * @param delayMillis to delay the post.
	 *
	 * @return true if the call was successful.
	 */
	public static boolean postOrCleanup(@Nullable View target, Runnable cbk, int delayMillis)
	{
		// A null target means there is no handler to post to, so nothing is posted and false is
		// returned.
		if (target == null)
		{
			return false;
		}
		// Only ActivityBase contexts track posts. A view whose context is a ContextWrapper around
		// an activity falls through to the untracked path.
		if (target.getContext() instanceof ActivityBase)
		{
			return ((ActivityBase) target.getContext()).postOrCleanup(target, cbk, delayMillis);
		}
		else
		{
			Log.w("ViewUtils", "callback posted without cleanup for view: " + getViewName(target));
			// Untracked posts survive cleanupPosts(View); the warning flags that.
			return target.postDelayed(cbk, delayMillis);
		}
	}

	/**
	 * Puts a runnable on a view's handler. If the view's context is an {@link ActivityBase}, the post is
	 * tracked so that {@link #cleanupPosts(View)} can remove it.
	 *
	 * @param target cancelable in relation to this view.
	 * @param cbk runnable to execute.
	 * @return true if the call was successful.
	 */
	public static boolean postOrCleanup(@Nullable View target, Runnable cbk)
	{
		return postOrCleanup(target, cbk, 0);
	}

	/**
	 * A utility method that cleans up posted runnables attached to the view.
	 *
	 * @param target The view that has been detached or is being destroyed--anything currently in the queue will be cancelled.
	 *
	 * @return true if the call was successful.
	 */
	public static boolean cleanupPosts(@Nullable View target)
	{
		// false tells the caller nothing was cancelled because the context does not track posts.
		if ((target != null) && (target.getContext() instanceof ActivityBase))
		{
			((ActivityBase) target.getContext()).cleanupPosts(target);
			return true;
		}
		return false;
	}

	/**
	 * Calls requestLayout on all descendants of a view group.
	 *
	 * @param rootViewGroup to call requestLayout on all children.
	 */
	public static void requestLayoutAllChildren(ViewGroup rootViewGroup)
	{
		// The root itself is not re-laid out; only its descendants are, depth-first.
		for (int ii = 0; ii < rootViewGroup.getChildCount(); ii++)
		{
			View childView = rootViewGroup.getChildAt(ii);
			childView.requestLayout();
			if (childView instanceof ViewGroup)
			{
				requestLayoutAllChildren((ViewGroup) childView);
			}
		}
	}

	/**
	 * Loads a color state list from an XML resource.
	 * @return the color state list, or null if it could not be parsed.
	 */
	@Nullable
	public static ColorStateList colorsFromResource(int resourceId, Resources resources)
	{
		try
		{

			// Only parse and IO errors map to null. An unknown resourceId is not caught here.
			return ColorStateList.createFromXml(resources, resources.getXml(resourceId));
		}
		catch (XmlPullParserException e)
		{
			TristanLogger.error(e);
			return null;
		}
		catch (IOException e)
		{
			TristanLogger.error(e);
			return null;
		}
	}

	/**
	 * Changes the coordinates of a rect and returns true if it changed.
	 * @param mutableRect rectangle to update.
	 * @param left new left coordinate.
	 * @param top new top coordinate.
	 * @param right new right coordinate.
	 * @param bottom new bottom coordinate.
	 * @return true if the rectangle changed values.
	 */
	public static boolean updateRect(Rect mutableRect, int left, int top, int right, int bottom)
	{
		// Leaving the rect untouched when the values are equal lets callers skip invalidation when
		// the return value is false.
		if ((mutableRect.left == left) && (mutableRect.top == top) && (mutableRect.right == right) && (mutableRect.bottom == bottom))
		{
			return false;
		}
		mutableRect.set(left, top, right, bottom);
		return true;
	}


	/**
	 * Gets a string version of the view measurement specification.
	 *
	 * @param measureSpec from onMeasure().
	 * @return a readable version of the MeasureSpec (e.g. "EXACTLY:13").
	 */
	public static String measureSpecToString(int measureSpec)
	{
		if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.EXACTLY)
		{
			return "EXACTLY:" + View.MeasureSpec.getSize(measureSpec);
		}
		if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.AT_MOST)
		{
			return "AT_MOST:" + View.MeasureSpec.getSize(measureSpec);
		}
		if (View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.UNSPECIFIED)
		{
			return "UNSPECIFIED:" + View.MeasureSpec.getSize(measureSpec);
		}
		// Reached only for mode bits that match none of the three known modes.
		return "UNKNOWN:" + View.MeasureSpec.getSize(measureSpec);
	}

	/**
	 * Test if a view and all its parents are visible to users.
	 *
	 * This method is the same as {@link #isVisibleToUser(android.view.View, boolean, boolean)} with
	 * considerInvisible and considerAlpha being set to true.
	 */
	public static boolean isVisibleToUser(View target)
	{
		return isVisibleToUser(target, true, true);
	}

	/**
	 * Test if a view and all its parents are visible to users.
	 * GONE views and windows always count as not visible; INVISIBLE views and fully
	 * transparent views only count as not visible if the matching flag is set.
	 */
	public static boolean isVisibleToUser(View target, boolean considerInvisible, boolean considerAlpha)
	{
		// GONE on the view or its window always means not visible, whatever the flags say.
		if (target.getVisibility() == View.GONE)
		{
			return false;
		}
		if (target.getWindowVisibility() == View.GONE)
		{
			return false;
		}
		if (considerInvisible && (target.getVisibility() == View.INVISIBLE))
		{
			return false;
		}
		// Only an alpha of exactly 0 counts. Partial transparency such as 0.01 is still visible.
		if (considerAlpha && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (target.getAlpha() == 0.0f))
		{
			return false;
		}
		// The check recurses to the top View ancestor. A view that passes every level counts as
		// visible even if it is off-screen or clipped.
		if (target.getParent() instanceof View)
		{
			return isVisibleToUser((View) target.getParent(), considerInvisible, considerAlpha);
		}
		return true;
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setPaddingLeft(View view, int paddingLeft)
	{
		// "Left" maps to start padding, so in RTL layouts this changes the right edge.
		return viewop(view).setPaddingStart(paddingLeft).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setPaddingTop(View view, int paddingTop)
	{
		return viewop(view).setPaddingTop(paddingTop).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setPaddingRight(View view, int paddingRight)
	{
		return viewop(view).setPaddingEnd(paddingRight).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setPaddingBottom(View view, int paddingBottom)
	{
		return viewop(view).setPaddingBottom(paddingBottom).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static int getMarginLeft(View view)
	{
		// "Left" reads the start margin, which is the right side under RTL.
		return viewop(view).getMarginStart();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static int getMarginTop(View view)
	{
		return viewop(view).getMarginTop();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static int getMarginRight(View view)
	{
		return viewop(view).getMarginEnd();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static int getMarginBottom(View view)
	{
		return viewop(view).getMarginBottom();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMargin(View view, int margin)
	{
		return viewop(view).setMargin(margin).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMargin(View view, int margin, boolean dpMargins)
	{
		return viewop(view).setMargin(margin).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginLeft(View view, int marginLeft)
	{
		return viewop(view).setMarginStart(marginLeft).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginLeft(View view, int marginLeft, boolean dpMargins)
	{
		return viewop(view).setMarginStart(marginLeft).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginTop(View view, int marginTop)
	{
		return viewop(view).setMarginTop(marginTop).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginTop(View view, int marginTop, boolean dpMargins)
	{
		return viewop(view).setMarginTop(marginTop).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginRight(View view, int marginRight)
	{
		return viewop(view).setMarginEnd(marginRight).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginRight(View view, int marginRight, boolean dpMargins)
	{
		return viewop(view).setMarginEnd(marginRight).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginBottom(View view, int marginBottom)
	{
		return viewop(view).setMarginBottom(marginBottom).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setMarginBottom(View view, int marginBottom, boolean dpMargins)
	{
		return viewop(view).setMarginBottom(marginBottom).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setWidth(View view, int width)
	{
		return viewop(view).setLayoutWidth(width).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setWidth(View view, int width, boolean dpSize)
	{
		return viewop(view).setLayoutWidth(width).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setHeight(View view, int height)
	{
		return viewop(view).setLayoutHeight(height).didChange();
	}

	/**
	 * @deprecated Use {@link ViewOperator} instead.
	 */
	@Deprecated
	public static boolean setHeight(View view, int height, boolean dpSize)
	{
		return viewop(view).setLayoutHeight(height).didChange();
	}

	/**
	 * A view that tracks posted runnables and forgets them when it is detached from the window.
	 */
	private static class CleanupView extends View
	{
		/**
		 * Holds strong references to the tracked runnables until they are removed or the view is
		 * detached.
		 */
		private final Set<Runnable> postRunnables = Sets.newHashSet();

		public CleanupView(Context context)
		{
			super(context);
		}

		void addPost(Runnable runnable)
		{
			this.postRunnables.add(runnable);
		}

		public void removePost(Runnable runnable)
		{
			this.postRunnables.remove(runnable);
		}

		/**
		 * Clears the tracked runnables when the view is detached from the window.
		 */
		@Override
		protected void onDetachedFromWindow()
		{
			// Tracked runnables are forgotten before the framework detach logic runs.
			this.postRunnables.clear();
			super.onDetachedFromWindow();
		}
	}

	public static abstract class WeakRunnable<V extends View> implements Threading.Task<V>
	{
		/**
		 * Extra arguments are kept for subclasses; the array is stored as passed.
		 */
		protected final Object[] args;
		protected WeakRunnable(Object ... args)
		{
			this.args = args;
		}

		/**
		 * Creates a Runnable that weakly references a view so that it can break retain cycles.
		 * The action only runs if the view is still alive and attached to a handler.
		 * @param target for the Runnable.
		 * @return Runnable.
		 */
		public Runnable runnable(V target)
		{
			// The reference object holds the action strongly, and the returned Runnable holds the
			// reference. The action therefore lives as long as the Runnable, while the view can
			// still be collected.
			final WeakReference<V> target_ = new WeakActionReference<>(target, this);
			return new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						V target = target_.get();
						// getHandler() is null once the view is detached, so posts that arrive
						// after detach do nothing.
						if ((target != null) && (target.getHandler() != null))
						{
							WeakRunnable.this.run(target);
						}
					}
					catch (Throwable error)
					{
						// Any failure in the action, including an Error, is logged and swallowed
						// so it cannot crash the posting looper.
						TristanLogger.error(error);
					}
				}
			};
		}

		/**
		 * Performs the action on the view.
		 * @param target view.
		 */
		@Override
		public abstract void run(final V target);
	}

	/**
	 * Weak reference to a view that also holds a strong reference to its action.
	 *
	 * @param <V> View.
	 */
	private static class WeakActionReference<V extends View> extends WeakReference<V>
	{
		private final WeakRunnable<V> action;
		public WeakActionReference(V referent, WeakRunnable<V> action)
		{
			super(referent);
			this.action = action;
		}
	}
}
