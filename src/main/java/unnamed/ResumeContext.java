/*
 * Marker interface with no members; EventCollector.emit takes one as its context.
 */
package unnamed;

public interface ResumeContext {
}
