/*
 * Pairs a version string with the root of a resource tree. The private no-arg constructor lets the
 * holder be created empty, and isNew reports whether a root has been set.
 */
package coza.opencollab.synthesis.desktop.synthresources.domain;

import org.codehaus.jackson.annotate.JsonIgnore;

public class SynthResourceRoot {

    private String version;

    private SynthResource root;

    private SynthResourceRoot() {

    }

    public SynthResourceRoot(String version, SynthResource root) {
        this.version = version;
        this.root = root;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public SynthResource getRoot() {
        return root;
    }

    public void setRoot(SynthResource root) {
        this.root = root;
    }

    /**
     * True only while root is null, for example after the no-arg constructor or new
     * SynthResourceRoot(v, null).
     */
    @JsonIgnore
    public Boolean isNew(){
        return root == null;
    }
}
