package coza.opencollab.synthesis.desktop.modules.domain;

import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.tools.SupportedTool;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the tools this desktop supports and builds the references of a module to them.
 */
public class ToolReferenceFactory {

    private final Map<String, SupportedTool> supportedTools = new HashMap<>();

    public void addSupportedTool(SupportedTool tool) {
        supportedTools.put(tool.getToolName(), tool);
    }

    public Collection<String> getSupportedToolNames() {
        return supportedTools.keySet();
    }

    /**
     * The tool is the supported one whose name ends the tool id ("guid-name").
     */
    public ToolReference buildToolReference(Module module, String toolId) {
        SupportedTool tool = supportedTools.values().stream()
                .filter(t -> toolId.equals(ToolReference.generateToolId(module.getGuid(), t.getToolName())))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Tool not supported : " + toolId));
        return new ToolReference(module.getGuid(), module.getName(), tool);
    }
}
