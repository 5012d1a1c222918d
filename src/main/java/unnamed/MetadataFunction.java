/*
 * Holds a single integer kind set at construction, and nothing more.
 */
package unnamed;

public final class MetadataFunction {
    public final int kind;

    public MetadataFunction(int kind) {
        this.kind = kind;
    }
}
