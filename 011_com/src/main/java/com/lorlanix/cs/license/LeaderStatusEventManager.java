/*
 * Records the latest data per event name and notifies observers with a LicenseLeaderEvent.
 * registerEventConsumers adds the released and elected observers.
 */
package com.lorlanix.cs.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class LeaderStatusEventManager  extends Observable {
    private Map<String, Object> events = new HashMap<>();

    public void triggerEvent(String eventName, Object eventData) {
        events.put(eventName, eventData);
        // Observable notifies only after setChanged, so without it observers would never see the
        // event.
        setChanged();
        notifyObservers(new LicenseLeaderEvent(eventName, eventData));
    }

    /**
     * Returns null for a name never triggered.
     */
    public Object getEventData(String eventName) {
        return events.get(eventName);
    }

    public void registerEventConsumers() {
        addObserver(new LicenseLeaderReleasedEventObserver());
        addObserver(new LicenseLeaderElectedEventObserver());
    }

    public static class LicenseLeaderEvent{
        private String eventName;
        private Object eventData;

        public LicenseLeaderEvent(String eventName, Object eventData) {
            this.eventName = eventName;
            this.eventData = eventData;
        }

        public String getEventName() {
            return eventName;
        }

        public Object getEventData() {
            return eventData;
        }
    }
}
