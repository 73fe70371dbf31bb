package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A graphics file of the content: its path under the content folder and the server time it was
 * last changed, in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GraphicFile {

	@JsonProperty("path")
	public String realPath;

	@JsonProperty("updated_at")
	public long updatedTimestamp;
}
