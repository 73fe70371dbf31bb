/*
 * Contract for the component that persists imported records in batches and runs guide, language
 * and download queries; BatchWriter implements it over SQLite. Save calls add inserts to an open
 * batch, and flush or commitTransaction ends it.
 */
package com.velbevik.dao.writer;

import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.model.content.DownloadInfo;

import java.util.ArrayList;
import java.util.HashMap;

public interface RecordWriter {
	boolean purgeTable(String sql, boolean deleteOnly, boolean countOnly);
	String[] getLanguageCodes();
	public void setGuideDownloaded(String sku, String guideCode,
			boolean isPurchased);
	ArrayList<Integer> queryGuideIds(String sku, boolean onlyDownloaded);
	HashMap<String, DownloadInfo> loadDownloads(String sku) throws Exception;
	String[] queryColumn(String sql) throws Exception;
	String[] findByColumn(String[] columns, String id) throws Exception;
	boolean execSql(String sql) throws Exception;
	boolean deleteDownload(String sku) ;
	boolean flush() throws Exception;
	boolean saveRecord(Persistable entity, int parentId,
			ContentLoader contentLoader) throws Exception;
	boolean saveRecords(Persistable[] entity, int parentId,
			ContentLoader contentLoader) throws Exception;
	/**
	 * Binds each record by sku instead of by parent id.
	 */
	boolean saveRecordsFor(Persistable[] entity, String sku) throws Exception;
	/**
	 * In BatchWriter this zeroes the pending count and opens the database without committing.
	 */
	void resetDatabase() throws Exception;
	void reopenDatabase() throws Exception;
	void commitTransaction() throws Exception;
}
