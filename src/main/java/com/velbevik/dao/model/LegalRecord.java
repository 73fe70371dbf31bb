/*
 * Describes a legal link for a model in one language and writes it to ZLEGAL. It is built through
 * its constructor rather than from JSON.
 */
package com.velbevik.dao.model;

import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

public class LegalRecord extends ContentNode {

	public int modelId;
	public String language;
	public String modelType;
	public String link;

	public LegalRecord(int modelId, String language, String modelType, String link) {
		this.modelId = modelId;
		this.language = language;
		this.modelType = modelType;
		this.link = link;
	}

	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		stmt.bindString(1, language);
		stmt.bindString(2, modelType);
		stmt.bindInt(3, this.modelId);
		stmt.bindString(4, link);
		
	}

	@Override
	final public String getInsertSql() {
		return "insert or replace into ZLEGAL ( ZLANGUAGE,ZMODELTYPE,ZMODELID,ZLINK) VALUES (?,?,?,?)";
	}

	@Override
	final public String getTypeName(){
		// The fully qualified class name is this type's key in the statement cache of BatchWriter,
		// which hashes it.
		return getClass().getName(); 
	}

}
