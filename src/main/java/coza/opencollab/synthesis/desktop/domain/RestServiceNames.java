/*
 * Static builders for the server's REST addresses under service-auth, service-synch and
 * service-creator, each formed by appending path segments to the given server URL. The class also
 * builds the authToken argument map and turns a sync response's errorCode into exceptions. It is
 * marked deprecated.
 */
package coza.opencollab.synthesis.desktop.domain;

import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.login.domain.AuthorizationRequiredException;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class RestServiceNames {
	
	// SYNTHESIS 
	public static final String loginAddress(String serverUrl, String username, String password) {
		// The password goes in the request body, never in the address
		return serverUrl + "/service-auth/login/" + username +"/";
	}
	
	public static final String allowedModulesAddress(String serverUrl, String username) {
		return serverUrl + "/service-auth/allowedSites/" + username;
	}
	
	public static final String allowedModulesAddressPost(String serverUrl, String username) {
		return serverUrl + "/service-auth/allowedSitesPost/" + username;
	}
	
	public static final String registerModuleAddress(String serverUrl, String username) {
		return serverUrl + "/service-auth/register/" + username;
	}

	public static final String syncModuleVersionsAddress(String serverUrl, String username, String moduleId) {
		return serverUrl + "/service-synch/synchStatus/" + username +"/"+ moduleId;
	}
	
	public static final String resourceContentUpdateAddress(String serverUrl, String username, Module module, ToolReference toolReference, String version) {
		// The tool reference gives its name as the segment before the version. For example, server
		// s, user u, module m, tool t and version 2 give
		// s/service-synch/contentUpdateString/u/m/t/2.
		return serverUrl + "/service-synch/contentUpdateString/" + username +"/"+ module.getId() +
				"/"+ toolReference.getName()+
				"/"+ version;
	}
	
	
	public static final Map<String, String> argumentsMap(String authToken) {
		// A single-entry map whose only key is authToken.
		Map<String, String> resultMap = new HashMap<>();
		resultMap.put("authToken", authToken);
		return resultMap;
	}
	
	// CREATOR
	public static final String enabledToolsAddress(String serverUrl, String moduleId) {
		return serverUrl + "/service-creator/tools/" + moduleId + "/";
	}
	
	
	/**
	 * An error code of zero returns quietly, while 1005 raises AuthorizationRequiredException for
	 * the given user. Any other code raises a RuntimeException carrying the code and the message.
	 * A response without an errorCode entry fails on unboxing with NullPointerException.
	 */
	public static final void checkResultCodes(Map syncMessage, UserProfile user ) {
		//Checking for possible authentication issue		
		Integer errorCode = (Integer) syncMessage.get("errorCode");
		if (errorCode != 0) {
			if (errorCode == 1005) {
				throw new AuthorizationRequiredException(user); //Requires login again
			} 
			throw new RuntimeException("Error retrieving content - " + errorCode  + " - " +syncMessage.get("message") );
		}
	}
	

	
	
}
