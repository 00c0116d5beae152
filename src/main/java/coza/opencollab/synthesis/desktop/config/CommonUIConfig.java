/*
 * Builds the UI beans. Each login controller is produced by loading its FXML view and taking the
 * controller the loader creates, while the icon cache is a plain bean.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.AppIconCache;
import coza.opencollab.synthesis.desktop.login.LoginController;
import coza.opencollab.synthesis.desktop.login.ReLoginController;

import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.Bean;

public class CommonUIConfig {
	
	@Bean(initMethod="init")
	public LoginController loginController() {
		return loadController("/fxml/login/Login.fxml");
	}
	
	@Bean
	public ReLoginController reLoginController() {
		return loadController("/fxml/login/ReLogin.fxml");
	}
	
	@Bean
	public AppIconCache appIconCache() {
		return new AppIconCache();
	}

	
	protected <T> T loadController(String fxmlFile) {
		FXMLLoader loader;
		InputStream is = null;
		try {
			loader = new FXMLLoader();
			// The location lets relative references inside the FXML resolve; the markup itself is
			// read from the stream opened next.
			loader.setLocation(getClass().getResource(fxmlFile));
			is = getClass().getResourceAsStream(fxmlFile);

			loader.load(is);

			// The caller's expected type is not checked here, so a mismatch surfaces as
			// ClassCastException where the result is assigned.
			return loader.getController();
		}
		catch (IOException e) {
			throw new RuntimeException(String.format("Unable to load FXML file '%s'", fxmlFile), e);
		}
		finally{
			// The stream is closed whether loading succeeded or failed, and a null stream is
			// ignored.
			IOUtils.closeQuietly(is);
		}
	}
	

}
