/*
 * Base for leader-event observers: update ignores anything that is not a LicenseLeaderEvent and
 * passes the event data to onEvent only when the event's name equals the name given to the
 * constructor.
 */
package com.lorlanix.cs.license;

import java.util.Observable;
import java.util.Observer;

public abstract class LicenseLeaderEventObserver implements Observer {

    private String eventName;

    public LicenseLeaderEventObserver(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void update(Observable o, Object arg) {
        if(arg instanceof LeaderStatusEventManager.LicenseLeaderEvent) {
            LeaderStatusEventManager.LicenseLeaderEvent event = (LeaderStatusEventManager.LicenseLeaderEvent) arg;
            if(event.getEventName().equals(eventName)) {
                onEvent(event.getEventData());
            }
        }
    }

    public abstract void onEvent(Object data);
}
