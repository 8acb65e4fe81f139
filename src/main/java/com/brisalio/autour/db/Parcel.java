package com.brisalio.autour.db;

/**
 * A purchasable parcel of content; its product_tag marks the items it unlocks.
 */
public class Parcel extends VersionedModel {
    /**
     * Parcel shares its name with android.os.Parcel, so imports must pick this package's class.
     */
    public String google_play_product_id;
    public String product_tag;
}
