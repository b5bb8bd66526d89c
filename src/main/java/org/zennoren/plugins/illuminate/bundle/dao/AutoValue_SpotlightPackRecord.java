/*
 * Immutable implementation of SpotlightPackRecord with six fields, value equality, hashing and a
 * builder. Every property is required, including requiredIndices. Setters reject null at once, and
 * build() reports any property that was never set. toBuilder() gives a prefilled builder for
 * making a changed copy.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

final class AutoValue_SpotlightPackRecord extends SpotlightPackRecord {

  private final String packId;

  private final String title;

  private final String description;

  private final boolean isCore;

  private final boolean enabled;

  /**
   * Required and never null, unlike BundleRecord's executedIndexUpdates.
   */
  private final Set<String> requiredIndices;

  private AutoValue_SpotlightPackRecord(
      String packId,
      String title,
      String description,
      boolean isCore,
      boolean enabled,
      Set<String> requiredIndices) {
    this.packId = packId;
    this.title = title;
    this.description = description;
    this.isCore = isCore;
    this.enabled = enabled;
    // requiredIndices is stored by reference, so changes to the caller's set show through this
    // pack.
    this.requiredIndices = requiredIndices;
  }

  @JsonProperty("pack_id") @Override
  public String packId() {
    return packId;
  }

  @JsonProperty("title") @Override
  public String title() {
    return title;
  }

  @JsonProperty("description") @Override
  public String description() {
    return description;
  }

  @JsonProperty("is_core") @Override
  public boolean isCore() {
    return isCore;
  }

  @JsonProperty("enabled") @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("required_indices") @Override
  public Set<String> requiredIndices() {
    return requiredIndices;
  }

  @Override
  public String toString() {
    return "SpotlightPackRecord{"
        + "packId=" + packId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "isCore=" + isCore + ", "
        + "enabled=" + enabled + ", "
        + "requiredIndices=" + requiredIndices
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SpotlightPackRecord is equal when all six fields match. After build() every field is
    // non-null, so no null checks are needed.
    if (o instanceof SpotlightPackRecord) {
      SpotlightPackRecord that = (SpotlightPackRecord) o;
      return this.packId.equals(that.packId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.isCore == that.isCore()
          && this.enabled == that.enabled()
          && this.requiredIndices.equals(that.requiredIndices());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same mixing as BundleRecord: multiply by 1000003 and XOR in each field's hash in
    // order, with 1231 and 1237 standing for true and false. Equal packs therefore hash equally.
    int h = 1;
    h *= 1000003;
    h ^= packId.hashCode();
    h *= 1000003;
    h ^= title.hashCode();
    h *= 1000003;
    h ^= description.hashCode();
    h *= 1000003;
    h ^= isCore ? 1231 : 1237;
    h *= 1000003;
    h ^= enabled ? 1231 : 1237;
    h *= 1000003;
    h ^= requiredIndices.hashCode();
    return h;
  }

  @Override
  public SpotlightPackRecord.Builder toBuilder() {
    // Prefills a builder from this pack, so a flag such as enabled can be changed on a new copy.
    return new AutoValue_SpotlightPackRecord.Builder(this);
  }

  static final class Builder extends SpotlightPackRecord.Builder {
    private String packId;
    private String title;
    private String description;
    /**
     * Both flags are boxed so build() can report one that was never set, which a primitive false
     * could not show.
     */
    private Boolean isCore;
    private Boolean enabled;
    private Set<String> requiredIndices;
    Builder() {
    }
    /**
     * Copies references, so a pack built from this builder shares the same requiredIndices set.
     */
    private Builder(SpotlightPackRecord source) {
      this.packId = source.packId();
      this.title = source.title();
      this.description = source.description();
      this.isCore = source.isCore();
      this.enabled = source.enabled();
      this.requiredIndices = source.requiredIndices();
    }
    @Override
    public SpotlightPackRecord.Builder packId(String packId) {
      if (packId == null) {
        throw new NullPointerException("Null packId");
      }
      this.packId = packId;
      return this;
    }
    @Override
    public SpotlightPackRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public SpotlightPackRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public SpotlightPackRecord.Builder isCore(boolean isCore) {
      this.isCore = isCore;
      return this;
    }
    @Override
    public SpotlightPackRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public SpotlightPackRecord.Builder requiredIndices(Set<String> requiredIndices) {
      // Null is rejected here, but an empty set passes.
      if (requiredIndices == null) {
        throw new NullPointerException("Null requiredIndices");
      }
      this.requiredIndices = requiredIndices;
      return this;
    }
    @Override
    public SpotlightPackRecord build() {
      // Lists each unset property. A builder given only packId and title fails with "Missing
      // required properties: description isCore enabled requiredIndices".
      String missing = "";
      if (packId == null) {
        missing += " packId";
      }
      if (title == null) {
        missing += " title";
      }
      if (description == null) {
        missing += " description";
      }
      if (isCore == null) {
        missing += " isCore";
      }
      if (enabled == null) {
        missing += " enabled";
      }
      if (requiredIndices == null) {
        missing += " requiredIndices";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_SpotlightPackRecord(
          packId,
          title,
          description,
          isCore,
          enabled,
          requiredIndices);
    }
  }

}
