/*
 * Queues tool resources and downloads them one at a time in the background, posting a notification
 * with a count when a batch finishes. The first call to addToQueue or bindService builds the
 * shared queue, a DownloadService that drains it, and a one-second timeline. While the timeline
 * plays, each tick restarts the service if it is idle, and each run takes one resource off the
 * queue. The queue, the set of downloaded names and the running flag are shared between callers
 * adding resources and the service's JavaFX callbacks.
 */
package coza.opencollab.synthesis.desktop.workspace.download;

import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.notifications.NotificationsService;
import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.web.client.ResourceAccessException;

/**
 * Used to download data from a depot.
 * NB : Ensure that this is a singleton per workspace
 *
 */
public class DownloadManagerImpl implements DownloadManager {

	protected final Logger LOG = Logger.getLogger(getClass());
	
	@Inject
	private ToolResourceDownloadService toolResourceDownloadService;
	
	@Inject
	private NotificationsService notificationsService;
	
	private boolean running = false;
	
	private BlockingQueue<ToolResource> downloadQueue;
	
	private DownloadService service;

	/**
	 * Names downloaded in the current batch; because it is a set, a name downloaded twice counts
	 * once in the summary.
	 */
	private final Set<String> downloaded = new HashSet<String>();
	
	private Timeline statusTimeline = null;
	
	/**
	 * Builds the queue, service, handlers and timeline only once, since the null check on the
	 * queue makes later calls do nothing, so each public entry point calls it first.
	 */
	private void init() {
		if (this.downloadQueue == null) {
			this.downloadQueue = new LinkedBlockingQueue<ToolResource>();
			this.service = new DownloadService(this.downloadQueue, toolResourceDownloadService);
			// Each run yields one resource, or null once the queue is empty. Null ends the batch
			// unless a resource was added since: it reports the count, clears it and stops the
			// timeline, so the next add starts polling again.
			this.service.setOnSucceeded(event -> {
				final ToolResource resource = this.service.getValue();
				if (resource != null) {
					downloaded.add(resource.getName());
				} else if (this.downloadQueue.isEmpty()) {
					if (!downloaded.isEmpty()) {
						notificationsService.notify("Downloaded " + downloaded.size() + " resources.");
					}
					downloaded.clear();
					statusTimeline.stop();
					running = false;
				}
			});
			
			// The failed resource has already been polled off the queue, so it is not retried; the
			// timeline keeps ticking, running stays true, and the next tick moves on to the next
			// resource.
			this.service.setOnFailed(event -> {
				final Throwable t = this.service.getException();
				if (t instanceof ResourceAccessException) {
					notificationsService.notify("Either the resource is not available offline or you are not connected.");
				} else {
					notificationsService.notify("Download Failed : " + t.getClass());
				}
			});
			
			// Ticks every second until stopped by the success handler once the queue has drained.
			this.statusTimeline = new Timeline( 
					new KeyFrame(Duration.seconds(1), ae -> runService())
		    );
		    this.statusTimeline.setCycleCount(Animation.INDEFINITE);
		}
	}
	
	
	/**
	 * Skips resources already waiting in the queue (by equals), directories and resources that
	 * cannot be downloaded; contains looks only at queued items, so a resource downloaded earlier
	 * can be queued again.
	 */
	public void addToQueue(ToolResource toolResource) {
		init();
		
		if (!this.downloadQueue.contains(toolResource) && !toolResource.isDirectory() && toolResource.canBeDownloaded()) {
			LOG.info("adding resource to queue " + toolResource.getName());
			this.downloadQueue.add(toolResource);
			LOG.info("queue size = " + this.downloadQueue.size());
			initiate();
		}
	}
	
	/**
	 * Starts the timeline only when a batch is not already running, so adds during a batch do not
	 * restart it.
	 */
	private synchronized void initiate() {
		if (!this.running) {
			this.statusTimeline.play();
			this.running = true;
		}
	}

	/**
	 * A tick that arrives while a download is still in progress is ignored; restart moves the
	 * service out of its succeeded or failed state and runs a fresh task.
	 */
	private void runService() {
		if (!this.service.isRunning()) {
			this.service.restart();
		}
	}


	/**
	 * Lets a status label show the current download message and be visible only while a task runs;
	 * it also works before anything is queued.
	 */
	@Override
	public void bindService(StringProperty textProperty, BooleanProperty visibleProperty) {
		init();
		textProperty.bind(this.service.messageProperty());
		visibleProperty.bind(this.service.runningProperty());
	}
}
