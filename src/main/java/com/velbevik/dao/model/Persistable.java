/*
 * Contract each record type meets, so that a writer can compile its insert SQL once, bind each
 * record into it, and key cached statements by type name.
 */
package com.velbevik.dao.model;

import com.velbevik.database.ContentLoader;
import com.velbevik.dao.writer.ParamBinder;

public interface Persistable {

	public abstract void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception;

	public abstract String getInsertSql();

	void setId(int id);

	void setSku(String sku);

	public void bindSku(ParamBinder stmt, String sku) throws Exception;

	String getTypeName();
}
