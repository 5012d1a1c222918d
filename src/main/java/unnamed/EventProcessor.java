/*
 * Abstract receiver bound to one EventSource at construction; subclasses define what dispatch does
 * with each event.
 */
package unnamed;

/** Receives the events that an EventGuard lets through; its caller hands in the implementation. */
public abstract class EventProcessor {
    public final EventSource source;

    public EventProcessor(EventSource source) {
        this.source = source;
    }

    public abstract void dispatch(Event event);
}
