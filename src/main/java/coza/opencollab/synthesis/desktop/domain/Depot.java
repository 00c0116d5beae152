package coza.opencollab.synthesis.desktop.domain;

/**
 * A learning server the desktop syncs with, read from the defaultDepots setting and depots.json.
 */
public class Depot {

	private String id;
	private String name;
	private String baseUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public String toString() {
		return "Depot{" + "id=" + id + ", name=" + name + ", baseUrl=" + baseUrl + '}';
	}
}
