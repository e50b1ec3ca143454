package es.galdaro.pmandroidutils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class DrawableUtils {


    /**
     * Builds a selector with given resources and a context
     *
     * @param context     the context used to retrieve given resources
     * @param normalResID the normal resource id
     * @param pressedResId the pressed resource id
     * @param focusedResId the focused resource id
     *
     * @return a new StateListDrawable
     */
    public static StateListDrawable buildSelectorWithResources(Context context, int normalResID, int pressedResId, int focusedResId) {

        // StateListDrawable uses the first state that matches, so pressed wins over focused, and
        // the empty state set must stay last because it matches every view.
        StateListDrawable states = new StateListDrawable();


        states.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(pressedResId));
        states.addState(new int[]{android.R.attr.state_focused}, context.getResources().getDrawable(focusedResId));
        states.addState(new int[]{}, context.getResources().getDrawable(normalResID));

        return states;
    }

    /**
     * Builds a selector with given color strings
     *
     * @param normalColor  the normal color that the drawable will show
     * @param pressedColor the pressed color that the drawable will show
     * @param focusedColor the focused color that the drawable will show
     *
     * @return a new StateListDrawable
     */
    public static StateListDrawable buildSelectorWithColorStrings(String normalColor, String pressedColor, String focusedColor) {

        StateListDrawable states = new StateListDrawable();


        // Color.parseColor throws IllegalArgumentException on an unrecognised string, so every
        // argument must be a valid colour such as "#FF0000".
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(pressedColor)));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.parseColor(focusedColor)));
        // WILD_CARD matches any state; it acts as the fallback only because it is added last.
        states.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(normalColor)));

        return states;
    }

    /**
     * Builds a ColorStateList from given resources and a context
     *
     * @param context     the context used to retrieve given resources
     * @param normalColorResId the normal color resource id that will be shown
     * @param pressedColorResId the pressed color resource id that will be shown
     *
     * NOTE: the focused view will use the same as the pressed view.
     *
     * @return a new ColorStateList
     */
    public static ColorStateList buildColorStateListFromResources(Context context, int normalColorResId, int pressedColorResId) {
        // The specs are matched in order, and the wild card must stay last. Focused reuses the
        // pressed colour, which is why pressedColorResId is read twice.
        int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, StateSet.WILD_CARD};
        int[] colors = {context.getResources().getColor(pressedColorResId), context.getResources().getColor(pressedColorResId), context.getResources().getColor(normalColorResId)};
        return new ColorStateList(states, colors);
    }

    /**
     * Builds a ColorStateList from given color strings
     *
     * @param normalColor     the normal color that will be shown
     * @param pressedColor the pressed color that will be shown
     *
     * NOTE: the focused view will use the same as the pressed view.
     *
     * @return a new ColorStateList
     */
    public static ColorStateList buildColorStateListFromStrings(String normalColor, String pressedColor) {
        // This uses the same order and fallback as the resource version. Every string must parse,
        // or Color.parseColor throws.
        int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, StateSet.WILD_CARD};
        int[] colors = {Color.parseColor(pressedColor), Color.parseColor(pressedColor), Color.parseColor(normalColor)};
        return new ColorStateList(states, colors);
    }
}
