package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A city of a content pack with its graphics files.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class City {

	@JsonProperty("sku")
	public String sku;

	@JsonProperty("graphics")
	public GraphicFile[] graphic;
}
