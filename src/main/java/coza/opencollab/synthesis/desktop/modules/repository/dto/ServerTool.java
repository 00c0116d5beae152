package coza.opencollab.synthesis.desktop.modules.repository.dto;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One tool the server enables in a module.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerTool {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
