/*
 * Stores each tool reference as a file in its own folder under a depot folder, and asks a depot
 * server over REST which tools a module has enabled. Create and update first ensure the depot and
 * tool folders exist through createFolder, then write the reference with persistStore. Create
 * refuses to overwrite an existing file, while update always writes. Reads go through
 * retrieveStore and turn a read failure or an empty result into a RuntimeException. removeToolRef
 * deletes the tool's whole folder tree.
 */
package coza.opencollab.synthesis.desktop.modules.repository;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.domain.AbstractRepository;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.RestServiceNames;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.repository.dto.ServerTool;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class ToolReferenceRepositoryImpl extends AbstractRepository implements ToolReferenceRepository {

    @Inject
    private AppCache appCache;
    private static final Logger log = Logger.getLogger(ToolReferenceRepositoryImpl.class);

    @Override
    public void createToolReference(String depot, ToolReference toolReference) {
        // Folders are made before the existence check, so a rejected duplicate still leaves them
        // in place.
        createFolder(depot, toolReference.getToolId());
        Path toolFilePath = getFileLocations().getToolFileLocation(depot, toolReference.getToolId());
        // A duplicate is rejected before anything is written, leaving the existing file untouched.
        if (Files.exists(toolFilePath)) {
            throw new IllegalArgumentException("ToolReference passed exists at location");
        } else {
            try {
                persistStore(toolReference, toolFilePath);
            } catch (IOException ex) {
                this.LOG.error("Error while creating toolReference", ex);
                throw new RuntimeException("Could not save the tool reference. " + toolReference);
            }
        }
    }

    @Override
    public ToolReference getToolReference(String depotId, String toolId) {
        Path toolFilePath = getFileLocations().getToolFileLocation(depotId, toolId);
        Optional<ToolReference> optTool;
        try {
            optTool = retrieveStore(ToolReference.class, toolFilePath);
        } catch (IOException ex) {
            log.error(ex, ex);
            throw new RuntimeException("Could not retrieve the tool reference file. " + depotId + " " + toolId);
        }

        // An empty result also throws, so this method never returns null.
        if (optTool.isPresent()) {
            return optTool.get();
        } else {
            throw new RuntimeException("Could not retrieve the tool reference. " + depotId + " " + toolId);
        }
    }
    
    @Override
    public List<ToolReference> getTools(Module module){
        List<ToolReference> tools = new ArrayList<>();
        // References are looked up one by one in id order; the first one that cannot be read
        // throws and no list is returned.
        module.getToolReferenceIds().forEach((toolRef) -> {
            tools.add(this.getToolReference(module.getDepot(), toolRef));
        });
        return tools;
    }

    @Override
    public void updateToolReference(String depot, ToolReference tool) {
        // Unlike createToolReference, there is no existence check, so any file already at the
        // location is overwritten.
        createFolder(depot, tool.getToolId());
        Path toolFilePath = getFileLocations().getToolFileLocation(depot, tool.getToolId());
        try {
            persistStore(tool, toolFilePath);
        } catch (IOException ex) {
            this.LOG.error("Error when updating toolreference", ex);
            throw new RuntimeException("Could not update the tool reference.");
        }
    }

    @Override
    public void removeToolRef(String depot, String toolId) {
        try {
            Path toolPath = getFileLocations().getToolFolderLocation(depot, toolId);
            if(Files.exists(toolPath)){
                // walkFileTree calls postVisitDirectory only after every entry inside that
                // directory has been visited. Each directory is therefore already empty when it is
                // deleted, and the tool folder itself goes last.
                Files.walkFileTree(toolPath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        LOG.debug("Deleted file " + file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        LOG.debug("Deleted dir " + dir);
                        return FileVisitResult.CONTINUE;
                    }
                 });
            }
        } catch (IOException ex) {
            // A failed delete is logged as a warning and swallowed, which can leave part of the
            // tree on disk.
            this.LOG.warn(ex);
        }
    }

    @Override
    public List<String> getEnabledTools(Depot depot, Module module) {
        List<String> resultList = new ArrayList<>();
        String url = RestServiceNames.enabledToolsAddress(depot.getBaseUrl(), module.getId());
        log.trace(url);
        
        final HashMap<String, String> map = new HashMap<>();
        map.put("authToken", this.appCache.users().getDepotProfile(depot.getId()).get().getAuthToken());
        // The GET sends no request entity; the anonymous ParameterizedTypeReference keeps the
        // generic List<ServerTool> type, so the body is built as ServerTool objects rather than
        // plain maps.
        ResponseEntity<List<ServerTool>> responseEntity = this.restTemplate.exchange(url, HttpMethod.GET, null,
                new ParameterizedTypeReference<List<ServerTool>>(){});
        List<ServerTool> serverTools = responseEntity.getBody();
        serverTools.stream().forEach((tool) -> {
            // Ids are built from the module's local GUID and each server tool name, not from the
            // server module id used in the URL.
            resultList.add(ToolReference.generateToolId(module.getGuid(), tool.getName()));
        });
        return resultList;
    }

    @Override
    public boolean isToolReferenceSaved(String depot, String toolId) {
        Path toolFilePath = getFileLocations().getToolFileLocation(depot, toolId);
        // Only the file's presence is checked; its content is not read or validated.
        return Files.exists(toolFilePath);
    }

    /**
     * Files.createDirectory makes only one level and fails if the parent is missing, so the depot
     * folder must be ensured first.
     */
    private void createFolder(String depot, String toolId) {
        try {
            getFileLocations().checkDepotFolderAndCreate(depot);
        } catch (IOException ex) {
            throw new RuntimeException("Cannot create tool folder. ", ex);
        }
        Path path = getFileLocations().getToolFolderLocation(depot, toolId);
        if (Files.notExists(path)) {
            try {
                Files.createDirectory(path);
            } catch (IOException ex) {
                throw new RuntimeException("Cannot create tool folder. " + path.toString(), ex);
            }
        } else {
            // A plain file occupying the tool folder's path is an error rather than being
            // replaced.
            if (!Files.isDirectory(path)) {
                throw new RuntimeException("Cannot create tool folder. File exists with same name as tool folder. " + path.toString());
            }
        }
    }

}
