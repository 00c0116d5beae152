package coza.opencollab.synthesis.desktop.domain.module;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A module entity
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Module
{

    private static final Logger LOG = Logger.getLogger(Module.class.toString());

    private String guid;
    private String id;
    private String name;
    private String createdDate;
    private String depot;
    private boolean active;
    //
    //Linked Tool References
    //
    private Set<String> toolReferenceIds;

    /**
     * Created on first access, so callers never get null, even when deserialization or
     * setToolReferenceIds(null) left the field empty. The live set is returned, so changes to it
     * change this module.
     */
    public Set<String> getToolReferenceIds()
    {
        if (toolReferenceIds == null)
        {
            toolReferenceIds = new HashSet<>();
        }
        return toolReferenceIds;
    }

    @JsonIgnore
    public Optional<String> getToolIdByToolName(String toolName)
    {
        // Matches by suffix, because tool ids end in "-" plus the tool name (see
        // ToolReference.generateToolId). A name that is the tail of another tool's name also
        // matches. HashSet order then decides which id is returned.
        return getToolReferenceIds().stream().filter(tool -> tool.endsWith(toolName)).findFirst();
    }

    @JsonIgnore
    public boolean containsTool(String toolRefId)
    {
        return getToolReferenceIds().stream().anyMatch((tool) -> (tool.equals(toolRefId)));
    }

    /**
     * Adds a tool Ref if the toolRef starts with this modules Guid
     *
     * @param toolId
     */
    @JsonIgnore
    public void addToolReferenceId(String toolId)
    {
        // The guid must be set before tools are added. If guid is null, startsWith throws a
        // NullPointerException instead of this IllegalArgumentException.
        if (toolId == null || !toolId.startsWith(guid))
        {
            throw new IllegalArgumentException("Illegal toolRef " + toolId + " added to module " + this.guid);
        }
        getToolReferenceIds().add(toolId);
    }

    @JsonIgnore
    public void removeToolRefId(String toolId)
    {
        getToolReferenceIds().remove(toolId);
    }

    /**
     * @return the guid
     */
    public String getGuid()
    {
        return guid;
    }

    /**
     * @param guid the guid to set
     */
    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    /**
     * @param toolReferenceIds the toolReferenceIds to set
     */
    public void setToolReferenceIds(Set<String> toolReferenceIds)
    {
        this.toolReferenceIds = toolReferenceIds;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the createdDate
     */
    public String getCreatedDate()
    {
        return createdDate;
    }

    /**
     * @param createdDate the createdDate to set
     */
    public void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate;
    }

    /**
     * @return the depot
     */
    public String getDepot()
    {
        return depot;
    }

    /**
     * @param depot the depot to set
     */
    public void setDepot(String depot)
    {
        this.depot = depot;
    }

    /**
     * @return the active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public int hashCode()
    {
        // Only id and depot feed the hash, the same fields equals compares. Keep the two methods
        // in step.
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(this.id);
        hash = 71 * hash + Objects.hashCode(this.depot);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // getClass instead of instanceof, so an instance of a subclass is never equal to a plain
        // Module.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Module other = (Module) obj;
        if (!Objects.equals(this.id, other.id))
        {
            return false;
        }
        return Objects.equals(this.depot, other.depot);
    }

    @Override
    public String toString()
    {
        // Leaves out guid, depot and the tool references.
        return "Module{" + "id=" + id + ", name=" + name + ", createdDate=" + createdDate + ", isActive=" + active + '}';
    }

}
