/*
 * Drives picture uploads to S3 and journal deletion for the sync service. The two upload methods
 * scan local database cursors and queue one task per row on AutoSyncManadgerIntentService, so each
 * scan returns before any upload happens. The queued tasks build a lowercased object key from the
 * current user id and file name, then upload the local file with public-read access. syncJournal
 * removes a journal locally on a background thread and, when the journal has a share id and the
 * device is online, deletes it on the server too, then reports back through a callback.
 */
package com.velbevik.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.S3Uploader;
import com.velbevik.view.fragment.journal.JournalMainFragment.JournalCallback;

import java.io.File;
import java.util.Locale;

public final class PictureSync
	{
	// sync journal
	
	public static boolean uploadJournalImages(final AutoSyncManadgerIntentService manager)
		{
		// check if we have a cursor to any pending journal with picture
		try
			{
			try(Cursor cursor = JournalEntries.queryPictureEntries(SharePostDao.getInstance(manager.getApplicationContext())))
				{
				// A null cursor skips the loop, and the method still returns true with nothing
				// queued.
				while (cursor != null && cursor.moveToNext())
					{
					// Column values are copied into finals before queuing because the cursor is
					// closed when the try block ends, well before the tasks run.
					final String fileName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
					
					final String id = cursor.getString(cursor.getColumnIndex("_id"));
					final Context context = manager.getApplicationContext();
					// we have a picture to upload
					manager.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
						@Override
						public final void run()
							{
							// The key looks like "user_pictures/42/journal/img.jpg", lowercased
							// with the root locale. userId is read when the task runs, not when
							// it is queued.
							String s3Path = "user_pictures/" + AppPreferences.getInstance(context).loadUserInfo(context).userId + "/journal/" + fileName;
							String normalized = s3Path.toLowerCase(Locale.ROOT);
							
							// The local file path uses the fileName in its original case; only the
							// S3 key is lowercased.
							File file = new File(StoragePaths.getInstance(context).getFilePath(fileName));
							Object resp = S3Uploader.upload(context, "cdn.journeyapp.example", normalized, file,
									CannedAccessControlList.PublicRead);
							succeeded = resp != null;
							if (succeeded)
								{
								// Only a non-null upload response marks the entry, so a failed
								// upload leaves the entry unmarked.
								JournalEntries.markUploaded(id, SharePostDao.getInstance(manager.getApplicationContext()));
								}
							succeeded = true;
							}
					});
					}
				// Returning true means the rows were queued, not that any upload has finished.
				return true;
				}
			}
		catch (Exception ex)
			{
			AppUtils.logError(ex, false);
			}
		// False is returned only when querying or queuing threw.
		return false;
		}

		
	// sync other pictures

	public static boolean uploadPictures(final AutoSyncManadgerIntentService manager)
		{
		// check if we have a cursor to any pending picture
		try
			{
			try(Cursor cursor = DatabaseMaintenance.queryPendingUploads(SharePostDao.getInstance(manager.getApplicationContext())))
				{
				final Context context = SharePostDao.getInstance(manager.getApplicationContext()).context;
				
				// Unlike the journal loop, this one stops queuing as soon as the manager reports
				// cancellation.
				while (cursor != null && cursor.moveToNext() && !manager.isCancelled())
					{
					final String fileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
					manager.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
						@Override
						public final void run()
							{
							succeeded = uploadImage(fileName, context);
							succeeded = true;
							}
					});
					}
				}
			return true;
			}
		catch (Exception ex)
			{
			AppUtils.logError(ex, false);
			}
		return false;
		}
	
	static boolean uploadImage(final String fileName, final Context context)
		{
		try
			{
			// A null or empty name returns false before preferences or S3 are touched.
			if (fileName == null || fileName.length() <= 0)
				{
				return false;
				}
			// method to upload an image to amazon
			
			final String s3Path = "user_pictures/" + AppPreferences.getInstance(context).loadUserInfo(context).userId + '/' + fileName;
			// compute upload info
			
			// try to upload to s3
			final String normalized = s3Path.toLowerCase(Locale.ROOT);
			// This key has no journal segment; for example, user 42 and "IMG.jpg" give
			// "user_pictures/42/img.jpg".
			S3Uploader.upload(context, "cdn.journeyapp.example", normalized, new File(StoragePaths.getInstance(context).getFilePath(fileName)),
					CannedAccessControlList.PublicRead);

			return true;
			}
		catch (Exception ex)
			{
			AppUtils.logError(ex, false);
			}
		return false;
		}
	
	// delete journal
	
	public static void syncJournal(final String guid, final JournalCallback calback, final Database db)
		{
		AsyncTask<Void, Object, Boolean> syncTask = new AsyncTask<Void, Object, Boolean>() {
			@Override
			protected final Boolean doInBackground(Void[] arrvoid)
				{
				return doSync();
				}

			private Boolean doSync()
				{
				
				try
					{
					// The local journal is deleted first and its share id looked up afterwards; a
					// share id above zero also sends the deletion to the server.
					JournalStore.deleteJournal(guid, db);
					
					int shareId = JournalStore.findShareId(guid, db);
					if (shareId > 0)
						{
						// When offline, no server call is made and the method still returns TRUE.
						if (AppUtils.isNetworkConnected(db.context))
							{
							int statusCode = 0;
							
							ApiResponse<String> response = JournalApi.deleteJournal(shareId, db.context);
							if (response != null)
								{
								statusCode = response.statusCode;
								}
								
							// A 404 counts as success because the server no longer has the
							// journal, so the local share record is removed too.
							if (response != null && (response.isSuccessful() || statusCode == 404))
								{
								// journal was deleted on server
								JournalStore.deleteByShareIdClause(shareId, db);
								}
							}
						}
					else
						{
						// try to delete using local id, if exists
						JournalStore.deleteByLocalId(guid, db);
						}
					return Boolean.TRUE;
					}
				catch (Exception ex)
					{
					AppUtils.logError(ex, false);
					}
				
				// An exception yields null here rather than FALSE.
				return null;
				}
				@Override
				protected final void onPostExecute(Boolean result)
					{
					super.onPostExecute(result);
					// onPostExecute runs on the main thread and calls the callback whatever the
					// result, including null after an error.
					if (calback != null)
						{
						calback.onFinished();
						}
					}
				};
			// execute() runs doInBackground on a background thread and returns to the caller at
			// once.
			syncTask.execute();
		}
	
	}
