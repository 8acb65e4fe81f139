/*
 * Base class for models bound from JSON with Jackson. Every model shares one ObjectMapper,
 * configured once at class load to skip unknown properties and use the platform date format. Two
 * helpers read a key from an org.json object and fall back to 0 or "" when it cannot be read; set
 * logs properties the mapper passes to the any-setter.
 */
package com.brisalio.autour.db;

import android.util.Log;

import com.brisalio.util.Platform;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Model {
  public final static JsonFactory jsonfactory = new JsonFactory();
  public final static ObjectMapper objectmapper = new ObjectMapper(jsonfactory);
  static {                                                             
    objectmapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectmapper.setDateFormat(Platform.dateTimeFormatter());
  }

  /**
   * Returns 0 when the key is missing or its value cannot be read as a number, so 0 also stands
   * for absent.
   */
  protected static long int64_for_key(JSONObject keymap, String key) {
    long rval;
    try {
      rval = keymap.getLong(key);
    } catch (JSONException e) {
      rval = 0;
    }
    return rval;
  }

  /**
   * Returns "" when the key is missing, so callers cannot tell an empty value from an absent one.
   */
  protected static String string_for_key(JSONObject keymap, String key) {
    String rval;
    try {
      rval = keymap.getString(key);
    } catch (JSONException e) {
      rval = "";
    }
    return rval;
  }
 
  /**
   * The writer takes its buffers from the shared factory's recycler.
   */
  public static SegmentedStringWriter getStringWriter() {
    return new SegmentedStringWriter(jsonfactory._getBufferRecycler());
  }
  
  @JsonAnySetter
  public void set(String key, Object value) {
    Log.w("Model", getClass().getName() + ": unsupported field " + key + " = " + value);
  }
}
