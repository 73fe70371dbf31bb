/*
 * Loads and stores guide images on device storage, resolving every relative name against the
 * images folder from StoragePaths, while previews use the picture path instead. The decoders read
 * bounds first and choose an inSampleSize so large files are not decoded at full size. importImage
 * decodes a content Uri at half size and hands the bitmap to saveBitmap, which writes a JPEG and
 * optionally persists the owning DatabaseMaintenance node. Failures are logged through AppUtils
 * and reported as null or false rather than thrown.
 */
package com.velbevik.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ImageUtils {

  /**
   * Example: a 1000 by 800 file requested at 200 by 200 gives min(5, 4) = 4, so about 250 by 200
   * is decoded and then stretched to 200 by 200, without keeping the aspect ratio. A zero x or y
   * makes the division throw, which is caught and yields null.
   */
  public static Bitmap decodeSized(final String relative, final int x, final int y, final Context context) { try {
    final String path = resolvePath(relative, context);
    // The bounds pass reads the size; the sample size keeps both sides at or above x by y, then
    // the bitmap is scaled to x by y.
    final BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, opt);
    opt.inSampleSize = Math.max(1, Math.min(opt.outWidth / x, opt.outHeight / y)); opt.inJustDecodeBounds = false;
    return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path, opt), x, y, true);
  } catch (final Throwable e) { AppUtils.logError(e, false); return null; } }

  public static String resolvePath(String relative, final Context context) {
    // No normalisation is done, so the relative name is appended verbatim after a slash.
    return StoragePaths.getInstance(context).getImagesPath() + "/" + relative;
  }

  public static Bitmap decodeThumbnail(final String fname, final Context context) {
    try {
      final String imagePath = resolvePath(fname, context);
      final BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imagePath, o);
      int scale=1; final int IMAGE_MAX_SIZE = 70;
      // The exponent is the number of halvings needed to bring the longest side to 70 or less,
      // rounded up. Example: 500px gives 70/500 = 0.14, log ratio 2.84, ceil 3, scale 8, about
      // 62px.
      if(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) { scale = (int)Math.pow(2, Math.ceil(Math.log(IMAGE_MAX_SIZE /
          (double) Math.max(o.outHeight, o.outWidth))/Math.log(0.5))); }
      final BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = scale;
      return BitmapFactory.decodeFile(imagePath, o2);

    } catch (final Throwable e) { AppUtils.logError(e, false); }
    return null;
  }

  public static boolean importImage(final Uri afile, final DatabaseMaintenance node, final Context context, final boolean recycle, final Database workspace, final boolean copy) { try {

    // The Uri is opened twice because the bounds pass consumes the first stream; the measured
    // bounds are not used, as the sample size is fixed at 2.
    InputStream istream = context.getContentResolver().openInputStream(afile); if(istream == null) return false;
    final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    bitmapOptions.inJustDecodeBounds=true;
    BitmapFactory.decodeStream(istream, null, bitmapOptions);

    bitmapOptions.inTempStorage = new byte[16 * 1024];
    bitmapOptions.inSampleSize=2;
    bitmapOptions.inPurgeable=true;
    bitmapOptions.inInputShareable=true;
    bitmapOptions.inJustDecodeBounds=false;
    bitmapOptions.inDither=true;
    if(istream!=null) istream.close();

    istream = context.getContentResolver().openInputStream(afile);
    final Bitmap img = BitmapFactory.decodeStream(istream, null, bitmapOptions);
    GuideUtils.runGc();
    if(istream!=null) istream.close();
    GuideUtils.runGc();

    return saveBitmap(node, img, recycle, workspace, copy, context);
  } catch (final Exception e) { AppUtils.logError(e, false); return false; } }

  public static boolean saveBitmap(final DatabaseMaintenance node, final Bitmap img, final boolean destroy, final Database workspace, final boolean copy, final Context context) {
    // Nothing is written and false is returned unless the node has a non-empty file name; the JPEG
    // is written at quality 50 to that name under the images folder.
    if(node != null && node.fileName != null && node.fileName.length()>0) try (final FileOutputStream out = new FileOutputStream(new File(resolvePath(node.fileName, context))))
    {
      img.compress(Bitmap.CompressFormat.JPEG, 50, out);
      out.close();
      GuideUtils.runGc();
      // Recycling happens after compress, so the caller must not use the bitmap afterwards when
      // destroy is true; the node is saved only when a workspace is given.
      if(destroy) img.recycle();
      if(workspace != null) DatabaseMaintenance.save(node, copy, workspace);
    out.close();
    return true;
    } catch (final Exception e) { AppUtils.logError(e, false);
      }
    finally { GuideUtils.runGc(); }
    return false;
  }

  public static boolean fileExists(final String file, final Context context) { try {
    if(StringUtils.isEmpty(file)) return false;
    return new File(resolvePath(file, context)).exists();
  } catch (final Throwable e) { AppUtils.logError(e, false); return false; } }

  public static boolean deleteImage(final String node, final Context context) {
    // Both the given name and its paired counterpart are removed: thb_a.jpg also deletes
    // local_a.jpg, and local_a.jpg also deletes thb_a.jpg. The first deletion runs before the
    // prefix check, so it is never skipped, and the result is true only when both succeed.
    if(node == null || node.trim().isEmpty()) return false; try {
      final boolean deleted = deleteFile(node, context);
      if(node.startsWith("thb_"))
      return deleteFile(node.replace("thb_", "local_"), context) && deleted; else
        return deleteFile(node.replace("local_", "thb_"), context) && deleted;
    } catch (final Throwable e) { AppUtils.logError(e, false); }
    return false;
  }

  private static boolean deleteFile(String file, final Context context) {
    try {
      final File imageFile = new File(resolvePath(file, context));
      // A file that is already gone counts as deleted, so a name with neither prefix, deleted
      // twice, still returns true.
      if(!imageFile.exists())  return true;
      return imageFile.delete();
    } catch (final Throwable e) {AppUtils.logError(e, false);  return false; }
  }

  public static Bitmap decodeFile(final String gallery, final Context context) {
    try {
      final String imagePath = resolvePath(gallery, context);
      return BitmapFactory.decodeFile(imagePath);
    } catch (final Throwable e) { AppUtils.logError(e, false); }
    return null;
  }

  /**
   * Reads a user image (journal, postcard) from the images path, scaling to 200px or less. For 1500px:
   * 200/1500 ≈ 0.133, ratio 2.9, ceil 3, scale 8, giving 187px.
   */
  public static Bitmap loadPreview(final String picture, final Context context) { if(StringUtils.isEmpty(picture)) return null;
    try {
          String imagePath = StoragePaths.getInstance(context).getPicturePath(picture);
          // Find the dimensions of the bitmap without creating it
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(imagePath, o);
          int scale=1;
          final int IMAGE_MAX_SIZE = 200; // 200px
          if(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) { scale = (int)Math.pow(2, Math.ceil(Math.log(IMAGE_MAX_SIZE /
              (double) Math.max(o.outHeight, o.outWidth))/Math.log(0.5))); }
          // Unlike decodeThumbnail, this reads from the picture path and adds dithering and a 16
          // KB temp buffer to the decode options.
          BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = scale;
        o2.inTempStorage = new byte[16 * 1024];
        o2.inPurgeable=true; o2.inInputShareable=true;    o2.inJustDecodeBounds=false; o2.inDither=true;
      return BitmapFactory.decodeFile(imagePath, o2);
        } catch (final Throwable e) { AppUtils.logError(e, false); }
    return null;
  }

  public static boolean writeJpeg(final Bitmap bitmap, final File file) { if(bitmap == null) return false;
    // The stream is opened on the File returned by StringUtils.prepareFile and written at full
    // JPEG quality; a null bitmap returns false before any file is touched.
    try (final FileOutputStream fos = new FileOutputStream(StringUtils.prepareFile(file))) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      return true;
    } catch (final Throwable e) { AppUtils.logError(e, false); }
    return false;
  }
}
