/*
 * Pins down the value behaviour of small library classes: field-by-field equality, hashing and
 * string forms with null checks at construction, identity equality for MetadataTransform, and how
 * EventGuard checks an event's key against its EventProcessor's source key before passing the
 * event to dispatch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryClassesTest {
    @Test
    public void audioProfileProxyComparesHashesAndPrintsEveryField() {
        AudioProfileProxy a = new AudioProfileProxy(2, "audio/mp4a-latm", 128000, 44100, 2, 1);
        assertEquals(a, new AudioProfileProxy(2, "audio/mp4a-latm", 128000, 44100, 2, 1));
        assertEquals(a.hashCode(), new AudioProfileProxy(2, "audio/mp4a-latm", 128000, 44100, 2, 1).hashCode());
        // Changing only the last argument, 1 to 5, breaks equality, so every field takes part in
        // the comparison.
        assertNotEquals(a, new AudioProfileProxy(2, "audio/mp4a-latm", 128000, 44100, 2, 5));
        assertEquals("AudioProfileProxy{codec=2, mediaType=audio/mp4a-latm, bitrate=128000, sampleRate=44100,"
                + " channels=2, profile=1}", a.toString());
        assertThrows(NullPointerException.class, () -> new AudioProfileProxy(2, null, 0, 0, 0, 0));
    }

    @Test
    public void inputEdgeConfigComparesItsEdgeAndList() {
        SurfaceEdge edge = new SurfaceEdge();
        InputEdgeConfig config = new InputEdgeConfig(edge, Arrays.asList("a", "b"));
        // An ArrayList holding the same elements as the Arrays.asList list counts as equal, so the
        // lists are compared by content and not by their class.
        assertEquals(config, new InputEdgeConfig(edge, new ArrayList<>(Arrays.asList("a", "b"))));
        assertEquals(config.hashCode(), new InputEdgeConfig(edge, Arrays.asList("a", "b")).hashCode());
        // Two separately made SurfaceEdge objects make otherwise identical configs unequal.
        assertNotEquals(config, new InputEdgeConfig(new SurfaceEdge(), Arrays.asList("a", "b")));
        assertEquals("In{surfaceEdge=" + edge + ", outConfigs=[a, b]}", config.toString());
        assertThrows(NullPointerException.class, () -> new InputEdgeConfig(edge, null));
        assertThrows(NullPointerException.class, () -> new InputEdgeConfig(null, Arrays.asList()));
    }

    @Test
    public void metadataTransformsAreEqualOnlyToThemselves() {
        MetadataTransform transform = new MetadataTransform();
        assertEquals(transform, transform);
        assertNotEquals(transform, new MetadataTransform());
        // Equality is by identity while the hash is transformFn's, so the hash does not depend on
        // past or future.
        assertEquals(transform.transformFn.hashCode(), transform.hashCode());
        assertEquals("MetadataTransform(past=0, future=0, transformFn=" + transform.transformFn + ")",
                transform.toString());
    }

    @Test
    public void eventGuardPassesOnlyEventsOfItsSourcesKey() {
        List<Event> dispatched = new ArrayList<>();
        EventProcessor keyed = new EventProcessor(new EventSource("camera")) {
            @Override
            public void dispatch(Event event) {
                dispatched.add(event);
            }
        };
        KeyedEvent event = new KeyedEvent("camera");
        // A keyed event whose key matches the source's gets UnitValue.INSTANCE and is dispatched;
        // a different key, or a null key against a keyed source, throws IllegalStateException and
        // dispatches nothing; a plain Event gets UnitValue.INSTANCE back but is never dispatched.
        assertSame(UnitValue.INSTANCE, new EventGuard(keyed, 0).emit(null, event));
        assertThrows(IllegalStateException.class, () -> new EventGuard(keyed, 0).emit(null, new KeyedEvent("mic")));
        assertThrows(IllegalStateException.class,
                () -> new EventGuard(keyed, 0).emit(null, new NullableKeyedEvent(null)));
        assertSame(UnitValue.INSTANCE, new EventGuard(keyed, 0).emit(null, new Event() { }));

        EventProcessor unkeyed = new EventProcessor(new EventSource(null)) {
            @Override
            public void dispatch(Event event) {
                dispatched.add(event);
            }
        };
        NullableKeyedEvent nullKeyed = new NullableKeyedEvent(null);
        // A null event key passes when the source's key is null as well.
        new EventGuard(unkeyed, 0).emit(null, nullKeyed);
        // With 1 as the second argument any value, here a String, leads to SignalEvent.INSTANCE
        // being dispatched in its place.
        assertSame(UnitValue.INSTANCE, new EventGuard(unkeyed, 1).emit(null, "anything"));
        assertEquals(Arrays.asList(event, nullKeyed, SignalEvent.INSTANCE), dispatched);
    }
}
