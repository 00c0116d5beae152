/*
 * Wraps a ToolReference as a row model for sync selection, showing readable content and file sizes
 * and two bindable flags, one for content and one for files, that decide what gets synced. The
 * should... methods read those flags so callers can pick one, either or both parts.
 */
package coza.opencollab.synthesis.desktop.workspace;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import javafx.beans.property.SimpleBooleanProperty;

public class SyncToolReference {

    private ToolReference toolReference = null;
    private final SimpleBooleanProperty syncContent = new SimpleBooleanProperty(this, "syncContent");
    private final SimpleBooleanProperty syncFiles = new SimpleBooleanProperty(this, "syncFiles");

    /**
     * An out-of-sync tool starts with content selected and files not; otherwise both flags keep
     * their false default.
     */
    public SyncToolReference(ToolReference toolReference) {
        this.toolReference = toolReference;
        if (toolReference.isOutOfSync()) {
            this.syncContent.set(true);
            this.syncFiles.set(false);
        }
    }

    public String getDisplayName() {
        return toolReference.getDisplayName();
    }

    public String getContentSyncSize() {
        // Any size below 1, negatives included, is shown as "0 B".
        if (toolReference.getContentSynchSize() < 1) {
            return "0 B";
        }
        return FileLocations.humanReadableByteCount(toolReference.getContentSynchSize(), true);
    }

    public Long getContentSize() {
        return toolReference.getContentSynchSize();
    }

    public String getFileSyncSize() {
        // The file size is held as text; null or blank counts as zero, otherwise it is parsed as a
        // long, so "2048" is formatted as a byte count and a non-numeric value throws
        // NumberFormatException.
        if (toolReference.getFileSyncSize() != null && toolReference.getFileSyncSize().trim().length() != 0) {
            return FileLocations.humanReadableByteCount(Long.parseLong(toolReference.getFileSyncSize()), true);
        } else {
            return "0 B";
        }
    }

    public Long getFilesSize() {
        if (toolReference.getFileSyncSize() != null && toolReference.getFileSyncSize().trim().length() != 0) {
            return Long.valueOf(toolReference.getFileSyncSize());
        } else {
            return 0l;
        }
    }

    public SimpleBooleanProperty syncContentProperty() {
        return syncContent;
    }

    public SimpleBooleanProperty syncFilesProperty() {
        return syncFiles;
    }

    public Boolean isInSync() {
        return toolReference.isInSync();
    }

    /**
     * True when either flag is set; shouldSyncAll needs both.
     */
    public Boolean shouldSync() {
        return syncContent.get() || syncFiles.get();
    }

    public Boolean shouldSyncAll() {
        return syncContent.get() && syncFiles.get();
    }

    public Boolean shouldSyncContent() {
        return syncContent.get();
    }

    public Boolean shouldSyncFiles() {
        return syncFiles.get();
    }

    /**
     * @return the toolReference
     */
    public ToolReference getToolReference() {
        return toolReference;
    }

}
