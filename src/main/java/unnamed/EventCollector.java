/*
 * Single-method interface taking a ResumeContext and a value, and returning an object.
 */
package unnamed;

public interface EventCollector {
    Object emit(ResumeContext context, Object value);
}
