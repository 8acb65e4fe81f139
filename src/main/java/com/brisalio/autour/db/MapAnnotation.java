/*
 * Loads map annotations lazily from a JSON file and serves two read-only indexes built from them:
 * annotations grouped by the map they sit on, and the title of the annotation that lists a given
 * map in its maps. Both lookups call initialize, which rebuilds the indexes whenever either one is
 * null; clearAnnotationMappings resets both so the next lookup reads the file again.
 */
package com.brisalio.autour.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class MapAnnotation {

  public static class Coordinate {
    public double x;
    public double y;
  }

  
  /**
   * Filled by the shared Jackson mapper from the entries of annotations.json.
   */
  public long exhibition_id;
  public String title;
  public String map;
  public Coordinate coordinate;
  public List<String> maps;
  
  /**
   * Holds only annotations with a non-empty map and a nonzero exhibition_id.
   */
  private static ImmutableListMultimap<String, MapAnnotation> mapToAnnotations;
  private static ImmutableMap<String, String> mapToReferencingMap;

  public static void clearAnnotationMappings() {
    mapToAnnotations = null;
    mapToReferencingMap = null;
  }

  /**
   * If reading or binding the file throws IOException, the error is logged and an empty list is
   * used, so lookups then find nothing rather than throw.
   */
  private static void initialize() {
    if (mapToAnnotations == null || mapToReferencingMap == null) {
      List<MapAnnotation> annotations;
      File file = Datastore.getFile("assets/json/annotations.json");
      try {
        annotations = Model.objectmapper.readValue(file, 
            new TypeReference<List<MapAnnotation>>() {});
      } catch (IOException e) {
        TristanLogger.error(e);
        annotations = ImmutableList.of();
      }
      ImmutableMap.Builder<String, String> mapToReferencingMapBuilder = ImmutableMap.builder();
      ImmutableListMultimap.Builder<String, MapAnnotation> mapToAnnotationsBuilder = 
          ImmutableListMultimap.builder();
      for (MapAnnotation annotation : annotations) {
        // An annotation with exhibition_id 0 is left out of the per-map list but can still
        // contribute its maps below.
        if (!annotation.map.isEmpty() && annotation.exhibition_id != 0) {
          mapToAnnotationsBuilder.put(annotation.map, annotation);
        }
        if (!annotation.map.isEmpty() && annotation.maps != null) {
          for (String map : annotation.maps) {
            // ImmutableMap.Builder makes build() throw IllegalArgumentException on a repeated key,
            // so each map name may appear in the maps of only one annotation.
            mapToReferencingMapBuilder.put(map, annotation.title);
          }
        }
      }
      mapToAnnotations = mapToAnnotationsBuilder.build();
      mapToReferencingMap = mapToReferencingMapBuilder.build();
    }
  }

  public static String titleOfReferencingMap(String map) {
    MapAnnotation.initialize();
    // Returns null when no annotation lists the map.
    return mapToReferencingMap.get(map);
  }

  public static ImmutableList<MapAnnotation> annotationsForMap(String map) {
    MapAnnotation.initialize();
    // ImmutableListMultimap.get gives an empty list, never null, for a map with no annotations.
    return mapToAnnotations.get(map);
  }
}
