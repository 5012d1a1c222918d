/*
 * Wraps a MetadataFunction built with argument 3, which is created anew in each constructor call.
 * Equality checks transformFn by reference, so two separately constructed instances never compare
 * equal.
 */
package unnamed;

public final class MetadataTransform {
    public final MetadataFunction transformFn;

    public MetadataTransform() {
        this.transformFn = new MetadataFunction(3);
    }

    @Override
    public final boolean equals(Object p) {
        if (this == p) {
            return true;
        }
        if (!(p instanceof MetadataTransform)) {
            return false;
        }
        MetadataTransform metadataTransform = (MetadataTransform) p;
        if (this.transformFn != metadataTransform.transformFn) {
            return false;
        }
        return true;
    }

    // past and future are always 0
    @Override
    public final int hashCode() {
        // The two constant zero terms cancel out, so the result equals transformFn.hashCode().
        return (Integer.hashCode(0) * 31 + Integer.hashCode(0)) * 31 + this.transformFn.hashCode();
    }

    @Override
    public final String toString() {
        return "MetadataTransform(past=0, future=0, transformFn=" + this.transformFn + ")";
    }
}
