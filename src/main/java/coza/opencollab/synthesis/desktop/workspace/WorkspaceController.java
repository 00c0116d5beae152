/*
 * Lets other components ask the workspace to reload the selected tool.
 */
package coza.opencollab.synthesis.desktop.workspace;

public interface WorkspaceController {

    void loadDataForActiveTab();

}
