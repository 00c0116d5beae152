/*
 * A node in a resource tree read from JSON by Jackson, with each field held in a JavaFX property
 * so the UI can bind to it. Children sit in a set that is created on demand and can be rebuilt
 * into comparator order with sort. flatten indexes the whole tree by id. The lookups match on
 * treeId, and deletion only marks the status. Equality and hashing use only id, while ordering
 * inside a TreeSet follows ToolResourceComparator, so the two can disagree about duplicates.
 */
package coza.opencollab.synthesis.desktop.synthresources.domain;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonManagedReference;
import org.springframework.util.StringUtils;

/**
 *
 * Unknown properties returned from the backend are ignored.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SynthResource extends ToolResource {

    /**
     * Key for equals, hashCode and flatten, and the value removeChild matches against the
     * children's treeIds.
     */
    private String id;
    private final StringProperty description = new SimpleStringProperty(this, "description");
    private final StringProperty treeId = new SimpleStringProperty(this, "treeId");
    private final StringProperty treeParentId = new SimpleStringProperty(this, "treeParentId");
    private final StringProperty size = new SimpleStringProperty(this, "size");
    private final StringProperty createdByDisplayName = new SimpleStringProperty(this, "createdByDisplayName");
    private final StringProperty lastmodifiedByDisplayName
            = new SimpleStringProperty(this, "lastmodifiedByDisplayName");
    private final StringProperty resourceType = new SimpleStringProperty(this, "resourceType");
    private final StringProperty title = new SimpleStringProperty(this, "title");
    private final StringProperty modified_on = new SimpleStringProperty(this, "modified_on");
    private final BooleanProperty latestUpdate = new SimpleBooleanProperty(this, "latestUpdate");
    private final StringProperty status = new SimpleStringProperty(this, "status");
    private final StringProperty linkURL = new SimpleStringProperty(this, "linkURL");
    /**
     * Forward side of a Jackson managed/back reference pair. It stays null until getChildren or
     * setChildren sets it.
     */
    @JsonManagedReference
    private Set<SynthResource> children;

    /**
     * Property holding this resource itself.
     */
    @JsonIgnore
    private final ObjectProperty<SynthResource> self = new SimpleObjectProperty<>(this);

    /**
     * Returns an empty string for a blank size or a directory. Otherwise the size must be plain
     * digits, because Long.parseLong is not guarded here, unlike getLongSize.
     */
    @JsonIgnore
    public String getHumanReadableSize() {
        if (size == null
                || size.get() == null
                || size.get().trim().length() == 0
                || isDirectory()) {
            return "";
        }

        return FileLocations.humanReadableByteCount(Long.parseLong(size.get()), true);
    }

    @JsonIgnore
    public String getHumanReadableDate() {
        if (modified_on == null || modified_on.get() == null || modified_on.get().trim().length() == 0) {
            return "";
        }

        // The trailing Z is quoted, so it is matched as a literal and the time is read in the JVM
        // default time zone. A missing millisecond part makes parsing fail, and the method returns
        // an empty string.
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(modified_on.getValue());
            return new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss").format(date);
        } catch (ParseException ex) {
            return "";
        }
    }

    /**
     * Flattens this resource into a single map using the id to create a key value.
     *
     * @param flatMap
     */
    @JsonIgnore
    public void flatten(Map<String, SynthResource> flatMap) {
        // Pre-order walk: the node is stored before its children. A later node with the same id
        // overwrites an earlier one. Leaves end the recursion because getChildren gives them an
        // empty set.
        flatMap.put(id, this);
        getChildren().forEach(child -> child.flatten(flatMap));
    }

    /**
     * Converts the tree back into a sorted set
     */
    @JsonIgnore
    public void sort() {
        // Children that are already a TreeSet are left as they are
        if (!(children instanceof TreeSet)) {
            // Rebuilds the children into a TreeSet and sorts each child recursively. Children the
            // comparator ranks equal keep only the first. A set that is already a TreeSet is
            // skipped along with its whole subtree.
            TreeSet<SynthResource> sortedChildren = new TreeSet<>(new ToolResourceComparator());
            getChildren().forEach(child -> {
                sortedChildren.add(child);
                child.sort();
            });
            // Assigned only after the loop, because the loop is still iterating the old set
            // through getChildren.
            children = sortedChildren;
        }
    }

    /**
     * Find child whose treeId equals the argument.
     *
     * @param treeId
     * @return The first resource that has a treeId that equals the argument. Can also return {@code Optional#empty}.
     */
    @JsonIgnore
    public Optional<SynthResource> getChildWithTreeId(String treeId) {
        // Checks direct children only. Each child must have a non-null treeId, since equals is
        // called on it.
        return getChildren().stream().filter(child -> child.getTreeId().equals(treeId)).findFirst();
    }

    /**
     * Find descendant whose treeId equals the argument, searching depth first.
     *
     * @param treeId
     * @return The first resource that has a treeId that equals the argument. Can also return {@code Optional#empty}.
     */
    @JsonIgnore
    public Optional<SynthResource> getDecendentWithTreeId(String treeId) {
        // Depth-first search that tests each child before descending into it, so the first match
        // in iteration order wins. Example: root holds A (treeId "a"), which holds B (treeId "b").
        // Searching "b" fails on A, recurses into A and returns B.
        Optional<SynthResource> returnValue = Optional.empty();

        for (SynthResource child : getChildren()) {
            if (child.getTreeId().equals(treeId)) {
                returnValue = Optional.of(child);
                break;
            } else {
                Optional<SynthResource> descendant = child.getDecendentWithTreeId(treeId);
                if (descendant.isPresent()) {
                    returnValue = descendant;
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * @return The ObjectProperty holding this resource.
     */
    @JsonIgnore
    public ObjectProperty<SynthResource> getProperty() {
        return self;
    }

    @JsonIgnore
    public Long getLongSize() {
        // Trims and converts the size, returning null for blank or non-numeric text. Example: " 42
        // " gives 42 and "abc" gives null.
        String value = this.size.get();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Getters and setters
     */
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * An alias that reads and writes the same description property as getDescription.
     */
    public String getDetail() {
        return description.get();
    }

    void setDetail(String detail) {
        this.description.set(detail);
    }

    public StringProperty detailProperty() {
        return this.description;
    }

    public String getTreeId() {
        return treeId.get();
    }

    void setTreeId(String treeId) {
        this.treeId.set(treeId);
    }

    public StringProperty treeIdProperty() {
        return treeId;
    }

    public String getTreeParentId() {
        return treeParentId.get();
    }

    void setTreeParentId(String treeParentId) {
        this.treeParentId.set(treeParentId);
    }

    public StringProperty treeParentIdProperty() {
        return this.treeParentId;
    }

    public String getSize() {
        if (size == null){
            return "";
        }
        return size.get();
    }

    void setSize(String size) {
        this.size.set(size);
    }

    public StringProperty sizeProperty() {
        return this.size;
    }

    /**
     * Alias for createdByDisplayName; getModifiedBy below is likewise an alias for
     * lastmodifiedByDisplayName.
     */
    public String getCreatedBy() {
        return createdByDisplayName.get();
    }

    void setCreatedBy(String createdBy) {
        this.createdByDisplayName.set(createdBy);
    }

    public StringProperty createdByProperty() {
        return createdByDisplayName;
    }

    public String getModifiedBy() {
        return lastmodifiedByDisplayName.get();
    }

    void setModifiedBy(String modifiedBy) {
        this.lastmodifiedByDisplayName.set(modifiedBy);
    }

    public StringProperty modifiedByProperty() {
        return lastmodifiedByDisplayName;
    }

    /**
     * Lazily creates an empty comparator-ordered set so callers never get null. The live set is
     * returned, so changes to it change this node.
     */
    public Set<SynthResource> getChildren() {
        if (children == null) {
            children = new TreeSet<>(new ToolResourceComparator());
        }
        return children;
    }

    /**
     * Stores the given set as is, which may be unordered until sort replaces it.
     */
    public void setChildren(Set<SynthResource> children) {
        this.children = children;
    }

    /**
     * Getters and setters
     */
    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        this.description.set(description);
    }

    public StringProperty descriptionProperty() {
        return this.description;
    }

    public String getCreatedByDisplayName() {
        return createdByDisplayName.get();
    }

    public void setCreatedByDisplayName(String createdByDisplayName) {
        this.createdByDisplayName.set(createdByDisplayName);
    }

    public StringProperty createdByDisplayNameProperty() {
        return createdByDisplayName;
    }

    public String getLastmodifiedByDisplayName() {
        return lastmodifiedByDisplayName.get();
    }

    public void setLastmodifiedByDisplayName(String lastmodifiedByDisplayName) {
        this.lastmodifiedByDisplayName.set(lastmodifiedByDisplayName);
    }

    public StringProperty lastmodifiedByDisplayNameProperty() {
        return lastmodifiedByDisplayName;
    }

    public String getResourceType() {
        return resourceType.get();
    }

    public void setResourceType(String resourceType) {
        this.resourceType.set(resourceType);
    }

    public StringProperty resourceTypeProperty() {
        return this.resourceType;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public StringProperty titleProperty() {
        // Falls back to the inherited name property while title is null or empty. The choice is
        // made at call time, so a binding made earlier does not switch if the title is set later.
        if ((title.get() == null) || (StringUtils.isEmpty(title.get()))) {
            return name;
        } else {
            return title;
        }
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.setValue(status);
    }

    public Boolean getLatestUpdate() {
        return latestUpdate.get();
    }

    public void setLatestUpdate(Boolean latestUpdate) {
        this.latestUpdate.setValue(latestUpdate);
    }

    public String getModified_on() {
        return modified_on.get();
    }

    public void setModified_on(String modified_on) {
        this.modified_on.setValue(modified_on);
    }

    @JsonIgnore
    public boolean isDeleted() {
        // Deletion is only this status value; delete() leaves the node inside its parent's
        // children.
        return "DELETED".equals(status.getValue());
    }

    @JsonIgnore
    public void delete() {
        status.setValue("DELETED");
    }

    /**
     * Removes child from children if present. Throws exception if not found.
     *
     * @param child Child to be removed. Must be in children.
     */
    @JsonIgnore
    public void removeChild(SynthResource child) {
        // Try to remove the child by checking a direct child.
        Optional<SynthResource> childOpt = getChildWithTreeId(child.getId());
        // Matches the argument's id against the children's treeIds. The removal itself follows the
        // set's rules: the comparator for a TreeSet, or equals and hashCode (id) for a hashed set.
        if (childOpt.isPresent()) {
            getChildren().remove(child);
        } // We did not find the child, so look again without the "/group/" part of the id
        else {
            // Second try with "/group/" removed from the id, so "/group/site1/a.txt" is matched as
            // "site1/a.txt". If that also fails, a RuntimeException is thrown.
            childOpt = getChildWithTreeId(child.getId().replace("/group/", ""));
            if (childOpt.isPresent()) {
                getChildren().remove(child);
            } else {
                throw new RuntimeException("Could not find child to be removed " + child.getTreeId());
            }
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses only id, consistent with equals; a null id gives 7 * 67 = 469.
        hash = 67 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a SynthResource.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SynthResource other = (SynthResource) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // getChildren here creates the empty children set if it is still null.
        return "SynthResource{"
                + "id=" + id
                + ", description=" + description.get()
                + ", treeId=" + treeId.get()
                + ", treeParentId=" + treeParentId.get()
                + ", size=" + size.get()
                + ", createdByDisplayName=" + createdByDisplayName.get()
                + ", lastmodifiedByDisplayName=" + lastmodifiedByDisplayName.get()
                + ", resourceType=" + resourceType.get()
                + ", title=" + title.get()
                + ", latestUpdate=" + latestUpdate.get()
                + ", status=" + status.get()
                + ", hasChildren=" + getChildren().size()
                + '}';
    }

    public String getLinkURL() {
        return linkURL.get();
    }


    public void setLinkURL(String linkURL) {
        this.linkURL.setValue(linkURL);
    }
}
