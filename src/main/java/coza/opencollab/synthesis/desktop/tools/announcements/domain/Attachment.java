/*
 * Adds a size string from the attachment JSON to ToolResource and formats it for display. Unknown
 * JSON keys are ignored.
 */
package coza.opencollab.synthesis.desktop.tools.announcements.domain;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Attachment POJO.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment extends ToolResource {

    private final StringProperty size = new SimpleStringProperty(this, "size");

    /**
     * @return the size
     */
    public String getSize() {
        if (size == null) {
            return "";
        }
        return size.get();
    }

    /**
     * @param size the size to set
     */
    void setSize(String size) {
        this.size.set(size);
    }

    @JsonIgnore
    public String getHumanReadableSize() {
        String humanReadableSize = "";
        // Missing or blank sizes and directories give "". Any other size must be whole-number
        // text, or parseLong throws NumberFormatException.
        if (!(this.size == null || this.size.get() == null || this.size.get().trim().length() == 0 || isDirectory())) {
            humanReadableSize = FileLocations.humanReadableByteCount(Long.parseLong(this.size.get()), true);
        }
        return humanReadableSize;
    }
}
