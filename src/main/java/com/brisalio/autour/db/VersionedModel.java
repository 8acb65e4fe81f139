/*
 * Base model for versioned records read and written by Jackson, identified by uid (JSON key "id")
 * together with version_id; equals and hashCode use only that pair. custom_fields is kept as raw
 * JSON text, copied in by RawJsonDeserializer and written back unquoted by RawJsonSerializer.
 * SafeLongDeserializer turns any JSON value into a long, falling back to 0.
 */
package com.brisalio.autour.db;

import com.brisalio.util.ObjectUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.io.SegmentedStringWriter;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class VersionedModel extends Model {
    public Long application;
    public long version_id;
    @JsonProperty("id")
    public long uid;
    public Boolean restricted;
    public Date time_start;
    public Date time_end;
    public Boolean is_deleted;
    public String type;
    public Long created_by;
    public Boolean is_head;
    public Map<String, Object> metadata;
    public String name = "";
    public String tags = "";
    public String keywords;
    @JsonDeserialize(using=RawJsonDeserializer.class)
    @JsonSerialize(using=RawJsonSerializer.class)
    public String custom_fields = "";

    /** Deserializes a numeric value as a long; any non-numeric token yields 0. */
    public static class SafeLongDeserializer extends JsonDeserializer<Long> {
        @Override
        public Long getNullValue() {
            // A JSON null becomes 0 rather than a null Long.
            return 0L;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Long deserialize(final JsonParser jp,
                                final DeserializationContext ctxt)
                throws IOException, JsonProcessingException {
            // Skipping children moves the parser past an array or object so its content is not
            // read as the next field; those then take the 0 branch, and a float such as 3.9
            // truncates to 3.
            jp.skipChildren();
            if(jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT || jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT)
                return jp.getNumberValue().longValue();
            else return 0L;
        }
    }

    /**
     * Copies the current JSON structure and returns it as raw JSON text.
     */
    public static class RawJsonDeserializer extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            SegmentedStringWriter stringWriter = Model.getStringWriter();
            JsonGenerator g = Model.jsonfactory.createJsonGenerator(stringWriter);
            g.copyCurrentStructure(jp);
            // Closing flushes the generator into the shared writer from Model, so getAndClear
            // returns the full text and leaves the writer empty for its next use.
            g.close();
            return stringWriter.getAndClear();
        }
    }
    public static class RawJsonSerializer extends JsonSerializer<String> {
        @Override
        public void serialize(String value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException  {
            // Written as-is, so the string must already be valid JSON; {"a":1} goes out as an
            // object, not a quoted string.
            jsonGenerator.writeRawValue(value);
        }

    }
    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj == this)
            return true;

        // obj must be an instance of this object's runtime class, so a Stop never equals a Tour
        // with the same uid and version_id.
        if (obj == null || !getClass().isInstance(obj))
            return false;

        VersionedModel other = (VersionedModel)obj;
        if(!ObjectUtils.isEqual(uid, other.uid) || !ObjectUtils.isEqual(version_id, other.version_id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal objects share a hash.
        return Arrays.hashCode(new long[]{uid, version_id});
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII on any device; a stop prints like {Stop: uid=5,
        // version_id=2, name=Gate}.
        return String.format(Locale.US, "{%s: uid=%d, version_id=%d, name=%s}", getClass().getSimpleName(), uid, version_id, name);
    }
}
