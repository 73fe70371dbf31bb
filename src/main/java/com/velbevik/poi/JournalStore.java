/*
 * Stores journals and journal entries in the ZJOURNAL and ZJOURNALENTRY tables, and keeps a small
 * summary of one journal (local id, share id, name, owner, privacy). The sync methods merge server
 * Journal objects into local rows through IndexImporter writes and a flush, then delete shared
 * rows the server no longer lists, while getSyncDataSession builds the outgoing JSON. Most queries
 * are scoped by filterClause to the signed-in user and to the row flagged ZISMAIN=1; code that
 * picks a new main journal calls clearMainFlag first. Most methods log failures through
 * AppUtils.logError and return null, -1, false or an empty result instead of throwing.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.JsonMapper;
import com.velbevik.database.IndexImporter;
import com.velbevik.dao.model.journal.Journal;
import com.velbevik.dao.model.journal.JournalEntry;
import com.velbevik.dao.model.journal.JournalSyncBatch;
import com.velbevik.dao.services.sync.DataDownloader;
import com.velbevik.k.marker.TaggedDate;
import com.velbevik.guides.R;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public final class JournalStore extends TimestampedPoint {

	/**
	 * Set to true by newJournal; saveMainJournal clears every main flag and marks the written
	 * journal main only when this is true.
	 */
	public boolean isLocal;
	/**
	 * Written as ZIDLOCAL, the key that entries point to through ZJOURNALIDLOCAL.
	 */
	public String localId;
	/**
	 * Server id from ZIDSHARE; -1 until the journal has one.
	 */
	public int shareId;
	public String name;
	/**
	 * Creation time in milliseconds.
	 */
	public long createdAt;
	/**
	 * Owner id; -1 when there is no account.
	 */
	public int userId;
	public int privacy;
	
	/**
	 * Defaults describe a journal that has no server id and no owner yet, with a freshly generated
	 * local id and the current time as its creation time.
	 */
	public JournalStore() {
		localId = StringUtils.generateId();
		shareId = -1;
		name = "";
		createdAt = System.currentTimeMillis();
		this.userId=-1;
		this.privacy = 2;
	}
	
	/**
	 * Merges a server copy of one journal into the local tables. Incoming entries are saved one by
	 * one, shared local entries the server no longer lists are deleted, user POIs are saved, and
	 * the journal header is rewritten as main when needed. When any entry changed, the cached PDF
	 * is deleted. The same Journal object is returned; if the header was rewritten, its
	 * journalEntries is null.
	 */
	public static Journal syncJournal(Journal journal, Database database) {
		boolean needJournalReload = false;
		try {
			// With voyageId -1 and loadMainOnly false this selects the journal by local id only,
			// whether or not it is main.
			Journal localJournal = loadJournal(journal.idLocal, -1, false, database);
			// Collects the local id of every incoming entry; the delete below keeps the shared
			// entries whose ids are in this list.
			java.util.ArrayList<String> idRemoved = new java.util.ArrayList<String>();
			if(journal.journalEntries != null) {
				java.util.HashMap<String,JournalEntry> map = null;
				if(localJournal!=null) {
					map = localJournal.getEntriesById(); 
				}
				for(JournalEntry jouEntry:journal.journalEntries) {
					JournalEntry local = null;
					idRemoved.add(jouEntry.idLocal);
					if(map!=null) {
						local = map.get(jouEntry.idLocal);
					}
					// An entry is written when there is no local copy, when the local copy has no
					// share id, or when the server copy is newer. Example: a local entry with
					// idShare 0 is always overwritten, whatever the times. The local updatedAt
					// goes through toLocalTime with false, the opposite flag from the one
					// loadJournal applied when it read the row.
					if(local==null || ( (local.idShare>0 && jouEntry.updatedAt>StringUtils.toLocalTime(local.updatedAt,false) || local.idShare<=0))) {
						// Ties the saved row to this journal's local id.
						jouEntry.journalIdLocal = journal.idLocal;
						IndexImporter.getInstance(database.context).save(jouEntry,false);
						needJournalReload = true;
					}
				}
			}
			// Flushed before the delete below, so the delete runs after the entry saves.
			IndexImporter.getInstance(database.context).flush();
			// When no local journal matched the id, this looks for the current main journal
			// instead: one in the same voyage with a different local id when voyageId is positive,
			// otherwise the main one with this id. The header check below compares against that
			// journal.
			if(localJournal==null) {
				localJournal = loadJournal(journal.idLocal, journal.voyageId, true, database);
			}
			//remove remotes deleted
			if(database.removeWhere("ZJOURNALENTRY"," ZJOURNALIDLOCAL = ? "
					+" and ifnull(ZIDSHARE,-1)>0 "
					+" and ZIDLOCAL not in ( "+(idRemoved.size()>0?JournalEntries.toSqlList(idRemoved):"-10")+") ",new String[]{journal.idLocal})) {
				// The delete above removes this journal's entries that have a share id but were
				// not in the incoming list. Unshared local entries survive. With no incoming
				// entries, the -10 fallback keeps the in-list non-empty, so every shared entry is
				// removed. Any removal marks the PDF for deletion.
				needJournalReload = true;
			}
			IndexImporter.getInstance(database.context).flush();
			if(journal.user_pois!=null && journal.user_pois.length>0) {
				DataDownloader.saveLocalPoiDescriptions(journal.user_pois, database, journal.user_pois.length);
			}
			// The header is rewritten as main when there is no local journal, when the local one
			// lacks a share id or is not main, when the server copy is newer, or when the current
			// main share id differs. Example: the local main has share id 7 and the incoming id is
			// 9, so the header is rewritten.
			if(localJournal==null || !(localJournal.id>0 && localJournal.isMain) || ((journal.id>0 && journal.updatedAt>localJournal.updatedAt) || JournalStore.getMainShareId(database)!=journal.id)) {
				JournalStore.clearMainFlag(database);
				// Entries were already saved one at a time above, so only the header goes through
				// writeJournal.
				journal.journalEntries = null;
				journal.isMain = true;
				IndexImporter.getInstance(database.context).writeJournal(journal, true);
			}
		}
		catch(Exception le) {
			AppUtils.logError(le, false); 
		}
		finally {
			// This runs in finally, so the PDF is removed even when a later step threw after
			// entries changed.
			if(needJournalReload && journal!=null && database!=null && database.context!=null) {
				deleteJournalPdf(journal.id,database.context);
			}
		}
		return journal;
	}
	
	/**
	 * The left join yields one row per entry, in creation order. Header fields come from the first
	 * row, and the entry array is sized to the row count. A journal with no entries still yields
	 * one row, so the array holds one entry built from null columns. Any exception returns null. A
	 * voyage id below 1 is replaced in SQL by the main voyage's zidmtrip.
	 */
	private static Journal loadJournal(String idLocalOrShareJ,int voyageId,boolean loadMainOnly,Database database) {
		Journal j = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					  "select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.zcreatedat as zjournal_zcreatedat,zjournal.zidlocal as zjournal_zidlocal,zjournal.zuserid as zjournal_zuserid,zjournal.zismain as zjournal_zismain, case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,zjournal.zidshare as zjournal_zidshare,zjournal.zissync as zjournal_zissync,ZJOURNALENTRY.zdate as zjournalentry_zdate,ZJOURNALENTRY.ztime as zjournalentry_ztime,ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat"
					+",ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,ZJOURNALENTRY.zidshare as zjournalentry_zidshare,ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude"
					+",ZJOURNALENTRY.ztext as zjournalentry_ztext,ZJOURNALENTRY.ztype as zjournalentry_ztype,ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,ZJOURNALENTRY.ZCATEGORYIDMTRIP as zjournalentry_ZCATEGORYIDMTRIP "
					
					+" from zjournal "
					+" LEFT JOIN ZJOURNALENTRY ON zjournal.zidlocal = ZJOURNALENTRY.ZJOURNALIDLOCAL "
					+" where "
					+(voyageId>0?" zjournal.zidlocal != ? "
							+" and zjournal.zvoyageid="+String.valueOf(voyageId):"zjournal.zidlocal= ? ")
					+(loadMainOnly?" and zjournal.zismain=1 ":"")
					+filterClause(database.context)+" ORDER BY  ZJOURNALENTRY.ZCREATEDAT asc "
					, new String[]{idLocalOrShareJ});
			org.json.JSONArray session = new org.json.JSONArray();
			while(cursor!=null && cursor.moveToNext()) {
				JournalEntry jEntry = null;
				// Only the first row creates the Journal; every later row adds one entry at its
				// cursor position.
				if(cursor.getPosition()==0) {
					j = new Journal();
					j.id = cursor.getInt(cursor.getColumnIndex("zjournal_zidshare"));
					j.privacy = cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY"));
					j.name = cursor.getString(cursor.getColumnIndex("zjournal_zname"));
					j.userId = cursor.getInt(cursor.getColumnIndex("zjournal_zuserid"));
					j.voyageId = cursor.getInt(cursor.getColumnIndex("zjournal_zvoyageid"));
					j.updatedAt = cursor.getLong(cursor.getColumnIndex("zjournal_zupdatedat"));
					j.createdAt = cursor.getLong(cursor.getColumnIndex("zjournal_zcreatedat"));
					j.idLocal = cursor.getString(cursor.getColumnIndex("zjournal_zidlocal"));
					j.isMain = cursor.getInt(cursor.getColumnIndex("zjournal_zismain"))==1;
					// Because the cursor count equals the number of rows, each position has a
					// slot.
					j.journalEntries = new JournalEntry[Math.max(0,cursor.getCount())];
				}
				jEntry = new JournalEntry();
				jEntry.idLocal = cursor.getString(cursor.getColumnIndex("zjournalentry_zidlocal"));
				jEntry.text = cursor.getString(cursor.getColumnIndex("zjournalentry_ztext"));
				jEntry.entryType = cursor.getString(cursor.getColumnIndex("zjournalentry_ztype"));
				jEntry.poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
				jEntry.latitude = cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlatitude"));
				jEntry.longitude = cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlongitude"));										
				// Entry timestamps are converted with toLocalTime(true); syncJournal reverses this
				// with false before it compares times.
				jEntry.createdAt = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zjournalentry_zcreatedat")),true);
				jEntry.updatedAt = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zjournalentry_zupdatedat")),true);
				jEntry.date = cursor.getString(cursor.getColumnIndex("zjournalentry_zdate"));
				jEntry.time = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zjournalentry_ztime")),true);
				jEntry.poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
				jEntry.idShare = cursor.getInt(cursor.getColumnIndex("zjournalentry_zidshare"));
				jEntry.imageFileName = cursor.getString(cursor.getColumnIndex("zjournalentry_zimagefilename"));
				session.put(jEntry);
				j.journalEntries[cursor.getPosition()] = jEntry;
			}
		}
		catch(Exception le) {
			AppUtils.logError(le, false); 
			j= null;
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return j;
	}

	/**
	 * Returns the local id of the current user's main journal, or null when there is none or the
	 * query fails.
	 */
	public static String findMainLocalId(Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select  ZJOURNAL.ZIDLOCAL  from ZJOURNAL  where  "
					+"zjournal.zismain=1 "
					+filterClause(database.context)
					+" limit 1 ",null);
			if(cursor!=null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}
	
	// Restricts journal queries to the signed-in user, or to journals without a user
	public static String filterClause(Context context) {
		return " and "+userClause(context);
	}
	
	/**
	 * Example: with user id 42 this yields "ZJOURNAL.ZUSERID=42". With no positive id, it matches
	 * rows whose user id is null or non-positive. filterClause prefixes "and", so callers place it
	 * after another condition.
	 */
	private static String userClause(Context context) {
		int user_id = AppPreferences.getUserId(context);
		if(user_id>0) {
			return "  ZJOURNAL.ZUSERID="+String.valueOf(user_id);
		}
		return "   ifnull(ZJOURNAL.ZUSERID,-1)<=0 ";
	}

	/**
	 * Looks up a journal's share id by local id, without the user filter. Returns -1 when no row
	 * matches or the query fails.
	 */
	public static int findShareId(String idLocal, Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select  ZIDSHARE  from ZJOURNAL  where  "
					+"zjournal.zidlocal = ? "
					+" limit 1 ",new String[]{idLocal});
			if(cursor!=null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
		
	}

	/**
	 * Header-level sync of the whole journal list. A server journal is written unless the local
	 * copy has a share id and is not older. Afterwards the current user's shared journals missing
	 * from the batch are deleted; a null or empty batch deletes all of them. Finally every main
	 * flag is cleared, so no journal is main until a later call sets one.
	 */
	public static void syncJournalBatch(JournalSyncBatch jBatch, Database database) {
		try {
			HashMap<String,Journal> mappedJournals = loadJournalMap(database);
			java.util.ArrayList<String> keptLocalIds = new java.util.ArrayList<String>();
			if(jBatch!=null) {
				for(Journal j:jBatch.journals) {
					Journal localJournal = null;
					keptLocalIds.add(j.idLocal);
					localJournal = mappedJournals.get(j.idLocal);
					// Write when there is no local copy, when the local copy has no share id, or
					// when the server's updatedAt is larger.
					if(localJournal==null || ((localJournal.id>0 && j.updatedAt>localJournal.updatedAt) || localJournal.id<=0)) {
						IndexImporter.getInstance(database.context).writeJournal(j, false);
					}
				}
			}
			IndexImporter.getInstance(database.context).flush();
			if(keptLocalIds.isEmpty()) {
				database.removeWhere("ZJOURNAL", " ifnull(ZIDSHARE,-1)>0 "+filterClause(database.context),null);
			}
			else {
				database.removeWhere("ZJOURNAL", "   ifnull(ZIDSHARE,-1)>0 "+filterClause(database.context)
						+" and ZIDLOCAL not in ( "+JournalEntries.toSqlList(keptLocalIds)+") ",null);
			}
			JournalStore.clearMainFlag(database);
		}
		catch(Exception le) {
			AppUtils.logError(le, false); 
		}
	}

	/**
	 * Loads the current user's journal headers keyed by local id. On a failure it returns whatever
	 * was read before the error.
	 */
	private static HashMap<String, Journal> loadJournalMap(Database database) {
		HashMap<String,Journal> mappedJournals = new HashMap<String,Journal>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY,zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.zcreatedat as zjournal_zcreatedat,zjournal.zuserid as zjournal_zuserid,zjournal.zidshare as zjournal_zidshare,zjournal.zidlocal as zjournal_zidlocal "  
					+" from zjournal  where "
					+userClause(database.context)
					+" ORDER BY  zjournal.ZCREATEDAT asc "
					, null);
			while(cursor!=null && cursor.moveToNext()) {
				Journal j = new Journal();
				j.id = cursor.getInt(cursor.getColumnIndex("zjournal_zidshare"));
				j.privacy = cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY"));
				j.name = cursor.getString(cursor.getColumnIndex("zjournal_zname"));
				j.userId = cursor.getInt(cursor.getColumnIndex("zjournal_zuserid"));
				j.updatedAt = cursor.getLong(cursor.getColumnIndex("zjournal_zupdatedat"));
				j.createdAt = cursor.getLong(cursor.getColumnIndex("zjournal_zcreatedat"));
				j.idLocal = cursor.getString(cursor.getColumnIndex("zjournal_zidlocal"));
				mappedJournals.put(j.idLocal, j);
			}
		}
		catch(Exception ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return mappedJournals;
	}

	/**
	 * Sets zismain to 0 on every flagged row of any user. Returns true when at least one row
	 * changed.
	 */
	public static boolean clearMainFlag(Database database) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("zismain", Integer.valueOf(0));
			return database.update("ZJOURNAL", "zismain!=0", contentValues, null)>0;
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}

	/**
	 * Writes the journal as main, saves its user POIs and deletes its cached PDF. Unlike
	 * syncJournal, it does not call clearMainFlag first. The passed object is returned even when a
	 * step failed.
	 */
	public static Journal saveJournal(Journal jObject, Database database) {
		try {
			jObject.isMain = true;
			IndexImporter.getInstance(database.context).writeJournal(jObject, true);
			if(jObject.user_pois!=null) {
				DataDownloader.saveLocalPoiDescriptions(jObject.user_pois, database, jObject.user_pois.length);
			}
			deleteJournalPdf(jObject.id,database.context);
		}
		catch(Exception le) {
			AppUtils.logError(le, false); 
		}
		return jObject;
	}

	/**
	 * Example: share id 12 targets "<base>/journals/12.pdf". An id of -1 means there is no PDF to
	 * remove and returns true.
	 */
	private static boolean deleteJournalPdf(int idShareJ, Context con) {
		if(idShareJ!= -1) {
			return (new java.io.File(String.format("%s/journals/%d.pdf",StoragePaths.get(con).getBasePath(),Integer.valueOf(idShareJ)))).delete();
		}
		return true;
	}
	/**
	 * Builds {"journal": {..., "journal_entries": [...]}, "user_pois": [...]} from the current
	 * user's main journal. Rows start from entries, so a main journal with no entries produces
	 * only an empty journal_entries array and no header fields. Times are sent in seconds: 12345
	 * ms becomes 12. If an exception is thrown, the wrapper may lack "journal".
	 */
	public static org.json.JSONObject getSyncDataSession(Database database) {
		org.json.JSONObject wrapper = new org.json.JSONObject();
		org.json.JSONObject journalObj = new org.json.JSONObject();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					  "select  zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY, zjournal.zname as zjournal_zname,zjournal.zsharedat as zjournal_zsharedat,zjournal.zupdatedat as zjournal_zupdatedat,zjournal.ZCREATEDAT as zjournal_ZCREATEDAT,zjournal.zuserid as zjournal_zuserid, case when  ifnull(zvoyageid,-1)<1 then  (select zvoyage.zidmtrip from zvoyage where zismain=1 limit 1) else zvoyageid end as zjournal_zvoyageid ,zjournal.zidshare as zjournal_zidshare,zjournal.ZISMAIN as zjournal_ZISMAIN,zjournal.ZIDLOCAL as zjournal_ZIDLOCAL,ZJOURNALENTRY.zdate as zjournalentry_zdate,ZJOURNALENTRY.ztime as zjournalentry_ztime,ZJOURNALENTRY.zcreatedat as zjournalentry_zcreatedat,ZJOURNALENTRY.zupdatedat as zjournalentry_zupdatedat,ZJOURNALENTRY.zsharedat as zjournalentry_zsharedat,ZJOURNALENTRY.ZSHOULDSHAREONFACEBOOK as zjournalentry_ZSHOULDSHAREONFACEBOOK,ZJOURNALENTRY.zidshare as zjournalentry_zidshare,ZJOURNALENTRY.zidlocal as zjournalentry_zidlocal,ZJOURNALENTRY.zimagefilename as zjournalentry_zimagefilename,ZJOURNALENTRY.zlatitude as zjournalentry_zlatitude,ZJOURNALENTRY.zlongitude  as zjournalentry_zlongitude,ZJOURNALENTRY.ztext as zjournalentry_ztext,ZJOURNALENTRY.ztype as zjournalentry_ztype,ZJOURNALENTRY.ZPOIIDMTRIP as zjournalentry_ZPOIIDMTRIP,ZJOURNALENTRY.ZPOIIDLOCAL as zjournalentry_ZPOIIDLOCAL,ZJOURNALENTRY.ZPOIIDSHARE as zjournalentry_ZPOIIDSHARE,ZJOURNALENTRY.ZCATEGORYIDMTRIP as zjournalentry_ZCATEGORYIDMTRIP,ZJOURNALENTRY.ZREMOVED as zjournalentry_ZREMOVED "
					+" from ZJOURNALENTRY"
					+" left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
					+" where "
					+" zjournal.zismain=1 "
					+filterClause(database.context)
					+" ORDER BY  ZJOURNALENTRY.ZCREATEDAT asc "
					, null);
			org.json.JSONArray session = new org.json.JSONArray();
			while(cursor!=null && cursor.moveToNext()) {
				org.json.JSONObject j = null;
				
				// The header fields repeat on every joined row, so they are read only from the
				// first one.
				if(cursor.getPosition()==0) {
					journalObj.put("journal_privacy", cursor.getInt(cursor.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY")));
					journalObj.put("name", cursor.getString(cursor.getColumnIndex("zjournal_zname")));
					journalObj.put("id_local", cursor.getString(cursor.getColumnIndex("zjournal_ZIDLOCAL")));
					journalObj.put("user_id", cursor.getInt(cursor.getColumnIndex("zjournal_zuserid")));
					journalObj.put("id", cursor.getInt(cursor.getColumnIndex("zjournal_zidshare")));
					journalObj.put("isMain", cursor.getInt(cursor.getColumnIndex("zjournal_ZISMAIN")));
					{
						int voyageId = cursor.getInt(cursor.getColumnIndex("zjournal_zvoyageid"));
						// voyage_id is sent only when positive, after the SQL fallback to the main
						// voyage.
						if(voyageId>0) {
							journalObj.put("voyage_id",voyageId);
						}
					}
					journalObj.put("shared_at", cursor.getLong(cursor.getColumnIndex("zjournal_zsharedat"))/1000);
					journalObj.put("updated_at", cursor.getLong(cursor.getColumnIndex("zjournal_zupdatedat"))/1000);
					journalObj.put("created_at", cursor.getLong(cursor.getColumnIndex("zjournal_ZCREATEDAT"))/1000);
				}
				// Removed entries are still sent, flagged, so the server can apply deletions.
				boolean removed = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZREMOVED"))==1;
				j = new org.json.JSONObject();
				j.put("removed", removed);
				j.put("id_local", cursor.getString(cursor.getColumnIndex("zjournalentry_zidlocal")));
				j.put("text", cursor.getString(cursor.getColumnIndex("zjournalentry_ztext")));
				j.put("type", cursor.getString(cursor.getColumnIndex("zjournalentry_ztype")));
				{
					// The POI reference is chosen in order: a catalogue POI id, else a user POI
					// share id, else a user POI local id, else none.
					int poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDMTRIP"));
					if(poiId>0) {
						j.put("poi_id", poiId);
					}
					else {
						poiId = cursor.getInt(cursor.getColumnIndex("zjournalentry_ZPOIIDSHARE"));
						if(poiId>0) {
							j.put("user_poi_id", poiId);
						}
						else {
							String localId = cursor.getString(cursor.getColumnIndex("zjournalentry_ZPOIIDLOCAL"));
							if(!StringUtils.isEmpty(localId)) {
								j.put("user_poi_local_id",localId);
							}
						}
					}
				}
				j.put("latitude", cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlatitude")));
				j.put("longitude", cursor.getDouble(cursor.getColumnIndex("zjournalentry_zlongitude")));
				j.put("created_at", cursor.getLong(cursor.getColumnIndex("zjournalentry_zcreatedat"))/1000);
				j.put("updated_at", cursor.getLong(cursor.getColumnIndex("zjournalentry_zupdatedat"))/1000);
				j.put("shared_at", cursor.getLong(cursor.getColumnIndex("zjournalentry_zsharedat"))/1000);
				// Both date and day_date come from ztime.
				j.put("date", cursor.getLong(cursor.getColumnIndex("zjournalentry_ztime"))/1000);
				j.put("day_date", cursor.getLong(cursor.getColumnIndex("zjournalentry_ztime"))/1000);
				{
					// The entry id is sent only after the server has assigned one.
					int value = cursor.getInt(cursor.getColumnIndex("zjournalentry_zidshare"));
					if(value>0)
						j.put("id", value);
				}
				j.put("journal_id", cursor.getInt(cursor.getColumnIndex("zjournal_zidshare")));
				j.put("image_file_name", cursor.getString(cursor.getColumnIndex("zjournalentry_zimagefilename")));
				session.put(j);
			}
			journalObj.put("journal_entries", session);
			wrapper.put("journal", journalObj);
			wrapper.put("user_pois",Poi.loadPoiJsonArray(database));
		}
		catch(Exception ce) {
			AppUtils.logError(ce, false); 
		} 
		finally {
			AppUtils.closeCursor(cursor);
		}
		return wrapper;
	}

	
	/**
	 * The constructor leaves the name empty, so the name always comes from the string resource.
	 * The owner is the stored user id only when an account exists.
	 */
	private static JournalStore newJournal(Context con) {
 		JournalStore newJournal = new JournalStore();
 		newJournal.isLocal = true;
		if(StringUtils.isEmpty(newJournal.name)) {
			newJournal.name=con.getString(R.string.My_Trip_Journal);
		}
		newJournal.userId = AppPreferences.hasAccount(con)?AppPreferences.getUserId(con):-1;
 		return newJournal;
 	}

	/**
	 * Never returns null. When a main journal exists, only its local id, name and share id are
	 * copied onto a fresh default; userId, privacy and createdAt stay at their defaults. When none
	 * exists and saveOnCreate is true, the default is written as the new main journal.
	 */
	public static JournalStore loadMainJournal(boolean saveOnCreate, Database database) {
		JournalStore jList = newJournal(database.context);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select  zidlocal ,ZNAME,zidshare "
					+" from zjournal  where  "
					+"zjournal.zismain=1 "
					+filterClause(database.context)
					+" limit 1",null);
			if(cursor!=null && cursor.moveToFirst()) {
	        	jList.localId = cursor.getString(0);
				jList.name = cursor.getString(1);
				jList.shareId = cursor.getInt(2);
			}
			else if(saveOnCreate) {
				saveMainJournal(jList,database);
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return jList;
	}

	/**
	 * Always writes a new default journal as main, without checking for an existing one.
	 */
	public static JournalStore createFromDb(Database database) {
		JournalStore jList = newJournal(database.context);
		try {
			saveMainJournal(jList,database);
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(null);
		}
		return jList;
	}

	/**
	 * Copies the summary into a Journal and writes it. Other main flags are cleared only for local
	 * journals, and isMain follows isLocal. The voyage id is written as -1, and updatedAt is set
	 * to the current time.
	 */
	private static boolean saveMainJournal(JournalStore jList,Database database) {
		try {
			if(jList.isLocal) {
				clearMainFlag(database);
			}
			JsonMapper mapper = IndexImporter.getInstance(database.context);
			Journal journal = new Journal();
			journal.name = jList.name;
			journal.id = jList.shareId;
			journal.idLocal = jList.localId;
			journal.userId = jList.userId;
			journal.isMain = jList.isLocal;
			journal.updatedAt = System.currentTimeMillis();
			journal.createdAt = jList.createdAt;
			journal.privacy = jList.privacy;
			journal.voyageId = -1;
			mapper.writeJournal(journal,true);
			// A journal without a share id gets an EventBuilder with item_category "journal".
			if(jList.shareId<=0) {
				new EventBuilder().put("item_category", "journal");
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}
	
	/**
	 * Clears every main flag and then flags the given journal. If the id matches no row, the
	 * method returns false and no journal stays main.
	 */
	public static boolean markAsMain(String jouLocalId,Database database) {
		try {
			clearMainFlag(database);
			ContentValues contentValues = new ContentValues();
			contentValues.put("zismain", Integer.valueOf(1));
			return database.update("ZJOURNAL", "zidlocal=?", contentValues, new String[]{jouLocalId})>0;
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}
	
	/**
	 * Same steps as markAsMain: clear every flag, then flag the given local id.
	 */
	public static boolean markAsMainCopy(String journalLocalToMain, Database database) {
		try {
			clearMainFlag(database);
			ContentValues contentValues = new ContentValues();
			contentValues.put("zismain", Integer.valueOf(1));
			return database.update("ZJOURNAL", "zidlocal=?", contentValues, new String[]{journalLocalToMain})>0;
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}
	
	/**
	 * Updates every main row regardless of user. It bumps ZUPDATEDAT and resets ZISSYNC to 0, so
	 * hasUnsynced reports the journal.
	 */
	public static boolean updateMainPrivacy(int privacy, Database database) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("ZTRIPJOURNALPRIVACY", Integer.valueOf(privacy));
			contentValues.put("ZUPDATEDAT", Long.valueOf(System.currentTimeMillis()));
			contentValues.put("ZISSYNC", Integer.valueOf(0));
			return database.update("ZJOURNAL", "zismain=1", contentValues, null)>0;
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}
	
	/**
	 * An empty name returns false before any write. The ask-sync preference becomes true only for
	 * a positive voyage id with auto sync enabled. It is stored even if the update then matches no
	 * main row.
	 */
	public static boolean updateMainName(String newName,int voyageId, Database database) {
		boolean v;
		if(StringUtils.isEmpty(newName)) {
			return false;
		}
		try {
			v = voyageId>0 && AppPreferences.isAutoSyncEnabled(database.context);
			ContentValues contentValues = new ContentValues();
			contentValues.put("zname", newName);
			contentValues.put("ZUPDATEDAT", Long.valueOf(System.currentTimeMillis()));
			contentValues.put("ZISSYNC", Integer.valueOf(0));
			AppPreferences.setUserAskSyncJ(database.context, v);
			return database.update("ZJOURNAL", "zismain=1", contentValues, null)>0;
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		return false;
	}

	/**
	 * Returns the name, share id and privacy of the current user's main journal, or null when
	 * there is none. Unlike loadMainJournal, it never creates one.
	 */
	public static JournalStore loadMainSummary(Database database) {
		Cursor cursor = null;
		try {
			JournalStore jList = new JournalStore();
			cursor = database.rawQuery("select ZNAME,ZIDSHARE,ZTRIPJOURNALPRIVACY "
					+" from ZJOURNAL  where  "
					+"zjournal.zismain=1 "
					+filterClause(database.context)
					+" limit 1 ",null);
			if(cursor!=null && cursor.moveToFirst()) {
				jList.name = cursor.getString(0);
				jList.shareId = cursor.getInt(1);
				jList.privacy = cursor.getInt(2);
				return jList;
			}
		}
		catch(Exception ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
		
	}

	/**
	 * Parses each row's date_journal string with the day format and stores the share id column in
	 * index. Duplicates, as judged by TaggedDate's equals, are skipped. A row that fails to parse
	 * adds today's date once in its place.
	 */
	public static ArrayList<TaggedDate> loadJournalList(Database database) {
		ArrayList<TaggedDate> journals = new ArrayList<TaggedDate>();
		Cursor cursor = null;
		try {
			cursor = JournalEntries.queryDistinctDates(database);
			TaggedDate today = new TaggedDate(TimeUtils.startOfDay(new java.util.Date()), "");
			SimpleDateFormat dateFormat = DateFormats.getDayFormat();
			while(cursor!=null && cursor.moveToNext()) {
				try {
					TaggedDate ddate = new TaggedDate(dateFormat.parse(cursor.getString(cursor.getColumnIndex("date_journal"))), cursor.getString(cursor.getColumnIndex("date_journal_title")));
					ddate.index =  cursor.getInt(cursor.getColumnIndex("ZJOURNALENTRY_ZJOURNALIDSHARE"));
					if(!journals.contains(ddate)) {
						journals.add(ddate);
					}
				}
				catch(Exception e) {
					AppUtils.logError(e, false); 
					if(!journals.contains(today))
						journals.add(today);
				} 
			}
			
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return journals;
	}

	/**
	 * Deletes the entries' image files, then the entry rows, then soft-deletes the journal row by
	 * marking it removed and not main. getRemovedShareIds can then report it. An error while
	 * deleting images is logged, and the row changes still run. Returns true when the journal row
	 * was updated.
	 */
	public static boolean deleteJournal(String idLocalJ, Database database) {
		boolean v = false;
		if(StringUtils.isEmpty(idLocalJ)) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select ZIMAGEFILENAME "
					+" from ZJOURNALENTRY  where  "
					+"ZJOURNALIDLOCAL=? ",new String[]{idLocalJ});
			while(cursor!=null && cursor.moveToNext()) {
				JournalEntries.deleteImageFile(database.context,cursor.getString(0));
			}
		}
		catch(Exception ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		database.delete("ZJOURNALENTRY"," ZJOURNALIDLOCAL=?", new String[]{idLocalJ});
		ContentValues values = new ContentValues();
		values.put("zremoved", "1");
		values.put("zismain", "0");
		v = database.update("ZJOURNAL", " ZIDLOCAL=? ", values,  new String[]{idLocalJ})>0;
		return v;
	}

	/**
	 * True when the current user's main journal has at least one entry that is not marked removed.
	 */
	public static boolean hasActiveEntries(Database database) {
		Cursor cursor = null;
 		try {
			cursor = database.query(
					"ZJOURNALENTRY",
					"left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL ",
					new String[]{"ZJOURNALENTRY.zidlocal"},
					"zjournal.zismain=1"+filterClause(database.context)+" and ifnull(zjournalentry.ZREMOVED,0)=0 ",null,null);
			return cursor!=null && cursor.moveToFirst();
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * True when the current user has a main journal that is not marked removed.
	 */
	public static boolean hasMainJournal(Database database) {
		Cursor cursor = null;
 		try {
			cursor = database.query(
					"zjournal",
					"",
					new String[]{"zjournal.zidlocal"},
					"zjournal.zismain=1 "
					+" and ifnull(zjournal.ZREMOVED,0)=0 "
					+filterClause(database.context),null,null);
			return cursor!=null && cursor.moveToFirst();
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public static boolean hasMainShareId(Database database) {
		return getMainShareId(database)>0;
	}

	/**
	 * Returns the main journal's ZIDSHARE for the current user, or -1 when there is none or the
	 * query fails.
	 */
	public static int getMainShareId(Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select  ZIDSHARE"
					+"  from ZJOURNAL  where  "
					+"zjournal.zismain=1 "
					+filterClause(database.context)
					+" limit 1 ",null);
			if(cursor!=null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}

	/**
	 * Lists the current user's journals that have no voyage or belong to the main voyage, main
	 * first and then most recently updated. The local id is aliased to _id, as Android cursor
	 * adapters require. The four arguments fill the ? placeholders in order: note, picture,
	 * picture, note.
	 */
	public static Cursor queryJournalList(Database database) {
		 Cursor cursor = database.rawQuery(
				 "SELECT DISTINCT " 
				+ " (ZJOURNAL.zidlocal) AS _id "
				+ " , ZJOURNAL.zname AS ZJOURNAL_zname "
				+ ", ( "
				+ " SELECT count() "
				+ " FROM zjournalentry "
				+ " WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ "  AND zjournalentry.ztype = ? "
				+ " AND ifnull(zjournalentry.ztext, '') != '' "
				+ " AND ifnull(ZJOURNALENTRY.zidlocal,'')!='' "
				+ " AND ifnull(zjournalentry.ZREMOVED,0)=0 "
				+ " " 
				+ " ) "
				+ " AS journal_numberNote "
			 
				+ " , ( "
				+ " SELECT count() "
				+ " FROM zjournalentry "
				+ " WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ " AND zjournalentry.ztype = ? "
				+ " AND ifnull(ZJOURNALENTRY.zidlocal,'')!='' "
				+ " AND ifnull(zjournalentry.ZREMOVED,0)=0 "
				+ "  ) "
				+ " AS journal_numberNotePicture "
				
				+ " , ( "
				+ " SELECT min(zjournalentry.ztime) "
				+ " FROM zjournalentry "
				+ " WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ " AND ifnull(ZJOURNALENTRY.zidlocal,'')!='' "
				+ " AND ifnull(zjournalentry.ZREMOVED,0)=0 "
				+ "  ) "
				+ " AS journal_minDate " 
	 
				+ " , ( "
				+ " SELECT max(zjournalentry.ztime) "
				+ " FROM zjournalentry "
				+ " WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ " AND ifnull(ZJOURNALENTRY.zidlocal,'')!='' "
				+ " AND ifnull(zjournalentry.ZREMOVED,0)=0 "
				+ "  ) "
				+ " AS journal_maxDate "

				+ " , ( "
				+ " SELECT zjournalentry.ZIMAGEFILENAME "
				+ " FROM zjournalentry "
				+ " WHERE  zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ "  AND zjournalentry.ztype = ? "
				+ "   AND ifnull(zjournalentry.ZIMAGEFILENAME, '') != '' "
				+ " AND ifnull(ZJOURNALENTRY.zidlocal,'')!='' "
				+ " AND ifnull(zjournalentry.ZREMOVED,0)=0 "
				+ "  ORDER BY zjournalentry.ztime DESC "
				+ " LIMIT 1 "
				+ " ) "
				+ " AS journal_picture "

				+ " , ( "
				+ " SELECT count() "
				+ " FROM zjournalentry "
				+ " WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal AND  zjournalentry.ZPOIIDMTRIP > 0 AND  zjournalentry.ztype = ? "
				+ " ) "
				+ " AS journal_numberNotePlace "

				+ " , ( "
				+ " SELECT count() "
				+ " FROM zjournalentry "
				+ " WHERE zjournalentry.ZJOURNALIDLOCAL = zjournal.zidlocal "
				+ " ) "
				+ " AS ZJOURNAL_HASENTRIES "

				+ " , ZJOURNAL.ZFIRSTPICTUREURL AS ZJOURNAL_ZFIRSTPICTUREURL "
				+ " , ZJOURNAL.ZISSYNC AS ZJOURNAL_ZISSYNC "
				+ " , ZJOURNAL.ZENTRIESCOUNT AS ZJOURNAL_ZENTRIESCOUNT "
				+ " , ZJOURNAL.ZVOYAGEID AS ZJOURNAL_ZVOYAGEID "

				+ "  FROM ZJOURNAL WHERE "
				+ " ( ifnull(ZJOURNAL.zvoyageid,-1)<1 "
				+ " or ZJOURNAL.zvoyageid=(select zidmtrip from zvoyage where zismain=1) "
				+ ")  "
				+ filterClause(database.context)
				+ " GROUP BY ZJOURNAL.zidlocal "
				+ "  ORDER BY  zjournal.zismain desc,zjournal.zupdatedat desc " ,
				new String[]{
					"note",
					"picture",
					"picture",
					"note"
				});
	
	// The caller owns the returned cursor and must close it. A query failure is not caught here.
	return cursor;
	}

	// Counts the main journal's place notes, pictures and notes for the day containing the given time
	public static int[] getEntryCounts(long time,Database mTripDb) {
		// values stays null when no main journal row is found or the query fails, and then becomes
		// three zeros. The counts are, in order: place notes, pictures, notes.
		int[] values = null;
		Cursor cursor = null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			TimeUtils.startOfDay(cal);
			long start = cal.getTimeInMillis();
			// The window runs from the start of the day to the last millisecond of that day, and
			// BETWEEN includes both ends.
			cal.add(Calendar.DATE, 1);
			cal.add(Calendar.MILLISECOND, -1);
			// Only entries with a local id, inside the day window and not marked removed are
			// counted. Example: 15:30 gives a window from 00:00:00.000 to 23:59:59.999 of that
			// day.
			String timeCondition = " "
					+ " and ifnull(ZJOURNALENTRY.zidlocal,'')!=''"
					+ " and ZJOURNALENTRY.ztime"
					+ "  BETWEEN " + (start)
					+ " AND " + cal.getTimeInMillis() + " and ifnull(zjournalentry.ZREMOVED,0)=0 ";
			cursor = mTripDb.query(
					"ZJOURNAL"
					,null
					,new String[]{
							"(select count(*) from zjournalentry "
								+ " where  ZJOURNALENTRY.ZJOURNALIDLOCAL=zjournal.zidlocal "
								+ " and zjournalentry.ZPOIIDMTRIP >0 "
								+ " and zjournalentry.ztype='note' "
								+ timeCondition
								+ " and ifnull(zjournalentry.ztext,'')!='' "
								+ " and ifnull(zjournalentry.zpoiname,'')!=''"
								+ " and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) "
								+ " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0"
								+ " and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0"
								+ ") as numberNotePlace ",
							"(select count(*) from zjournalentry "
								+ " where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal "
								+ " and zjournalentry.ztype='picture' "
								+ timeCondition
								+ " and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) "
								+ " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0"
								+ " and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0"
								+ ") as numberNotePicture"
								,
							"(select count(*) from zjournalentry "
								+ " where  zjournalentry.ZJOURNALIDLOCAL=zjournal.zidlocal "
								+ " and zjournalentry.ztype='note' "
								+ timeCondition
								+ " and ifnull(zjournalentry.ztext,'')!='' "
								+ " and (zjournalentry.zlatitude !=0.0 OR zjournalentry.zlongitude !=0.0 ) "
								+ " and ifnull(zjournalentry.ZLATITUDE,-500.0) !=-500.0"
								+ " and ifnull(zjournalentry.ZLONGITUDE,-500.0) !=-500.0"
								+ ") as numberNote"},
						" ZJOURNAL.zismain=1 "+filterClause(mTripDb.context)
						,
					 null, "zjournal.zcreatedat"
					);
			// Only the first main row, by creation time, supplies the counts.
			if(cursor!=null && cursor.moveToFirst()) {
				values = new int[]{
						cursor.getInt(0)
						,cursor.getInt(1)
						,cursor.getInt(2)
				};
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		if(values==null) {
			values = new int[]{0,0,0};
		}
		return values;
	}

	/**
	 * True when the current user's main journal has an entry with no share id, or an entry that is
	 * removed, unsynced or not uploaded. Also true when the journal itself is unsynced and not
	 * removed, or has no share id. The union needs only one row to answer.
	 */
	public static boolean hasUnsynced(Database mTripDb) {
		Cursor cursor = null;
		try {
			String query = 
				"select  ZJOURNALENTRY.zidlocal  from ZJOURNALENTRY"
				+ " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
				+" where  "
				+"zjournal.zismain=1 "
				+ filterClause(mTripDb.context)
				+" and ( "
					+ "ifnull(ZJOURNALENTRY.ZIDSHARE,-1) =-1 "
					+ " or ifnull(zjournalentry.ZREMOVED,0)=1 "
					+ " or ifnull(zjournalentry.ZISSYNC,0)=0 "
					+ " or ifnull(zjournalentry.ZISUPLOADED,0)=0 "
				+") union all "
				+" select  zjournal.zidlocal  from zjournal  where   "
				+"zjournal.zismain=1 "
				+ filterClause(mTripDb.context)
				+" and ( (ifnull(zjournal.ZREMOVED,0)=0 "
				+ " and ifnull(zjournal.ZISSYNC,0)=0 ) "
				+ " or ifnull(zjournal.zidshare,-1)<1 ) "
				+"limit 1";
			cursor = mTripDb.rawQuery(query,null);
			return cursor!=null && cursor.moveToFirst() && !StringUtils.isEmpty(cursor.getString(0));
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}


	/**
	 * Collects the share ids of the current user's journals that deleteJournal soft-deleted, so
	 * the server can be told about them.
	 */
	public static ArrayList<Integer> getRemovedShareIds(Database mTripDb) {
		java.util.ArrayList<Integer> removedIds = new java.util.ArrayList<Integer>();
		Cursor cursor  = null;
		try {
			cursor = mTripDb.rawQuery(
					"select  ZJOURNAL.zidshare "
					+" from Zjournal "
					+"  where "
					+" ifnull(ZJOURNAL.zidshare,-1)>0 "
					+filterClause(mTripDb.context)
					+" and ifnull(Zjournal.ZREMOVED,0)=1 "
					, null
			);
			while(cursor!=null && cursor.moveToNext()) {
				removedIds.add(Integer.valueOf(cursor.getInt(0)));
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return removedIds;
	}

	/**
	 * Clears every main flag, regardless of user, and then flags one journal of the voyage. The
	 * pick is the lowest share id, with null counted as -1 so unshared journals come first, and
	 * ties go to the latest update. Example: share ids -1 and 5 pick the -1 journal.
	 */
	static void setMainForVoyage(int shareId, Database database) {
		database.execSQL(
				" update ZJOURNAL "
				+ " set "
				+ " ZISMAIN=0 "
				+ " where  ZJOURNAL.ZISMAIN!=0 ");
		database.execSQL(
				" update ZJOURNAL "
				+ " set "
				+ " ZISMAIN=1 "
				+ " where ZVOYAGEID="+shareId+" and "
				+ "zidlocal = "
				+ "(select zidlocal from zjournal"
				+ " where zvoyageid="+shareId+" order by "
				+ " ifnull(zjournal.zidshare,-1) asc , ZUPDATEDAT desc "
				+ " limit 1 "
				+")");
	}

	/**
	 * Runs the same query as getMainShareId and returns -1 the same way.
	 */
	public static int getMainShareIdValue(Database database) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select  zidshare "
					+ " from zjournal "
					+ " where  zismain=1 "
					+ filterClause(database.context)
					+ " limit 1"
					, null
			);
			if(cursor!=null && cursor.moveToFirst() ) {
				return cursor.getInt(0);
			}
		}
		catch(Throwable ce) {
			AppUtils.logError(ce, false); 
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		return -1;
	}

	/**
	 * Deletes only the journal row; its entries stay. Errors are not caught.
	 */
	public static void deleteByLocalId(String idLocal, Database database) {
		database.delete("ZJOURNAL", " ZIDLOCAL=?", new String[]{idLocal});
	}

	/**
	 * Claims journals whose user id is null or exactly -1. Rows with user id 0 stay unassigned,
	 * although userClause treats them as having no user.
	 */
	public static void assignUser(int userId, Database database) {
		database.execSQL(
				" update ZJOURNAL "
				+ " set "
				+ " ZUSERID=" + userId
				+ " where  ifnull(ZUSERID,-1)=-1 ");
	}

	/**
	 * Deletes journal rows by share id without the user filter and leaves their entries.
	 */
	public static void deleteByShareIdClause(int shareId, Database database) {
		database.delete("ZJOURNAL"
				, " zidshare= "+String.valueOf(shareId)
				, null );
	}

	/**
	 * Rejects non-positive ids. Image files are looked up under the user filter, but the entry and
	 * journal rows are deleted for any user with that share id. Returns the result of deleteRows.
	 */
	public static boolean deleteByShareId(int idShare,Database database) {
		if(idShare<=0) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select ZIMAGEFILENAME  from ZJOURNALENTRY "
					+ " left join zjournal on zjournal.zidlocal=ZJOURNALENTRY.ZJOURNALIDLOCAL "
					+" where "
					+ " zjournal.ZIDSHARE = "+idShare
					+filterClause(database.context)
					,null);
			while(cursor!=null && cursor.moveToNext()) {
				JournalEntries.deleteImageFile(database.context,cursor.getString(0));
			}
		}
		catch(Exception e) {
			AppUtils.logError(e,false);
		}
		finally {
			AppUtils.closeCursor(cursor);
		}
		database.delete("ZJOURNALENTRY"," ZJOURNALIDLOCAL in "
				+ "( select zjournal.zidlocal  from zjournal  where   zjournal.ZIDSHARE="+idShare+")", null);
		return database.deleteRows("ZJOURNAL", "ZIDSHARE="+idShare);
	}

	/**
	 * Always true.
	 */
	public static boolean isSupported() {
		return true;
	}
}
