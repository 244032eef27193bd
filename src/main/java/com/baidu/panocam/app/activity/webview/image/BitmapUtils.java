/*
 * Loads image files as Bitmaps scaled so neither side exceeds the GL maximum texture size, and
 * resolves file or content Uris to file paths. decodeBitmap reads only the image bounds first and
 * derives a target size by repeated halving in computeSampleSize. calculateSampleSize turns that
 * target into an inSampleSize, and the file is then decoded with retries on OutOfMemoryError. The
 * texture limit is read once when the class loads and shared by every call.
 */
package com.baidu.panocam.app.activity.webview.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.baidu.common.util.ToastUtil;

public class BitmapUtils
{

  /**
   * Computed once at class load and used by every sample-size calculation.
   */
  private final static int maxTextureSize = queryMaxTextureSize();

  public static boolean isImagePath(String path)
  {
    // Case-sensitive suffix check: only all-lower or all-upper .png and .jpg match, so ".Jpg" or
    // ".jpeg" return false.
    return path.endsWith(".png") || path.endsWith(".PNG")
        || path.endsWith(".jpg") || path.endsWith(".JPG");
  }

  private static int queryMaxTextureSize()
  {
    // Seeded at 2048, which is returned if the query leaves the array untouched.
    int max = 2048;
    final int[] maxSize = new int[] { max };
    android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
    max = maxSize[0];
    return max;
  }

  public static String getFilePathFromUri(Context context, Uri uri)
  {
    String filePath = null;
    // A null Uri shows a toast and returns null.
    if (uri == null)
    {
      ToastUtil.show(context, "");
    }
    else if (uri.toString().startsWith("file"))
    {
      // file: Uris carry the path directly, so no content query is needed.
      filePath = uri.getPath();
    }
    else
    {
      String[] filePathColumn = { MediaStore.Images.Media.DATA };
      // Other Uris are resolved through the content resolver by reading the MediaStore DATA column
      // of the first row; a null cursor, an empty result or a missing column each show a toast and
      // leave the result null.
      Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
      if (cursor == null)
      {
        ToastUtil.show(context, "");
      }
      else
        if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1)
        {
          int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
          filePath = cursor.getString(columnIndex);
          cursor.close();
        }
        else
        {
          ToastUtil.show(context, "");
        }
    }
    return filePath;
  }

  public static Bitmap decodeBitmap(String path)
  {
    return decodeBitmapWithRetry(path);
  }
  private static Bitmap decodeBitmapWithRetry(String path)
  {
    int retryCount = 3;
    Bitmap bitmap = null;
//  至多试错3次
    BitmapFactory.Options options = buildDecodeOptions(path);
    // The first OutOfMemoryError retries with the same options, and the second raises inSampleSize
    // by one before the third attempt. A third failure returns null, and any success breaks out of
    // the loop.
    for (int i = 1; i <= retryCount; i++)
    {
      try
      {
        bitmap = BitmapFactory.decodeFile(path, options);
        break;

      }
      catch (OutOfMemoryError e)
      {
        switch (i)
        {
          case 2:
            options.inSampleSize += 1;
            break;
          case 3:
            return null;
        }
        continue;

      }
    }
//  都以失败告终时，返回null
    return bitmap;
  }

  private static BitmapFactory.Options buildDecodeOptions(String path)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = computeSampleSize(path);
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    return options;
  }

  /**
   * 根据图片的宽和高以及纹理的开宽大小 编辑inSampleSize值
   */
  private static int computeSampleSize(String path)
  {
    int sampleSize = 1;
    BitmapFactory.Options options = new BitmapFactory.Options();
    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    int inputWidth = options.outWidth;
    int inputHeight = options.outHeight;

    // Example with a 2048 limit: a 5000x3000 image halves to 2500x1500, then 1250x750.
    // calculateSampleSize then gives round(5000/1250)=4 and round(3000/750)=4, so inSampleSize is
    // 4. Images within the limit keep 1.
    if (inputWidth > maxTextureSize || inputHeight > maxTextureSize)
    {

      // 尺寸减半，直到不超过纹理最大值
      inputWidth /= 2;
      inputHeight /= 2;

      while ((inputWidth > maxTextureSize || inputHeight > maxTextureSize))
      {
        // 每次缩一半的尺寸
        inputWidth /= 2;
        inputHeight /= 2;
      }
      return calculateSampleSize(options, inputWidth, inputHeight);

    }

    return sampleSize;

  }


  private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // 源图片的高度和宽度
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Each ratio is computed only for a side that exceeds its target, otherwise it stays 0, and
    // the larger ratio wins; if neither side exceeds its target, the result stays 1.
    if (height > reqHeight || width > reqWidth)
    {

      // 计算出实际宽度和目标宽度的比率
      int widthRatio = 0;
      int heightRatio = 0;
      if (reqWidth < width)
      {
        widthRatio = Math.round((float) width / (float) reqWidth);
      }
      if (reqHeight < height)
      {
        heightRatio = Math.round((float) height / (float) reqHeight);
      }
      inSampleSize = Math.max(widthRatio, heightRatio);
    }
    return inSampleSize;
  }
}
