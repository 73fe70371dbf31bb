/*
 * Stores a guide id, read from the JSON key guide, using the shared binding of VisitFilter.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.writer.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuideRecord extends VisitFilter {

	@JsonProperty("guide")
	public int guideId;

	@Override
	public final void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
		// bindCommon binds the shared parameters first, and position 5 always receives the literal
		// guide.
		bindCommon(stmt);
		stmt.bindInt(4, guideId);
		stmt.bindString(5, "guide");
	}

	@Override
	public final void setId(int id) {
		// Batch saves call setId with the parent id before binding, which replaces the
		// deserialized guide id.
		guideId = id;
	}

}
