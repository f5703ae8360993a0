/*
 * Runs three media flows for a BaseActivity: take a photo with the camera and crop it, pick an
 * image from the gallery and crop it, or pick a video from the gallery. Each flow starts another
 * activity with startActivityForResult, and the activity then calls the matching result method to
 * continue. The crop size and the two temporary file paths are instance state shared across those
 * calls, so one flow must finish before another starts on the same instance. clipResult reads the
 * cropped file back, sends it to the page as base64 through sendToView, and then deletes both
 * temporary files. A picked video is not cropped; its name, a thumbnail and its path go to the
 * page instead.
 */
package cn.cw.app.service;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.cw.app.BaseActivity;
import cn.cw.app.constant.RequestCode;
import cn.cw.app.utils.FileUtil;
import cn.cw.app.utils.K2Log;
import cn.cw.app.utils.Util;
import cn.cw.app.utils.VideoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照服务：打开相机获取照片、从相册获取照片并进行裁剪、从相册获取视频，获取到的图片会转成base64字符串传递回页面
 */
public class PhotoService {
    // 日志
    private static final String TAG = "PhotoService";
    // 拍照临时文件路径
    private String photoPath = null;
    // 剪裁完的图片临时存放路径
    private String clipPhotoPath = null;
    // 图片剪裁宽度
    private Integer clipWidth = 0;
    // 图片剪裁高度
    private Integer clipHeight = 0;

    /**
     * 获取一张新的照片路径，用于相机和相册操作
     */
    private String getNewFileName() {
        // 返回一张图片SD卡路径
        String dirPath = Environment.getExternalStorageDirectory().getPath();
        // Names have one-second resolution: a fourteen-digit yyyyMMddHHmmss stamp plus .jpg under
        // the k2/img folder of the external storage root. This method does not create that folder;
        // makeUri does when it is given the path.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String fileName = df.format(new Date()) + ".jpg";
        return dirPath + "/k2/img/" + fileName;
    }

    /**
     * 依据文件路径创建Uri对象，父目录不存在时会先创建，同时这里会依据当前安卓版本使用兼容的不同方式
     */
    private Uri makeUri(BaseActivity activity, String path) {
        // Missing parent folders are created first so the camera can write to the path. A failed
        // mkdirs is only logged, and the Uri is still returned.
        File photoFile = new File(path);
        if (photoFile.getParentFile() == null) {
            K2Log.e(TAG, "\u83b7\u53d6\u7236\u6587\u4ef6\u5939\u4e3a\u7a7a\u5f02\u5e38\uff1a" + path);
        }
        if (photoFile.getParentFile() != null && !photoFile.getParentFile().exists()) {
            // 创建目录
            if (!photoFile.getParentFile().mkdirs()) {
                K2Log.e(TAG, "\u521b\u5efa\u76ee\u5f55\u5931\u8d25\uff1a" + photoFile.getParentFile().getAbsolutePath());
            }
        }
        // 获取Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity.getApplicationContext(), "cn.cw.app.fileprovider", photoFile);
        } else {
            return Uri.fromFile(photoFile);
        }
    }

    /**
     * 图片剪裁操作，使用图片路径和Uri启动系统图片剪裁，结果在onActivityResult继续处理
     */
    private void photoClip(BaseActivity activity, String sourcePath, Uri uri) {
        // 获取图片信息
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The decode fills opt.outWidth and opt.outHeight, which the size calculation below reads.
        BitmapFactory.decodeFile(sourcePath, opt);
        // 未指定剪裁宽高时依据图片比例计算
        if (clipWidth == 0 && clipHeight == 0) {
            // The long side is fixed at 800, the short side follows the image ratio, and the short
            // side never drops below 500 (800 × 0.625).
            float base = 800F;
            // Square images take the else branch and end up 800x800.
            if (opt.outWidth > opt.outHeight) {
                // 宽图
                clipWidth = (int) base;
                // A 4000x3000 image gives a ratio of 1.333 and a height of 600. A 4000x1000 image
                // gives 200, which is raised to the 500 floor.
                clipHeight = (int) (base / (opt.outWidth * 1F / opt.outHeight));
                if (clipHeight < (int) (base * 0.625)) {
                    clipHeight = (int) (base * 0.625);
                }
            } else {
                // 竖图
                clipHeight = (int) base;
                // A 3000x4000 portrait image gives a width of 800 / 1.333 = 600.
                clipWidth = (int) (base / (opt.outHeight * 1F / opt.outWidth));
                if (clipWidth < (int) (base * 0.625)) {
                    clipWidth = (int) (base * 0.625);
                }
            }
        }
        // 调用系统裁剪
        Intent photoClip = new Intent("com.android.camera.action.CROP");
        // flagGrantReadUriPermission+flagGrantWriteUriPermission：表示授予目标应用程序读取和写入由Uri指向的特定数据的权限
        photoClip.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoClip.setDataAndType(uri, "image/*");
        photoClip.putExtra("crop", "true");
        // aspectX aspectY是宽 高的比例
        if (clipWidth > 0 && clipHeight > 0) {
            // Aspect extras are set only when both sizes are positive. If only one size was given,
            // only that output dimension is requested and the crop aspect is left free.
            photoClip.putExtra("aspectX", clipWidth);
            photoClip.putExtra("aspectY", clipHeight);
        }
        // outputX outputY是裁剪图片宽高
        if (clipWidth > 0) {
            photoClip.putExtra("outputX", clipWidth);
        }
        if (clipHeight > 0) {
            photoClip.putExtra("outputY", clipHeight);
        }
        // 放置输出文件
        clipPhotoPath = getNewFileName();
        // The output goes to a fresh path kept in clipPhotoPath, so that clipResult can read it
        // and deleteTempFile can remove it.
        photoClip.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(clipPhotoPath)));
        // Asks the crop activity for JPEG output, which matches the .jpg name from getNewFileName.
        photoClip.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        photoClip.putExtra("noFaceDetection", true); // no face detection
        // The result comes back under CLIP_RESULT, and the activity then calls clipResult.
        activity.startActivityForResult(photoClip, RequestCode.CLIP_RESULT);
    }

    /**
     * 删除拍照时的临时文件
     */
    public void deleteTempFile() {
        // Each path is set to null after deletion, so a repeated call skips it and a later flow
        // starts without stale paths.
        if (photoPath != null) {
            FileUtil.deleteFile(photoPath);
            photoPath = null;
        }
        if (clipPhotoPath != null) {
            FileUtil.deleteFile(clipPhotoPath);
            clipPhotoPath = null;
        }
    }

    /**
     * 打开系统相机，同时会指定拍照后文件的存放路径（photoPath），结果在onActivityResult继续处理
     */
    public void openCamera(BaseActivity activity) {
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is stored before the launch because the camera writes the photo there, and
        // takePhotoResult later crops that same file.
        photoPath = getNewFileName();
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, makeUri(activity, photoPath));
        // The result comes back under CAMERA_RESULT, and takePhotoResult continues from there.
        activity.startActivityForResult(takePhoto, RequestCode.CAMERA_RESULT);
    }

    /**
     * 打开相机，需要预先获取权限，之后才能进行，参数表示照片剪裁宽高，都为0时依据图片比例计算
     */
    public void takeCamera(BaseActivity activity, int clipWidth, int clipHeight) {
        // 设置剪裁宽高
        this.clipWidth = clipWidth;
        // openCamera takes no sizes, so the values stored here are the ones photoClip uses after
        // the camera returns, including when the camera opens only after the permission request.
        this.clipHeight = clipHeight;
        // 需要相机和存储权限
        if (Util.noGrant(activity, Manifest.permission.CAMERA) || Util.noGrant(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                || Util.noGrant(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 申请授权
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, RequestCode.CAMERA_FOR_TAKE);
        } else {
            // 打开相机
            openCamera(activity);
        }
    }

    /**
     * 从相册获取一张图片，参数为剪裁宽高，结果在onActivityResult继续处理
     */
    public void openAlbum(BaseActivity activity, int clipWidth, int clipHeight) {
        // 设置剪裁宽高
        this.clipWidth = clipWidth;
        // Stored in fields because openAlbumResult and photoClip read them from there rather than
        // from parameters.
        this.clipHeight = clipHeight;
        // 检查权限
        if (Util.noGrant(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 无权限申请权限
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, RequestCode.ALBUM_FOR_OPEN);
        } else {
            // 有权限打开相册
            Intent albums = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The result comes back under ALBUM_RESULT for openAlbumResult.
            activity.startActivityForResult(albums, RequestCode.ALBUM_RESULT);
        }
    }

    /**
     * 从相册选择视频，因为视频不进行剪裁所以无需参数，结果在onActivityResult继续处理
     */
    public void openAlbumVideo(BaseActivity activity) {
        // 检查权限
        if (Util.noGrant(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // 无权限申请权限
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, RequestCode.ALBUM_FOR_OPEN_VIDEO);
        } else {
            // 有权限打开相册
            Intent albums = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // The result comes back under ALBUM_VIDEO_RESULT for openAlbumVideoResult. No crop
            // size is stored because videos are not cropped.
            activity.startActivityForResult(albums, RequestCode.ALBUM_VIDEO_RESULT);
        }
    }

    /**
     * 从相册选择图片后用来处理结果，主要是源图片路径的获取，之后启动图片裁剪，裁剪结果在clipResult方法继续处理
     */
    public void openAlbumResult(BaseActivity activity, Intent data) {
        // The MediaStore DATA column is queried to turn the picked content Uri into a file path,
        // which photoClip needs for decoding the image size.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // A missing data Uri or content resolver logs an error, while a null cursor returns
        // without logging anything.
        if (data.getData() != null && activity.getContentResolver() != null) {
            Cursor cursor = activity.getContentResolver().query(data.getData(), filePathColumn, null, null, null);
            if (cursor != null) {
                // 解析结果
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                K2Log.i(TAG, picturePath);
                cursor.close();
                // 获取文件扩展名
                int pointIndex = picturePath.lastIndexOf(".");
                String fileType = picturePath.substring(pointIndex + 1);
                // 类型校验
                if (!(fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("png")
                        || fileType.equalsIgnoreCase("bmp") || fileType.equalsIgnoreCase("jpeg"))) {
                    K2Log.e(TAG, "\u9009\u62e9\u7684\u56fe\u7247\u683c\u5f0f\u4e0d\u652f\u6301");
                    Toast.makeText(activity, "\u8bf7\u9009\u62e9\u4e00\u4e2a\u56fe\u7247\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 相册图片操作
                photoClip(activity, picturePath, makeUri(activity, picturePath));
            }
        } else {
            K2Log.e(TAG, "\u9009\u62e9\u56fe\u7247\u4e3a\u7a7a\u5f02\u5e38");
        }
    }

    /**
     * 打开相机拍照后使用，对照片进行裁剪操作，结果在onActivityResult继续处理
     */
    public void takePhotoResult(BaseActivity activity) {
        // Crops the file the camera wrote to photoPath. openCamera must have run on this instance
        // first, or photoPath is null.
        photoClip(activity, photoPath, makeUri(activity, photoPath));
    }

    /**
     * 从相册选视频后进行处理，它是对openAlbumVideo结果的处理，没有图片剪裁
     */
    public void openAlbumVideoResult(BaseActivity activity, Intent data) {
        // Videos are looked up through the same DATA column name as images.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        if (data.getData() != null && activity.getContentResolver() != null) {
            Cursor cursor = activity.getContentResolver().query(data.getData(), filePathColumn, null, null, null);
            if (cursor != null) {
                // 解析结果
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                String videoPath = cursor.getString(columnIndex);
                K2Log.i(TAG, videoPath);
                cursor.close();
                // 进行格式校验
                int pointIndex = videoPath.lastIndexOf(".");
                String fileType = videoPath.substring(pointIndex + 1);
                // Only mp4 passes. Any other extension shows a toast and sends nothing to the
                // page.
                if (!fileType.equalsIgnoreCase("mp4")) {
                    K2Log.e(TAG, "\u9009\u62e9\u7684\u89c6\u9891\u683c\u5f0f\u4e0d\u652f\u6301");
                    Toast.makeText(activity, "\u5fc5\u987b\u9009\u62e9\u4e00\u4e2a\u89c6\u9891\u6587\u4ef6", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 使用封面作为视频的缩略图
                Bitmap videoThumb = VideoUtil.getVideoThumb(videoPath);
                String base64Img = FileUtil.getBase64Img(videoThumb);
                // The file name is the part after the last slash. The name and the path pass
                // through escapeJs because they sit inside single-quoted JS literals, while the
                // base64 text is passed unchanged.
                String videoName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
                // 返回前端文件名和图片数据
                activity.sendToView("javascript:showVideoThumb('" + escapeJs(videoName) + "', '" + base64Img + "', '" + escapeJs(videoPath) + "')");
            }
        } else {
            K2Log.e(TAG, "\u9009\u62e9\u89c6\u9891\u4e3a\u7a7a\u5f02\u5e38");
        }
    }

    /**
     * 图片剪裁后结果处理
     */
    public void clipResult(BaseActivity activity) {
        // The crop output is reopened through makeUri, so on N and later it is read through the
        // FileProvider content Uri.
        try (InputStream in = activity.getContentResolver().openInputStream(makeUri(activity, clipPhotoPath))) {
            // The decoded bitmap is encoded to base64 by FileUtil and sent to showImg together
            // with the bare file name.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            String base64Img = FileUtil.getBase64Img(bitmap);
            // 返回前端文件名和图片数据
            String fileName = clipPhotoPath.substring(clipPhotoPath.lastIndexOf("/") + 1);
            activity.sendToView("javascript:showImg('" + fileName + "', '" + base64Img + "')");
        } catch (IOException e) {
            K2Log.e(TAG, "\u56fe\u7247\u526a\u88c1\u5931\u8d25\uff1a" + e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so the camera photo and the crop output are
            // both removed once this result is handled.
            deleteTempFile();
        }
    }

    /**
     * 转义放入单引号JS字符串中的文本
     */
    private static String escapeJs(String text) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, a'b\c becomes a\'b\\c.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

}
