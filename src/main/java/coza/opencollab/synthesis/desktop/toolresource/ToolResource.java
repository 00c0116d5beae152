/*
 * Models one tool resource, a file or directory, whose state sits in JavaFX properties so views
 * can bind to its name, download key, MIME type, location and flags. Jackson maps it to JSON, with
 * the MIME type under mime_type and the parent link left out of output. Name, download key and
 * directory flag have package-private setters, so only code in this package or reflective mapping
 * can change them.
 */
package coza.opencollab.synthesis.desktop.toolresource;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonBackReference;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ToolResource {

    protected final StringProperty name = new SimpleStringProperty(this, "name");
    protected final StringProperty downloadKey = new SimpleStringProperty(this, "downloadKey");
    protected final BooleanProperty directory = new SimpleBooleanProperty(this, "directory");
    protected final BooleanProperty existsOnDisk = new SimpleBooleanProperty(this, "existsOnDisk");
    protected final StringProperty mimeType = new SimpleStringProperty(this, "mimeType");
    protected final StringProperty fileLocation = new SimpleStringProperty(this, "fileLocation");
    /**
     * Private, unlike the other properties, so subclasses reach it only through its accessors;
     * there is no property getter for it.
     */
    private final StringProperty depotId = new SimpleStringProperty(this, "depotId");
    /**
     * A plain field, not a property, so views cannot bind to it; it starts false and its setter
     * takes a primitive, so it never holds null.
     */
    private Boolean ignoreParent = false;

    /**
     * Jackson omits this back reference when writing and fills it from the enclosing object's
     * managed reference when reading, which avoids a parent-child cycle.
     */
    @JsonBackReference
    private ToolResource parent;

    public String getName() {
        return this.name.get();
    }

    void setName(String name) {
        this.name.set(name);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getDownloadKey() {
        return this.downloadKey.get();
    }

    void setDownloadKey(String downloadKey) {
        this.downloadKey.set(downloadKey);
    }

    public StringProperty downloadKeyProperty() {
        return downloadKey;
    }

    /**
     * Boxes the property's primitive value, so it reads false until set and is never null.
     */
    public Boolean isDirectory() {
        return this.directory.get();
    }

    void setDirectory(Boolean directory) {
        this.directory.set(directory);
    }

    public BooleanProperty directoryProperty() {
        return directory;
    }

    /**
     * The property is final and created at construction; an unset flag reads false.
     */
    public Boolean getExistsOnDisk() {
        if (this.existsOnDisk == null) {
            return false;
        }

        return this.existsOnDisk.get();
    }

    public void setExistsOnDisk(Boolean existsOnDisk) {
        this.existsOnDisk.set(existsOnDisk);
    }

    public BooleanProperty existsOnDiskProperty() {
        return existsOnDisk;
    }

    /**
     * Both accessors carry the same JSON name, so reading and writing use the key mime_type.
     */
    @JsonProperty("mime_type")
    public String getMimeType() {
        return this.mimeType.get();
    }

    @JsonProperty("mime_type")
    public void setMimeType(String mimeType) {
        this.mimeType.set(mimeType);
    }

    public StringProperty mimeTypeProperty() {
        return mimeType;
    }

    /**
     * JsonIgnore keeps this derived value out of JSON. An unset or empty MIME type gives false;
     * otherwise the classifier decides, so text/url gives false and text/plain gives true.
     */
    @JsonIgnore
    public boolean canBeDownloaded() {
        if (!mimeType.isEmpty().get()) {
            return MimeTypeClassifier.canDownload(mimeType.get());
        }

        return false;
    }

    public String getFileLocation() {
        return this.fileLocation.get();
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation.set(fileLocation);
    }

    public StringProperty fileLocationProperty() {
        return fileLocation;
    }

    public ToolResource getParent() {
        return parent;
    }

    @JsonBackReference
    public void setParent(ToolResource parent) {
        this.parent = parent;
    }

    public String getDepotId() {
        return depotId.get();
    }

    public void setDepotId(String depotId) {
        this.depotId.setValue(depotId);
    }

    public Boolean getIgnoreParent() {
        return ignoreParent;
    }

    public void setIgnoreParent(boolean ignoreParent) {
        this.ignoreParent = ignoreParent;
    }
}
