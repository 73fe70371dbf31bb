package com.velbevik.dao.writer;

/**
 * Binds the parameters of one compiled insert statement (1-based positions, as in SQLite) and runs
 * it. BatchWriter.SqliteBinder adapts an SQLiteStatement to it.
 */
public interface ParamBinder {

	void bindInt(int position, int value) throws Exception;

	void bindLong(int position, long value) throws Exception;

	void bindDouble(int position, double value) throws Exception;

	void bindString(int position, String value) throws Exception;

	void bindNull(int position) throws Exception;

	void execute() throws Exception;
}
