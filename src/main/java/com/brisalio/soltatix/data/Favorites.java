package com.brisalio.soltatix.data;

import android.content.SharedPreferences;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Favorites {

    private static final Pref pref = Preferences.create(Pref.class, Autour.getAndroidApplication());
    /**
     * Listeners are held weakly, so unregistering is optional; cleared references are pruned
     * during iteration.
     */
    private static final Set<WeakReference<FavoritesListener>> listeners = Sets.newHashSet();

    public interface FavoritesListener {
        public void onFavoriteChanged(VersionedModel favorite, boolean favored);
    }

    public static void registerListener(FavoritesListener listener) {
        listeners.add(new WeakReference<FavoritesListener>(listener));
    }

    public static void unregisterListener(FavoritesListener listener) {
        final Iterator<WeakReference<FavoritesListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            FavoritesListener candidate = iterator.next().get();
            // References already cleared are removed as well while searching.
            if (candidate == null || candidate == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * List Favorites of the requested Type
     * @param type Type of {@link VersionedModel} requested
     * @param <T> Type of {@link VersionedModel} requested
     * @return {@link java.util.List<T>} list of Favorites, or empty if none.
     */
    public static <T extends VersionedModel> List<T> listFavorites(final Class<T> type) {
        return FluentIterable
                    .from(listFavoriteIDs())
                    .filter(new Predicate<Long>() {
                        @Override public boolean apply(Long input) {
                            // Only IDs whose stored type is exactly the requested class are kept;
                            // subclasses are excluded.
                            return Datastore.typeFor(input) == type;
                        }
                    })
                    .transform(new Function<Long, T>() {
                        @Override public T apply(Long input) {
                            return Datastore.<T>getVersionById(input, type);
                        }
                    })
                    .toList();
    }

    /**
     * List Favorites IDs
     * @return {@link java.util.List<Long>} list of IDs of Favorites, or empty if none.
     */
    public static List<Long> listFavoriteIDs() {
        final ImmutableList.Builder<Long> builder = ImmutableList.builder();

        // Every true boolean preference counts as a favorite, except keys starting with the
        // pre-migration prefix.
        for (Map.Entry<String,?> entry : pref.get().getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean && (Boolean)entry.getValue() &&
                    !entry.getKey().startsWith(Pref.FAVORITES_BEFORE_MIGRATION)) {

                try {
                    // Keys must be numeric uids; others are logged and skipped.
                    builder.add(Long.valueOf(entry.getKey()));
                } catch (NumberFormatException e) {
                    Debug.print("WARNING: An invalid Favorites key was found: " + entry.getKey());
                }
            }
        }

        return builder.build();
    }

    /**
     * Mark an object as a Favorite or not.
     * @param model The object.
     * @return {@code true} if the object has been marked as a favorite; otherwise {@code false}.
     */
    public static boolean toggleFavorite(VersionedModel model) {
        // The new state is written before listeners run, so isFavorite already reflects it inside
        // callbacks.
        final boolean favored = !isFavorite(model);
        pref.set(favored, model.uid);

        // Notify listeners of the change, dropping any that have been garbage collected.
        final Iterator<WeakReference<FavoritesListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            FavoritesListener listener = iterator.next().get();
            if (listener != null) {
                listener.onFavoriteChanged(model, favored);
            } else {
                iterator.remove();
            }
        }

        return favored;
    }

    /**
     * Check if an object is a Favorite
     * @param model The model object.
     * @return {@code true} if the object is marked as a favorite; otherwise {@code false}.
     */
    public static boolean isFavorite(VersionedModel model) {
        return pref.get(false, model.uid);
    }

    /**
     * Clear all objects currently marked as Favorite
     */
    public static void clearFavorites() {
        // Only Stop favorites are cleared; favorites of other types remain set.
        for (Stop favorite : listFavorites(Stop.class)) {
            toggleFavorite(favorite);
        }
    }

    interface Pref {
        /**
         * Prefix of keys from before migration, which are not treated as favorite IDs.
         */
        public static final String FAVORITES_BEFORE_MIGRATION = "favorite";

        SharedPreferences get();
        boolean get(boolean def, long id);
        void set(boolean favorite, long id);
    }
}
