/*
 * Records where a piece of content came from in ZSOURCE, choosing the model it belongs to from
 * whichever link field is set.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SourceRecord extends ContentNode {

	@JsonProperty("id")
	public int id;

	@JsonProperty("source_id")
	public int sourceId;

	@JsonProperty("review")
	public int review;

	@JsonProperty("attraction")
	public int poi;

	@JsonProperty("picture")
	public int picture;

	@JsonProperty("description")
	public int description;

	@JsonProperty("external_link")
	public String externalLink;

	@Override
	final public void bindValues(ParamBinder stmt, int idMtrip, ContentLoader contentLoader) throws Exception {
		stmt.bindInt(1, id);
		stmt.bindInt(2, sourceId);

		// The first positive id wins, in the order poi, review, description, picture. For example,
		// poi 0, review 12 and picture 5 store model id 12 with type review. With none positive,
		// the row gets -1 and the literal unknow.
		if (poi > 0) {
			stmt.bindInt(3, poi);
			stmt.bindString(4, "poi");
		} else if (review > 0) {
			stmt.bindInt(3, review);
			stmt.bindString(4, "review");
		} else if (description > 0) {
			stmt.bindInt(3, description);
			stmt.bindString(4, "description");
		} else if (picture > 0) {
			stmt.bindInt(3, picture);
			stmt.bindString(4, "picture");
		} else {
			stmt.bindInt(3, -1);
			stmt.bindString(4, "unknow");
		}
		stmt.bindString(5, externalLink);
	}

	@Override
	final public void setId(int poi) {
		// Batch saves call this with the parent id, so a positive parent makes the row's model
		// type poi.
		this.poi = poi;
	}

	@Override
	final public String getInsertSql() {
		return " insert or replace into ZSOURCE ( ZIDMTRIP,ZSOURCETYPE,ZMODELID,ZMODELTYPE,ZURL ) VALUES (?,?,?,?,?) ";
	}

}
