/*
 * Keeps one process-wide holder, created when the class loads, for the event broker that
 * TestCloudHost.createContext sets. getEventBroker returns null until that set happens, and a
 * later set replaces the broker for every caller.
 */
package com.evvania.katalon.composer.components.event;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Holds the platform's event broker, which the host hands in.
 */
public class EventBrokerSingleton {

    private static final EventBrokerSingleton INSTANCE = new EventBrokerSingleton();

    private IEventBroker eventBroker;

    public static EventBrokerSingleton getInstance() {
        return INSTANCE;
    }

    public IEventBroker getEventBroker() {
        return eventBroker;
    }

    public void setEventBroker(IEventBroker eventBroker) {
        this.eventBroker = eventBroker;
    }
}
