/*
 * Immutable value holder for one audio encoding profile, made of a codec id, media type, bitrate,
 * sample rate, channel count and profile id. Each of the six fields takes part in equality,
 * hashing and the text form, so two instances built from the same values compare equal and hash
 * alike.
 */
package unnamed;

public final class AudioProfileProxy {
  public final int codec;
  public final String mediaType;
  public final int bitrate;
  public final int sampleRate;
  public final int channels;
  public final int profile;

  public AudioProfileProxy(int codec, String mediaType, int bitRate, int sampleRate, int channels, int profile) {
    this.codec = codec;
    // A null mediaType is rejected at construction because equals, hashCode and toString all use
    // it without further checks.
    if (mediaType == null) {
      NullCheck.fail("Null mediaType");
      throw null;
    }
    this.mediaType = mediaType;
    this.bitrate = bitRate;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.profile = profile;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof AudioProfileProxy) {
      AudioProfileProxy proxy = (AudioProfileProxy) obj;
      if (this.codec == proxy.codec && this.mediaType.equals(proxy.mediaType) && this.bitrate == proxy.bitrate && this.sampleRate == proxy.sampleRate && this.channels == proxy.channels && this.profile == proxy.profile) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each field is XORed into the running value and multiplied by 1000003, in declaration order,
    // and int overflow wraps silently; for example codec 2 starts as 2 ^ 1000003 = 1000001 before
    // the first multiply.
    return ((((((((((this.codec ^ 1000003) * 1000003) ^ this.mediaType.hashCode()) * 1000003) ^ this.bitrate) * 1000003) ^ this.sampleRate) * 1000003) ^ this.channels) * 1000003) ^ this.profile;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("AudioProfileProxy{codec=");
    sb.append(this.codec);
    sb.append(", mediaType=");
    sb.append(this.mediaType);
    sb.append(", bitrate=");
    sb.append(this.bitrate);
    sb.append(", sampleRate=");
    sb.append(this.sampleRate);
    sb.append(", channels=");
    sb.append(this.channels);
    sb.append(", profile=");
    return StringHelper.appendAndBuild(sb, this.profile, "}");
  }
}
