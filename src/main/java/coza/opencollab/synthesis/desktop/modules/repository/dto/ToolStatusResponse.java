/*
 * Holds one tool's content status. The version the client has comes from a ToolReference, while
 * the current version and sync size have no setters and are filled only when Jackson sets the
 * private annotated fields.
 */
package coza.opencollab.synthesis.desktop.modules.repository.dto;

import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown properties in incoming JSON are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolStatusResponse extends Response {

    @JsonProperty
    private String clientContentVersion;

    @JsonProperty
    private String currentContentVersion;

    /**
     * A primitive, so it stays 0 when the JSON has no such property.
     */
    @JsonProperty
    private long contentSynchSize;

    public ToolStatusResponse() {
    }

    public ToolStatusResponse(ToolReference toolReference) {
        clientContentVersion = toolReference.getContentVersion();
    }

    public String getClientContentVersion() {
        return clientContentVersion;
    }

    public String getCurrentContentVersion() {
        return currentContentVersion;
    }

    public long getContentSynchSize() {
        return contentSynchSize;
    }

    @Override
    public String toString() {
        return "ToolStatusResponse{" + "clientContentVersion=" + clientContentVersion + ", currentContentVersion=" + currentContentVersion + ", contentSyncSize=" + contentSynchSize + '}';
    }

}
