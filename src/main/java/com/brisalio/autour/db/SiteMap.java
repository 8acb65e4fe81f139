package com.brisalio.autour.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * site_map:
 * {
 *   "uid": "m93",
 *   "tags": [],
 *   "image": "5154912146997248",
 *   "title": {
 *     "en": "1st Floor Map",
 *     "es": "Mapa de la Primeira Planta"
 *   }
 * }
 *
 * Newer records also carry touch regions:
 *
 * {
 *   "uid": "m7",
 *   "title": {
 *     "en": "1st Level Plan",
 *   },
 *   "image": "6117018526617600"
 *   "touch_regions": "(1113,769,259,207,l23)(669,1487,120,122,l76)"
 * }
 * 
 */
public class SiteMap extends LocalizedModel<SiteMap.SiteMapByLanguage> {
  public static class SiteMapByLanguage {
    public String title = "";
    public long image = 0;

    SiteMapByLanguage() {}
  }

  /** Reads touch_regions from their string form. */
  public static class TouchRegionDeserializer extends JsonDeserializer<List<TouchRegion>> {
    @Override
    public List<TouchRegion> deserialize(JsonParser jp, DeserializationContext ctxt) 
        throws IOException, JsonProcessingException {
      // Reads the text of the current token and parses it.
      jp.skipChildren();
      return parseTouchRegionList(jp.getText());
    }
  }
  
  public static class TouchRegion {
    public String link = "";
    public float x;
    public float y;
    public float w;
    public float h;
  }

  public static List<TouchRegion> parseTouchRegionList(String touch_regions) {
    // the  touchRegion format looks like this:
    //   "(1114,775,263,232,L23)(669,1487,120,122,l76)...
    // We handle this loosely using simple tokenization
    List<TouchRegion> rval = new ArrayList<TouchRegion>();
    int start = 0;
    // Each "(...)" group adds one region, even a malformed one. A group without five parts keeps
    // its defaults: an empty link and zeros.
    while (start >= 0) {
      start = touch_regions.indexOf("(", start);
      if (start < 0) break;
      int end = touch_regions.indexOf(")", start);
      // An unclosed final "(" stops the scan, and that group is dropped.
      if (end < 0) break;
      String[] parts = touch_regions.substring(start+1, end).split(",");
      TouchRegion touch_region = new TouchRegion();
      if (parts.length == 5) {
        try {
          // The link is set first, so a bad number still keeps the link and any coordinates parsed
          // before the error. Only the link is trimmed; a number with spaces around it fails to
          // parse.
          touch_region.link = parts[4].trim();
          touch_region.x = Float.parseFloat(parts[0]);
          touch_region.y = Float.parseFloat(parts[1]);
          touch_region.w = Float.parseFloat(parts[2]);
          touch_region.h = Float.parseFloat(parts[3]);
        } catch (NumberFormatException e) {
          // Keep the values parsed so far
        }
      }
      rval.add(touch_region);
      // The next search starts at ")", so it finds the following "(".
      start = end;
    }
    return rval;
  }

  public SiteMap() {
    super(SiteMapByLanguage.class);
  };
  
  public Map<String, String> title;

  /** Image id of the root object; a localized image id takes precedence in getImage(). */
  public String image;

  /** Touch regions parsed from their string form. */
  @JsonDeserialize(using = TouchRegionDeserializer.class)
  public List<TouchRegion> touch_regions;

  /** Get the image id, using any values from byLanguage over the root object. */
  public String getImage() {
    String image_id = image;
    SiteMapByLanguage byLanguage = byLanguage();
    // A zero byLanguage image means none, so the root image is used. This assumes byLanguage()
    // never returns null.
    if (byLanguage.image != 0) {
      image_id = String.valueOf(byLanguage.image);
    }
    return image_id;
  }
}
