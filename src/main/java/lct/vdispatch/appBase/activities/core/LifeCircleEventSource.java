package lct.vdispatch.appBase.activities.core;

/**
 * An activity or fragment that relays its lifecycle to listeners.
 */
public interface LifeCircleEventSource {
    void addListener(LifeCircleEventSourceListener listener);

    void removeListener(LifeCircleEventSourceListener listener);
}
