/*
 * Writes a tool resource to its file location, either by creating directories or by streaming the
 * file from its depot's server over HTTP. downloadResource first makes sure the parent folders
 * exist, then looks up the depot base URL by the resource's depot id. It then runs a GET whose
 * response body DownloadResponseExtractor writes straight to disk. A resource is marked as on disk
 * only after its directory is created or its file is fully written.
 */
package coza.opencollab.synthesis.desktop.workspace.download;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.toolresource.ToolResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

public class ToolResourceDownloadServiceImpl implements ToolResourceDownloadService {

	private final Logger LOG = Logger.getLogger(ToolResourceDownloadServiceImpl.class);
	
	@Autowired
	protected Environment env;
	
	@Autowired
	protected RestTemplate restTemplate;
	
	@Autowired
	protected DepotRepository depotRepository;
	
	protected String serverUrl;


	@Override
	public void downloadResource(ToolResource toolResource) {
		
		// Resources that are not downloadable are logged and skipped instead of failing the task;
		// directories are created rather than fetched.
		if (!toolResource.canBeDownloaded()) {
			LOG.warn("Cannot download : " + toolResource);
			return;
		}
		
		if (toolResource.isDirectory()) {
			buildParentFolder(toolResource);
			return;
		}
		
		// Unless the resource opts out of parent handling, only a parent not yet known to be on
		// disk is built, which avoids repeating the filesystem check for each sibling.
		if (!toolResource.getIgnoreParent()) {
			final ToolResource parent = toolResource.getParent();
			if (toolResource.getParent() != null && !parent.getExistsOnDisk() ) {
				this.buildParentFolder(toolResource.getParent());
			}
		}
		
		final String url = getServerUrl(toolResource)	;
		LOG.info("Downloading Resource " + toolResource.getFileLocation());
		final Path path = FileSystems.getDefault().getPath(toolResource.getFileLocation());
		// Request errors surface as runtime exceptions, so the flag below is set only after the
		// body has been written.
		restTemplate.execute(url + "/service-creator/download/file/" + toolResource.getDownloadKey(), HttpMethod.GET, ACCEPT_CALLBACK, new DownloadResponseExtractor(path));
		toolResource.setExistsOnDisk(true);
	}
	
	/**
	 * Recurses up through getParent until it reaches a folder that exists or has no parent, then
	 * creates directories on the way back down, outermost first, because createDirectory needs its
	 * parent to exist. A creation error is logged rather than thrown, so the flag stays unset.
	 */
	private void buildParentFolder(ToolResource folder) {
		
		// Passing a file here ends the download with a runtime exception.
		if (!folder.isDirectory()) {
			throw new RuntimeException("Cannot build folder from current resource");
		}
		final Path directory = FileSystems.getDefault().getPath(folder.getFileLocation());
		
		// With NOFOLLOW_LINKS, a symbolic link to a directory does not count as existing;
		// createDirectory then throws on the existing path, and that error is only logged.
		if (Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
			folder.setExistsOnDisk(Boolean.TRUE);
			return;
		} else {
			//let's create it, but first let's check whether parent is 
			//there
			if (folder.getParent() != null) {
				this.buildParentFolder(folder.getParent());
			}
			
			try {
				Files.createDirectory(directory);
				folder.setExistsOnDisk(true);
			} catch (IOException ex) {
				LOG.error("Unable to create directory " + folder.getFileLocation(), ex);
			}
		}
	}
	
	/**
	 * Each resource resolves its own depot, so resources from different depots are fetched from
	 * different servers.
	 */
	private String getServerUrl(ToolResource resource) {
		
		final Depot depot = this.depotRepository.getDepot(resource.getDepotId());
		return depot.getBaseUrl();
	}

	/**
	 * Shared, stateless callback that sets the Accept header to JSON on every download request.
	 */
	private static final RequestCallback ACCEPT_CALLBACK = request -> request.getHeaders().set("Accept", MediaType.APPLICATION_JSON_VALUE);
	
    
    /**
     * Copies the response body to the target path in chunks instead of holding it in memory, and
     * returns null because the caller only needs the file.
     */
    private static final class DownloadResponseExtractor implements ResponseExtractor<Object> {

		private Path path = null;
		
		public DownloadResponseExtractor(Path path) {
			this.path = path;
		}
		
		@Override
		public Object extractData(ClientHttpResponse response) throws IOException {
			final InputStream is = response.getBody();
            // CREATE with TRUNCATE_EXISTING overwrites an earlier copy instead of appending to it;
            // both streams are closed in finally even if the copy fails, and closeQuietly swallows
            // any close errors.
            final OutputStream os = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            try {
                IOUtils.copyLarge(is, os);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }
            
            return null;
		}
    	
    }
}
