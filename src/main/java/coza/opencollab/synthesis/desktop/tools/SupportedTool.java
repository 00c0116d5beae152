/*
 * Immutable description of a tool the desktop can offer: an internal name, a display name, a
 * lookup key and a large icon, all fixed at construction. Identity rests on the tool name alone.
 */
package coza.opencollab.synthesis.desktop.tools;

import java.util.Objects;

public final class SupportedTool {

    private final String toolName;
    private final String displayName;
    private final String springLookup;
    private final String largeIcon;

    public SupportedTool(String toolName, String displayName, String springLookup, String largeIcon) {
        this.toolName = toolName;
        this.displayName = displayName;
        this.springLookup = springLookup;
        this.largeIcon = largeIcon;
    }

    public String getToolName() {
        return this.toolName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getSpringLookup() {
        return this.springLookup;
    }

    public String getLargeIcon() {
        return this.largeIcon;
    }

    @Override
    public int hashCode() {
        // Every instance returns the same hash, which keeps equal tools hashing alike; hashed
        // collections then rely on equals for each comparison.
        return 5;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match; with the class final this accepts only SupportedTool instances.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SupportedTool other = (SupportedTool) obj;
        // Only toolName decides equality, so two tools with the same name but different display
        // names or icons are equal; Objects.equals treats two null names as equal.
        return Objects.equals(this.toolName, other.toolName);
    }
}
