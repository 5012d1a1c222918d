/*
 * Adapts an EventProcessor into an EventCollector whose behaviour is chosen by kind. With kind 0,
 * incoming events are forwarded to the processor only if their key matches the key of the
 * processor's source. With any other kind, the input is ignored and the SignalEvent singleton is
 * dispatched instead. Paths that dispatch return UnitValue.INSTANCE.
 */
package unnamed;

public final class EventGuard
  implements EventCollector {
  public final EventProcessor owner;
  public final int kind;

  public EventGuard(EventProcessor processor, int kind) {
    this.kind = kind;
    this.owner = processor;
  }

  @Override
  public final Object emit(ResumeContext context, Object obj) {
    EventProcessor processor = this.owner;
    switch (this.kind) {
      case 0:
        Event event = (Event) obj;
        EventSource source = processor.source;
        // events must carry the key of the processor's own source
        if (event instanceof KeyedEvent) {
          if (!((KeyedEvent) event).key.equals(source.key)) {
            // On a key mismatch the event is not dispatched and null is returned after the failure
            // call.
            Failures.checkFailed("Check failed.");
            return null;
          }
          processor.dispatch(event);
          return UnitValue.INSTANCE;
        } else if (!(event instanceof NullableKeyedEvent)) {
          // Events that are neither keyed type are dropped without dispatch but still return
          // UnitValue.INSTANCE.
          return UnitValue.INSTANCE;
        } else {
          if (!Equality.areEqual(((NullableKeyedEvent) event).key, source.key)) {
            Failures.checkFailed("Check failed.");
            return null;
          }
          processor.dispatch(event);
          return UnitValue.INSTANCE;
        }
      default:
        processor.dispatch(SignalEvent.INSTANCE);
        return UnitValue.INSTANCE;
    }
  }
}
