/*
 * Immutable pair of a surface edge and its list of output configurations, both required to be
 * non-null. Equality, hashing and the text form are taken from the two values.
 */
package unnamed;

import java.util.List;

public final class InputEdgeConfig {
  public final SurfaceEdge surfaceEdge;
  public final List outConfigs;

  public InputEdgeConfig(SurfaceEdge surfaceEdge, List outConfigs) {
    if (surfaceEdge == null) {
      NullCheck.fail("Null surfaceEdge");
      throw null;
    }
    this.surfaceEdge = surfaceEdge;
    if (outConfigs == null) {
      NullCheck.fail("Null outConfigs");
      throw null;
    }
    this.outConfigs = outConfigs;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof InputEdgeConfig) {
      InputEdgeConfig config = (InputEdgeConfig) obj;
      if (this.surfaceEdge.equals(config.surfaceEdge) && this.outConfigs.equals(config.outConfigs)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Same multiply-and-XOR scheme with 1000003, applied to the edge hash and then to the list
    // hash.
    return ((this.surfaceEdge.hashCode() ^ 1000003) * 1000003) ^ this.outConfigs.hashCode();
  }

  @Override
  public final String toString() {
    // The text form is labelled "In" and not with the class name.
    return "In{surfaceEdge=" + this.surfaceEdge + ", outConfigs=" + this.outConfigs + "}";
  }
}
