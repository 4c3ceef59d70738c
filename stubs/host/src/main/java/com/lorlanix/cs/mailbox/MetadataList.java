// Stand-in for the host server's metadata list: values (Long, String, nested Metadata or lists) in
// order, encoded as a bencoded list inside metadata.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetadataList {

    private final List<Object> values = new ArrayList<>();

    public MetadataList() {
    }

    /** The list of the values, each kept as Metadata.put keeps a value. */
    public MetadataList(Collection<?> values) {
        for (Object value : values) {
            if (value != null) {
                this.values.add(Metadata.toValue(value));
            }
        }
    }

    void addValue(Object value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Object get(int index) {
        return values.get(index);
    }

    public long getLong(int index) throws ServiceException {
        try {
            return Long.parseLong(values.get(index).toString());
        } catch (NumberFormatException e) {
            throw MailServiceException.INVALID_METADATA("no integer in list: " + values.get(index), e);
        }
    }

    public int getInt(int index) throws ServiceException {
        return (int) getLong(index);
    }

    /** The values as a list of the type they have (Long, String, ...). */
    @SuppressWarnings("unchecked")
    public <T> List<T> asList() {
        return (List<T>) new ArrayList<>(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("l");
        for (Object value : values) {
            Metadata.encode(sb, value);
        }
        return sb.append('e').toString();
    }
}
