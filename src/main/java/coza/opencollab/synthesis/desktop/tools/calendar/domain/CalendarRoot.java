/*
 * Top-level object of a tool's stored calendar data: a content version string plus the list of
 * events, mapped by Jackson through its getters and setters.
 */
package coza.opencollab.synthesis.desktop.tools.calendar.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class CalendarRoot {

    private String version;
    private List<Event> root;

    public CalendarRoot() {
    }

    public CalendarRoot(String version, List<Event> root) {
        this.version = version;
        this.root = root;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Event> getRoot() {
        return root;
    }

    public void setRoot(List<Event> root) {
        this.root = root;
    }

    /**
     * A null list marks a root that was never filled. An empty list does not count as new. The
     * value is kept out of JSON.
     */
    @JsonIgnore
    public Boolean isNew() {
        return root == null;
    }

}
