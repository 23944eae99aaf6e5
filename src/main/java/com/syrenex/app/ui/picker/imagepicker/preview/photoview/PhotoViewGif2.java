package com.syrenex.app.ui.picker.imagepicker.preview.photoview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * A preview page's picture, fitted into the view. loadGif plays an animated GIF from a file.
 */
public class PhotoViewGif2 extends ImageView {

    public PhotoViewGif2(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public PhotoViewGif2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Shows the GIF at path and starts it. Before Android P there is no animated decoder, so the
     * first frame is shown still; an unreadable file leaves the view empty.
     */
    public void loadGif(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
                setImageDrawable(drawable);
                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
