/*
 * Static helpers for files on Android: resolving a Uri to a path, writing into existing files,
 * recursive delete and size, turning a Bitmap into a Base64 data URL, and reading assets. Most
 * failures are logged through K2Log and turned into a return value; readFileFromAssets is the one
 * that throws IOException, and it is an instance method unlike the rest.
 */
package cn.cw.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileUtil {
    private static String TAG = "FileUtil";

    /**
     * 根据URI，获取文件的路径
     *
     * @param context
     * @param uri
     * @return
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        // A Uri without a scheme is treated as a plain file path.
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Content URIs are resolved through the DATA column; a provider with no matching row
            // or column leaves the result null.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 向文件追加内容
     *
     * @param path    文件目录
     * @param content 追加的内容
     * @return
     */
    private static void appendFile(String path, byte[] content, boolean append) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        File dest = new File(path);
        File dir = dest.getParentFile();
        // Files are never created here: both the parent directory and the file must already exist,
        // so append false overwrites an existing file rather than making a new one.
        if (null == dir || !dir.exists() || !dest.exists()) {
            K2Log.e(TAG, "文件不存在：" + path);
            return;
        }
        // try-with-resources closes the stream even when write fails; the exception is logged, not
        // rethrown.
        try (FileOutputStream fos = new FileOutputStream(dest, append)) {
            fos.write(content);
            fos.flush();
        } catch (Exception e) {
            K2Log.e(TAG, "追加到文件错误：" + e.getMessage(), e);
        }
    }

    /**
     * 向文件追加内容
     *
     * @param path
     * @param content
     * @return
     */
    public static void appendFile(String path, String content, boolean append) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // 追加到文件
        appendFile(path, content.getBytes(), append);
    }

    /**
     * 新建目录
     *
     * @param dir 目录名
     */
    private static boolean mkdirs(String dir) {
        // Returns true when the directory already exists or is created, and false only when
        // mkdirs() fails.
        File dest = new File(dir);
        if (!dest.exists()) {
            if (!dest.mkdirs()) {
                K2Log.e(TAG, "新建目录失败:" + dir);
                return false;
            } else {
                K2Log.i(TAG, "新建目录:" + dir);
            }
        }
        return true;
    }

    /**
     * 删除文件
     *
     * @param pathName
     */
    public static void deleteFile(String pathName) {
        File dest = new File(pathName);
        // delete() fails for a missing file or a non-empty directory; either case is only logged.
        if (!dest.delete()) {
            K2Log.e(TAG, "删除文件失败：" + pathName);
        }
    }

    /**
     * 删除文件夹
     *
     * @param folder 目录
     * @return
     */
    public static boolean delFiles(File folder) {
        // A missing path counts as success.
        if (!folder.exists()) {
            return true;
        }

        if (folder.isFile()) {
            return folder.delete();
        } else {
            // Only the contents are removed; the folder passed in is left in place. listFiles()
            // returns null on an I/O error, which is reported as false.
            File[] files = folder.listFiles();
            if (files == null) {
                return false;
            }
            for (File file : files) {
                // Stops at the first failure, leaving files already deleted gone and the rest
                // untouched.
                if (!delFiles(file)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 把图片转换成Base64格式
     *
     * @param bitmap
     * @return
     */
    public static String getBase64Img(Bitmap bitmap) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG keeps no alpha channel, so transparent areas are not preserved; the data URL
            // header matches this format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            byte[] bytes = out.toByteArray();
            String head = "data:image/jpg;base64,";
            // NO_WRAP keeps the text on one line, as it goes into a single-quoted JS string.
            String data = head + Base64.encodeToString(bytes, Base64.NO_WRAP);
            out.close();
            return data;
        } catch (Exception e) {
            K2Log.e(TAG, "图片转换成Base64错误：" + e.getMessage(), e);
            // An empty string signals failure, for example when bitmap is null and compress()
            // throws.
            return "";
        }
    }

    /**
     * 读取在Assets 目录下的文本文件
     *
     * @param context  上下文
     * @param fileName 文件名称
     * @return
     * @throws IOException 抛出读取异常，便于外部直接观察调试
     */
    public String readFileFromAssets(Context context, String fileName) throws IOException {
        if (context == null || fileName == null) {
            return null;
        }

        InputStream is = context.getAssets().open(fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        byte[] temp = new byte[1024];

        while ((len = is.read(temp)) != -1) {
            bos.write(temp, 0, len);
        }

        bos.close();
        is.close();

        // Bytes are decoded with the platform default charset.
        return bos.toString();
    }

    /**
     * 判断Assets内文件是否存在
     *
     * @param context  上下文
     * @param fileName
     * @return
     */
    public static boolean existInAssets(Context context, String fileName) {
        if (context == null || fileName == null) {
            return false;
        }

        try {
            // Existence is tested by opening the asset; any IOException is read as absent.
            InputStream is = context.getAssets().open(fileName);
            is.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 取得目录文件大小
     *
     * @param dir
     * @return
     */
    public static long getFolderSize(File dir) {
        // Sums file lengths recursively; a missing path, or a directory whose listing fails, adds
        // 0.
        if (!dir.exists()) {
            return 0;
        }

        long size = 0;
        if (dir.isFile()) {
            size = dir.length();

        } else {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File sub : files) {
                    size += getFolderSize(sub);
                }
            }
        }
        return size;
    }
}
