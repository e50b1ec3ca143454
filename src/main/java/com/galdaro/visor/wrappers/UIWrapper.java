package com.galdaro.visor.wrappers;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.ViewCompat;

/** Sets images resolved by level (see ResourceResolver) on views. */
public class UIWrapper {

    /** A nine-patch name (".9.png") gives a stretchable background. */
    public static void setBackground(View view, String imageName, ResourceResolver.Level level) {
        ViewCompat.setBackground(view, ResourceResolver.getDrawableByLevel(view.getContext(), imageName, level));
    }

    public static void setImageBitmap(ImageView imageView, String imageName, ResourceResolver.Level level) {
        ResourceResolver.setImageBitmapByLevel(imageView, imageName, level);
    }

    /** The image repeats in both directions to fill the view. */
    public static void setRepeatedBackgroundByLevel(View view, String imageName, ResourceResolver.Level level) {
        BitmapDrawable background = new BitmapDrawable(view.getResources(),
                ResourceResolver.getImageByLevel(view.getContext(), imageName, level));
        background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        ViewCompat.setBackground(view, background);
    }
}
