/*
 * Runs one background task per start, which takes at most one resource from the shared queue and
 * downloads it through the injected download service. The task result is the downloaded resource,
 * or null when the queue was empty, and the manager reads this in its success handler.
 */
package coza.opencollab.synthesis.desktop.workspace.download;

import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import java.util.concurrent.BlockingQueue;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public class DownloadService extends Service<ToolResource> {

	protected final Logger LOG = Logger.getLogger(getClass());
	
	private BlockingQueue<ToolResource> downloadQueue = null;
	
	private ToolResourceDownloadService resourceDownloadService = null;

	
	public DownloadService(BlockingQueue<ToolResource> downloadQueue, ToolResourceDownloadService downloadService) {
		this.resourceDownloadService = downloadService;
		this.downloadQueue = downloadQueue;
	}
	
	@Override
	protected Task<ToolResource> createTask() {
		
		return new Task<ToolResource>() {
			@Override
			protected ToolResource call() throws Exception {
				// poll rather than take, so an empty queue returns at once instead of blocking the
				// worker thread.
				final ToolResource resource = DownloadService.this.downloadQueue.poll();
				if (resource == null) {
					return null;
				}
				this.updateMessage("Downloading " + resource.getName());
				try {
					resourceDownloadService.downloadResource(resource);
				} catch (RuntimeException re) {
					LOG.error(re);
					this.updateMessage("Download Failed " + resource.getName());
					// Rethrowing fails the task, so the manager's failure handler receives this
					// exception through getException.
					throw re;
				}
				this.updateMessage("Downloaded " + resource.getName());
				
				LOG.debug("download queue size = " + downloadQueue.size());
				
				return resource;
			}
		};
	}
}
