package com.brisalio.util;

/**
 * An event that may stand for an error; sinks mark or count those.
 */
public interface ErrorEventFeature {

    /**
     * False for ordinary events; only true ones are marked or counted.
     */
    boolean isError();
}
