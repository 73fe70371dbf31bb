/*
 * Downloads a guide's content index as JSON, parses it with Jackson into a ContentIndex and
 * imports the listed content through this mapper, then records the import as an "index"
 * DownloadInfo and clears the temporary folder. A single shared instance holds a BatchWriter whose
 * Android context is reused for strings, storage paths and DAO lookups. prepareFiles removes local
 * graphics older than their server timestamps, and only those that resolve inside the content
 * folder.
 */
package com.velbevik.database;

import android.content.Context;

import bolts.TaskCompletionSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.City;
import com.velbevik.dao.model.ContentPack;
import com.velbevik.dao.model.GraphicFile;
import com.velbevik.dao.model.content.ContentIndex;
import com.velbevik.dao.model.content.ContentListItem;
import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.model.content.DownloadInfo;
import com.velbevik.dao.model.content.IndexSuccessTask;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.writer.BatchWriter;
import com.velbevik.guides.R;
import com.velbevik.image.HttpDownloader;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.Log;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class IndexImporter extends JsonMapper {

  private IndexImporter(final Context context) { this.writer = new BatchWriter(context); }

  private static IndexImporter instance;
  /**
   * Only the first call's context builds the BatchWriter; later calls return the same instance and
   * ignore their context.
   */
  public static IndexImporter getInstance(final Context context) {
    if (IndexImporter.instance == null) IndexImporter.instance = new IndexImporter(context);
    return IndexImporter.instance;
  }

  /**
   * Import downloadable content index.
   * @param contentNodes to load
   * @param guideId guideId
   * @param fullTextSearch if false the whole content is imported, else the stored index record is checked first
   * @param temp temporary output folder, deleted at the end
   * @param callback progress callback
   * @param result result
   * @param progress progress
   * @return false if the index can't be downloaded
   * @throws Exception errors
   */
  public boolean importIndex(final String[] contentNodes,
                             final String guideId, final boolean fullTextSearch,
                             final String temp, final boolean reset,
                             final boolean loadIndex, final boolean force, final boolean wipeAfter,
                             final SyncProgressCallback callback, final ApiResult result, final double[] progress) throws Exception { try {

    final String message = ((BatchWriter)getLoader()).context.getString(R.string.Update_Content);
    final String indexFile = String.format("https://storage.example/export/v2/download_index/%s.json", guideId);
    new StringBuilder("Donwload index ").append(indexFile).append("|").append(StringUtils.join(contentNodes));
    new Diagnostics('\0');

    final String indexJson = HttpDownloader.fetchContent(indexFile, temp, this);
    if(StringUtils.isEmpty(indexJson))  { Log.e("Can't download: " + indexFile); return false; } // can't download
    new StringBuilder("\n\nParsing Main====>").append(indexFile).append("|").append(StringUtils.join(contentNodes));
    final ContentIndex index = new ObjectMapper().readValue(indexJson, ContentIndex.class);
    new StringBuilder("\n\nStart importing ====>").append(indexFile).append("|").append(StringUtils.join(contentNodes));
    // Without full-text search every listed node is imported; otherwise the stored records are
    // compared with the index timestamp, and content is imported only when the guide is not ready
    // or an update is needed.
    if(!fullTextSearch) {
      index.importAll(contentNodes, guideId, temp, this, true, false, reset, loadIndex, false, force, wipeAfter, false, callback, result, message, progress);
    }
    else {

      // check timestamp index and if index not found import content
      final HashMap<String,DownloadInfo> records = loadIndex(guideId);
      if(!isReady(guideId, true, force) || DownloadInfo.needsUpdate(records, index.timestamp,-1, "index","",-1,-1, false, guideId))
      {
        index.checkRecords(records, guideId, temp, this);
        final TaskCompletionSource<String[]> tcs = new TaskCompletionSource<>();
          try {
            // The names from listNames are set as the task result before IndexSuccessTask is
            // attached, so it continues from an already completed task; any exception here is put
            // on the task as its error instead of being thrown.
            tcs.setResult(listNames());
            tcs.getTask().onSuccessTask(new IndexSuccessTask(index, guideId, temp, this, reset, loadIndex, force, wipeAfter, callback, result, message, progress));
          } catch (Exception e) {
            tcs.setError(e);
          }
      }
    }

    callback.onResult(new double[]{20, 20}, message, result);

      final DownloadInfo record = new DownloadInfo();
      // The index timestamp is stored only when the guide reports ready for these flags; otherwise
      // -1 is saved with the record.
      record.timestamp = isReady(guideId, fullTextSearch, force)?index.timestamp:-1;
      record.path = "";
      record.downloaded = false;
      record.itemId =-1; record.parentId=-1;
      record.type = "index"; record.sku = guideId;
      saveDownloadRecord(record);

    reset();
    StringUtils.deleteRecursively(new File(temp));
    return true;

  } catch (final Exception e) {
    // the temporary folder is removed and the error is passed to the caller
    StringUtils.deleteRecursively(new File(temp));
    throw e;
  } finally { getLoader().getLanguageCodes(); } }

  @Override public final void prepareFiles(final ContentNode file) {
    try {
      // A node that is not a ContentPack throws ClassCastException here, which is logged and
      // ignored.
      final ContentPack pack = (ContentPack) file;

      if(!(this.writer instanceof BatchWriter)) return;
      String root = StoragePaths.getInstance(((BatchWriter)this.writer).context).getContentPath()+"/";
      if(pack.cities != null) for(final City city : pack.cities) {
       deleteStaleFiles(city.graphic, root);
      }
      deleteStaleFiles(pack.graphics, root);

    }catch (Exception e) { AppUtils.logError(e, false); }
  }

  private static void deleteStaleFiles(final GraphicFile []files, String root) {
    if(files == null) return;;
    for (final GraphicFile graphicFile : files) {
      if (graphicFile == null) continue;
      final File localFile = new File(root + graphicFile.realPath);
      if (!isInsideRoot(localFile, root)) continue;
      final long localFileTimeStamp = localFile.lastModified() / 1000;
      // Local lastModified is converted from milliseconds to seconds before the comparison:
      // updatedTimestamp 5000 against a file modified at 4000000 ms (4000 s) deletes the file. A
      // missing file reports 0, so delete is attempted and simply fails.
      if (graphicFile.updatedTimestamp > localFileTimeStamp) { // local file is outdated
        localFile.delete();
        continue;
      }
    }
  }

  private static boolean isInsideRoot(final File file, final String root) {
    try {
      final String base = new File(root).getCanonicalPath();
      final String path = file.getCanonicalPath();
      // Canonical paths resolve .. and links, so root /data/content with realPath ../x becomes
      // /data/x and is rejected. Appending the separator keeps /data/content2 from passing as
      // inside /data/content. An IOException counts as outside.
      return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    } catch (IOException e) { return false; }
  }

  /**
   * Loads the content list items for s through DatabaseMaintenance, using the SharePostDao tied to
   * the writer's context.
   */
  public ArrayList<ContentListItem> loadList(final String s) throws Exception { return DatabaseMaintenance.loadItems(SharePostDao.getInstance(((BatchWriter)this.getLoader()).context), s); }

  @Override public boolean isEnabled() { return true; }

}
