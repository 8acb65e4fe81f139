package com.brisalio.autour.db;

import java.util.Collection;
import java.util.Set;

/**
 * Localized objects provide access to multiple copies of an object in different languages.
 *
 * <p>If given the type {@code L}, then getting any of these objects should provide the {@link #byLanguage()} result
 * asserted to have a single language.</p>
 *
 * @param <L> Type of a localized copy of the model. The type itself may be {@link Localized}, in that way allowing
 *            multiple localizations.
 * @see LocalizedModel
 * @see LocalizedObject
 */
public interface Localized<L> {
    /**
     * Returns all registered languages.
     */
    public Set<String> languages();

    /**
     * Tests if a localization for the currently-selected language is available.
     *
     * @see #hasLanguage(String)
     * @see #byLanguage()
     * @see #byLanguage(String)
     */
    public boolean hasLanguage();

    /**
     * Tests if a specified language is available.
     *
     * @see #hasLanguage()
     * @see #byLanguage()
     * @see #byLanguage(String)
     */
    public boolean hasLanguage(String language);

    /**
     * Returns the object with the currently-selected language.
     *
     * @see #hasLanguage()
     * @see #byLanguage(String)
     * @see #byLanguages()
     */
    public L byLanguage();

    /**
     * Returns the object using the specified language.
     *
     * @see #hasLanguage(String)
     * @see #byLanguage()
     * @see #byLanguages()
     */
    public L byLanguage(String language);

    /**
     * Returns a list of results using every language. To ensure consistency, the order of the list matches {@link
     * #languages()}.
     *
     * @see #hasLanguage()
     * @see #byLanguage()
     * @see #byLanguages()
     */
    public Collection<L> byLanguages();
}
