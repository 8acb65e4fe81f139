/*
 * Loads ViewUtils by name through the current thread's context class loader, once, in the static
 * initializer. It then forwards path resolution and path building calls to that class's static
 * methods by reflection. If the class fails to load, or a reflective call throws, the error is
 * logged and the caller gets null or an empty list instead of an exception.
 */
package com.brisalio.util;

import android.app.Activity;
import android.view.View;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public class ViewUtilsProxy {
	/**
	 * Stays null when loading failed, which is why every method checks it before reflecting.
	 */
	private static Class<?> proxy;

	static {
		try {
			proxy = Thread.currentThread()
					.getContextClassLoader()
					.loadClass(
							"com.brisalio.util.ViewUtils");
		} catch (ClassNotFoundException e) {
			TristanLogger.error(e);
		}
	}
	
	@Nullable
	public static View resolveViewPath(@Nullable Activity activity, List<Integer> idPath, @Nullable StringBuilder viewPathDebug)
	{
		if (proxy == null) {
			return null;
		}
		try {
			// The overload is chosen by exact parameter types, and the receiver is null because
			// the target method is static.
			return (View) proxy.getMethod("resolveViewPath", Activity.class, List.class, StringBuilder.class).invoke(null, activity, idPath, viewPathDebug);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return null;
	}
	
	@Nullable
	public static View resolveViewPath(@Nullable View container, List<Integer> idPath, @Nullable StringBuilder viewPathDebug)
	{
		if (proxy == null) {
			return null;
		}
		try {
			return (View) proxy.getMethod("resolveViewPath", View.class, List.class, StringBuilder.class).invoke(null, container, idPath, viewPathDebug);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return null;
	}
	
	public static List<Integer> getViewPathIn(@Nullable View target, @Nullable Activity rootBaseViewComponent)
	{
		if (proxy == null) {
			// An immutable empty list, so a caller that tries to add to it gets an exception,
			// unlike the modifiable lists ViewUtils returns itself.
			return ImmutableList.of();
		}
		try {
			return (List<Integer>) proxy.getMethod("getViewPathIn", View.class, Activity.class).invoke(null, target, rootBaseViewComponent);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return ImmutableList.of();
	}
	
	public static List<Integer> getViewPathIn(@Nullable View target, @Nullable View rootView)
	{
		if (proxy == null) {
			return ImmutableList.of();
		}
		try {
			return (List<Integer>) proxy.getMethod("getViewPathIn", View.class, View.class).invoke(null, target, rootView);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return ImmutableList.of();
	}
}
