package com.fentevan.electronic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;

/** Shows a stored image (a file path or Base64 JPEG text) or the placeholder. */
public class ImageLoaderUtil {

    public static void loadImage(ImageView imageView, String source, int placeholderRes) {
        if (imageView == null) {
            return;
        }
        Bitmap bitmap = null;
        if (source != null && !source.trim().isEmpty()) {
            try {
                if (new File(source).isFile()) {
                    bitmap = BitmapFactory.decodeFile(source);
                } else {
                    byte[] bytes = Base64.decode(source, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (IllegalArgumentException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(placeholderRes);
        }
    }
}
