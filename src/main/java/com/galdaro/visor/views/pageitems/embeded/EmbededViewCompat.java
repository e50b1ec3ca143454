/*
 * Chooses the view for an embedded image by reading only the file's bounds. An image taller or
 * wider than the stored maximum bitmap size gets the WebView-based EmbededAsHtmlView; any other
 * gets the bitmap-based EmbededView. Both are built on the pager activity instance, and the passed
 * context only supplies preferences.
 */
package com.galdaro.visor.views.pageitems.embeded;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.galdaro.visor.activities.IPVDualPagerActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.pdfrender.IndexPath;
import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Embeded;

public class EmbededViewCompat {

    public static PageItemView newInstance(Context context, Embeded embeded, ViewPagerPage.ParentInfo parentInfo, IndexPath indexPath) {

        PageItemView pageItemView;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(VisorApp.getContext().getFullPathOutputFolder() + embeded.getSrc(), option);

        int height = option.outHeight;
        int width = option.outWidth;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The limit defaults to 2048 when no value is stored. A 3000×1000 image goes to HTML,
        // while 2048×2048 stays a bitmap because the test is strictly greater; a decode error
        // leaves -1, which also picks the bitmap view.
        int bitMapSize = sharedPreferences.getInt("KEY_MAX_BITMAP_SIZE", 2048);

        if ((height > bitMapSize) || (width > bitMapSize)) {
            pageItemView = new EmbededAsHtmlView(IPVDualPagerActivity.getInstance(), embeded, parentInfo);
        } else {
            pageItemView = new EmbededView(IPVDualPagerActivity.getInstance(), embeded, parentInfo, indexPath);
        }

        return pageItemView;
    }

}
