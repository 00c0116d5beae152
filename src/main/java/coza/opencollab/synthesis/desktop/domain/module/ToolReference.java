/*
 * Links one module to one of its supported tools and tracks two version strings, the content held
 * locally and the content on the server. The public constructor copies the tool's name, lookup and
 * icon and starts both versions at "0", so a new reference is in sync until
 * setServerContentVersion changes the server side. getToolId joins the module guid and tool name,
 * which is the form Module.addToolReferenceId accepts.
 */
package coza.opencollab.synthesis.desktop.domain.module;

import coza.opencollab.synthesis.desktop.tools.SupportedTool;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Reference from a module to one of its supported tools, tracking the local
 * and server content versions.
 */
public class ToolReference
{

    protected String moduleGuid;
    protected String name;
    protected String displayName;
    protected String contentVersion;
    protected String lookupName;
    protected String serverContentVersion;
    protected long contentSynchSize;
    protected String fileSyncSize;
    private String largeIcon;

    /**
     * Leaves every field null or zero, so isInSync cannot be called until contentVersion has been
     * set.
     */
    protected ToolReference()
    {
    }

    public ToolReference(String moduleGuid, String moduleName, SupportedTool tool)
    {
        this.moduleGuid = moduleGuid;
        this.name = tool.getToolName();
        // For module "Maths" and a tool displayed as "Notes" this gives "Maths-Notes".
        this.displayName = moduleName + "-" + tool.getDisplayName();
        this.contentVersion = "0";
        this.serverContentVersion = "0";
        this.lookupName = tool.getSpringLookup();
        this.largeIcon = tool.getLargeIcon();
    }

    public String getModuleGuid()
    {
        return moduleGuid;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getContentVersion()
    {
        return contentVersion;
    }

    public void setContentVersion(String contentVersion)
    {
        this.contentVersion = contentVersion;
    }

    @JsonIgnore
    public String getToolId()
    {
        return generateToolId(moduleGuid, name);
    }

    /**
     * Guid "abc" and tool "notes" give "abc-notes". The result starts with the guid, as
     * Module.addToolReferenceId requires, and ends with the tool name, which is what
     * Module.getToolIdByToolName matches on.
     */
    public static String generateToolId(String moduleGuid, String toolName)
    {
        return moduleGuid + "-" + toolName;
    }

    public String getLookupName()
    {
        return lookupName;
    }

    public String getServerContentVersion()
    {
        return serverContentVersion;
    }

    public void setServerContentVersion(String serverContentVersion)
    {
        this.serverContentVersion = serverContentVersion;
    }

    public long getContentSynchSize()
    {
        return contentSynchSize;
    }

    public void setContentSynchSize(long contentSynchSize)
    {
        this.contentSynchSize = contentSynchSize;
    }

    public String getFileSyncSize()
    {
        return fileSyncSize;
    }

    public void setFileSyncSize(String fileSyncSize)
    {
        this.fileSyncSize = fileSyncSize;
    }

    public String getLargeIcon()
    {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon)
    {
        this.largeIcon = largeIcon;
    }

    /**
     * Compares the strings exactly, so "1" and "1.0" count as out of sync. A null contentVersion
     * throws.
     */
    @JsonIgnore
    public boolean isInSync()
    {
        return getContentVersion().equals(getServerContentVersion());
    }

    @JsonIgnore
    public boolean isOutOfSync()
    {
        return !isInSync();
    }

    /**
     * A constant is consistent with equals, but every instance then hashes to the same value.
     */
    @Override
    public int hashCode()
    {
        return 3;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final ToolReference other = (ToolReference) obj;
        if (!Objects.equals(this.moduleGuid, other.moduleGuid))
        {
            return false;
        }
        // Only the module guid and lookup name are compared, so two references that differ only in
        // versions or sizes are equal.
        return Objects.equals(this.lookupName, other.lookupName);
    }

    @Override
    public String toString()
    {
        return "ToolReference{" + "module=" + moduleGuid + ", name=" + name + ", displayName=" + displayName + ", contentVersion=" + contentVersion + ", toolName=" + lookupName + ", serverContentVersion=" + serverContentVersion + ", contentSynchSize=" + contentSynchSize + ", fileSyncSize=" + fileSyncSize + '}';
    }

}
