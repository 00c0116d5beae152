/*
 * Keeps a local JSON store of announcements for each depot and tool in step with a server.
 * syncAnnouncement posts the user's auth token to an update address built from the tool's content
 * version, decodes the Base64 JSON reply, merges the announcements by id over the stored list,
 * drops deleted ones, records the new version and writes the store back. The write lock keeps
 * syncs from running at the same time, and autoSyncResource skips a sync instead of waiting for
 * one. getAnnouncements and persistAnnouncement read and rewrite the same store.json without
 * taking that lock.
 */
package coza.opencollab.synthesis.desktop.tools.announcements.repository;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.AbstractRepository;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.login.domain.AuthorizationRequiredException;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Announcement;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.SynthAnnouncementRoot;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.type.TypeReference;

public class AnnouncementsRepository extends AbstractRepository {

    @Inject
    private AppCache appCache;
    
    /**
     * Only the write side of this lock is used. It makes each read, merge and write of the store
     * run whole.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock writelock = rwl.writeLock();
    
    @Inject
    private SyncStatusCache syncStatusCache;
    
    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    /**
     * Returns the stored list unchanged. The result is null both when no store file exists and
     * when reading it fails; the error is logged and not rethrown.
     */
    public Collection<Announcement> getAnnouncements(Depot depot, Module module, ToolReference toolReference) {
        try {
             
            Optional<SynthAnnouncementRoot> result = retrieveStore(SynthAnnouncementRoot.class, getRootStorePath(depot.getId(), toolReference.getToolId()));

            if (!result.isPresent()) {
                return null;
            }
            return result.get().getRoot();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return null;

    }
    
    /**
     * The server content is a JSON object whose values are announcements. The caller keeps only
     * the values and drops the keys.
     */
    private Map<String, Announcement> convertContentToMap(String content) throws UnsupportedEncodingException, IOException {
        return jacksonMapper.readValue(content, new TypeReference<Map<String, Announcement>>() {});
    }

    /**
     * tryLock returns false at once if another thread holds the lock, and this method then gives
     * the same empty result as "nothing new". If the lock is taken, syncAnnouncement locks again
     * reentrantly: the hold count goes to two and the two unlocks release it.
     */
    public Optional<Announcement> autoSyncResource(Depot depot, Module module, String toolId) {
        if (writelock.tryLock()) {
            try {
                return syncAnnouncement(depot, module, toolId);
            } finally {
                writelock.unlock();
            }
        }
        return Optional.empty();
    }
    
    /**
     * Blocks until the lock is free. With no store yet, it syncs into a fresh root whose version
     * is "0" and whose list is null.
     */
    public Optional<Announcement> syncAnnouncement(Depot depot, Module module, String toolId) {
        writelock.lock();
        try {
            Optional<SynthAnnouncementRoot> rootRef = retrieveSynthAnnouncementStore(depot.getId(), toolId);
            if (rootRef.isPresent()) {
                return syncAnnouncement(depot, module, toolId, rootRef.get());
            } else {
                return syncAnnouncement(depot, module, toolId, new SynthAnnouncementRoot("0", null));
            }        
        } finally {
            writelock.unlock();
        }
    }
    
    
    protected Optional<Announcement> syncAnnouncement(Depot depot, Module module, String toolReferenceId, SynthAnnouncementRoot rootRef) {
        ToolReference toolReference = toolReferenceRepository.getToolReference(depot.getId(), toolReferenceId);
        
        UserProfile user = appCache.users().getDepotProfile(depot.getId()).get();
        
        // The version sent to the server comes from the tool reference, not from the stored root's
        // version.
        String syncURL = RestServiceNames.resourceContentUpdateAddress(depot.getBaseUrl(), user.getUsername(), module, toolReference, toolReference.getContentVersion());
        
        HashMap<String, String> map = new HashMap<>();
        map.put("authToken", user.getAuthToken());     
        // The reply is read as a raw map. The keys used are content, errorCode, message and
        // version.
        HashMap syncMessage = restTemplate.postForObject(syncURL, map, HashMap.class); 
        
        String content = (String) syncMessage.get("content");        
        // Null content with errorCode 0 means nothing new, and an empty Optional is returned. Code
        // 1005 raises AuthorizationRequiredException for this user. Any other code raises a
        // RuntimeException that carries the code and the server message.
        if (content == null) {
            LOG.warn("Null content returned from server. This may be design that needs to be looked at.");
            Integer errorCode = (Integer) syncMessage.get("errorCode");
            if (errorCode != 0) {
                if (errorCode == 1005) {
                    throw new AuthorizationRequiredException(user);
                }
                throw new RuntimeException("Error retrieving content - " + errorCode + " - " + syncMessage.get("message"));
            }
            return Optional.empty();
        }
        
        try {
           
            
            // The content field is Base64 of UTF-8 JSON, so it is decoded before parsing.
            String json = new String(Base64.decodeBase64(content), "UTF-8");
            LOG.info(json);
            
            Map<String, Announcement> announceMap = convertContentToMap(json);
            
            List<Announcement> finalList = new ArrayList<>();
            List<Announcement> syncList = new ArrayList<>(announceMap.values());  

            
            // The merge starts from the list currently on disk. rootRef only supplies the version
            // and receives the final list.
            Optional<SynthAnnouncementRoot> currRootRef = retrieveSynthAnnouncementStore(depot.getId(), toolReferenceId);
            
            // This is an empty object. A present result only means the sync completed; it carries
            // no announcement data.
            Announcement rootAnnouncement = new Announcement();  // we're just using this as a return type.
            
            // An empty map from the server writes nothing and leaves every version as it was, yet
            // the result is still present.
            if (!syncList.isEmpty()) {
                // Each announcement is stamped with its depot id, which checkIfFileExists falls
                // back on when no depot id is given.
                syncList.stream().forEach(temp -> temp.setDepotId(depot.getId()));                
                if (currRootRef.isPresent()) {
                    finalList.addAll(currRootRef.get().getRoot());   
                }                
                // Merging comes before removal so that a deleted copy from the server first
                // replaces the stored one and is then dropped. Example: stored [A, B], incoming [B
                // deleted, C] gives [A, B', C] after the merge and [A, C] after removal.
                mergeAnnouncementLists(finalList, syncList);
                
                removeDeletedItems(finalList);
                
                rootRef.setRoot(finalList);   
                
                // The version is set on rootRef before persisting so the saved file carries the
                // new version.
                updateToolVersion(syncMessage, depot, toolReference, rootRef);
                
                persistStore(rootRef, getRootStorePath(depot.getId(), toolReference.getToolId()));
                
            } else {
                LOG.info("No additional content");                
            }
            
            return Optional.of(rootAnnouncement);
        } catch (IOException ex) {
            LOG.error("Error reading the resource json file", ex);
        }
        return Optional.empty();
        
        
    }    
    
    /**
     * For each incoming announcement, every stored entry with the same id is removed and the
     * incoming one is appended. Replaced items therefore move to the end, and among duplicate
     * incoming ids the later one wins.
     */
    private void mergeAnnouncementLists(List<Announcement> rootList, List<Announcement> syncList) {
        //remove the original matching ones
        for (Announcement newAnnouncement : syncList) {
            Iterator<Announcement> it = rootList.iterator();
            while (it.hasNext()) {
                Announcement announcement = it.next();
                if (announcement.getId().equals(newAnnouncement.getId())) {
                    it.remove();
                }
            }
            rootList.add(newAnnouncement);
        }       
        
    }
    
    /**
     * Removes through the iterator so the list can change during the loop without a
     * ConcurrentModificationException.
     */
    private void removeDeletedItems(List<Announcement> announceList) {
        Iterator<Announcement> it = announceList.iterator();
        while (it.hasNext()) {
            Announcement announcement = it.next();
            if (announcement.isDeleted()) {
                it.remove();
            }
        }       
    }
    
    /**
     * Only the attachments of stored entries whose id matches are replaced; no other field
     * changes. The stored version is kept, or "0" if no store exists. A missing or empty store
     * writes nothing, and errors are logged and swallowed.
     */
    public void persistAnnouncement(Announcement announcement, String depotId, String toolReferenceId)  {
                
        try {
            Optional<SynthAnnouncementRoot> result = retrieveStore(SynthAnnouncementRoot.class, getRootStorePath(depotId, toolReferenceId));
            SynthAnnouncementRoot rootRef = new SynthAnnouncementRoot("0", null);
            List<Announcement> announceList = new ArrayList<>();
            if (result.isPresent()) {
                rootRef.setVersion(result.get().getVersion());
                announceList = result.get().getRoot();
            }
                     
            if (!announceList.isEmpty()) {           
                announceList.stream().filter(temp -> announcement.getId().equals(temp.getId())).
                        forEach(temp -> temp.setAttachments(announcement.getAttachments()));

                rootRef.setRoot(announceList);

                persistStore(rootRef, getRootStorePath(depotId, toolReferenceId));
                
            } else {
                LOG.info("No additional content");
            }           
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }      
    }
    
    /**
     * Creates the tool folder before reading, so a later persistStore has a directory to write
     * into. Any failure is rethrown as a RuntimeException.
     */
    private Optional<SynthAnnouncementRoot> retrieveSynthAnnouncementStore(String depotId, String toolId) {
        try {

            createToolFolder(depotId, toolId);

            Optional<SynthAnnouncementRoot> result = retrieveStore(SynthAnnouncementRoot.class, getRootStorePath(depotId, toolId));
            if (result.isPresent()) {
                result.get().getRoot();
            }
            return result;            
        } catch (Exception ex) {
            throw new RuntimeException("Unable to get resources for tool reference", ex);
        }

    }

    /**
     * Files.createDirectory creates only the last path element, so the parent folders must already
     * exist.
     */
    private void createToolFolder(String depotId, String toolId) {
        Path toolFolder = getFileLocations().getToolFileLocation(depotId, toolId);
        if (Files.notExists(toolFolder)) {
            try {
                Files.createDirectory(toolFolder);
            } catch (IOException ex) {
                throw new RuntimeException("Cannot create tool folder. " + toolFolder.toString(), ex);
            }
        }
    }
    
    private Path getRootStorePath(String depotId, String toolId) {
        return getFileLocations().getToolFileLocation(depotId, toolId, "store.json");
    }
    
    /**
     * A version of "No Content", in any letter case, leaves all versions as they are. Any other
     * value becomes the root, content and server version, resets the sync size to 0 and saves the
     * tool reference. The sync status cache is updated in both cases.
     */
    private void updateToolVersion(Map syncMessage, Depot depot, ToolReference toolReference, SynthAnnouncementRoot rootRef) {
                
        String version = (String) syncMessage.get("version");
        if (!"No Content".equalsIgnoreCase(version)) {
            LOG.debug("Setting new content version for " + toolReference.getName() + " to " + version);
            rootRef.setVersion(version);
            toolReference.setContentVersion(version);
            toolReference.setServerContentVersion(version);
            toolReference.setContentSynchSize(0L);
            toolReferenceRepository.updateToolReference(depot.getId(), toolReference);
        }
        syncStatusCache.updateToolRef(depot.getId(), toolReference);        
    }
    
    /**
     * Resolves the attachment to Attachments/<announcement id>/<name> and checks that the
     * normalized absolute path stays under the tool folder. A name with enough ".." segments to
     * climb out throws before the attachment is changed. After the check it records the path and
     * whether the file is on disk.
     */
    public void checkIfFileExists(String depotId, String toolId, Announcement announcement, Attachment attachment) {
        String fileLocation = getFileName(announcement, attachment);
        // Without a depot id the announcement's depot id is used
        String depot = depotId == null ? announcement.getDepotId() : depotId;

        Path path = getFileLocations().getToolFileLocation(depot, toolId, fileLocation);              
        Path toolFolder = getFileLocations().getToolFolderLocation(depot, toolId);
        if (!path.toAbsolutePath().normalize().startsWith(toolFolder.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Attachment path is outside the tool folder: " + fileLocation);
        }
        attachment.setFileLocation(path.toString());
        attachment.setExistsOnDisk(path.toFile().exists());         
    }    
         
    /**
     * Uses the platform separator, so the relative path matches the local file system.
     */
    private String getFileName(Announcement announcement, Attachment attachment) {
        return "Attachments" + File.separator + announcement.getId() + File.separator + attachment.getName();
    }  

}
