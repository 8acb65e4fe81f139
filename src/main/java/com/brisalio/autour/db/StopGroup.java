/*
 * A versioned model type that adds no fields or behaviour of its own.
 */
package com.brisalio.autour.db;

public class StopGroup extends VersionedModel {
}
