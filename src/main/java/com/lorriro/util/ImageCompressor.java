package com.lorriro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Image compressor class.it has several methods to compress and decompess image
 */
public final class ImageCompressor {

    /**
     * Returns the path written to, creating one when destinationPath is null. Small files are
     * copied unchanged. Others are fitted within 612x816, rotated by EXIF and saved as JPEG
     * quality 80.
     */
    public static String compressImage(final Context context, final String sourcePath, String destinationPath, String uriPrefix) {

        File file = new File(sourcePath);

        // Integer division: any file under 41 * 1024 = 41984 bytes counts as small. A missing file
        // has length 0, so its copy fails and compression is tried.
        if (file.length() / 1024 <= 40) {
            // small files are copied as they are; if copying fails they are compressed instead
            try {
                if (destinationPath == null) {
                    destinationPath = getFilename(context,uriPrefix);
                }
                FileUtils.copyFile(file, new File(destinationPath));
                Log.e("File size :" + 40, " Copied to :" + destinationPath);
                return destinationPath;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(sourcePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / actualHeight;

        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        float maxRatio = maxWidth / maxHeight;

        //width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Examples: 4000x3000 (ratio 1.33 > 0.75) scales by 612/4000 to 612x459. 1000x4000
            // scales by 816/4000 to 204x816. 3000x4000 matches the ratio exactly and becomes
            // 612x816.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }
        //setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        //this options allow android to claim the bitmap memory if it runs low on memory
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // These flags only take effect before Lollipop.
            options.inPurgeable = true;
            options.inInputShareable = true;
        }
        options.inTempStorage = new byte[16 * 1024];

        try {
            //load the bitmap from its path
            bmp = BitmapFactory.decodeFile(sourcePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();

        }
        if (bmp == null) {
            return null;
        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        // After the full decode, outWidth and outHeight hold the subsampled size. These ratios
        // stretch that bitmap to exactly the target size.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is centred on the middle point, and the matrix scales about that same point,
        // so it fills the canvas.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(sourcePath);

            // EXIF orientation 6, 3 and 8 rotate by 90, 180 and 270. Any other value, including
            // the default 0, leaves the image as is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // A 90 or 270 rotation swaps width and height, e.g. 612x459 becomes 459x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (destinationPath == null)
            destinationPath = getFilename(context,uriPrefix);
        try {
            FileOutputStream out = new FileOutputStream(destinationPath);

            //write the compressed bitmap at the destination specified by destinationPath.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }

            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return destinationPath;
    }

    private static String getFilename(final Context context, String uriPrefix) {
        return Util.getCompressedPicPath(context, uriPrefix);
    }

    /**
     * Example for 4000x3000 down to 612x459: both ratios round 6.54 to 7. 12,000,000 / 49 ≈
     * 244,898 pixels is within the cap of 612*459*2 = 561,816, so 7 is kept.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        //height and width of the original image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            //start from the smaller of the rounded height and width ratios
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);

            inSampleSize = (halfHeight < halfWidth) ? halfHeight : halfWidth;
        }

        float totalPixels = width * height;
        float totalReqPixelsCap = reqWidth * reqHeight * 2;
        // Raises the sample size until the sampled pixel count is at most twice the target pixel
        // count.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Two-pass decode: bounds first, then pixels at the computed sample size. An undecodable file
     * yields null.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }


}
