/*
 * Keeps each depot and tool's calendar in one store.json file under the tool folder, read and
 * written as a CalendarRoot through the inherited store helpers. A sync posts the user's auth
 * token to the server's content-update address and decodes the base64 JSON map of events it gets
 * back. It then merges those events by id into the list on disk, records the new version on the
 * root and the tool reference, and saves the store. Syncs run one at a time under a write lock;
 * autoSyncResource gives up if a sync is already running. Separately, persistEvents copies
 * attachment lists into stored events, and checkIfFileExists resolves an attachment's path on
 * disk.
 */
package coza.opencollab.synthesis.desktop.tools.calendar.repository;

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
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.CalendarRoot;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;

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

public class CalendarRepository extends AbstractRepository {

    /**
     * Supplies the depot's user profile, whose username and auth token go into each sync request.
     */
    @Inject
    private AppCache appCache;

    /**
     * Only the write lock is ever taken, and only by the sync methods, so two syncs never overlap
     * within one repository instance.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

    private final Lock writelock = rwl.writeLock();

    @Inject
    private SyncStatusCache syncStatusCache;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    public Collection<Event> getEvents(Depot depot, Module module, ToolReference toolReference) {
        try {
            Optional<CalendarRoot> result = retrieveStore(CalendarRoot.class, getRootStorePath(depot.getId(), toolReference.getToolId()));
            // Nothing stored yet reads as no events
            if (!result.isPresent()) {
                return new ArrayList<>();
            }
            return result.get().getRoot();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
            return null;
        }
    }

    private Map<String, Event> convertContentToMap(String content)
            throws UnsupportedEncodingException, IOException {
        // The server content is a JSON object whose values are events. Its keys are dropped by the
        // caller, which keeps only the values.
        return jacksonMapper.readValue(content, new TypeReference<Map<String, Event>>() {
        });
    }

    public Optional<Event> autoSyncResource(Depot depot,
            Module module, String toolId) {
        // tryLock returns at once when another sync holds the lock, and an empty result is
        // returned instead of waiting. Because the lock is reentrant, the lock call inside
        // syncEvent then succeeds on this thread.
        if (writelock.tryLock()) {
            try {
                return syncEvent(depot, module, toolId);
            } finally {
                writelock.unlock();
            }
        }
        return Optional.empty();
    }

    public Optional<Event> syncEvent(Depot depot,
            Module module, String toolId) {
        // Unlike autoSyncResource, this call waits until any running sync finishes.
        writelock.lock();
        try {
            Optional<CalendarRoot> rootRef = retrieveEventStore(depot.getId(), toolId);
            if (rootRef.isPresent()) {
                return syncEvent(depot, module, toolId, rootRef.get());
            }
            // With no store on disk, the sync starts from version "0" and a null list, which the
            // merge later replaces.
            return syncEvent(depot, module, toolId, new CalendarRoot("0", null));
        } finally {
            writelock.unlock();
        }
    }

    protected Optional<Event> syncEvent(Depot depot, Module module,
            String toolReferenceId, CalendarRoot rootRef) {
        ToolReference toolReference = toolReferenceRepository.getToolReference(depot.getId(), toolReferenceId);
        // Optional.get throws NoSuchElementException if the depot has no stored profile.
        UserProfile user = appCache.users().getDepotProfile(depot.getId()).get();
        String syncURL = RestServiceNames.resourceContentUpdateAddress(depot.getBaseUrl(),
                user.getUsername(),
                module,
                toolReference,
                toolReference.getContentVersion());
        HashMap<String, String> map = new HashMap<>();
        // The auth token travels in the request body. The URL is built from the user's name, the
        // module, the tool reference and its current content version.
        map.put("authToken", user.getAuthToken());
        HashMap syncMessage = restTemplate.postForObject(syncURL, map, HashMap.class);

        String content = (String) syncMessage.get("content");
        // With no content, an errorCode of 0 falls through to an empty result. Code 1005 raises
        // AuthorizationRequiredException for the user, and any other code fails with the server's
        // message.
        if (content == null) {
            LOG.warn("Null content returned from server. This may be design that needs to be looked at.");
            Integer errorCode = (Integer) syncMessage.get("errorCode");
            if (errorCode != 0) {
                if (errorCode == 1005) {
                    throw new AuthorizationRequiredException(user);
                }
                throw new RuntimeException("Error retrieving content - " + errorCode
                        + " - " + syncMessage.get("message"));
            }

        } else {
            try {
                // The content arrives base64-encoded, and the decoded bytes are read as UTF-8
                // JSON.
                String str = new String(Base64.decodeBase64(content), "UTF-8");
                LOG.info(str);
                Map<String, Event> eventMap = convertContentToMap(str);
                List<Event> finalList = new ArrayList<>();
                List<Event> eventList = new ArrayList(eventMap.values());
                // The store is read again here rather than taken from rootRef, so the merge starts
                // from what is on disk at this moment.
                Optional<CalendarRoot> currRootRef = retrieveEventStore(depot.getId(), toolReferenceId);
                // The Event returned on success is a new empty object, which only signals that the
                // content was processed.
                Event rootEvent = new Event();
                if (!eventList.isEmpty()) {

                    eventList.stream().forEach(event -> {
                        // Each incoming event is stamped with this depot's id, which
                        // checkIfFileExists falls back on when it is given no depot id.
                        event.setDepotId(depot.getId());
                    });
                    if (currRootRef.isPresent()) {
                        finalList.addAll(currRootRef.get().getRoot());
                    }
                    mergeEventLists(finalList, eventList);
                    rootRef.setRoot(finalList);
                    // The version is set on rootRef before persistStore, so the saved file records
                    // the version that came with this content.
                    updateToolVersion(syncMessage, depot, toolReference, rootRef);
                    persistStore(rootRef, getRootStorePath(depot.getId(), toolReference.getToolId()));
                } else {
                    // An empty map from the server writes nothing and leaves the stored and tool
                    // reference versions as they were.
                    LOG.info("No additional content");
                }
                return Optional.of(rootEvent);
            } catch (IOException ex) {
                // A decode or parse failure is logged and reported as an empty result, the same
                // result as a sync with no content.
                LOG.error("Error reading the resource json file", ex);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * For each incoming event, every stored event with the same id is removed and the incoming one
     * is appended, so server copies replace local ones and move to the end. For example, stored
     * [A1, B1] merged with incoming [B2, C1] gives [A1, B2, C1]. If two incoming events share an
     * id, only the later one is kept.
     */
    private void mergeEventLists(List<Event> rootList, List<Event> syncList) {
        for (Event newEvent : syncList) {
            Iterator<Event> it = rootList.iterator();
            while (it.hasNext()) {
                Event event = it.next();
                if (event.getId().equals(newEvent.getId())) {
                    it.remove();
                }
            }
            rootList.add(newEvent);
        }
    }

    /**
     * Gives every stored event with this event's id the given event's attachment list, leaving its
     * other fields as stored. Nothing is written when no store exists or the store holds no
     * events. Failures are logged and not rethrown.
     */
    public void persistEvents(Event event, String depotId, String toolReferenceId) {
        try {

            Optional<CalendarRoot> result = retrieveStore(CalendarRoot.class, getRootStorePath(depotId, toolReferenceId));
            CalendarRoot rootRef = new CalendarRoot("0", null);
            List<Event> eventList = new ArrayList<>();
            if (result.isPresent()) {
                // The stored version is carried over; without a store the version stays "0".
                rootRef.setVersion(result.get().getVersion());
                eventList = result.get().getRoot();
            }

            if (!eventList.isEmpty()) {
                eventList.stream()
                        .filter(storedEvent -> (event.getId().equals(storedEvent.getId())))
                        .forEach(storedEvent -> {
                            storedEvent.setAttachments(event.getAttachments());
                        });
                rootRef.setRoot(eventList);
                persistStore(rootRef, getRootStorePath(depotId, toolReferenceId));
            } else {
                LOG.info("No additional content");
            }

        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }

    }

    private Optional<CalendarRoot> retrieveEventStore(String depotId, String toolId) {
        try {
            // The tool folder is created before reading. Any failure, including failure to create
            // the folder, is rethrown as a RuntimeException.
            createToolFolder(depotId, toolId);
            Optional<CalendarRoot> result = retrieveStore(CalendarRoot.class, getRootStorePath(depotId, toolId));
            if (result.isPresent()) {
                result.get().getRoot();
            }

            return result;
        } catch (Exception ex) {
            throw new RuntimeException("Unable to get resources for tool reference", ex);
        }
    }

    private void createToolFolder(String depotId, String toolId) {
        Path toolFolder = getFileLocations().getToolFileLocation(depotId, toolId);
        if (Files.notExists(toolFolder)) {
            try {
                // createDirectory makes only the last folder and fails if its parent folders do
                // not exist.
                Files.createDirectory(toolFolder);
            } catch (IOException ex) {
                throw new RuntimeException("Cannot create tool folder. " + toolFolder.toString(), ex);
            }
        }
    }

    private Path getRootStorePath(String depotId, String toolId) {
        // Each depot and tool pair has exactly one store file, named store.json, inside the tool's
        // file location.
        return getFileLocations().getToolFileLocation(depotId, toolId, "store.json");
    }

    private void updateToolVersion(Map syncMessage, Depot depot, ToolReference toolReference, CalendarRoot rootRef) {
        String version = (String) syncMessage.get("version");

        // A version of "No Content", in any letter case, leaves the store and the tool reference
        // unchanged. Otherwise all three version fields are set and the sync size is reset to zero
        // before the reference is saved. The sync status cache is refreshed in both cases.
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

    public void checkIfFileExists(String depotId, String toolId, Event event, Attachment attachment) {
        // The attachment path is Attachments, then the event id, then the attachment name, under
        // the tool location.
        String fileLocation = getFileName(event, attachment);
        // Without a depot id the event's depot id is used
        String depot = depotId == null ? event.getDepotId() : depotId;
        Path path = getFileLocations().getToolFileLocation(depot, toolId, fileLocation);
        Path toolFolder = getFileLocations().getToolFolderLocation(depot, toolId);
        // Both paths are made absolute and normalized before comparing, so a name containing ".."
        // that climbs out of the tool folder is rejected with IllegalArgumentException before
        // anything is recorded on the attachment.
        if (!path.toAbsolutePath().normalize().startsWith(toolFolder.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Attachment path is outside the tool folder: " + fileLocation);
        }
        attachment.setFileLocation(path.toString());
        // The attachment keeps the resolved path even when no file is there. existsOnDisk records
        // whether a file is present.
        attachment.setExistsOnDisk(path.toFile().exists());
    }

    private String getFileName(Event event, Attachment attachment) {
        // Uses the platform separator, giving for example Attachments/42/notes.pdf on Unix.
        return "Attachments" + File.separator + event.getId() + File.separator + attachment.getName();

    }
}
