package coza.opencollab.synthesis.desktop.download;

import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * The toolresource manager used to download the resources
 *
 */
public interface DownloadManager
{

    /**
     * Adds the toolResouce to the Queue for processing
     * @param toolResource
     */
    void addToQueue(ToolResource toolResource);

    /**
     * Posts messages to a consumer on the result
     *
     * @param propMessages
     * @param showProgress
     */
    void bindService(StringProperty propMessages, BooleanProperty showProgress);

}
