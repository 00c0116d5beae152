/*
 * Spring configuration that reads synthesis-desktop.properties from the classpath and builds the
 * shared non-UI beans. These are an HTTP client for the server's JSON services, the file
 * locations, the user and sync-status caches, and the two repositories. Spring calls init on each
 * repository after creating it and injecting its dependencies.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepositoryImpl;
import coza.opencollab.synthesis.desktop.login.repository.UserProfileRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
@PropertySource(value = { "classpath:/synthesis-desktop.properties" })
public class CommonConfig {
	
	@Autowired
	protected Environment env;
	
	@Bean
	public RestTemplate restTemplate() {
		
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // Timeouts are configured in seconds and default to 60; the factory takes milliseconds, so
        // connectTimeOut=30 gives 30000.
        requestFactory.setConnectTimeout(env.getProperty("connectTimeOut", Integer.class, 60) * 1000);
        requestFactory.setReadTimeout(env.getProperty("readTimeOut", Integer.class, 60) * 1000);
		
		RestTemplate restTemplate = new RestTemplate(requestFactory);
		
		// This list replaces RestTemplate's default converters, so request and response bodies are
		// converted only through the Jackson JSON converter.
		List<HttpMessageConverter<?>> converters = new ArrayList<>();
		converters.add(new MappingJacksonHttpMessageConverter());
		restTemplate.setMessageConverters(converters);
		
		return restTemplate;
	}

	@Bean
	public FileLocations fileLocations() {
		// Receives the injected Environment at creation, so the main folder name is read from the
		// same properties source.
		return new FileLocations(env);
	}

	@Bean
	public AppCache appCache() {
		return new AppCache();
	}
	
	@Bean
	public SyncStatusCache syncStatusCache() {
		return new SyncStatusCache();
	}
	
	// The init method runs once the bean exists and its dependencies are injected, so it can rely
	// on them.
	@Bean(initMethod="init")
	public UserProfileRepository userProfileRepository() {
		return new UserProfileRepository();
	}
	
	@Bean(initMethod="init")
	public DepotRepository depotRepository() {
		return new DepotRepositoryImpl();
	}
	
}
