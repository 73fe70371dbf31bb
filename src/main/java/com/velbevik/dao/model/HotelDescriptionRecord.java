/*
 * Maps a hotel description from JSON (Attraction, id, body, lang) onto a ZHOTELDESCRIPTION row,
 * filling ZPOI, ZIDMTRIP, ZBODY and ZLANGUAGE in that order.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HotelDescriptionRecord extends ContentNode {

	@JsonProperty("Attraction")
	public int attraction;

	@JsonProperty("id")
	public int id;

	@JsonProperty("body")
	public String body;
	
	@JsonProperty("lang")
	public String lang;


	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		stmt.bindInt(1, attraction);
		// this.id is the id from JSON. The id parameter is the parent id passed in by the writer
		// and is not stored.
		stmt.bindInt(2, this.id);
		stmt.bindString(3, body);
		stmt.bindString(4, lang);

	}

	@Override
	final public String getInsertSql() {
		return "insert or replace into ZHOTELDESCRIPTION ( ZPOI,ZIDMTRIP,ZBODY,ZLANGUAGE) VALUES (?,?,?,?)";
	}

}
