// Stand-in for the host server's item metadata: keys with string, integer, nested metadata or list
// values, encoded as a bencoded dictionary (d, then each key and value in key order, then e; a
// string is its length in characters, ":" and the characters; an integer is i<digits>e; a list is l,
// its values, then e). A nested dictionary read from an encoding stays nested metadata, whose
// string value is its encoding.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class Metadata {

    private final Map<String, Object> map = new TreeMap<>();

    public Metadata() {
    }

    /** The metadata of the encoded form; null or "" is empty metadata. */
    public Metadata(String encoded) throws MailServiceException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        int[] pos = { 0 };
        try {
            readDict(encoded, pos, this);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw MailServiceException.INVALID_METADATA(encoded, e);
        }
        if (pos[0] != encoded.length()) {
            throw MailServiceException.INVALID_METADATA(encoded, null);
        }
    }

    /** The metadata of a map: its keys as strings and its values as put takes them. */
    public Metadata(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            put(entry.getKey().toString(), entry.getValue());
        }
    }

    /**
     * Sets the key to the value: a number is kept as an integer, a boolean as 1 or 0, a map as
     * nested metadata, a collection as a list, metadata and lists as they are, anything else as its
     * string; null removes the key.
     */
    public Metadata put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, toValue(value));
        }
        return this;
    }

    static Object toValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Metadata || value instanceof MetadataList) {
            return value;
        } else if (value instanceof Map) {
            return new Metadata((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            return new MetadataList((Collection<?>) value);
        }
        return value.toString();
    }

    /** The key's value as a string, or null when it has none. */
    public String get(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public long getLong(String key, long defaultValue) throws ServiceException {
        Object value = map.get(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw MailServiceException.INVALID_METADATA(key + "=" + value, e);
        }
    }

    public int getInt(String key, int defaultValue) throws ServiceException {
        return (int) getLong(key, defaultValue);
    }

    /** The key's value as a boolean: 1 or "true" is true. */
    public boolean getBool(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : "1".equals(value) || Boolean.parseBoolean(value);
    }

    /** The nested metadata of the key; a missing key is an error. */
    public Metadata getMap(String key) throws ServiceException {
        return getMap(key, false);
    }

    /** The nested metadata of the key, or null when it is missing and nullOK. */
    public Metadata getMap(String key, boolean nullOK) throws ServiceException {
        Object value = map.get(key);
        if (value == null) {
            if (nullOK) {
                return null;
            }
            throw MailServiceException.INVALID_METADATA("missing map " + key, null);
        }
        if (value instanceof Metadata) {
            return (Metadata) value;
        }
        return new Metadata(value.toString());
    }

    public MetadataList getList(String key) throws ServiceException {
        return getList(key, false);
    }

    /** The list of the key, or null when it is missing and nullOK. */
    public MetadataList getList(String key, boolean nullOK) throws ServiceException {
        Object value = map.get(key);
        if (value instanceof MetadataList) {
            return (MetadataList) value;
        }
        if (value == null && nullOK) {
            return null;
        }
        throw MailServiceException.INVALID_METADATA("no list " + key + ": " + value, null);
    }

    /** The keys and their values: Long, String, nested Metadata or MetadataList. */
    public Map<String, Object> asMap() {
        return new LinkedHashMap<>(map);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /** The encoded form. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("d");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            encode(sb, entry.getKey());
            encode(sb, entry.getValue());
        }
        return sb.append('e').toString();
    }

    static void encode(StringBuilder sb, Object value) {
        if (value instanceof Long) {
            sb.append('i').append(value).append('e');
        } else if (value instanceof Metadata || value instanceof MetadataList) {
            sb.append(value);
        } else {
            String s = (String) value;
            sb.append(s.length()).append(':').append(s);
        }
    }

    private static void readDict(String s, int[] pos, Metadata into) throws MailServiceException {
        expect(s, pos, 'd');
        while (s.charAt(pos[0]) != 'e') {
            String key = readString(s, pos);
            into.map.put(key, readValue(s, pos));
        }
        pos[0]++;
    }

    static Object readValue(String s, int[] pos) throws MailServiceException {
        switch (s.charAt(pos[0])) {
        case 'i':
            return readLong(s, pos);
        case 'd':
            Metadata nested = new Metadata();
            readDict(s, pos, nested);
            return nested;
        case 'l':
            pos[0]++;
            MetadataList list = new MetadataList();
            while (s.charAt(pos[0]) != 'e') {
                list.addValue(readValue(s, pos));
            }
            pos[0]++;
            return list;
        default:
            return readString(s, pos);
        }
    }

    private static void expect(String s, int[] pos, char c) throws MailServiceException {
        if (s.charAt(pos[0]) != c) {
            throw MailServiceException.INVALID_METADATA("expected '" + c + "' at " + pos[0] + ": " + s, null);
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) throws MailServiceException {
        int colon = s.indexOf(':', pos[0]);
        if (colon < 0) {
            throw MailServiceException.INVALID_METADATA("no string at " + pos[0] + ": " + s, null);
        }
        int length = Integer.parseInt(s.substring(pos[0], colon));
        String value = s.substring(colon + 1, colon + 1 + length);
        pos[0] = colon + 1 + length;
        return value;
    }

    private static Long readLong(String s, int[] pos) throws MailServiceException {
        expect(s, pos, 'i');
        int end = s.indexOf('e', pos[0]);
        if (end < 0) {
            throw MailServiceException.INVALID_METADATA("no integer end after " + pos[0] + ": " + s, null);
        }
        long value = Long.parseLong(s.substring(pos[0], end));
        pos[0] = end + 1;
        return value;
    }
}
