/*
 * Describes a site as a versioned model: staging and production snapshot ids and their minimums
 * are read through SafeLongDeserializer from snapshot_* keys, and the minimum Android version
 * string defaults to "".
 */
package com.brisalio.autour.db;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class Site extends VersionedModel {
  @JsonProperty("snapshot_staging")
  @JsonDeserialize(using = SafeLongDeserializer.class)
  public long staging_id;

  @JsonProperty("snapshot_staging_min")
  @JsonDeserialize(using = SafeLongDeserializer.class)
  public long staging_id_min;

  @JsonProperty("snapshot_production")
  @JsonDeserialize(using = SafeLongDeserializer.class)
  public long production_id;

  @JsonProperty("snapshot_production_min")
  @JsonDeserialize(using = SafeLongDeserializer.class)
  public long production_id_min;

  @JsonProperty("android_minimum_version")
  public String min_version = "";

  public boolean is_disabled() {
    // True only when tags holds the exact string "disabled"; tags must be non-null.
    return this.tags.indexOf("disabled") > -1;
  }

}
