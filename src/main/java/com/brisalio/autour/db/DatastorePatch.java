package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A one-time change to stored data. Datastore.start applies each patch of PATCHES until apply()
 * returns true once, and remembers that in Prefs under the patch's simple class name.
 */
public interface DatastorePatch {
    /**
     * A patch is remembered by its simple class name, so no two patches here may share one.
     */
    List<DatastorePatch> PATCHES = ImmutableList.<DatastorePatch>of(
        new FileVersionExtensionsDatastorePatch());

    /**
     * Return true only once the change is done; false leaves it to be tried again on a later
     * start.
     */
    boolean apply();

    interface Prefs {
        /**
         * def is the answer when nothing is stored under the name.
         */
        boolean applied(boolean def, String name);

        void setApplied(boolean value, String name);
    }
}
