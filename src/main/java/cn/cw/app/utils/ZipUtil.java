/*
 * Extracts a zip archive into a folder, and can walk a folder tree into a ZipOutputStream. The
 * public unZipFolder reads the archive twice. A first pass over the entry names decides the
 * isOldZip flag, then a fresh FileInputStream goes to the private overload, which writes each
 * entry under the target folder. The private overload closes its ZipInputStream, and with it the
 * stream it was given, in its finally block. zipFiles recurses through subfolders, writing one
 * entry per file and one per empty folder.
 */
package cn.cw.app.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * The first pass sets isOldZip to false once an index.html entry outside help/ is found. For
     * example, web/index.html counts and help/index.html does not. Returns false when opening,
     * scanning or extracting throws.
     */
    public static boolean unZipFolder(String zipFilePath, String unZipFolderPath) {
        Log.i(TAG, "解压文件:" + zipFilePath);
        try {
            boolean isOldZip = true;
            InputStream zipFileInput = new FileInputStream(zipFilePath);
            ZipInputStream inZip = new ZipInputStream(zipFileInput);
            ZipEntry zipEntry;
            String szName = "";
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (szName != null && szName.contains("index.html")) {
                    if (!szName.contains("help/")) {
                        zipFileInput.close();
                        isOldZip = false;
                        break;
                    }
                }
            }
            // Closing the ZipInputStream also closes the first FileInputStream. A ZipInputStream
            // only reads forward, so extraction opens the file a second time.
            inZip.close();

            // 重新打开文件用于解压
            InputStream input = new FileInputStream(zipFilePath);
            // The overload reports its own failures as false. An IOException from opening the file
            // or from the first pass is caught below instead.
            if (!unZipFolder(input, unZipFolderPath, isOldZip)) {
                return false;
            }
        } catch (IOException e) {
            K2Log.e(TAG, "解压文件失败：" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    private static boolean unZipFolder(InputStream inputStream, String unZipFolderPath, boolean isOldZip) {
        long start = System.currentTimeMillis();
        File unzipFolder = new File(unZipFolderPath);
        if (!unzipFolder.exists()) {
            // The result of mkdirs is only logged; extraction goes on either way.
            boolean createFolder = unzipFolder.mkdirs();
            Log.e(TAG, "create zip output folder[" + unZipFolderPath + "]:" + createFolder);
        }

        ZipInputStream zipInput = null;
        try {
            zipInput = new ZipInputStream(inputStream);
            ZipEntry zipEntry ;
            String szName = "";
            while ((zipEntry = zipInput.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Any entry with a space in its name is skipped whole, whether it is a directory
                // or a file.
                if (szName.contains(" ")) {
                    Log.e(TAG, szName + " is forbidden for file name. White space should not in file name.");
                    continue;
                }

                // Only the first path segment is created here. Deeper folders come from directory
                // entries, or are made for a file just before it is written.
                if (szName.contains(File.separator)) {
                    File temp = new File(unZipFolderPath + File.separator + szName.substring(0, szName.indexOf(File.separator)));
                    temp.mkdirs();
                }

                if (zipEntry.isDirectory()) {
                    //递归遍历的情况下，传入的应该是zipFile包内的绝对路径，这里根据格式创建子目录
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(unZipFolderPath + File.separator + szName);
                    folder.mkdirs();
                } else {
                    File target = new File(unZipFolderPath + File.separator + szName);
                    //不解压目标目录之外的文件
                    try {
                        // Canonical paths resolve .. segments, so an entry like ../x resolves
                        // outside the folder and is skipped. The trailing separator keeps a
                        // sibling folder such as out2 from passing the prefix check for out.
                        if (!target.getCanonicalPath().startsWith(unzipFolder.getCanonicalPath() + File.separator)) {
                            Log.e(TAG, szName + " is outside of the unzip folder.");
                            continue;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, szName + " can not unzip from zip file, please check!");
                        continue;
                    }
                    try {
                        target.getParentFile().mkdirs();
                        // An existing file is deleted and created again, so each entry is written
                        // into an empty file.
                        if (!target.createNewFile()) {
                            target.delete();
                            target.createNewFile();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, szName + " can not unzip from zip file, please check!");
                        continue;
                    }

                    //向文件中写入内容
                    try (FileOutputStream fos = new FileOutputStream(target)) {
                        int len;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at the end of the current entry, which ends this loop;
                        // getNextEntry then moves to the next entry.
                        while ((len = zipInput.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                            fos.flush();
                        }
                    }
                }
            }
            Log.i(TAG, "unzip consume time:" + (System.currentTimeMillis() - start) + "ms");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file unzip failure:file not found");
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "file unzip failure:file io exception");
            e.printStackTrace();
            return false;
        } finally {
            if (zipInput != null) {
                try {
                    // Closing zipInput also closes the inputStream the caller passed in.
                    zipInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private static void zipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream) throws Exception {
        if (zipOutputStream == null) {
            return;
        }

        // The path is built by plain concatenation, so folderString needs a trailing separator.
        // With folder /data/x/ and file a/b.txt, this reads /data/x/a/b.txt and names the entry
        // a/b.txt.
        File file = new File(folderString + fileString);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputStream.putNextEntry(zipEntry);

            int len;
            byte[] buffer = new byte[4096];

            // The file is copied in 4096-byte chunks until read returns -1, then the entry is
            // closed so the next putNextEntry starts a new one.
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, len);
            }

            inputStream.close();
            zipOutputStream.closeEntry();
        } else {
            // file.list() gives only child names, so each recursive call appends them to
            // fileString to keep entry names relative to folderString.
            String fileList[] = file.list();
            //若file是空文件夹
            if (fileList.length <= 0) {
                // An empty folder still gets an entry whose name ends in a separator, so it comes
                // back as a directory when unzipped.
                ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.closeEntry();

            }
            //若file是文件夹
            for (int i = 0; i < fileList.length; i++) {
                zipFiles(folderString, fileString + File.separator + fileList[i], zipOutputStream);
            }
        }
    }


}
