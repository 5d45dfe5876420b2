/*
 * Starts image picking and camera capture from an Activity or Fragment, and decodes images from
 * content URIs or Base64 text into bitmaps sampled down toward 480x800. Capture targets a new
 * uniquely named JPEG under the app's external pictures directory and returns that URI, where the
 * camera is told to write the photo. Decoding runs in two passes: a bounds-only pass, a
 * power-of-two sample size from calculateInSampleSize, then the real decode. loadImage shows a
 * bundled default picture when the text is empty, decoding yields null or an exception is thrown.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lanmenix.easytong.xibeishida.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 处理图片的工具类
 */
public class ImageUtils {

    // 目标宽高
    private static final float HEIGHT = 800f;
    /**
     * Target bounds in pixels for calculateInSampleSize; an image exceeding either one may be
     * decoded at lower resolution, depending on the rounded ratios.
     */
    private static final float WIDTH = 480f;

    // 相机拍照请求码
    public static final int CAMERA_REQUEST_CODE = 1001;
    // 相册选择请求码
    public static final int CHOOSE_REQUEST_CODE = 1002;

    /**
     * 将图像转换为二进制数组
     *
     * @param bitmap 位图
     * @return 以质量60压缩的JPEG字节数组
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 60 of 100 trades detail for a smaller result; the array holds the complete
        // JPEG-encoded image.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        return baos.toByteArray();
    }

    // 为Fragment指定选择图片操作
    public static void pickImageFromFragment(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, CHOOSE_REQUEST_CODE);
    }

    // 为Activity指定选择图片操作
    public static void pickImageFromActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, CHOOSE_REQUEST_CODE);
    }

    // 为Fragment执行照片拍摄操作
    public static Uri captureImageFromFragment(Fragment fragment) {
        // createImageUri returns null when the pictures directory is unavailable or cannot be
        // created; the intent is still sent with that null output and null is returned.
        Uri uri = createImageUri(fragment.getContext());
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        fragment.startActivityForResult(captureIntent, CAMERA_REQUEST_CODE);
        return uri;
    }

    // 为Activity执行照片拍摄操作
    public static Uri captureImageFromActivity(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = createImageUri(activity);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("data", uri);
        activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
        return uri;
    }

    /**
     * 根据上下文创建Uri
     */
    private static Uri createImageUri(Context context) {
        File file = createImageFile(context);
        if (file == null)
            return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.lanmenix.easytong.xibeishida.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * 生成本地路径文件（供上面使用）
     */
    private static File createImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        String filePath = dir.getPath();
        File finalDir = new File(filePath);
        if (!finalDir.exists()) {
            boolean mkdirs = finalDir.mkdirs();
            if (!mkdirs) {  // 创建目录失败
                return null;
            }
        }
        // A random UUID name keeps each capture from overwriting an earlier file.
        String pictureFileName = UUID.randomUUID().toString() + ".jpg";
        return new File(filePath + "/" + pictureFileName);
    }

    /**
     * 按取样率解码Uri指向的图像，以节省内存
     *
     * @param context Activity上下文
     * @param uri     指定图片的Uri
     * @return Bitmap 返回解码后的图像
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri) {
        try {
            // 首先进行截取，无需创建下面的位图
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // 只加载其宽高信息
            // The bitmap from this first pass is discarded; the call only fills options.outWidth
            // and outHeight.
            decodeUri(context, uri, options);
            // 计算inSampleSize值
            options.inSampleSize = calculateInSampleSize(options);
            // 使用获取到的inSampleSize值再次解码图像
            options.inJustDecodeBounds = false;
            // The URI is opened a second time because the first pass consumed and closed its
            // stream; any exception, including a missing file, makes the method return null.
            return decodeUri(context, uri, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将Base64形式的用户图像解码为Bitmap
     * @param base64Pic 用户头像的文本形式描述
     * @return 返回解码后的图像
     */
    public static Bitmap decodeBase64Bitmap(String base64Pic){
        byte[] bytes = Base64.decode(base64Pic, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only payloads over 100,000 bytes are sampled; smaller ones decode at full size with
        // default options.
        if (bytes.length > 100000){ // 大于100KB时，压缩大小
            // 首先进行截取，无需创建下面的位图
            options.inJustDecodeBounds = true; // 只加载其宽高信息
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // 计算inSampleSize值
            options.inSampleSize = calculateInSampleSize(options);
            // 使用获取到的inSampleSize值再次解码图像
            options.inJustDecodeBounds = false;
        }
        // Returns null if the bytes are not a decodable image; malformed Base64 makes
        // Base64.decode throw IllegalArgumentException, which loadImage catches.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * 计算图片样本容量，使能节省内存
     *
     * @param options 图片取样设置
     * @return 基于2次幂的样本容量
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // 读取图片长宽
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: 1600 wide by 3000 high gives widthRatio round(3.33)=3 and heightRatio
        // round(3.75)=4; the minimum 3 is then rounded to 4.
        if (height > HEIGHT || width > WIDTH) {
            // 计算图像长宽实际与需求预测的比值，且需保证inSampleSize的值为2的n次方
            int heightRatio = Math.round(height / HEIGHT);
            int widthRatio = Math.round(width / WIDTH);
            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        // Runs even when no scaling was needed, where 1 stays 1; a ratio of 0, which happens when
        // one side is under half its target, stays 0, and BitmapFactory treats that as 1.
        inSampleSize = roundToPowerOfTwo(inSampleSize);
        return inSampleSize;
    }

    /**
     * 使用Uri来解码图像
     *
     * @param uri Uri路径
     * @param options 选项
     * @return 返回解码后的图像
     */
    private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // openInputStream may return null, in which case a null bitmap comes back: harmless in the
        // bounds pass, but a null result in the second.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = null;
        if (inputStream != null) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }
        return bitmap;
    }

    /**
     * 取与给定数字最接近的2的次方（1到16）
     */
    private static int roundToPowerOfTwo(int n) {
        int result = n;
        int diff = n;
        // Tries 1, 2, 4, 8 and 16; ties go to the larger power because of <=, e.g. 3 gives 4 and 6
        // gives 8, and any n above 16 gives 16.
        for (int i = 0; i < 5; i++) {
            int power = (int) Math.pow(2, i);
            int distance = Math.abs(power - n);
            if (distance <= diff) {
                result = power;
                diff = distance;
            }
        }
        return result;
    }

    /**
     * 为指定Image视图加载图片，失败时显示默认头像
     *
     * @param imageView 需要展示的ImageView
     * @param pic Base64形式的图片
     *
     */
    public static void loadImage(ImageView imageView, String pic) {
        if (pic != null && !pic.equals("")) {
            try {
                Bitmap photo = decodeBase64Bitmap(pic);
                if (photo != null) {
                    imageView.setImageBitmap(photo);
                } else
                    imageView.setImageResource(R.drawable.user_pic);
                // Both the decoded image and the null fallback return here, so only an exception
                // drops through to the final fallback.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        imageView.setImageResource(R.drawable.user_pic);
    }
}
