package com.brisalio.autour.db;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Defaults;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.android.AndroidClassLoadingStrategy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.RandomString;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

/**
 * Utility for implementing {@link Localized}. To use this, have another model extend it instead of a {@link
 * LocalizedModel}, and override {@link #i18n()} with the given field.
 *
 * @param <L> Localized class type
 */
public class LocalizedObject<L> implements Localized<L> {
    /**
     * Read once at class initialization; initialize compares against it to decide which copies get
     * a default-language fallback.
     */
    private static final String DEFAULT_LANGUAGE = AutourActivityBase.getConfig().getDefaultLanguage();
    /**
     * A single ByteBuddy instance shared by every generated forwarding subclass.
     */
    private static final ByteBuddy byteBuddy = new ByteBuddy();
    // Dex loading works only on Android's VM; a JVM host (Robolectric) injects plain class files.
    private static final ClassLoadingStrategy<ClassLoader> classLoadingStrategy =
            !"Dalvik".equals(System.getProperty("java.vm.name")) ? ClassLoadingStrategy.Default.INJECTION :
            new AndroidClassLoadingStrategy.Injecting(
                    Autour.getAndroidApplication().getDir(RandomString.make(), Context.MODE_PRIVATE));

    /**
     * Resolves the path through the Datastore and reuses the File overload, so a null file yields
     * a fresh default instance.
     */
    public static <T> T readFromAutour(@Nullable String localPath, TypeReference<T> type) {
        return readFrom(Datastore.getFile(localPath), type);
    }

    public static <T> T readFromAsset(@Nullable String localPath, TypeReference<T> type) {
        try {
            // An asset that cannot be opened is logged and replaced by a fresh default instance,
            // so callers get a value instead of an exception.
            return readFrom(Autour.getAndroidApplication().getAssets().open(localPath), type);
        } catch (IOException ex) {
            TristanLogger.warn(ex);
            return createNew(type.getType());
        }
    }

    /**
     * A null file or one that cannot be opened falls through to createNew.
     */
    public static <T> T readFrom(@Nullable File localFile, TypeReference<T> type) {
        if (localFile != null) {
            try {
                return readFrom(new FileInputStream(localFile), type);
            } catch (IOException ex) {
                TristanLogger.warn(ex);
            }
        }
        return createNew(type.getType());

    }

    /**
     * Opening failures are logged and turned into a default instance; parsing is left to the
     * stream overload.
     */
    public static <T> T readFrom(ByteSource source, TypeReference<T> type) {
        try {
            return readFrom(source.openStream(), type);
        } catch (IOException ex) {
            TristanLogger.warn(ex);
            return createNew(type.getType());
        }
    }

    public static <T> T readFrom(CharSource source, TypeReference<T> type) {
        try {
            return readFrom(source.openStream(), type);
        } catch (IOException ex) {
            TristanLogger.warn(ex);
            return createNew(type.getType());
        }
    }

    public static <T> T readFrom(InputStream in, TypeReference<T> type) {
        // Bytes are always decoded as UTF-8, whatever the platform default charset is.
        return readFrom(new InputStreamReader(in, Charsets.UTF_8), type);
    }

    /**
     * Every read path ends here, and any exception during parsing, not only I/O, is logged and
     * replaced by a fresh default of the requested type.
     */
    public static <T> T readFrom(Reader in, TypeReference<T> type) {
        try {
            return Model.objectmapper.readValue(in, type);
        } catch (Exception ex) {
            TristanLogger.warn(ex);
            return createNew(type.getType());
        }
    }

    /**
     * Builds a default value when reading fails. Collection interfaces become mutable
     * implementations, other classes are built through their no-arg constructor, arrays become
     * empty and parameterized types fall back to their raw type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T createNew(Type type) {
        try {
            if (type instanceof Class) {
                // isAssignableFrom(List.class) matches any supertype of List, so Collection,
                // Iterable and even Object all become a LinkedList; Set and Map therefore only
                // reach their branches for types List does not satisfy.
                if (((Class<?>) type).isAssignableFrom(List.class))
                    return (T) new LinkedList<>();
                else if (((Class<?>) type).isAssignableFrom(Set.class))
                    return (T) new HashSet<>();
                else if (((Class<?>) type).isAssignableFrom(Map.class))
                    return (T) new HashMap<>();
                else {
                    // Non-collection classes need a declared no-arg constructor; setAccessible
                    // lets a private one be used.
                    Constructor<?> constructor = ((Class<?>) type).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    Object object = constructor.newInstance();
                    // Marks localized defaults so later code can tell that nothing was read.
                    if (object instanceof LocalizedObject<?>) {
                        ((LocalizedObject<?>) object).wasNew = true;
                    }
                    return (T) object;
                }
            } else if (type instanceof GenericArrayType) {
                // The component type is cast to Class, so a generic array of a parameterized type
                // fails that cast and surfaces as the wrapped exception below.
                return (T) Array.newInstance((Class<?>) ((GenericArrayType) type).getGenericComponentType(), 0);
            } else if (type instanceof ParameterizedType) {
                // Type arguments are dropped; for example List<String> becomes the raw List and so
                // a LinkedList.
                return createNew(((ParameterizedType) type).getRawType());
            } else {
                throw new UnsupportedOperationException("No known method to instantiate: " + type);
            }
        } catch (Exception ex) {
            // Every failure, including the unsupported-type exception just above, is rethrown as
            // an UnsupportedOperationException carrying the type.
            throw new UnsupportedOperationException("Can't create new instance of type: " + type, ex);
        }
    }

    /**
     * Needed at runtime to build empty copies and to generate the forwarding subclass, since L is
     * erased.
     */
    @JsonIgnore private final Class<L> byLanguageClass;
    @JsonProperty protected Map<String, L> i18n;
    /**
     * Recursion guard for the forwarding proxy; true while a forwarded call is in progress on this
     * object.
     */
    private transient boolean falling;
    /**
     * Set by initialize on per-language copies; a null value marks the master object, which
     * forwards to the current language.
     */
    private transient String language;
    /**
     * Overrides every forwarded method when non-null; replaced by each call to i18n(Object).
     */
    private transient Object fallbackResult;
    /**
     * Copy consulted when this object lacks a value, set by the master's initialize.
     */
    private transient L fallbackObject;
    /**
     * Lazily generated forwarding instance, reused across calls.
     */
    private transient L fallbackInstance;
    /**
     * Indicates that this object was created by {@link #createNew(Type)} because no data could be read.
     */
    protected transient boolean wasNew;

    /**
     * Takes the class of the per-language objects.
     */
    protected LocalizedObject(Class<L> byLanguageClass) {
        this.byLanguageClass = byLanguageClass;
    }

    /**
     * All lookups go through this method, so a subclass can supply its map from elsewhere, as
     * LocalizedModel does.
     */
    @Nullable protected Map<String, L> i18n() {
        return i18n;
    }

    @Override public Set<String> languages() {
        Map<String, L> localized = i18n();
        // A present map gives its live key set; a null map gives an empty immutable set.
        return localized == null ? ImmutableSet.<String>of() : localized.keySet();
    }

    @Override public boolean hasLanguage() {
        return hasLanguage(Datastore.get_language());
    }

    @Override public boolean hasLanguage(String language) {
        // A null language is never available, which also covers an unset current language in
        // hasLanguage().
        if (language == null)
            return false;

        Map<String, L> localized = i18n();
        return localized != null  &&  localized.containsKey(language);
    }

    /**
     * Returns the object matching {@link Datastore#get_language()}.
     *
     * @see #byLanguage(String)
     * @see #hasLanguage()
     */
    @Override public L byLanguage() {
        return byLanguage(Datastore.get_language());
    }

    /**
     * Returns the object matching the given language, or an empty instance if the language is null or missing.
     *
     * @see #hasLanguage()
     * @see #byLanguages()
     */
    @Override public L byLanguage(String language) {
        if (language == null) {
            Log.e(getClass().getSimpleName(), "Unspecified language when looking up localized model for object: " + this);
            return emptyLanguage();
        }

        // A missing key and a key mapped to null are treated the same: both log an error and yield
        // an empty copy.
        L value = i18n() == null ? null : i18n().get(language);

        if (value == null) {
            Log.e(getClass().getSimpleName(), "Missing localization for language: " + language + ", object: " + this);
            return emptyLanguage();
        }

        // The stored copy itself is returned after initialize has set its language and fallback.
        return initialize(value, language);
    }

    /**
     * Returns a list of results using every language. To ensure consistency, the order of the list matches {@link
     * #languages()}.
     *
     * @see #hasLanguage()
     * @see #byLanguage()
     * @see #byLanguages()
     */
    @Override public Collection<L> byLanguages() {
        // Iterates the same map whose keySet languages() returns, so both follow the map's
        // iteration order.
        ImmutableList.Builder<L> results = ImmutableList.builder();
        Map<String, L> i18n = i18n();
        if (i18n != null) {
            for (Map.Entry<String, L> entry : i18n.entrySet()) {
                results.add(initialize(entry.getValue(), entry.getKey()));
            }
        }
        return results.build();
    }

    /**
     * Built through the per-language class's no-arg constructor and initialized under the language
     * name "empty"; any reflection failure is rethrown unchecked.
     */
    private L emptyLanguage() {
        try {
            Constructor<L> constructor = byLanguageClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return initialize(constructor.newInstance(), "empty");
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Mutates the stored copy in place, so every lookup refreshes the language and fallback fields
     * of the object held in the map.
     */
    private L initialize(L value, String language) {
        if (value instanceof LocalizedObject<?>) {
            LocalizedObject localized = (LocalizedObject) value;
            localized.language = language;
            // Two cases set a fallback. If this copy is not the default language and a default
            // copy exists, it falls back to that copy; for example with default "en", initializing
            // "fr" points it at byLanguage("en"). If neither holds and this object's class equals
            // the per-language class, the copy falls back to this object. Otherwise the fallback
            // is left as it was.
            if ((!language.equals(DEFAULT_LANGUAGE) && hasLanguage(DEFAULT_LANGUAGE)) || !getClass().equals(byLanguageClass)) {
                if (!language.equals(DEFAULT_LANGUAGE) && hasLanguage(DEFAULT_LANGUAGE)) {
                    localized.fallbackObject = byLanguage(DEFAULT_LANGUAGE);
                }
            } else {
                localized.fallbackObject = this;
            }
        }
        return value;
    }

    @JsonAnySetter
    public void set(String name, Object value) {
        // Unknown JSON properties are logged and dropped, so extra fields in the data do not stop
        // deserialization.
        Log.w("LocalizedObject", getClass().getName() + ": unsupported field " + name + " = " + value);
    }

    /**
     * Returns a generated subclass instance of the localized type whose declared methods are forwarded: on the
     * master object to {@link #byLanguage()}, otherwise to {@code fallbackResult} if set, then to the fallback
     * object, and finally to false, zero or null depending on the return type.
     * <p>The instance is created once and cached.</p>
     *
     * @param fallbackResult the return value when requesting this model instead of an i18n object
     * @return a specialized instance with the above attributes
     */
    protected L i18n(@Nullable Object fallbackResult) {
        // Overwritten on every call, even when the cached instance is reused, so the latest
        // argument applies to all later forwarded calls.
        this.fallbackResult = fallbackResult;

        if (fallbackInstance == null) {
            try {
                // Only methods declared by the per-language class itself are intercepted;
                // inherited methods keep their normal behavior in the generated subclass.
                Constructor<? extends L> constructor = byteBuddy.subclass(byLanguageClass).invokable(
                        ElementMatchers.isDeclaredBy(byLanguageClass)
                ).intercept(InvocationHandlerAdapter.of(new InvocationHandler() {
                    @Override
                    @Nullable
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // The falling flag stops recursion: a call that re-enters during
                        // forwarding takes the fallback branch instead of calling byLanguage
                        // again. The finally block restores the flag as the call found it.
                        boolean wasFalling = falling;
                        falling = true;
                        try {
                            // Copies (language set) and re-entrant calls take the fallback chain;
                            // only a first call on the master is forwarded to the current-language
                            // copy.
                            if (language != null || wasFalling) {
                                // The order is fixed: a non-null fallbackResult wins for every
                                // method whatever its return type, then the fallback copy, then
                                // false for boolean, the Guava default such as 0 for other
                                // primitives, and null for objects.
                                if (LocalizedObject.this.fallbackResult != null)
                                    return LocalizedObject.this.fallbackResult;
                                else if (fallbackObject != null) {
                                    method.setAccessible(true);
                                    return method.invoke(fallbackObject, args);
                                } else if (method.getReturnType() == Boolean.TYPE)
                                    return Boolean.FALSE;
                                else if (method.getReturnType().isPrimitive())
                                    return Defaults.defaultValue(method.getReturnType());
                                else
                                    return null;
                            } else {
                                method.setAccessible(true);
                                // byLanguage() looks up the current Datastore language, so the
                                // answer changes when that language changes.
                                return method.invoke(byLanguage(), args);
                            }
                        } finally {
                            // Restoring the saved value rather than clearing it keeps an outer
                            // call still marked as falling after a nested one returns.
                            falling = wasFalling;
                        }
                    }
                })).make().load(byLanguageClass.getClassLoader(), classLoadingStrategy).getLoaded().getDeclaredConstructor();
                constructor.setAccessible(true);
                fallbackInstance = constructor.newInstance();
            } catch (Exception ex) {
                // On failure fallbackInstance stays null, so the next call retries the generation
                // after the error is logged and rethrown.
                TristanLogger.error(ex);
                throw Throwables.propagate(ex);
            }
        }
        return fallbackInstance;
    }
}
