package com.velbevik.dao.model.base;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.writer.ParamBinder;

/**
 * Base of the rows read from the content index (or built in code) and written by the batch
 * writer: each subclass gives its insert SQL and binds its own values. The defaults here suit a
 * row that has no parent id and no sku of its own.
 */
public abstract class ContentNode implements Persistable {

    /** The parent id of saveRecords; rows without a parent ignore it. Not the JSON "id" of the row. */
    @JsonIgnore
    @Override
    public void setId(int id) {
    }

    /** The sku of saveRecordsFor; rows without a sku column ignore it (bindSku receives it too). */
    @JsonIgnore
    @Override
    public void setSku(String sku) {
    }

    /** Rows without a sku column bind their usual values. */
    @Override
    public void bindSku(ParamBinder stmt, String sku) throws Exception {
        bindValues(stmt, -1, null);
    }

    /** The full class name, so all rows of one class share one compiled statement. */
    @Override
    public String getTypeName() {
        return getClass().getName();
    }
}
