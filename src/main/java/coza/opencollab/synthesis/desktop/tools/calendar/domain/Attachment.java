/*
 * Describes a file attached to a calendar event: it adds a size, held as a string property, to
 * ToolResource and turns it into a human-readable byte count for display. Unknown JSON fields are
 * skipped when it is read.
 */
package coza.opencollab.synthesis.desktop.tools.calendar.domain;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment extends ToolResource {

    private final StringProperty size = new SimpleStringProperty(this, "size");

    public String getSize() {
        if (size == null) {
            return "";
        }
        return size.get();
    }

    void setSize(String size) {
        this.size.set(size);
    }

    @JsonIgnore
    public String getHumanReadableSize() {
        // Missing or blank sizes and directories show as empty text. Any other size must parse as
        // a long, or parseLong throws NumberFormatException.
        if (size == null || size.get() == null || size.get().trim().length() == 0 || isDirectory()) {
            return "";
        } else {
            return FileLocations.humanReadableByteCount(Long.parseLong(size.get()), true);
        }
    }
}
