/*
 * Writes records into the app's SQLite database through the shared SharePostDao instance and
 * answers several lookups against it. Saves run inside one transaction per batch. The first save
 * of a batch reopens the database and begins a transaction, and each record type's insert SQL is
 * compiled once and cached. Once more than 10000 inserts are pending, the batch is committed, the
 * database reopened and the cache cleared before a new transaction begins. flush ends a batch from
 * outside, and pendingCount is the state that ties these steps together.
 */
package com.velbevik.dao.writer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import com.velbevik.database.ContentLoader;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.model.content.DownloadInfo;
import com.velbevik.dao.services.sync.GuideUpdater;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.poi.GuideIdQuery;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class BatchWriter implements RecordWriter {

	public final Context context;

	/**
	 * Compiled insert statements, keyed by the hash of each type name. They are compiled on the
	 * open connection, so flush clears them after reopening it.
	 */
	private final SparseArray<ParamBinder> statementCache = new SparseArray<ParamBinder>();

	/**
	 * Number of inserts in the current transaction. Zero means no batch is open, so the next save
	 * starts one.
	 */
	private int pendingCount = 0;

	public BatchWriter(Context context) {
		this.context = context;
	}

	@Override
	public final boolean saveRecord(Persistable entity, int parentId, ContentLoader contentLoader) throws Exception {
		// Only the first save of a batch reopens the database and begins the transaction; later
		// saves join it.
		if (pendingCount == 0) {
			reopenDatabase();
			SharePostDao.getInstance(context).beginTransaction();
		}
		String typeName = entity.getTypeName();
		int typeNameHash = typeName.hashCode();
		ParamBinder stmt = statementCache.get(typeNameHash);
		if (stmt == null) {
			String sql = entity.getInsertSql();
			// A type with no insert SQL is skipped and reported as false, and a transaction
			// begun above for this save is ended.
			if (StringUtils.isBlank(sql)) {
				if (pendingCount == 0) {
					commitTransaction();
				}
				return false;
			}
			stmt = new SqliteBinder(SharePostDao.getInstance(context).compileStatement(sql));
			statementCache.put(typeNameHash, stmt);
		}
		// saveRecord does not call setId, so the entity keeps its own id fields and parentId only
		// reaches bindValues.
		entity.bindValues(stmt, parentId, contentLoader);
		stmt.execute();

		// The check runs before the increment, so the flush happens on the 10002nd insert. The
		// counter then restarts at 1 inside the new transaction begun here.
		if (pendingCount > 10000) {
			flush();
			pendingCount = 0;
			// The next inserts go into a new batch.
			SharePostDao.getInstance(context).beginTransaction();
		}
		pendingCount++;

		return true;
	}

	@Override
	public final boolean saveRecords(Persistable[] entity, int parentId, ContentLoader contentLoader) throws Exception {
		if (entity != null && entity.length > 0) {
			if (pendingCount == 0) {
				reopenDatabase();
				SharePostDao.getInstance(context).beginTransaction();
			}
			// Every element is bound into the statement compiled for the first element's type. The
			// array must therefore hold records that share that insert SQL.
			Persistable first = entity[0];
			if (first == null) {
				return false;
			}
			String typeName = first.getTypeName();
			int typeNameHash = typeName.hashCode();
			ParamBinder stmt = statementCache.get(typeNameHash);
			if (stmt == null) {
				String sql = first.getInsertSql();
				if (StringUtils.isBlank(sql)) {
					if (pendingCount == 0) {
						commitTransaction();
					}
					return false;
				}
				stmt = new SqliteBinder(SharePostDao.getInstance(context).compileStatement(sql));
				statementCache.put(typeNameHash, stmt);
			}
			writeRecord(parentId, contentLoader, first, stmt);
			for (int i = 1; i < entity.length; i++) {
				// writeRecord may flush, which clears the cache, so the statement is recompiled
				// from the first element's SQL before the next insert.
				if (statementCache.get(typeNameHash) == null) {
					stmt = new SqliteBinder(SharePostDao.getInstance(context).compileStatement(first.getInsertSql()));
					statementCache.put(typeNameHash, stmt);
				}
				writeRecord(parentId, contentLoader, entity[i], stmt);
			}
		}
		return true;
	}

	@Override
	public final boolean saveRecordsFor(Persistable[] entity, String sku) throws Exception {
		if (entity != null && entity.length > 0) {
			if (pendingCount == 0) {
				reopenDatabase();
				SharePostDao.getInstance(context).beginTransaction();
			}
			Persistable first = entity[0];
			if (first == null) {
				return false;
			}
			String typeName = first.getTypeName();
			int typeNameHash = typeName.hashCode();
			ParamBinder stmt = statementCache.get(typeNameHash);
			if (stmt == null) {
				String sql = first.getInsertSql();
				if (StringUtils.isBlank(sql)) {
					if (pendingCount == 0) {
						commitTransaction();
					}
					return false;
				}
				stmt = new SqliteBinder(SharePostDao.getInstance(context).compileStatement(sql));
				statementCache.put(typeNameHash, stmt);
			}
			// Records here go through setSku and bindSku instead of setId and bindValues.
			writeRecord(sku, first, stmt);
			for (int i = 1; i < entity.length; i++) {
				if (statementCache.get(typeNameHash) == null) {
					stmt = new SqliteBinder(SharePostDao.getInstance(context).compileStatement(first.getInsertSql()));
					statementCache.put(typeNameHash, stmt);
				}
				writeRecord(sku, entity[i], stmt);
			}
		}
		return true;
	}

	@Override
	public final HashMap<String, DownloadInfo> loadDownloads(String sku) {
		HashMap<String, DownloadInfo> result = new HashMap<String, DownloadInfo>();
		Cursor c = null;
		try {
			Class.forName("org.sqlite.JDBC");
			// AND binds tighter than OR, so rows with a null or empty ZSKU are returned whatever
			// sku is given. They come alongside rows for this sku whose guide row has a positive
			// ZIDMTRIP.
			c = SharePostDao.getInstance(context).rawQuery(
					"SELECT ZTIMESTAMP, ZIDMTRIP , ZLANGUAGE , ZISMAIN  , ZCITYID, ZSUBJECT , ZFILE, ZSKU FROM ZDATADOWNLOAD  " +
							"where  ZDATADOWNLOAD.ZSKU=?  " + "and (select zidmtrip from zguide" +
							" where ZDATADOWNLOAD.ZSKU=zguide.zsku )>0   or ZDATADOWNLOAD.ZSKU is null or ZDATADOWNLOAD.ZSKU ='' ",
					new String[] {String.valueOf(sku)});
			while (c != null && c.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.timestamp = c.getLong(c.getColumnIndex("ZTIMESTAMP"));
				info.itemId = c.getInt(c.getColumnIndex("ZIDMTRIP"));
				info.language = c.getString(c.getColumnIndex("ZLANGUAGE"));
				// ZISMAIN counts as true only when it is exactly 1.
				info.isMain = c.getInt(c.getColumnIndex("ZISMAIN")) == 1;
				info.parentId = c.getInt(c.getColumnIndex("ZCITYID"));
				info.subject = c.getInt(c.getColumnIndex("ZSUBJECT"));
				info.type = c.getString(c.getColumnIndex("ZFILE"));
				info.sku = c.getString(c.getColumnIndex("ZSKU"));
				String key = info.getKey();
				if (result.containsKey(key)) {
				}
				// A row with a key already seen replaces the earlier entry, so the last row read
				// for each key wins.
				result.put(key, info);
			}
		} catch (Exception ex) {
			// On failure the error is logged, and whatever was read before it is still returned.
			AppUtils.logError(ex, true);
		} finally {
			AppUtils.closeCursor(c);
		}
		return result;
	}

	@Override
	public final String[] getLanguageCodes() {
		Cursor c = null;
		try {
			c = SharePostDao.getInstance(context).rawQuery("select distinct ZCODE from ZLANGUAGE", null);
			ArrayList<String> codes = new ArrayList<String>();
			while (c != null && c.moveToNext()) {
				codes.add(c.getString(0));
			}
			return codes.toArray(new String[0]);
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		// Null rather than an empty array signals that the query failed.
		return null;
	}

	@Override
	public final boolean flush() throws Exception {
		// With nothing pending no transaction is open, so there is nothing to commit.
		if (pendingCount == 0) {
			return true;
		}
		pendingCount = 0;
		// The batch is committed before the database is reopened, so its inserts are kept.
		commitTransaction();
		reopenDatabase();
		// Statements compiled on the closed connection are dropped, so the next save compiles them
		// again.
		statementCache.clear();
		return true;
	}

	@Override
	public final void setGuideDownloaded(String sku, String language, boolean isDownloaded) {
		try {
			GuideUpdater.setPoiVisibility(SharePostDao.getInstance(context), language, sku, isDownloaded);
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers get no sign of failure.
			AppUtils.logError(e, false);
		}
	}

	@Override
	public final void reopenDatabase() throws Exception {
		SharePostDao.getInstance(context).close();
		SharePostDao.getInstance(context).open();
	}

	@Override
	public final void commitTransaction() throws Exception {
		// Marking success before endTransaction makes the end commit instead of rolling back.
		SharePostDao.getInstance(context).setTransactionSuccessful();
		SharePostDao.getInstance(context).endTransaction();
	}

	@Override
	public final boolean purgeTable(String tableName, boolean isDownloaded, boolean canDelete) {
		try {
			// The last argument is true only for the table name mtrip_guides, compared ignoring
			// case. Any exception yields false.
			return GuideQueries.isGuideComplete(SharePostDao.getInstance(context), tableName, isDownloaded, canDelete, "mtrip_guides".equalsIgnoreCase(tableName));
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	@Override
	public final ArrayList<Integer> queryGuideIds(String sku, boolean isDownloaded) {
		try {
			return GuideIdQuery.query(SharePostDao.getInstance(context), sku, isDownloaded);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	@Override
	public final boolean deleteDownload(String sku) {
		try {
			Class.forName("org.sqlite.JDBC");
			// Removes the main download entry for the sku only while no guide row carries that
			// sku. The sku is bound twice, once for each placeholder.
			SharePostDao.getInstance(context)
					.execSqlWithArgs(
							" delete from ZDATADOWNLOAD where zsku = ? and zfile='main' and zsku not in ( select zsku from zguide " +
									" where zsku=?) ",
							new String[] {sku, sku}
					);
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
			return false;
		}
		return true;
	}

	@Override
	public final void resetDatabase() throws Exception {
		// Unlike flush, this neither commits nor clears the statement cache. It only zeroes the
		// counter and opens the database.
		pendingCount = 0;
		SharePostDao.getInstance(context).open();
	}

	@Override
	public final String[] queryColumn(String sql) throws Exception {
		return StreetQueries.getTransportDataUrls(SharePostDao.getInstance(context), sql);
	}

	@Override
	public final String[] findByColumn(String[] columns, String id) throws Exception {
		return ColumnQuery.findByColumn(SharePostDao.getInstance(context), columns, id);
	}

	@Override
	public final boolean execSql(String sql) throws Exception {
		SharePostDao.getInstance(context).execSql(sql);
		return true;
	}

	/**
	 * Adapts an Android SQLiteStatement to ParamBinder. One instance per record type lives in the
	 * statement cache and is rebound for every row.
	 */
	final class SqliteBinder implements ParamBinder {

		private final SQLiteStatement statement;

		public SqliteBinder(SQLiteStatement statement) {
			this.statement = statement;
		}

		@Override
		final public void bindInt(int position, int value) throws Exception {
			// Integers are bound as their decimal text.
			statement.bindString(position, String.valueOf(value));
		}

		@Override
		final public void bindDouble(int position, double value) throws Exception {
			statement.bindDouble(position, value);
		}

		@Override
		final public void bindString(int position, String value) throws Exception {
			// Every string goes through StringUtils.normalize before it is bound.
			statement.bindString(position, StringUtils.normalize(value));
		}

		@Override
		final public void execute() throws Exception {
			statement.execute();
		}

		@Override
		final public void bindLong(int position, long value) {
			statement.bindLong(position, value);
		}

		@Override
		public final void bindNull(int position) throws Exception {
			statement.bindNull(position);
		}
	}

	/**
	 * Sku-based counterpart of the write below. The sku is set on the entity and bound, then the
	 * same batch threshold applies.
	 */
	private void writeRecord(String sku, Persistable entity, ParamBinder stmt) throws Exception {
		entity.setSku(sku);
		entity.bindSku(stmt, sku);

		stmt.execute();
		if (pendingCount > 10000) {
			flush();
			pendingCount = 0;
			// The next inserts go into a new batch.
			SharePostDao.getInstance(context).beginTransaction();
		}
		pendingCount++;
	}

	private void writeRecord(int parentId, ContentLoader contentLoader, Persistable entity, ParamBinder stmt) throws Exception {
		// setId runs before binding, so record types that map it to a field, such as
		// NearbyPoiRecord, SourceRecord and GuideRecord, store the parent id.
		entity.setId(parentId);

		entity.bindValues(stmt, parentId, contentLoader);
		stmt.execute();
		if (pendingCount > 10000) {
			flush();
			pendingCount = 0;
			// The next inserts go into a new batch.
			SharePostDao.getInstance(context).beginTransaction();
		}
		pendingCount++;
	}
}
