package com.galdaro.visor.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vista auxiliar que guarda en las preferencias la altura máxima de bitmap que soporta el canvas del terminal.
 */
public class DummyCalculateCanvasView extends View
{
	public static final String KEY_MAX_BITMAP_SIZE = "KEY_MAX_BITMAP_SIZE";

	private final Context mContext;

	public DummyCalculateCanvasView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The value is stored on every draw and overwrites the previous one. apply() writes
		// asynchronously, so drawing does not wait for the disk.
		int maxSizeTest = canvas.getMaximumBitmapHeight();
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putInt(KEY_MAX_BITMAP_SIZE, maxSizeTest);
		prefsEditor.apply();
	}
}
