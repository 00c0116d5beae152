/*
 * Tracks whether each tool of each depot is in sync, as one observable boolean per depot-and-tool
 * key. It also derives a single global flag that is true only when every tracked tool is in sync.
 * The module-based update is what first registers tools, and only for active modules; the depot-id
 * update only refreshes tools already registered. The global flag can be bound to a button's image
 * so the UI switches between a green and a red icon.
 */
package coza.opencollab.synthesis.desktop;

import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class SyncStatusCache {
	/**
	 * Keys are the depot id followed directly by the tool id; each value is the same property
	 * handed to callers, so later updates reach their listeners and bindings.
	 */
	private Map<String, BooleanProperty> syncMap = null;
	/**
	 * Starts true, so with no tools tracked the global status reads as in sync.
	 */
	private final BooleanProperty globalSync = new SimpleBooleanProperty(true);

	public SyncStatusCache() {
		syncMap = new HashMap<>();
	}

	private String generateKey(String depotId, String toolRefId) {
		return depotId + toolRefId;
	}

	public void updateToolRef(ToolReference toolRef, Module module) {
		if (!module.isActive()) {
			return;
		}

		setSyncStatus(module.getDepot(), toolRef, toolRef.isInSync());
		if (!toolRef.isInSync()) {
			globalSync.setValue(Boolean.FALSE);
		} else {
			// A tool now in sync does not settle the global flag alone: any other tracked tool
			// still out of sync keeps it false.
			Optional<BooleanProperty> optFail = syncMap.values().stream().filter(t -> !t.getValue()).findAny();
			if (optFail.isPresent()) {
				globalSync.setValue(Boolean.FALSE);
			} else {
				globalSync.setValue(Boolean.TRUE);
			}
		}

	}

	public void updateToolRef(String depotId, ToolReference toolRef) {
		String key = generateKey(depotId, toolRef.getToolId());
		// Unknown keys are ignored, so this path never adds a tool to the cache or changes the
		// global flag for it.
		if (!syncMap.containsKey(key)) {
			return;
		}

		setSyncStatus(depotId, toolRef, toolRef.isInSync());
		if (!toolRef.isInSync()) {
			globalSync.setValue(Boolean.FALSE);
		} else {
			Optional<BooleanProperty> optFail = syncMap.values().stream().filter(t -> !t.getValue()).findAny();
			if (optFail.isPresent()) {
				globalSync.setValue(Boolean.FALSE);
			} else {
				globalSync.setValue(Boolean.TRUE);
			}
		}

	}

	private void setSyncStatus(String depotId, ToolReference toolRef, Boolean value) {
		String key = generateKey(depotId, toolRef.getToolId());
		// The existing property is updated in place rather than replaced, which keeps earlier
		// bindings attached.
		if (syncMap.containsKey(key)) {
			syncMap.get(key).setValue(value);
		} else {
			syncMap.put(key, new SimpleBooleanProperty(value));
		}
	}
	
	public BooleanProperty getSyncStatusProperty(ToolReference toolRef, Module module) {
		String key = generateKey(module.getDepot(), toolRef.getToolId());
		if (!syncMap.containsKey(key)) {
			updateToolRef(toolRef, module);
		}
		// A tool of an inactive module is kept out of the cache and the global status
		return syncMap.getOrDefault(key, new SimpleBooleanProperty(toolRef.isInSync()));
	}
	
	/**
	 * The button's graphic must already be an ImageView, or the cast throws ClassCastException;
	 * once bound, that image can no longer be set directly.
	 */
	public void bindGlobal(Button syncButton, Image greenSync, Image redSync) {
		((ImageView)syncButton.getGraphic()).imageProperty().bind(new When(globalSync).then(greenSync).otherwise(redSync));		
	}

	public BooleanProperty getGlobalSync() {
		return globalSync;
	}
}
