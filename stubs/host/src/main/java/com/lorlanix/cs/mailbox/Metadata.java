// Stand-in for the host server's item metadata: keys with string or integer values, encoded as a
// bencoded dictionary (d, then each key and value in key order, then e; a string is its length in
// characters, ":" and the characters; an integer is i<digits>e). Nested metadata is kept as the
// string of its encoding.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;

import java.util.Map;
import java.util.TreeMap;

public class Metadata {

    private final Map<String, Object> map = new TreeMap<>();

    public Metadata() {
    }

    /** The metadata of the encoded form; null or "" is empty metadata. */
    public Metadata(String encoded) throws ServiceException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        int[] pos = { 0 };
        try {
            expect(encoded, pos, 'd');
            while (encoded.charAt(pos[0]) != 'e') {
                String key = readString(encoded, pos);
                map.put(key, encoded.charAt(pos[0]) == 'i' ? readLong(encoded, pos) : readString(encoded, pos));
            }
            pos[0]++;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            throw ServiceException.PARSE_ERROR("invalid encoded metadata: " + encoded, e);
        }
        if (pos[0] != encoded.length()) {
            throw ServiceException.PARSE_ERROR("invalid encoded metadata: " + encoded, null);
        }
    }

    /** Sets the key to the value: a number is kept as an integer, anything else as its string. */
    public Metadata put(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value instanceof Number ? (Object) ((Number) value).longValue() : value.toString());
        }
        return this;
    }

    /** The key's value as a string, or null when it has none. */
    public String get(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /** The encoded form. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("d");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            sb.append(entry.getKey().length()).append(':').append(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Long) {
                sb.append('i').append(value).append('e');
            } else {
                sb.append(((String) value).length()).append(':').append(value);
            }
        }
        return sb.append('e').toString();
    }

    private static void expect(String s, int[] pos, char c) throws ServiceException {
        if (s.charAt(pos[0]) != c) {
            throw ServiceException.PARSE_ERROR("invalid encoded metadata: expected '" + c + "' at " + pos[0] + ": " + s, null);
        }
        pos[0]++;
    }

    private static String readString(String s, int[] pos) throws ServiceException {
        int colon = s.indexOf(':', pos[0]);
        if (colon < 0) {
            throw ServiceException.PARSE_ERROR("invalid encoded metadata: no string at " + pos[0] + ": " + s, null);
        }
        int length = Integer.parseInt(s.substring(pos[0], colon));
        String value = s.substring(colon + 1, colon + 1 + length);
        pos[0] = colon + 1 + length;
        return value;
    }

    private static Long readLong(String s, int[] pos) throws ServiceException {
        expect(s, pos, 'i');
        int end = s.indexOf('e', pos[0]);
        if (end < 0) {
            throw ServiceException.PARSE_ERROR("invalid encoded metadata: no integer end after " + pos[0] + ": " + s, null);
        }
        long value = Long.parseLong(s.substring(pos[0], end));
        pos[0] = end + 1;
        return value;
    }
}
