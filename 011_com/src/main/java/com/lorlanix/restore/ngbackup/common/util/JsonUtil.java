/*
 * Reads and writes the JSON files used by the restore code. readJSONArray loads a file whose top
 * level is an array, getLatestState treats the last element of that array as the current state,
 * and getItemJson chains the two. createAttributeMap turns one such JSON object into a map of
 * strings and string arrays. writeJSONData and writeToJson write results back, and both keep I/O
 * errors from reaching the caller.
 */
package com.lorlanix.restore.ngbackup.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class JsonUtil {

    /**
     * A missing file raises JSONException, and a zero-length file yields an empty array instead of
     * a parse error. If the top level is not an array, the cast throws ClassCastException.
     */
    public static JSONArray readJSONArray(File file) throws JSONException, IOException {
        if (!file.exists()) {
            throw new JSONException("Error reading JSON file: doesn't exists: " + file.getAbsolutePath());
        }
        JSONArray jsonArray = new JSONArray();
        if(file.length() != 0){
            JSONParser jsonParser = new JSONParser();
            try (FileReader reader = new FileReader(file)) {
                // Read JSON file
                Object obj = jsonParser.parse(reader);
                jsonArray = (JSONArray) obj;
            } catch (ParseException e) {
                // The ParseException is replaced by a JSONException whose message names the file.
                throw new JSONException("Error reading JSON file: Unable to parse " + file.getAbsolutePath());
            }
        }
        return jsonArray;
    }

    /**
     * For an empty array this logs an error and returns null, so callers must check for null. For
     * [{"s":1},{"s":2}] it returns {"s":2}.
     */
    public static JSONObject getLatestState(JSONArray jsonArray) throws JSONException{
        if (jsonArray.size() == 0) {
            LorlanixLog.extensions.error("length of jsonArray is zero, so returning null as JsonObject");
            return null;
        }
        return (JSONObject) jsonArray.get(jsonArray.size() - 1);

    }

    /**
     * Returns null for an empty file or an empty array, because getLatestState returns null for
     * zero elements.
     */
    public static JSONObject getItemJson(File file) throws JSONException, IOException {
        JSONArray jsonArray = readJSONArray(file);
        return getLatestState(jsonArray);
    }

    /**
     * String values are stored as they are, and any other value is read as an array of strings and
     * stored as a String[]. For example, {"a":"x","b":["y","z"]} becomes a→"x" and b→{"y","z"}. A
     * number, a null or a non-string array element makes the method throw.
     */
    public static HashMap<String, Object> createAttributeMap(JSONObject jsonAttrs) throws JSONException {
        Set<String> keySet = jsonAttrs.keySet();
        HashMap<String, Object> attrs = new HashMap<>();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonAttrs.get(key);
            if (value instanceof String) {
                attrs.put(key, value);
            } else {
                JSONArray array = (JSONArray) jsonAttrs.get(key);
                String[] valList = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    valList[i] = (String) array.get(i);
                }
                attrs.put(key, valList);
            }
        }
        return attrs;
    }

    public static void writeJSONData(String path, JSONArray jsonArray) {
        // FileWriter replaces any existing content at path instead of appending to it.
        try (FileWriter file = new FileWriter(path)) {
            file.write(jsonArray.toJSONString());
            file.flush();
        } catch (IOException e) {
            // The exception is printed to standard error and not rethrown, so the caller cannot
            // tell that the write failed.
            e.printStackTrace();
        }

    }

    public static void writeToJson(String targetPath, NgRestoreSessionStatus ngRestoreSessionStatus) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(new File(targetPath), ngRestoreSessionStatus);
        } catch (IOException ioException) {
            // A failed write is only logged, and the target file may be missing or partly written.
            LorlanixLog.extensions.error("Couldn't convert ngRestoreSessionStatus to json, cause: %s", ioException.getMessage());
        }
    }

}
