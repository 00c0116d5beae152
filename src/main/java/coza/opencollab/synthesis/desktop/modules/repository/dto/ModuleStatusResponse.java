/*
 * Carries a module's id together with a status entry per tool, as a Jackson-mapped object. The id
 * comes from the Module given to the constructor, and the tool map is filled either by callers or
 * by deserialization.
 */
package coza.opencollab.synthesis.desktop.modules.repository.dto;

import coza.opencollab.synthesis.desktop.domain.module.Module;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class ModuleStatusResponse extends Response {

    @JsonProperty
    private String moduleId;

    @JsonProperty
    private Map<String, ToolStatusResponse> tools;

    protected ModuleStatusResponse() {
        //Bare constructor just for Jackson
    }

    public ModuleStatusResponse(Module module) {
        moduleId = module.getId();
    }

    public String getModuleId() {
        return moduleId;
    }

    /**
     * Creates the map on first access so callers can put entries straight into it; until then
     * tools stays null and toString shows null for it.
     */
    public Map<String, ToolStatusResponse> getTools() {
        if (tools == null) {
            tools = new HashMap<>();
        }
        return tools;
    }

    @Override
    public String toString() {
        return super.toString() + " ModuleStatusResponse{" + "moduleId=" + moduleId + ", tools=" + tools + '}';
    }

}
