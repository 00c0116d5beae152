/*
 * Contract for writing a single tool resource to local disk.
 */
package coza.opencollab.synthesis.desktop.workspace.download;

import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

public interface ToolResourceDownloadService {

	public void downloadResource(ToolResource toolResource);

}
