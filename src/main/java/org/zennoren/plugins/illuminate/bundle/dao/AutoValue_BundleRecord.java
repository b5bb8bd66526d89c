/*
 * Immutable implementation of BundleRecord with nine fields, value equality, hashing and a
 * builder. The constructor is private, so instances come only from Builder.build().
 * Builder.build() rejects null for every reference property except executedIndexUpdates, both in
 * each setter and again at build time for properties never set. toBuilder() seeds a new Builder
 * from an existing record, so callers can change some fields and build a fresh record.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.bson.types.ObjectId;
import org.mongojack.Id;

final class AutoValue_BundleRecord extends BundleRecord {

  private final ObjectId id;

  private final String bundleId;

  private final String title;

  private final String description;

  private final String version;

  private final String fileId;

  private final boolean enabled;

  private final List<SpotlightPackRecord> packs;

  /**
   * This is the only field allowed to be null, and equals and hashCode handle it separately.
   */
  private final Set<String> executedIndexUpdates;

  /**
   * Stores its arguments without checks. Builder.build() is its only caller and has already
   * rejected missing required values.
   */
  private AutoValue_BundleRecord(
      ObjectId id,
      String bundleId,
      String title,
      String description,
      String version,
      String fileId,
      boolean enabled,
      List<SpotlightPackRecord> packs,
      @Nullable Set<String> executedIndexUpdates) {
    this.id = id;
    this.bundleId = bundleId;
    this.title = title;
    this.description = description;
    this.version = version;
    this.fileId = fileId;
    this.enabled = enabled;
    // The list and the set are kept by reference, not copied, so later changes to the caller's
    // collections show through this record.
    this.packs = packs;
    this.executedIndexUpdates = executedIndexUpdates;
  }

  /**
   * Mongojack treats this as the document id, and Jackson writes it under the key _id.
   */
  @Id @JsonProperty("_id") @Override
  public ObjectId id() {
    return id;
  }

  @JsonProperty("bundle_id") @Override
  public String bundleId() {
    return bundleId;
  }

  @JsonProperty("title") @Override
  public String title() {
    return title;
  }

  @JsonProperty("description") @Override
  public String description() {
    return description;
  }

  @JsonProperty("version") @Override
  public String version() {
    return version;
  }

  @JsonProperty("file_id") @Override
  public String fileId() {
    return fileId;
  }

  @JsonProperty("enabled") @Override
  public boolean enabled() {
    return enabled;
  }

  @JsonProperty("packs") @Override
  public List<SpotlightPackRecord> packs() {
    return packs;
  }

  @Nullable @JsonProperty("executed_index_updates") @Override
  public Set<String> executedIndexUpdates() {
    return executedIndexUpdates;
  }

  @Override
  public String toString() {
    // Prints every field, so a long description or pack list appears in full.
    return "BundleRecord{"
        + "id=" + id + ", "
        + "bundleId=" + bundleId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "version=" + version + ", "
        + "fileId=" + fileId + ", "
        + "enabled=" + enabled + ", "
        + "packs=" + packs + ", "
        + "executedIndexUpdates=" + executedIndexUpdates
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BundleRecord, not only this class, and compares through the accessors.
    if (o instanceof BundleRecord) {
      BundleRecord that = (BundleRecord) o;
      // All fields except executedIndexUpdates are dereferenced directly, which relies on the
      // builder's guarantee that they are non-null. Two null update sets count as equal.
      return this.id.equals(that.id())
          && this.bundleId.equals(that.bundleId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.version.equals(that.version())
          && this.fileId.equals(that.fileId())
          && this.enabled == that.enabled()
          && this.packs.equals(that.packs())
          && (this.executedIndexUpdates == null ? that.executedIndexUpdates() == null : this.executedIndexUpdates.equals(that.executedIndexUpdates()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in that
    // field's hash, so the order of fields affects the result. After the first step h is 1000003,
    // before id is mixed in. Overflow wraps as int arithmetic does.
    int h = 1;
    h *= 1000003;
    h ^= id.hashCode();
    h *= 1000003;
    h ^= bundleId.hashCode();
    h *= 1000003;
    h ^= title.hashCode();
    h *= 1000003;
    h ^= description.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    h *= 1000003;
    h ^= fileId.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    h ^= enabled ? 1231 : 1237;
    h *= 1000003;
    h ^= packs.hashCode();
    h *= 1000003;
    // A null set contributes 0, which agrees with equals treating two nulls as equal.
    h ^= (executedIndexUpdates == null) ? 0 : executedIndexUpdates.hashCode();
    return h;
  }

  @Override
  public BundleRecord.Builder toBuilder() {
    // Returns a builder prefilled from this record. Building from it produces a new instance and
    // leaves this record unchanged.
    return new AutoValue_BundleRecord.Builder(this);
  }

  static final class Builder extends BundleRecord.Builder {
    private ObjectId id;
    private String bundleId;
    private String title;
    private String description;
    private String version;
    private String fileId;
    /**
     * Boxed so that build() can tell a flag that was never set (null) from false.
     */
    private Boolean enabled;
    private List<SpotlightPackRecord> packs;
    private Set<String> executedIndexUpdates;
    Builder() {
    }
    /**
     * Copies field references from source, so the list and the set objects are shared rather than
     * duplicated.
     */
    private Builder(BundleRecord source) {
      this.id = source.id();
      this.bundleId = source.bundleId();
      this.title = source.title();
      this.description = source.description();
      this.version = source.version();
      this.fileId = source.fileId();
      this.enabled = source.enabled();
      this.packs = source.packs();
      this.executedIndexUpdates = source.executedIndexUpdates();
    }
    @Override
    public BundleRecord.Builder id(ObjectId id) {
      // Each required setter fails at once on null, so the error points at the call that passed it
      // rather than at build().
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public BundleRecord.Builder bundleId(String bundleId) {
      if (bundleId == null) {
        throw new NullPointerException("Null bundleId");
      }
      this.bundleId = bundleId;
      return this;
    }
    @Override
    public BundleRecord.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public BundleRecord.Builder description(String description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }
    @Override
    public BundleRecord.Builder version(String version) {
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public BundleRecord.Builder fileId(String fileId) {
      if (fileId == null) {
        throw new NullPointerException("Null fileId");
      }
      this.fileId = fileId;
      return this;
    }
    @Override
    public BundleRecord.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    @Override
    public BundleRecord.Builder packs(List<SpotlightPackRecord> packs) {
      if (packs == null) {
        throw new NullPointerException("Null packs");
      }
      this.packs = packs;
      return this;
    }
    @Override
    public BundleRecord.Builder executedIndexUpdates(Set<String> executedIndexUpdates) {
      // No null check: null clears the set, and build() does not require it.
      this.executedIndexUpdates = executedIndexUpdates;
      return this;
    }
    @Override
    public BundleRecord build() {
      // Collects the name of every unset required property. With title and packs unset, the
      // message is "Missing required properties: title packs".
      String missing = "";
      if (id == null) {
        missing += " id";
      }
      if (bundleId == null) {
        missing += " bundleId";
      }
      if (title == null) {
        missing += " title";
      }
      if (description == null) {
        missing += " description";
      }
      if (version == null) {
        missing += " version";
      }
      if (fileId == null) {
        missing += " fileId";
      }
      if (enabled == null) {
        missing += " enabled";
      }
      if (packs == null) {
        missing += " packs";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleRecord(
          id,
          bundleId,
          title,
          description,
          version,
          fileId,
          enabled,
          packs,
          executedIndexUpdates);
    }
  }

}
