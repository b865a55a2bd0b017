/*
 * Moves images between the app cache, bundled assets, the media library and the public Pictures
 * folder. saveSmallCacheImage loads a source image from assets or the media store, center-crops it
 * to a square and stores it as a PNG in the cache under a caller-given name. loadCacheImage reads
 * such files back as cropped squares. saveImages and saveSanpoImage copy cache files named "0",
 * "1", ... into JPEGs under Pictures/COCOROBO and register them with the media scanner, so those
 * cache entries must be written first. Both save methods remember a written path for
 * getPictureFilePath, and makeDirectory records the folder it used in filePath; each field
 * reflects only the latest save.
 */
package jp.co.welrirel.cocorobosquare.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.welrirel.cocorobosquare.debug.Log;

/**
 * 画像の取得、準備の共通処理
 * 
 */
public class ImageManager {

    /**
     * Log tag: the fully qualified class name, passed to every log call here.
     */
    private final String TAG = ImageManager.class.getName();

    /**
     * Used for the cache directory, assets, the content resolver and the media-scanner broadcast.
     */
    private Context context;

    /**
     * Full path, with a trailing slash, of the last folder makeDirectory found or created; a
     * failed creation leaves the previous value.
     */
    public String filePath;

    /**
     * Path of the JPEG chosen by the latest saveImages (its first image) or saveSanpoImage; null
     * until one of them gets that far.
     */
    private String mPictureFilePath;

    /**
     * コンストラクタ
     * 
     * @param context Context
     */
    public ImageManager(Context context) {
        this.context = context;
    }

    /**
     * 画像の保存
     * 
     * @param fileName String ファイル名称
     * @param bitmap Bitmap データ本体
     * @param format CompressFormat ファイルフォーマット
     * @return boolean true 成功
     */
    public boolean saveImageCache(String fileName, Bitmap bitmap, CompressFormat format) {

        // Only a target file that cannot be opened turns this false; the result of compress is not
        // checked, and a failed close is only logged.
        boolean ret = true;

        OutputStream outputStream = null;

        try {
            // Writes straight into the app cache directory and replaces any existing file of that
            // name.
            outputStream = new FileOutputStream(new File(context.getCacheDir(), fileName));

            // Quality 100 matters for JPEG and WEBP; PNG is lossless and ignores it.
            bitmap.compress(format, 100, outputStream);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveImageCache: " + e.toString());
            ret = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveImageCache: " + e.toString());
                }
            }
        }

        return ret;
    }

    /**
     * キャッシュファイルの削除
     * 
     */
    public void deleteCache() {
        File cacheDir = context.getCacheDir();

        File[] cacheFiles = cacheDir.listFiles();
        // Only files named exactly "0", "1", "2" or "3" are deleted; other files and
        // subdirectories in the cache stay.
        for (int i = 0; i < cacheFiles.length; i++) {
            if (cacheFiles[i].isFile()) {
                for (int j = 0; j < 4; j++) {
                    if (cacheFiles[i].getName().equals(String.valueOf(j))) {
                        cacheFiles[i].delete();
                        break;
                    }
                }

            }
        }
    }

    /**
     * 表示用画像を読み込み
     * 
     * @param itemLength int 取得領域短辺の長さ
     * @param i int 画像の保存場所
     * @return Bitmap キャッシュに保存されたサムネイル
     */
    public Bitmap loadCacheImage(int itemLength, int i) {
        // Maps a slot number to its cache file name, the same "0", "1", ... names that saveImages
        // and deleteCache use.
        return loadCacheImage(itemLength, String.valueOf(i));
    }

    /**
     * キャッシュ画像読み込み
     * 
     * @param itemLength int 読み込む画像の短辺サイズ
     * @param fileName String ファイル名
     * @return Bitmap 読み込んだ画像
     */
    public Bitmap loadCacheImage(int itemLength, String fileName) {

        // A zero size yields null before any decoding.
        if (itemLength == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so a large image is measured without
        // allocating its pixels.
        options.inJustDecodeBounds = true;

        String imagePath = context.getCacheDir().toString() + "/" + fileName;

        BitmapFactory.decodeFile(imagePath, options);

        // A missing or undecodable cache file leaves the bounds at 0 and ends here with null.
        if (options.outHeight == 0 || options.outWidth == 0) {
            return null;
        }

        int openSize = Math.max(options.outWidth, options.outHeight);

        // The sample size is the longer side divided by itemLength, truncated. For example,
        // 4000x3000 with itemLength 500 gives 8, so the decoder delivers 500x375. Values below 1
        // act as 1, and the decoder rounds other values down to a power of two.
        options.inSampleSize = (int) ((float) openSize / itemLength);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale;

        // The shorter side is scaled to itemLength, and a square image takes the width branch.
        // Continuing the example, 500x375 gives a scale of 500/375 and a 666x500 bitmap.
        if (Math.min(width, height) == width) {
            scale = (float) itemLength / width;
        } else {
            scale = (float) itemLength / height;
        }

        width = (int) (width * scale);
        height = (int) (height * scale);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        if (bitmap != null && bitmap.isRecycled() == false) {
            // The first full decode is released once the scaled copy exists.
            bitmap.recycle();
        }

        width = scaledBitmap.getWidth();
        height = scaledBitmap.getHeight();

        // The crop is centered, and a side already shorter than itemLength starts at 0 and is kept
        // whole. With 666x500 and 500, x is 83 and y is 0, giving a 500x500 square.
        int x = (width - itemLength) / 2;
        if ((width - itemLength) < 0) {
            x = 0;
        }
        int cwidth = itemLength;
        if ((x + cwidth) > width) {
            cwidth = width - x;
        }

        int y = (height - itemLength) / 2;
        if ((height - itemLength) < 0) {
            y = 0;
        }
        int cheight = itemLength;
        if ((y + cheight) > height) {
            cheight = height - y;
        }

        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, x, y, cwidth, cheight);

        // The scaled copy is released after cropping.
        if (scaledBitmap != null && scaledBitmap.isRecycled() == false) {
            scaledBitmap.recycle();
        }

        return croppedBitmap;
    }

    /**
     * 画像の保存
     * 
     * @param folderName String フォルダ名
     * @param num int 保存する画像の枚数
     * @return boolean true 成功
     */
    public boolean saveImages(String folderName, int num) {

        Log.v(TAG, "saveImages");

        // SDカードが有効かチェック
        if (!isSdCardMounted()) {
            Log.e(TAG, "saveImages: no sd card error");
            return false;
        }

        // ディレクトリ作成
        File path = makeDirectory(folderName, false);
        if (path == null) {
            return false;
        }

        // Each pass reads cache file "i" and writes folderName-(i+1).jpg, so slot 0 becomes
        // "name-1.jpg". The first failure returns false and leaves files already written in place.
        for (int i = 0; i < num; i++) {

            String fileCacheName = context.getCacheDir().toString() + "/" + String.valueOf(i);

            // キャッシュからbitmap取得
            Bitmap bitmap = BitmapFactory.decodeFile(fileCacheName);
            // A cache entry must exist for every slot from 0 to num-1; a missing one stops the
            // loop here.
            if (bitmap == null) {
                Log.e(TAG, "saveImage: no bitmap image.");
                return false;
            }

            try {
                String fileName = folderName + "-" + (i + 1) + ".jpg";
                Log.d(TAG, fileName);

                File file = new File(path, fileName);
                OutputStream outputStream = new FileOutputStream(file);

                bitmap.compress(CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                // 画像ライブラリへ追加
                addImageToGallery(file.toString());

                // Only the first image's path is kept for getPictureFilePath.
                if (i == 0) {
                    mPictureFilePath = file.getPath();
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "saveImages: " + e.toString());
                return false;
            } catch (IOException e) {
                Log.e(TAG, "saveImages: " + e.toString());
                return false;
            }
        }

        // With num 0 nothing is written, yet true is returned once the folder exists.
        return true;
    }

    /**
     * 保存したファイルパスを取得
     * 
     * @return String （ファイルパス）
     */
    public String getPictureFilePath() {
        // Returns the path from whichever save ran last, or null if none has.
        return mPictureFilePath;
    }

    /**
     * 散歩画像ファイルを保存する
     * 
     * @param folderName String フォルダ名
     * @return boolean true 成功、false 失敗
     */
    public boolean saveSanpoImage(String folderName) {

        Log.v(TAG, "saveSanpoImage");

        // SDカードが有効かチェック
        if (!isSdCardMounted()) {
            Log.e(TAG, "saveImages: no sd card error");
            return false;
        }

        // Drops the last six characters to name the folder, so folderName needs at least six
        // characters or substring throws. For example, a 10-character name gives a folder named by
        // its first 4 characters, while the file keeps the full name.
        String tempFolder = folderName.substring(0, folderName.length() - 6);

        // ディレクトリ作成
        File path = makeDirectory(tempFolder, true);
        if (path == null) {
            return false;
        }

        // Only cache slot "0" is saved, to Pictures/COCOROBO/Walk/<shortened
        // name>/<folderName>.jpg.
        String fileCacheName = context.getCacheDir().toString() + "/" + String.valueOf(0);

        // キャッシュからbitmap取得
        Bitmap bitmap = BitmapFactory.decodeFile(fileCacheName);
        if (bitmap == null) {
            Log.e(TAG, "saveImage: no bitmap image.");
            return false;
        }

        OutputStream outputStream = null;
        String fileName;
        File file;

        // ret turns false only when the file cannot be opened.
        boolean ret = true;

        try {
            // フォルダ名 .jpg で作成
            fileName = folderName + ".jpg";
            Log.d(TAG, fileName);

            file = new File(path, fileName);
            // The path is recorded before the stream opens, so it is set even when the file cannot
            // be created.
            mPictureFilePath = file.getPath();
            outputStream = new FileOutputStream(file);

            bitmap.compress(CompressFormat.JPEG, 100, outputStream);

            // 画像ライブラリへ追加
            addImageToGallery(mPictureFilePath);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveImages: " + e.toString());
            ret = false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "saveImages: " + e.toString());
            }
        }

        return ret;
    }

    /**
     * 画像をギャラリーに追加。
     * 
     * @param pictureFilePath String 画像パス名
     */
    private void addImageToGallery(final String pictureFilePath) {
        Log.v(TAG, "addImageToGallery: " + pictureFilePath);
        // Broadcasting a scan request for the file URI asks the media scanner to index the file so
        // galleries list it. The call returns without waiting for the scan.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(pictureFilePath);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        context.sendBroadcast(intent);
    }

    /**
     * 画像ファイルを読み込む
     * 
     * @param path String ファイルパス
     * @return Bitmap 読み込んだ画像
     */
    public Bitmap getImageFromAssets(String path) {

        Bitmap bitmap = null;
        InputStream in = null;

        // A null path returns null without touching the assets.
        if (path == null) {
            return null;
        }

        try {
            in = context.getResources().getAssets().open(path);
            // A path absent from the assets ends in the logged IOException and a null result,
            // which saveSmallCacheImage takes as its cue to try the media library.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d(TAG, "getCocoroboImageFromAssets: " + e.toString());
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "getCocoroboImageFromAssets: " + e.toString());
            }
        }
        return bitmap;
    }

    /**
     * コピー用の画像をメディアから取得
     * 
     * @param path String パス名
     * @param itemLength int 取得画像の短辺サイズ
     * @return Bitmap コピー用画像
     */
    private Bitmap getCocoroboImageFromMedia(String path, int itemLength) {

        Bitmap bitmap = null;

        if (path == null) {
            return null;
        }

        if (itemLength == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        String imagePath = path;

        // path is first tried as a plain file path; when that yields no size, it is treated as a
        // content URI below.
        BitmapFactory.decodeFile(imagePath, options);

        if (options.outHeight == 0 || options.outWidth == 0) {

            // 画像が確認できない状態なら、Mediaライブラリを確認する
            Cursor cursor = context.getContentResolver().query(Uri.parse(path), null, null, null, null);
            // Without a cursor the media library cannot be read, so no image is returned.
            if (cursor == null) {
                return null;
            }

            try {
                boolean hasRow = cursor.moveToFirst();

                int column_index = cursor.getColumnIndex(Media.DATA);
                // Only a column index above zero, on an existing row, is used. Otherwise the image
                // is decoded once through the resolver just to learn its size.
                if (hasRow && column_index > 0) {
                    // The DATA column holds a file path, and it replaces imagePath so the final
                    // fallback decode can use it.
                    imagePath = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    BitmapFactory.decodeFile(imagePath, options);
                } else {

                    // 取得できない場合はgalleryから再取得。
                    InputStream in = null;
                    try {
                        in = context.getContentResolver().openInputStream(Uri.parse(path));
                        bitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
                    } catch (FileNotFoundException e) {
                        Log.d(TAG, "getCocoroboImageFromMedia: " + e.toString());
                        bitmap = BitmapFactory.decodeFile(path, new BitmapFactory.Options());
                    } finally {

                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "getCocoroboImageFromMedia: " + e.toString());
                        }
                    }
                    // The full decode here is only for measuring, so the bitmap is recycled as soon
                    // as its size is read. An image that decodes neither way leaves the size at 0.
                    if (bitmap != null) {
                        options.outHeight = bitmap.getHeight();
                        options.outWidth = bitmap.getWidth();
                        bitmap.recycle();
                    }

                }
            } finally {
                cursor.close();
            }

            if (options.outHeight == 0 || options.outWidth == 0) {

                return null;
            }

        }

        // Uses the same sample-size rule as loadCacheImage. The result is only subsampled, not
        // sized to itemLength; scaleBitmap does that afterward.
        int openSize = Math.max(options.outWidth, options.outHeight);

        options.inSampleSize = (int) ((float) openSize / itemLength);

        options.inJustDecodeBounds = false;

        InputStream in = null;
        // The final decode prefers a content-resolver stream and falls back to imagePath, which is
        // either path itself or the file path from the DATA column.
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(path));
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "getCocoroboImageFromMedia: " + e.toString());
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "getCocoroboImageFromMedia: " + e.toString());
            }
        }
        return bitmap;

    }

    /**
     * 画像をトリミングしてスケール化
     * 
     * @param srcBitmap Bitmap 読みこみ元画像
     * @param itemLength int 画像の短辺サイズ
     * @return Bitmap トリミングした画像
     */
    public Bitmap scaleBitmap(Bitmap srcBitmap, int itemLength) {

        // With itemLength 0, srcBitmap is returned unchanged.
        if (itemLength != 0) {

            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();
            float scale;
            int sc_width;
            int sc_height;
            // For example, 800x600 with itemLength 300 gives a scale of 0.5 and a 400x300 bitmap.
            // Then x is 50 and y is 0, so the crop is the middle 300x300.
            int scale_length = Math.min(width, height);
            scale = (float) itemLength / scale_length;
            // The shorter side is set to itemLength directly rather than computed, so float
            // truncation cannot leave it short of the crop.
            if (scale_length == width) {
                sc_width = itemLength;
            } else {
                sc_width = (int) (width * scale);
            }
            if (scale_length == height) {
                sc_height = itemLength;
            } else {
                sc_height = (int) (height * scale);
            }

            Bitmap bitmap;

            // Scaling runs without filtering.
            bitmap = Bitmap.createScaledBitmap(srcBitmap, sc_width, sc_height, false);

            int x = (int) ((sc_width / 2.0f) - ((float) itemLength / 2.0f));
            int y = (int) ((sc_height / 2.0f) - ((float) itemLength / 2.0f));

            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            srcBitmap = Bitmap.createBitmap(bitmap, x, y, itemLength, itemLength, null, false);

        }
        return srcBitmap;
    }

    /**
     * SDカードの有効確認
     * 
     * @return boolean true 有効
     */
    private boolean isSdCardMounted() {

        // Only MEDIA_MOUNTED counts; a read-only card is treated as unavailable.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ディレクトリ作成
     * 
     * @param folderName String フォルダ名
     * @param mkWalk boolean true 散歩画像用のフォルダ作成
     * @return File 作成したフォルダ
     */
    private File makeDirectory(String folderName, boolean mkWalk) {

        File file = null;
        StringBuilder filePath = new StringBuilder();

        // public picture directory
        filePath.append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        file = new File(filePath.toString());
        // Each level is reused if it exists or is created with a single mkdir, so it relies on the
        // level above already being in place. Any failure logs and returns null.
        if (file.isDirectory() || file.mkdir()) {

            // COCOROBO directory
            filePath.append("/COCOROBO/");
            file = new File(filePath.toString());
            if (file.isDirectory() || file.mkdir()) {

                // Walk directory
                if (mkWalk == true) {
                    // This follows the slash already after COCOROBO, and File collapses the
                    // resulting double slash.
                    filePath.append("/Walk/");
                    file = new File(filePath.toString());
                    if (file.isDirectory() == false && file.mkdir() == false) {
                        Log.e(TAG, "makeDirectory: Failed to make " + filePath.toString());
                        return null;
                    }
                }

                // folder directory
                filePath.append(folderName);
                filePath.append('/');
                file = new File(filePath.toString());

                Log.d(TAG, file.toString());
                if (file.isDirectory() || file.mkdir()) {
                    // Stores the full folder path, with its trailing slash, in the public field.
                    this.filePath = filePath.toString();
                } else {
                    Log.e(TAG, "makeDirectory: Failed to make " + filePath.toString());
                    file = null;
                }
            } else {
                Log.e(TAG, "makeDirectory: Failed to make " + filePath.toString());
                file = null;
            }
        } else {
            Log.e(TAG, "makeDirectory: Failed to make " + filePath.toString());
            file = null;
        }

        return file;
    }

    /**
     * キャッシュに画像保存
     * 
     * @param originPath String 保存する画像ファイル元のパス
     * @param savePath String キャッシュに保存するファイル名
     * @param itemLength int アイテム高さ
     * @return boolean true 成功
     */
    public boolean saveSmallCacheImage(String originPath, String savePath, int itemLength) {

        // A null path or a zero size fails without loading anything.
        boolean ret = true;

        if (originPath == null) {
            ret = false;
        } else if (savePath == null) {
            ret = false;
        } else if (itemLength == 0) {
            ret = false;
        }

        if (ret == true) {
            ret = false;
            // Assets are tried first; only a path not found there goes through the media library.
            Bitmap bitmap = getImageFromAssets(originPath);
            if (bitmap == null) {
                // パスと取得するサイズを引数に画像の取得を行う
                bitmap = getCocoroboImageFromMedia(originPath, itemLength);
            }
            if (bitmap != null) {
                // Only a positive itemLength triggers the square crop.
                if (itemLength > 0) {
                    // 取得したImageを表示領域のサイズにあわせる
                    bitmap = scaleBitmap(bitmap, itemLength);
                }
                if (bitmap != null) {
                    // Stored as a PNG in the cache under savePath. When savePath is a slot number,
                    // loadCacheImage and saveImages can read it.
                    ret = saveImageCache(savePath, bitmap, CompressFormat.PNG);
                }
            }
        }

        return ret;
    }

}
