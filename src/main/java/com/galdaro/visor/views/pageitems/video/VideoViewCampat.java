/*
 * Factory that cannot be instantiated; its one method always builds a VideoView from the given
 * context, video and parent info and returns it typed as a generic PageItemView.
 */
package com.galdaro.visor.views.pageitems.video;

import android.content.Context;

import com.galdaro.visor.views.PageItemView;
import com.galdaro.visor.views.ViewPagerPage;
import com.galdaro.visor.xml.objects.Video;

public final class VideoViewCampat {

    private VideoViewCampat() {
    }

    public static PageItemView<?> newInstance(Context context, Video video, ViewPagerPage.ParentInfo parentInfo) {
        return new VideoView(context, video, parentInfo);
    }
}
