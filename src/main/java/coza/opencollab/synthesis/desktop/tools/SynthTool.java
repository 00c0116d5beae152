/*
 * Base for tool views: subclasses supply the root node, data loading, sync checks, sync and
 * download steps. This class holds the depot and tool reference ids that subclasses read.
 */
package coza.opencollab.synthesis.desktop.tools;

import javafx.scene.Parent;

import org.apache.log4j.Logger;

/**
 * Base class for a tool view bound to a depot and a tool reference.
 *
 */
public abstract class SynthTool {

    /**
     * getClass() yields the runtime subclass, so each tool logs under its own category.
     */
    protected final Logger LOG = Logger.getLogger(getClass());

    protected String toolReferenceId;
    protected String depotId;

    /**
     * Both ids stay null until this is called.
     */
    public void setReference(String depotId, String toolReferenceId) {
        this.depotId = depotId;
        this.toolReferenceId = toolReferenceId;
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void reset(){}

    public abstract Parent getRoot();
    public abstract void loadData();
    
    public abstract void syncCheck();
    
    public abstract void sync();
    
    public abstract void syncAndDownload();
    
    public abstract void downloadLargeResources();
}
