/*
 * Models an annotation placed on a map: two 2D points, per-key text maps for text, title, subtext
 * and footer, numeric ids for background and disclosure states, and an image, link, z-order and
 * selection flag. Point carries its own Jackson serializer and deserializer, so each point travels
 * in JSON as one "x,y" string rather than as an object.
 */
package com.brisalio.autour.db;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class Annotation extends VersionedModel {
    static public class Point {
        public Point() {
            x = y = 0.0f;
        }
        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;

        public float y;

        /**
         * Resets to 0,0 first and parses only when the string splits into exactly two parts:
         * "1,2,3" stays 0,0, while "1.5,abc" sets x to 1.5 and leaves y at 0, because the error is
         * swallowed after x is assigned.
         */
        public void parse(String data) {
            x = y = 0.0f;
            String[] parts = data.split(",");
            if (parts.length == 2) {
                try {
                    x = Float.parseFloat(parts[0]);
                    y = Float.parseFloat(parts[1]);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        @Override
        public String toString() {
            // Locale.US keeps the decimal separator a dot, so parse can read the text back: 1.5
            // and 2 become "1.500000,2.000000".
            return String.format(Locale.US, "%f,%f", x, y);
        }

        public static class PointDeserializer extends JsonDeserializer<Point> {
            @Override
            public Point deserialize(JsonParser jp, DeserializationContext ctx) throws IOException, JsonProcessingException {
                return deserialize(jp, ctx, new Point());
            }

            @Override
            public Point deserialize(JsonParser jp, DeserializationContext ctx, Point point) throws IOException, JsonProcessingException {
                // Reads the current token as text and parses it into the given point, reusing that
                // object.
                point.parse(jp.getText());
                return point;
            }
        }

        public static class PointSerializer extends JsonSerializer<Point> {
            @Override
            public void serialize(Point value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
                jgen.writeString(value.toString());
            }
        }
    }


    @JsonDeserialize(using = Point.PointDeserializer.class)
    @JsonSerialize(using = Point.PointSerializer.class)
    public Point offset = new Point();

    @JsonDeserialize(using = Point.PointDeserializer.class)
    @JsonSerialize(using = Point.PointSerializer.class)
    public Point position = new Point();

    public Map<String, String> text = new HashMap<String, String>();
    public Map<String, String> title = new HashMap<String, String>();
    public Map<String, String> subtext = new HashMap<String, String>();
    public Map<String, String> footer = new HashMap<String, String>();
    /**
     * Read from and written to the JSON key "map".
     */
    @JsonProperty("map") public long parent;
    public long backgroundNormal;
    public long backgroundHighlighted;
    public long disclosureNormal;
    public long disclosureHighlighted;
    public String image;
    public String link;
    public int zorder;
    public boolean selected;
}
