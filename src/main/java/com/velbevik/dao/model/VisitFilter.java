package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

/**
 * A translated name of a model (ZTRANSLATION row). Subclasses bind the model id at position 4 and
 * the model type at position 5 after bindCommon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class VisitFilter extends ContentNode {

	@JsonProperty("language")
	public String language;

	@JsonProperty("name")
	public String name;

	@JsonProperty("id_share")
	public int idShare;

	/**
	 * Binds positions 1 to 3: language, name and shared model id.
	 */
	protected final void bindCommon(ParamBinder stmt) throws Exception {
		stmt.bindString(1, language);
		stmt.bindString(2, name);
		stmt.bindInt(3, idShare);
	}

	@Override
	public String getInsertSql() {
		return "insert or replace into ZTRANSLATION ( ZLANGUAGE,ZNAME,ZMODELIDSHARE,ZMODELID,ZMODELTYPE) VALUES (?,?,?,?,?)";
	}
}
