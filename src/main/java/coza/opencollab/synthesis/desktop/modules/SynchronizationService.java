/*
 * Declares the depot version and module synchronization operations, including a variant that
 * allows failures.
 */
package coza.opencollab.synthesis.desktop.modules;

public interface SynchronizationService {
	public void syncAllDepotVersions(); 
	
	public void syncAllDepotVersionsAllowFail();
	
	public void synchronizeAllDepotModules();

	boolean checkNewAllDepotModules();
}
