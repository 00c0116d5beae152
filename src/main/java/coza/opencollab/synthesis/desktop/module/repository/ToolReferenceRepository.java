/*
 * Declares depot-scoped storage for ToolReference entities. Create, update, remove, fetch and
 * existence checks each take a depot id alongside the reference or its id. Tools are listed per
 * module. The enabled listing also takes a depot and returns identifiers as strings rather than
 * entities.
 */
package coza.opencollab.synthesis.desktop.module.repository;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import java.util.List;

/**
 *
 * Repository to save {@link  ToolReference} entities
 */
public interface ToolReferenceRepository {
    
    public void createToolReference(String depotId, ToolReference toolRef);
    
    public void updateToolReference(String depotId, ToolReference toolRef);
    
    public void removeToolRef(String depotId, String toolRefId);
    
    public ToolReference getToolReference(String depotId, String toolRefId);
    
    public boolean isToolReferenceSaved(String depotId, String toolReferenceId);
    
    public List<String> getEnabledTools(Depot depot, Module module);
    
    public List<ToolReference> getTools(Module module);
}
