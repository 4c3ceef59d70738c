package com.lorlanix.cs.license.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The license daemon's answer to most calls: a status code, its message and named items. A status
 * above 0 is success; 0 and below are failures, such as -116 for an expired license. Item values
 * keep the type JSON gives them, so a number read from the daemon is an Integer or a Long.
 */
public class ServiceResponse {

    private int status;
    private String statusMessage;
    private List<Item> items = new ArrayList<>();

    /**
     * Lets data-binding libraries create an instance before filling the fields.
     */
    public ServiceResponse() {
    }

    public ServiceResponse(int status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the stored list itself.
     */
    public List<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    /**
     * Returns the first item with the given name, or null when there is none.
     */
    public Item getItem(String name) {
        for (Item item : items) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ServiceResponse{" +
                "status=" + status +
                ", statusMessage='" + statusMessage + '\'' +
                ", items=" + items +
                '}';
    }

    public static class Item {
        private String name;
        private Object value;

        public Item() {
        }

        public Item(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
