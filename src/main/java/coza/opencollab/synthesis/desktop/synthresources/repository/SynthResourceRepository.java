/*
 * Keeps a per-depot, per-tool tree of resources in a JSON store file and brings it up to date from
 * the server. Each public entry point holds one write lock while it loads the store. It then
 * either returns the stored tree after refreshing each node's on-disk flag, or runs the protected
 * syncResource. That method posts the stored version to the content-update address and decodes the
 * Base64 JSON reply into resources. It builds or merges the tree, deletes the files of deleted
 * resources, records the new version and writes the store back.
 */
package coza.opencollab.synthesis.desktop.synthresources.repository;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.AbstractRepository;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.synthresources.domain.SynthResource;
import coza.opencollab.synthesis.desktop.synthresources.domain.SynthResourceRoot;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:/synthesis-desktop.properties")
public class SynthResourceRepository extends AbstractRepository {

    @Inject
    private AppCache appCache;

    @Inject
    private SyncStatusCache syncStatusCache;

    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    /**
     * One write lock serialises every load and sync of any store. It is reentrant, so
     * autoSyncResource can hold it and still call the public syncResource, which locks again.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock writelock = rwl.writeLock();

    private Path getRootStorePath(String depotId, String toolId) {
        return getFileLocations().getToolFileLocation(depotId, toolId, "store.json");
    }

    /**
     * The tool folder is created first so retrieveStore has a directory to look in. A loaded root
     * is sorted because the tree built during sync adds children in map order. IOException is
     * rethrown unchecked.
     */
    private Optional<SynthResourceRoot> retrieveSynthResourceStore(String depotId, String toolId) {
        try {
            createToolFolder(depotId, toolId);
            Optional<SynthResourceRoot> result = retrieveStore(SynthResourceRoot.class, getRootStorePath(depotId, toolId));
            if (result.isPresent()) {
                result.get().getRoot().sort();
            }
            return result;
        } catch (IOException ex) {
            throw new RuntimeException("Unable to get resources for tool reference", ex);
        }
    }

    /**
     * Files.createDirectory makes only the last level, so the depot folder must already exist;
     * otherwise the IOException surfaces as a RuntimeException.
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

    /**
     * Returns the stored tree without contacting the server and refreshes only the existsOnDisk
     * flags. A full sync from version "0" runs only when no store exists yet.
     */
    public Optional<SynthResource> getRootResource(Depot depot, Module module, String toolId) {
        writelock.lock();
        try {
            Optional<SynthResourceRoot> rootRef = retrieveSynthResourceStore(depot.getId(), toolId);
            if (rootRef.isPresent()) {
                checkIfResourceTreeExistsOnDisk(depot.getId(), toolId, rootRef.get().getRoot());
                return Optional.of(rootRef.get().getRoot());
            } else {
                return syncResource(depot, module, toolId, new SynthResourceRoot("0", null));
            }
        } finally {
            writelock.unlock();
        }
    }

    /**
     * Always contacts the server, sending the stored version, or "0" with a null root when nothing
     * is stored.
     */
    public Optional<SynthResource> syncResource(Depot depot, Module module, String toolId) {
        writelock.lock();
        try {
            Optional<SynthResourceRoot> rootRef = retrieveSynthResourceStore(depot.getId(), toolId);
            if (rootRef.isPresent()) {
                return syncResource(depot, module, toolId, rootRef.get());
            } else {
                return syncResource(depot, module, toolId, new SynthResourceRoot("0", null));
            }
        } finally {
            writelock.unlock();
        }
    }

    /**
     * tryLock fails only when another thread holds the lock, so a concurrent auto sync returns
     * empty instead of waiting.
     */
    public Optional<SynthResource> autoSyncResource(Depot depot, Module module, String toolId) {
        // Skip the sync when another one already holds the lock
        if (writelock.tryLock()) {
            try {
                return syncResource(depot, module, toolId);
            } finally {
                writelock.unlock();
            }
        }
        return Optional.empty();
    }

    protected Optional<SynthResource> syncResource(Depot depot, Module module, String toolReferenceId, SynthResourceRoot rootRef) {
        ToolReference toolReference = toolReferenceRepository.getToolReference(depot.getId(), toolReferenceId);
        // get() throws if the app cache has no profile for this depot, so a logged-in profile is a
        // precondition.
        UserProfile user = appCache.users().getDepotProfile(depot.getId()).get();
        String syncURL = RestServiceNames.resourceContentUpdateAddress(depot.getBaseUrl(),
                user.getUsername(), module, toolReference, rootRef.getVersion());
        Map syncMessage = restTemplate.postForObject(syncURL, RestServiceNames.argumentsMap(user.getAuthToken()), HashMap.class);
        try {
            // Result codes are checked before the reply is trusted for content or version.
            RestServiceNames.checkResultCodes(syncMessage, user);
            String content = (String) syncMessage.get("content");
            if (content == null) {
                LOG.debug(syncMessage);
                LOG.warn("Null content returned from server. This may be design that needs to be looked at.");
                return Optional.empty();
            }
            Map<String, SynthResource> synthResources = convertContentToMap(content);
            // Every decoded resource gets the depot id before it enters the tree, including ones
            // later merged into the stored tree.
            synthResources.values().forEach(resource -> resource.setDepotId(depot.getId()));
            SynthResource rootResource;
            // A fresh root is built only from the server list. Otherwise the list is merged into
            // the stored tree, so the server is expected to send just the changes since the stored
            // version.
            if (rootRef.isNew()) {
                rootResource = buildResourceTree(synthResources);
                // An empty list builds no tree: as with no content, nothing is stored
                if (rootResource == null) {
                    return Optional.empty();
                }
            } else {
                rootResource = merge(synthResources, rootRef);
            }
            // Sets file locations on the incoming resources before removeDeletedItems, because
            // deleteResource needs a path to remove a file.
            checkIfListItemsExistsOnDisk(depot.getId(), toolReference, synthResources);
            removeDeletedItems(depot.getId(), toolReferenceId, rootResource);
            rootRef.setRoot(rootResource);
            // The version is updated on rootRef before persistStore so the written store carries
            // it into the next sync.
            updateToolVersion(syncMessage, depot, toolReference, rootRef);
            persistStore(rootRef, getRootStorePath(depot.getId(), toolReference.getToolId()));
            return Optional.of(rootResource);
        } catch (IOException ex) {
            LOG.error("Error reading the resource json file", ex);
            return Optional.empty();
        }
    }

    /**
     * Depth-first walk that unlinks deleted children through the iterator, avoiding
     * ConcurrentModificationException. The subtree of a deleted child is not visited, so only that
     * child's own file is removed.
     */
    private void removeDeletedItems(String depotId, String toolId, SynthResource rootResource) {
        Set<SynthResource> childList = rootResource.getChildren();
        Iterator<SynthResource> iterator = childList.iterator();
        while (iterator.hasNext()) {
            SynthResource child = iterator.next();
            if (child.isDeleted()) {
                // If deleted then remove from list
                deleteResource(depotId, toolId, child);
                iterator.remove();
            } else if (!child.getChildren().isEmpty()) {
                // If not deleted check if has children
                removeDeletedItems(depotId, toolId, child);
            }
        }
    }

    /**
     * Only downloadable resources have a file. A missing file is a no-op, and a failed delete is
     * logged rather than thrown, so one bad file does not abort the sync.
     */
    public void deleteResource(String depotId, String toolId, SynthResource sResource) {
        if (sResource.canBeDownloaded()) {
            Path path = Paths.get(sResource.getFileLocation());
            try {
                Files.deleteIfExists(path);
            } catch (IOException ex) {
                LOG.error(ex, ex);
            }
        }
    }

    /**
     * The content is Base64 of UTF-8 JSON: one object whose keys are the identifiers merge matches
     * against the stored tree.
     */
    private Map<String, SynthResource> convertContentToMap(String content) throws UnsupportedEncodingException, IOException {
        String json = new String(Base64.decodeBase64(content), "UTF-8");
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, new TypeReference<Map<String, SynthResource>>() {
        });
    }

    /**
     * A version of "No Content" (any case) leaves every version untouched. A missing version is
     * not equal to it, so null is then written as the version. The sync status cache is updated in
     * both cases.
     */
    private void updateToolVersion(Map syncMessage, Depot depot, ToolReference toolReference, SynthResourceRoot rootRef) {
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

    private void checkIfResourceTreeExistsOnDisk(String depotId, String toolId, SynthResource synthResource) {
        checkIfFileExists(synthResource);
        synthResource.getChildren().forEach(child -> checkIfResourceTreeExistsOnDisk(depotId, toolId, child));
    }

    private void checkIfListItemsExistsOnDisk(String depotId, ToolReference toolReference, Map<String, SynthResource> synthResources) {
        synthResources.entrySet().stream().map(entry -> entry.getValue()).forEach(sResource -> {
            setFileLocation(depotId, toolReference.getToolId(), sResource);
            checkIfFileExists(sResource);
        });
    }

    /**
     * Example: tree id "notes/a b?" with type text/plain becomes "notes/a+b?.txt", then
     * "notes/a+b_X_.txt". A path that normalises outside the tool folder, such as one built from
     * "../x", throws instead of being stored.
     */
    private void setFileLocation(String depotId, String toolId, SynthResource sResource) {
        if (sResource.canBeDownloaded()) {
            // Replace characters that are not allowed in file names
            String fileLocation = getFileName(sResource).replaceAll("[:*?\"|<>]", "_X_");
            Path path = getFileLocations().getToolFileLocation(depotId, toolId, fileLocation);
            Path toolFolder = getFileLocations().getToolFolderLocation(depotId, toolId).toAbsolutePath().normalize();
            if (!path.toAbsolutePath().normalize().startsWith(toolFolder)) {
                throw new RuntimeException("Resource location is outside the tool folder: " + sResource.getTreeId());
            }
            sResource.setFileLocation(path.toString());
        }
    }

    /**
     * Non-downloadable resources keep whatever existsOnDisk they already had.
     */
    private void checkIfFileExists(SynthResource sResource) {
        if (sResource.canBeDownloaded()) {
            Path path = Paths.get(sResource.getFileLocation());
            sResource.setExistsOnDisk(path.toFile().exists());
        }
    }

    /**
     * Spaces become "+" and an extension is added only for plain text and HTML; other types keep
     * the tree id as is. The null check is needed because a switch on a null string throws.
     */
    private String getFileName(SynthResource sResource) {
        String treeId = sResource.getTreeId();
        if (null != sResource.getMimeType()) {
            switch (sResource.getMimeType()) {
                case "text/plain":
                    treeId = treeId.replaceAll(" ", "+").concat(".txt");
                    break;
                case "text/html":
                    treeId = treeId.replaceAll(" ", "+").concat(".html");
                    break;

            }
        }
        // Tree ids use "/" as separator and are mapped to the platform separator here.
        return treeId.replace("/", File.separator);
    }

    /**
     * Folders are indexed by tree id. Each resource is attached to the folder named by its parent
     * id. A resource whose parent id is no known folder becomes the root, and a second such
     * resource throws. An empty map yields null.
     */
    private SynthResource buildResourceTree(Map<String, SynthResource> synthResources) {
        SynthResource rootResource = null;
        Map<String, SynthResource> folders = new HashMap<>();
        synthResources.entrySet()
                .stream().map(entry -> entry.getValue())
                .filter(resource -> resource.isDirectory())
                .forEach(resource -> folders.put(resource.getTreeId(), resource));
        for (Map.Entry<String, SynthResource> entry : synthResources.entrySet()) {
            SynthResource sResource = entry.getValue();
            SynthResource parent = folders.get(sResource.getTreeParentId());
            if (parent != null) {
                parent.getChildren().add(sResource);
                sResource.setParent(parent);
            } else {
                if (rootResource == null) {
                    rootResource = sResource;
                } else {
                    throw new RuntimeException("Duplicate root resource found : Current root " + rootResource.getId() + " duplicate " + sResource.getId());
                }
            }
        }
        return rootResource;
    }

    /**
     * The stored tree is flattened into one map and every entry is marked not latest, while each
     * incoming entry is marked latest. For a key already stored, only the deleted flag carries
     * over, by calling delete on the stored object; the stored object itself is kept. New keys are
     * added, and the tree is rebuilt from the combined map.
     */
    private SynthResource merge(Map<String, SynthResource> newResources, SynthResourceRoot rootRef) {
        Map<String, SynthResource> currentResources = new HashMap<>();
        rootRef.getRoot().flatten(currentResources);
        currentResources.values().forEach((resource) -> {
            resource.setLatestUpdate(Boolean.FALSE);
        });
        for (Map.Entry<String, SynthResource> entry : newResources.entrySet()) {
            entry.getValue().setLatestUpdate(Boolean.TRUE);
            if (currentResources.containsKey(entry.getKey())) {
                if (entry.getValue().isDirectory()) {
                    // A repeated directory key only logs a warning. Like a file, it still passes a
                    // delete on to the stored entry.
                    LOG.warn("Found duplicate directory when merging - " + entry.getKey());
                    if (entry.getValue().isDeleted()) {
                        currentResources.get(entry.getKey()).delete();
                    }
                } else {
                    if (entry.getValue().isDeleted()) {
                        currentResources.get(entry.getKey()).delete();
                    }
                }
            } else {
                // New entries enter with the file locations set earlier, while stored ones keep
                // the locations from the previous sync.
                currentResources.put(entry.getKey(), entry.getValue());
            }
        }
        return buildResourceTree(currentResources);
    }
}
