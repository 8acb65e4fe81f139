/*
 * Turns a plain Java interface into a typed view of one SharedPreferences file. create wraps the
 * interface in a dynamic proxy, and its Handler reads each call by return type and first argument.
 * A SharedPreferences return hands back the file, and a PrefChangedListener argument registers a
 * change listener. A void method writes, removes or clears, and any other method reads, with its
 * first argument as the default. Keys are method names with the set, get, is or observe prefix
 * removed and the next letter lowercased, so one property's setter, getter and observer share a
 * key. Listeners stay in a static per-interface multimap until unregister.
 */
package com.brisalio.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * An object for quickly adding strongly typed preferences to any application
 *
 * Example:
 * interface Prefs {
 *     //getter method (optional)
 *     long getSampleLong(long defaultValue);
 *
 *     //setter method (optional)
 *     void setSampleLong(long newValue);
 *
 *     //DELETE every preference in the file (optional)
 *     void wipe();
 *
 *     //setter method, works with any Serializable object
 *     void setToDate(@Nullable Date whatever);
 *
 *     //registers a listener that will be called when any key in this file changes
 *     @Nullable SharedPreferences.OnSharedPreferenceChangeListener observe(PrefChangedListener listener);
 *
 *     //registers a listener that will be called when the specified key "brightness" changes
 *     @Nullable SharedPreferences.OnSharedPreferenceChangeListener observeBrightness(PrefChangedListener listener);
 * }
 *
 * ...
 *
 * Prefs prefs = Preferences.create(Prefs.class, context);
 * prefs.setToDate(new Date());
 * ...
 * long sampleLong = prefs.getSampleLong(31L);
 * ...
 * prefs.observe(new PrefChangedListener() {
 *     public void onPreferenceChanged(SharedPreferences prefs) {
 *         //another key in the file changed
 *     }
 * });
 * ...
 *
 * Prefs prefs2 = Preferences.create(Prefs.class, context, "userid_42");
 * prefs2.wipe();
 *
 * Preferences.unregister(Prefs.class);
 * Preferences.wipe(Prefs.class, context, "userid_42");
 */
@TargetApi(11)
public abstract class Preferences {
    public static interface PrefChangedListener {
        void onPreferenceChanged(SharedPreferences prefs);

    }
    /**
     * Group 1 is the uppercase letter right after the prefix and group 2 is the rest. The key is
     * group 1 lowercased plus group 2, so setSampleLong becomes sampleLong. Requiring an uppercase
     * letter keeps a name like settle from being stripped.
     */
    private static final Pattern SETTER_PREFIX = Pattern.compile("^set(\\p{Lu})(.*)");
    private static final Pattern GETTER_PREFIX = Pattern.compile("^(?:get|is)(\\p{Lu})(.*)");
    private static final Pattern OBSERVE_PREFIX = Pattern.compile("^observe(\\p{Lu})(.*)");
    /**
     * Holds a strong reference to every listener the proxies register, grouped by interface class,
     * so unregister can find and detach all listeners of one interface at once.
     */
    private static final Multimap<Class<?>, PreferenceKeyListener> listenersByInterface;
    static {
        listenersByInterface = HashMultimap.create();
    }

    public static <T> T create(Class<T> interf, Context context) {
        return create(interf, context, null);
    }

    /**
     * Proxy.newProxyInstance accepts only interfaces, so interf must be one. The cast cannot fail
     * because the proxy implements interf. Proxies with the same interface and subfile resolve to
     * the same named file.
     */
    public static <T> T create(final Class<T> interf, final Context context, @Nullable final String subfile) {
        return interf.cast(Proxy.newProxyInstance(interf.getClassLoader(), new Class[]{interf}, new Handler(interf, context, subfile)));
    }

    /**
     * Removes all listeners from the specified preference interface
     * @param interf
     */
    public static void unregister(Class<?> interf) {
        // The multimap's get returns a live view, so iter.remove deletes each entry right after it
        // is detached from its SharedPreferences. An interface with no listeners gives an empty
        // view and nothing happens.
        Iterator<PreferenceKeyListener> iter = listenersByInterface.get(interf).iterator();
        while (iter.hasNext()) {
            iter.next().unregister();
            iter.remove();
        }
    }

    public static void wipe(Class<?> interf, Context context, @Nullable String subfile) {
        prefs(interf, context, subfile).edit().clear().apply();
    }

    public static void debug(Class<?> interf, Context context, @Nullable String subfile) {
        Debug.print(prefs(interf, context, subfile).getAll().toString());
    }

    /**
     * The file is named after the interface's canonical name, with the subfile appended after a
     * hash. Interface pkg.Prefs with subfile userid_42 uses file pkg.Prefs#userid_42. The
     * application context is used, so the file is not tied to a shorter-lived context.
     */
    public static SharedPreferences prefs(Class<?> interf, Context context, @Nullable String subfile) {
        String id = interf.getCanonicalName();
        if (subfile != null) id += "#" + subfile;
        return context.getApplicationContext().getSharedPreferences(id, Context.MODE_PRIVATE);
    }

    /**
     * Wraps the actual contract between serialized objects and their preference counterparts
     */
    private static class Handler implements InvocationHandler {
        private final Class<?> preferenceInterface;
        private final Supplier<SharedPreferences> preferencesSupplier;

        private Handler(final Class<?> interf, Context context, @Nullable final String subfile) {
            super();
            preferenceInterface = interf;
            // Only a weak reference to the context is kept, so the proxy does not hold it alive.
            // It is dereferenced once, inside the memoized supplier, on the first proxy call, and
            // that SharedPreferences is reused afterwards.
            final Reference<Context> contextRef = new WeakReference<>(context);
            this.preferencesSupplier = Suppliers.memoize(new Supplier<SharedPreferences>() {
                @Override
                public SharedPreferences get() {
                    return prefs(interf, contextRef.get(), subfile);
                }
            });
        }

        /**
         * Dispatch order matters: a SharedPreferences return type wins first, then a listener
         * argument, then a void return (a write), and everything else is a read. For example,
         * setSampleLong(5L) stores 5 under sampleLong, and getSampleLong(31L) returns 31 when
         * nothing is stored.
         */
        @Nullable
        @Override
        public Object invoke(Object proxy, Method method, @Nullable Object[] args) throws Throwable {
            SharedPreferences prefs = preferencesSupplier.get();

            // The method name is the starting key. Bare set, get and observe start from an empty
            // key, so the key comes only from the second argument, as in set(value, "volume")
            // writing key volume.
            String key = method.getName();
            if (key.equals("set") || key.equals("get") || key.equals("observe")) {
                key = "";
            }
            Object argument = (args != null && args.length > 0) ? args[0] : null;
            // Appending happens before the prefix is stripped: getScore(0, "_level3") builds
            // getScore_level3 and then reads key score_level3.
            if (args != null && args.length > 1) {//The second argument is appended to the key
                key += args[1];
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == SharedPreferences.class) {
                return prefs;
            } else if (argument instanceof PrefChangedListener) {
                // Bare observe has an empty key, which PreferenceKeyListener treats as every key.
                // observeBrightness strips to brightness and fires only for that key.
                Matcher matcher = OBSERVE_PREFIX.matcher(key);
                String observedKey = matcher.matches() ? (matcher.group(1).toLowerCase() + matcher.group(2)) : key;
                PreferenceKeyListener prefListener = new PreferenceKeyListener(prefs, observedKey, (PrefChangedListener) argument);
                // Storing the listener in listenersByInterface keeps it reachable while registered
                // and lets unregister remove it. It is also returned so the caller can keep it.
                prefs.registerOnSharedPreferenceChangeListener(prefListener);
                listenersByInterface.put(preferenceInterface, prefListener);
                return prefListener;
            } else if (returnType == Void.class || returnType == Void.TYPE) {
                // A parameterless void method clears the file only when it is named wipe. Any
                // other name changes nothing and returns null.
                if (method.getParameterTypes().length == 0) {
                    if (method.getName().equals("wipe")) prefs.edit().clear().apply();
                    return argument;
                }
                Class<?> argumentType = method.getParameterTypes()[0];
                Matcher matcher = SETTER_PREFIX.matcher(key);
                if (matcher.matches()) {
                    key = matcher.group(1).toLowerCase() + matcher.group(2);
                }
                if (argument == null) {
                    prefs.edit().remove(key).apply();
                } else {
                    // The storage type follows the declared parameter type, not the value's
                    // runtime class, and the checks run in order. Types without their own branch,
                    // such as Double or Date, reach the last branch and are stored through
                    // toString, which Base64-encodes serialized Serializable values.
                    if (Boolean.class.isAssignableFrom(argumentType) || Boolean.TYPE.isAssignableFrom(argumentType)) {
                        prefs.edit().putBoolean(key, ((Boolean) argument).booleanValue()).apply();
                    } else if (Float.class.isAssignableFrom(argumentType) || Float.TYPE.isAssignableFrom(argumentType)) {
                        prefs.edit().putFloat(key, ((Float) argument).floatValue()).apply();
                    } else if (Long.class.isAssignableFrom(argumentType) || Long.TYPE.isAssignableFrom(argumentType)) {
                        prefs.edit().putLong(key, ((Long) argument).longValue()).apply();
                    } else if (Integer.class.isAssignableFrom(argumentType) || Integer.TYPE.isAssignableFrom(argumentType)) {
                        prefs.edit().putInt(key, ((Integer) argument).intValue()).apply();
                    } else if (String.class.isAssignableFrom(argumentType)) {
                        prefs.edit().putString(key, (String) argument).apply();
                    } else if (Collection.class.isAssignableFrom(argumentType) && Build.VERSION.SDK_INT >= 11) {
                        Collection<?> argumentCollection = (Collection<?>) argument;
                        Set<String> stringSet = Sets.newHashSetWithExpectedSize(argumentCollection.size());
                        for (Object o : argumentCollection) stringSet.add(toString(o));
                        prefs.edit().putStringSet(key, stringSet).apply();
                    } else {
                        prefs.edit().putString(key, toString(argument)).apply();
                    }
                }
                return argument;
            } else {
                try {
                    Matcher matcher = GETTER_PREFIX.matcher(key);
                    if (matcher.matches()) {
                        key = matcher.group(1).toLowerCase() + matcher.group(2);
                    }
                    // For a getter marked @Nullable, a missing key returns the passed default
                    // unchanged, which may be null, instead of the type's fallback below.
                    if (method.getAnnotation(Nullable.class) != null && !prefs.contains(key)) return argument;
                    // When no default was passed, the fallback is false, 0 or an empty string, so
                    // getSampleLong() with nothing stored returns 0.
                    if (Boolean.class.isAssignableFrom(returnType) || Boolean.TYPE.isAssignableFrom(returnType)) {
                        argument = ObjectUtils.ifNotNullElse(argument, Boolean.FALSE);
                        argument = Boolean.valueOf(prefs.getBoolean(key, (Boolean) argument));
                    } else if (Float.class.isAssignableFrom(returnType) || Float.TYPE.isAssignableFrom(returnType)) {
                        argument = ObjectUtils.ifNotNullElse(argument, Float.valueOf(0));
                        argument = Float.valueOf(prefs.getFloat(key, (Float) argument));
                    } else if (Long.class.isAssignableFrom(returnType) || Long.TYPE.isAssignableFrom(returnType)) {
                        argument = ObjectUtils.ifNotNullElse(argument, Long.valueOf(0L));
                        argument = Long.valueOf(prefs.getLong(key, (Long) argument));
                    } else if (Integer.class.isAssignableFrom(returnType) || Integer.TYPE.isAssignableFrom(returnType)) {
                        argument = ObjectUtils.ifNotNullElse(argument, Integer.valueOf(0));
                        argument = Integer.valueOf(prefs.getInt(key, (Integer) argument));
                    } else if (String.class.isAssignableFrom(returnType)) {
                        argument = ObjectUtils.ifNotNullElse(argument, "");
                        argument = prefs.getString(key, (String) argument);
                    } else if (returnType.isAssignableFrom(Set.class) && Build.VERSION.SDK_INT >= 11) {
                        argument = ObjectUtils.ifNotNullElse(argument, Sets.newHashSet());
                        Set<String> stringSet = prefs.getStringSet(key, null);
                        if (stringSet == null) return argument;
                        Set<Object> set = Sets.newHashSetWithExpectedSize(stringSet.size());
                        // The element class comes from the declared generic return type, for
                        // example Date in Set<Date>. A raw Set return cannot be cast to
                        // ParameterizedType, and the catch below then returns the default.
                        Class<?> typeParam = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                        for (String string : stringSet) {
                            set.add(fromString(typeParam, string, true));
                        }
                        argument = set;
                    } else {
                        String stored = prefs.getString(key, null);
                        argument = fromString(returnType, stored, method.getAnnotation(Nullable.class) != null);
                    }
                } catch (Exception e) {
                    //Fall back to the default value on failure
                    TristanLogger.error(e, "While looking up value for key: "+key+", in prefs: "+preferenceInterface);
                }
                return argument;
            }
        }

        /**
         * Strings pass through, Serializable values are Java-serialized and Base64-encoded, and
         * anything else uses its own toString. fromString reverses the first two cases.
         */
        @Nullable
        private static String toString(@Nullable Object o) throws IOException {
            if (o == null) {
                return null;
            }
            if (o instanceof String) {
                return (String) o;
            }
            if (Serializable.class.isInstance(o)) {
                ByteArrayOutputStream serialization = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(serialization);
                oos.writeObject(o);
                return Base64.encodeToString(serialization.toByteArray(), Base64.DEFAULT);
            } else {
                return o.toString();
            }
        }

        @Nullable
        private static <T> T fromString(Class<T> type, @Nullable String string, boolean allowNull) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            // && binds tighter than ||, so this means (null and allowed) or (non-null and the type
            // accepts a String). Serializable is excluded even though String implements it,
            // because text stored for a Serializable type is Base64, not the value itself.
            if (string == null && allowNull || string != null && type.isAssignableFrom(String.class) && type != Serializable.class) {
                return type.cast(string);
            }
            if (Serializable.class.isAssignableFrom(type)) {
                if (string != null) {
                    try {
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.DEFAULT)));
                        return type.cast(ois.readObject());
                    } catch (Exception e) {
                        TristanLogger.error(e);
                    }
                }
                // Reached when the string is null or cannot be deserialized, including when the
                // stored object is not of the requested type. A no-argument constructor then
                // supplies an empty value, such as an empty HashSet. Without one,
                // NoSuchMethodException propagates to invoke's catch.
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
            Constructor<T> constructor = type.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(string);
        }
    }

    private static class PreferenceKeyListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final SharedPreferences preferences;
        private final String key;
        private final PrefChangedListener listener;
        private PreferenceKeyListener(SharedPreferences preferences, String key, PrefChangedListener listener) {
            this.preferences = preferences;
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // An empty key means the listener came from bare observe and fires for every change.
            // Otherwise only the matching key passes.
            if (TextUtils.isEmpty(this.key) || this.key.equals(key)) {
                listener.onPreferenceChanged(prefs);
            }
        }

        private void unregister() {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
