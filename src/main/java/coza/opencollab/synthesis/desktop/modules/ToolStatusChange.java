package coza.opencollab.synthesis.desktop.modules;

/**
 * The status a module's tool had before a check (ACTIVE or NEW) and the one it has now (ACTIVE,
 * NEW, INACTIVE or NOT_SUPPORTED).
 */
public class ToolStatusChange {

    private final String toolId;
    private final String originalStatus;
    private String status;

    public ToolStatusChange(String toolId, String status) {
        this.toolId = toolId;
        this.originalStatus = status;
        this.status = status;
    }

    public String getToolId() {
        return toolId;
    }

    public void changeStatus(String status) {
        this.status = status;
    }

    public boolean isNew() {
        return "NEW".equals(status);
    }

    public boolean isActive() {
        return "ACTIVE".equals(status) || isNew();
    }

    public boolean hasBeenDeactivated() {
        return "ACTIVE".equals(originalStatus) && "INACTIVE".equals(status);
    }

    public boolean hasBecomeNotSupported() {
        return "ACTIVE".equals(originalStatus) && "NOT_SUPPORTED".equals(status);
    }

    public boolean shouldRemoveFromModule() {
        return "INACTIVE".equals(status) || "NOT_SUPPORTED".equals(status);
    }
}
