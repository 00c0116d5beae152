/*
 * The user's desktop preferences, stored under SYNTHSETTINGS. Fields are boxed so that a value
 * missing from the stored JSON stays null. Each getter that has a default fills it in on first
 * read and keeps it: notifications on, auto-sync on, a sync interval of 1 minute, and file
 * download and minimize-to-tray off. The default depot and tool ids have no default and may be
 * null, or empty strings when No Default was chosen.
 */
package coza.opencollab.synthesis.desktop.settings;

public class SynthSettings extends Settings {

    private Boolean notificationsActive;

    /**
     * The initializer covers new objects; the getter still falls back to true if null is set or
     * read.
     */
    private Boolean autoSync = true;
    
    private Integer syncInterval;

    private Boolean autoDownloadFiles;

    private Boolean minimizeToTrayOnExit;

    private String defaultDepotId;

    private String defaultToolId;

    public Boolean getNotificationsActive() {
        if (notificationsActive == null) {
            notificationsActive = true;
        }
        return notificationsActive;
    }

    public void setNotificationsActive(Boolean notificationsActive) {
        this.notificationsActive = notificationsActive;
    }

    public Boolean getAutoSync() {
        if (autoSync == null) {
            autoSync = true;
        }
        return autoSync;
    }

    public void setAutoSync(Boolean autoSync) {
        this.autoSync = autoSync;
    }
    
    /**
     * Minutes, as used by the Scheduler timeline.
     */
    public Integer getSyncInterval() {
        if (syncInterval == null) {
            syncInterval = 1;
        }
        return syncInterval;
    }    
    

    public void setSyncInterval(Integer syncInterval) {
        this.syncInterval = syncInterval; 
    }

    public Boolean getAutoDownloadFiles() {
        if (autoDownloadFiles == null) {
            autoDownloadFiles = false;
        }
        return autoDownloadFiles;
    }

    public void setAutoDownloadFiles(Boolean autoDownloadFiles) {
        this.autoDownloadFiles = autoDownloadFiles;
    }

    public Boolean getMinimizeToTrayOnExit() {
        if (minimizeToTrayOnExit == null) {
            minimizeToTrayOnExit = false;
        }
        return minimizeToTrayOnExit;
    }

    public void setMinimizeToTrayOnExit(Boolean minimizeToTrayOnExit) {
        this.minimizeToTrayOnExit = minimizeToTrayOnExit;
    }

    public String getDefaultDepotId() {
        return defaultDepotId;
    }

    public void setDefaultDepotId(String defaultDepotId) {
        this.defaultDepotId = defaultDepotId;
    }

    public String getDefaultToolId() {
        return defaultToolId;
    }

    public void setDefaultToolId(String defaultToolId) {
        this.defaultToolId = defaultToolId;
    }

    @Override
    public String toString() {
        return "SynthSettings{" + "notificationsActive=" + notificationsActive + ", autoSync=" + autoSync + ", autoDownloadFiles=" + autoDownloadFiles + ", minimizeToTrayOnExit=" + minimizeToTrayOnExit + ", defaultToolId=" + defaultToolId + '}';
    }

    
}
