/*
 * Jackson fills errorCode and message straight into the private fields through @JsonProperty, with
 * no setters; any other fields in the server's JSON are ignored.
 */
package coza.opencollab.synthesis.desktop.modules.repository.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The server's result code and message that come with each status answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {

    @JsonProperty
    private Integer errorCode;

    @JsonProperty
    private String message;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Response{" + "errorCode=" + errorCode + ", message=" + message + '}';
    }
}
