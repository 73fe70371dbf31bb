/*
 * Holds one accommodation booking read from JSON, with unknown keys ignored, and writes it as a
 * row of ZACCOMMODATION. A writer such as BatchWriter compiles the SQL from getInsertSql once per
 * type and calls bindValues for each record. Because of that, the 23 bind positions must match the
 * 23 listed columns in order.
 */
package com.velbevik.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccommodationRecord extends ContentNode {

	/**
	 * Written to ZIDMTRIP, the first column of the insert.
	 */
	public int tripId;

	public int poi;
	public int poiIdShare;
	public String poiIdLocal;

	public int trip;

	public long createdAt;
	public long updatedAt;
	public int startDay;
	public int endDay;
	public long startDate;
	public long endDate;
	public String reservationCode;
	public String typeOfRoom;
	public String checkInTime;
	public String checkOutTime;

	public int voyageId;
	public int creatorId;

	public String name;
	public String comments;
	public String benefits;
	public String cancellationConditions;

	/**
	 * Stored as the integer 1 or 0 in ZHASVC.
	 */
	public boolean hasVc;

	/**
	 * Boxed so that a missing offset stays null and is stored as SQL NULL rather than 0.
	 */
	public Double utcOffset;

	@Override
	final public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {

		// Positions follow the column list of getInsertSql. Adding a field means adding a column
		// and a placeholder there and a bind here at the matching index.
		stmt.bindInt(1, tripId);
		stmt.bindInt(2, poi);
		stmt.bindInt(3, poiIdShare);
		stmt.bindString(4, poiIdLocal);
		stmt.bindInt(5, trip);
		stmt.bindLong(6, createdAt);
		stmt.bindLong(7, updatedAt);
		stmt.bindInt(8, startDay);
		stmt.bindInt(9, endDay);
		stmt.bindLong(10, startDate);
		stmt.bindLong(11, endDate);
		stmt.bindString(12, reservationCode);
		stmt.bindString(13, typeOfRoom);
		stmt.bindString(14, checkInTime);
		stmt.bindString(15, checkOutTime);
		stmt.bindInt(16, voyageId);
		stmt.bindInt(17, creatorId);
		stmt.bindString(18, name);
		stmt.bindString(19, comments);
		stmt.bindString(20, benefits);
		stmt.bindString(21, cancellationConditions);
		stmt.bindInt(22, hasVc ? 1 : 0);

		// The statement is reused across rows, so a null offset must be bound explicitly.
		// Otherwise the previous row's value would stay. Position 23 is ZUTCOFFSET here.
		Double offset = this.utcOffset;
		if (offset == null) {
			stmt.bindNull(23);
		} else {
			stmt.bindDouble(23, offset);
		}
	}

	@Override
	final public String getInsertSql() {
		// insert or replace removes any existing row that would break a uniqueness constraint of
		// the table and inserts this one, so re-importing the same record overwrites it.
		return " insert or replace into ZACCOMMODATION ( ZIDMTRIP , ZPOI , ZPOIIDSHARE , ZPOIIDLOCAL , ZTRIP , " + "ZCREATEDAT , " +
				"ZUPDATEDAT , ZSTARTDAY , ZENDDAY , ZSTARTDATE , ZENDDATE , ZRESERVATION_CODE , ZTYPE_OF_ROOM , ZCHECKINTIME , ZCHECKOUTTIME , " +
				"ZVOYAGEID ,ZCREATORID,ZNAME,ZCOMMENTS,ZBENEFITS,ZCANCELLATION_CONDITIONS,ZHASVC,ZUTCOFFSET " + ") VALUES " +
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}

}
