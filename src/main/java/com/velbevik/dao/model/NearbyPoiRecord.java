/*
 * Links a point of interest to a nearby one and stores the pair in ZNEARBYPOI.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class NearbyPoiRecord extends ContentNode {

	@JsonProperty("id")
	public int id;

	@JsonProperty("nearby_poi_id")
	public int nearbyPoiId;

	@JsonProperty("attraction")
	public int poi;

	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		stmt.bindInt(1, poi);
		stmt.bindInt(2, this.id);
		stmt.bindInt(3, nearbyPoiId);
	
	}

	@Override
	final public void setId(int poi) {
		// BatchWriter.saveRecords calls setId with the parent id before binding. The attraction
		// read from JSON is therefore replaced by that parent, and the parent lands in ZPOI.
		this.poi = poi;
	}

	@Override
	final public String getInsertSql() {
		return "insert or replace into ZNEARBYPOI ( ZPOI,ZIDMTRIP,ZNEARBYZPOI) VALUES (?,?,?)";
	}

}
