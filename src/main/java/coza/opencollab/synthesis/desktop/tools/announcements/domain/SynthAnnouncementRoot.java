package coza.opencollab.synthesis.desktop.tools.announcements.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Top-level JSON wrapper: a version string plus the announcements under "root".
 */
public class SynthAnnouncementRoot {

    /*
     "version": 1.0,
     "root": [
     {
     "id": "150"
     }   
     ]
     */
    /**
     * Version of the json
     */
    private String version;
    /**
     * The announcements
     */
    private List<Announcement> root;

    public SynthAnnouncementRoot() {
    }

    public SynthAnnouncementRoot(String version, List<Announcement> root) {
        this.version = version;
        this.root = root;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the root
     */
    public List<Announcement> getRoot() {
        return root;
    }

    /**
     * @param root the root to set
     */
    public void setRoot(List<Announcement> root) {
        this.root = root;
    }

    @JsonIgnore
    public Boolean isNew() {
        return root == null;
    }
}
