/*
 * Converts between JSON text and org.json values without making callers catch exceptions. The two
 * parse methods read one value with JSONTokener and return null when the text is null, unreadable
 * or of the wrong kind. Encoding starts in a String-returning toJSON overload and passes into the
 * StringBuilder overloads. There the Object overload dispatches on runtime type, and the object
 * and array overloads call it back for each member, so nesting is handled by recursion. The String
 * wrappers turn a JSONException into a logged error and an empty result.
 */
package com.brisalio.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**************************************************************************************************
*
* Misc JSON helper methods.
*
**************************************************************************************************/
 public abstract class JSON {

    
    public static JSONObject parseObjectOrNull(String json) {
    // Parse a JSONObject, or return null.  This avoids having to use a try/catch.
                               
        if(json == null) {
            return null;
        }
    
        try {
            // nextValue reads a single value from the start of the text, so a bare number, string
            // or array parses without error but fails the instanceof test and gives null.
            Object obj = new JSONTokener(json).nextValue();
            if(obj instanceof JSONObject) {
                return (JSONObject)obj;
            }
            else {
                return null;
            }
        }
        catch(Exception ex) {
            // Syntax errors end here silently, with no log entry, unlike parseListOrNull.
            return null;
        }
    }
    
    
    public static JSONArray parseListOrNull(String json) {
    // Parse a JSONArray, or return null.  This avoids having to use a try/catch.
    // A value that is not an array is logged as a parse failure.
                               
        if(json == null) {
            return null;
        }
    
        try {
            // The cast is what rejects a non-array: a JSONObject or scalar throws
            // ClassCastException, which reaches the same catch as a syntax error.
            return (JSONArray)new JSONTokener(json).nextValue();
        }
        catch(Exception ex) {
            TristanLogger.error(ex, "JSON parsing failed: " + json);
            return null;
        }
    }


    /**
     * Only JSON-native types are accepted; anything else, such as a Character, a BigDecimal or a
     * Map, raises JSONException instead of being written through its toString.
     */
    public static void toJSON(Object obj, StringBuilder buffer) throws JSONException {
    // Encode an object as JSON.

        if(obj == null || obj == JSONObject.NULL) {
            // Both a Java null and the JSONObject.NULL sentinel encode as the null literal.
            buffer.append("null");
        }
        else if(obj instanceof JSONObject) {
            // The cast selects the JSONObject overload at compile time; without it the call would
            // resolve back to this Object overload and recurse forever.
            JSON.toJSON((JSONObject)obj, buffer);
        }
        else if(obj instanceof JSONArray) {
            JSON.toJSON((JSONArray)obj, buffer);
        }
        else if(obj instanceof String) {
            // quote adds the surrounding double quotes and escapes special characters inside the
            // string.
            buffer.append(JSONObject.quote((String)obj));
        }
        else if(obj instanceof Boolean) {
            buffer.append(Boolean.toString((Boolean)obj));
        }
        else if(obj instanceof Double) {
            buffer.append(Double.toString((Double)obj));
        }
        else if(obj instanceof Float) {
            buffer.append(Float.toString((Float)obj));
        }
        else if(obj instanceof Integer) {
            buffer.append(Integer.toString((Integer)obj));
        }
        else if(obj instanceof Long) {
            buffer.append(Long.toString((Long)obj));
        }
        else if(obj instanceof Short) {
            buffer.append(Short.toString((Short)obj));
        }
        else if(obj instanceof Byte) {
            buffer.append(Byte.toString((Byte)obj));
        }
        else {
            throw new JSONException("unencodable object");
        }
    }


    public static void toJSON(JSONObject obj, StringBuilder buffer) throws JSONException {
    // Encode a JSON object using a StringBuilder buffer.

        buffer.append('{');                         // opener curly bracket
        
        // need_comma becomes true after the first pair, so commas go only between pairs, and an
        // empty object encodes as {}.
        boolean need_comma = false;
        
        // Key order in the output is whatever order keys() yields.
        Iterator<String> keyIter = obj.keys();
        while(keyIter.hasNext()) {
        
            if(!need_comma) {
                need_comma = true;
            }
            else {
                buffer.append(',');
            }
            
            String key = keyIter.next();
            buffer.append(JSONObject.quote(key));
            
            buffer.append(':');
            
            Object val = obj.get(key);
            // Recursing through the Object overload handles nested objects and arrays to any
            // depth; an unencodable value anywhere aborts the whole encoding with JSONException,
            // leaving the buffer partly written.
            JSON.toJSON(val, buffer);
        }

        buffer.append('}');
    }

    
    public static void toJSON(JSONArray obj, StringBuilder buffer) throws JSONException {
    // Encode a JSON array using a StringBuilder buffer.

        buffer.append('[');                         // opener square bracket
        
        int count = obj.length();
        for(int i = 0; i < count; i++) {
            
            Object val = obj.get(i);
            JSON.toJSON(val, buffer);
            
            // With count 3, commas follow indexes 0 and 1 only; with count 0 the result is [].
            if(i != count - 1) {
                buffer.append(',');
            }
        }
        
        buffer.append(']');
    }
    
    
    public static String toJSON(Object obj) {
    // Encode an object as JSON.

        StringBuilder buffer = new StringBuilder(200);
        
        try {
            JSON.toJSON(obj, buffer);
        }
        catch(JSONException ex) {
            // The partly filled buffer is dropped. Every successful encoding is non-empty, even
            // for null, so an empty string marks failure unambiguously.
            TristanLogger.error(ex, "error encoding json object: " + obj);
            return "";
        }
        
        return buffer.toString();
    }
    
    
    /**
     * Same wrapper as above, but the argument's static type picks the JSONObject encoder directly.
     */
    public static String toJSON(JSONObject obj) {
    // Encode a JSON object.

        StringBuilder buffer = new StringBuilder(200);
        
        try {
            JSON.toJSON(obj, buffer);
        }
        catch(JSONException ex) {
            TristanLogger.error(ex, "error encoding json object: " + obj);
            return "";
        }
        
        return buffer.toString();
    }

    
    public static String toJSON(JSONArray obj) {
    // Encode a JSON array.

        StringBuilder buffer = new StringBuilder(200);
        
        try {
            JSON.toJSON(obj, buffer);
        }
        catch(JSONException ex) {
            TristanLogger.error(ex, "error encoding json array: " + obj);
            return "";
        }
        
        return buffer.toString();
    }
}
