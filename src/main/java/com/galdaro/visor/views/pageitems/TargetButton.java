/*
 * Adapts a Button to the PageItem type. The id and the show and hide effect settings are read
 * through to the wrapped button, and no icon name is given. A listener can be attached for
 * confirmed taps.
 */
package com.galdaro.visor.views.pageitems;

import com.galdaro.visor.xml.objects.Button;
import com.galdaro.visor.xml.objects.PageItem;

public class TargetButton extends PageItem {

    private static final long serialVersionUID = 2646765943420760773L;

    private Button mButton;
    private TargetButtonListener mListener;

    public TargetButton(Button button)
    {
        mButton = button;
    }

    @Override
    public Integer getId() {
        return getButton().getId();
    }

    public Button.ShowFxType getShowfx() {
        return mButton.getShowfx();
    }

    public Integer getShowfxtime() {
        return mButton.getShowfxtime();
    }

    public Button.HideFxType getHidefx() {
        return mButton.getHidefx();
    }

    public Integer getHidefxtime() {
        return mButton.getHidefxtime();
    }

    public Button getButton()
    {
        return mButton;
    }

    @Override
    public String getIconName() {
        return null;
    }


    /**
     * Callback for a confirmed tap; this item only stores the listener and returns it through the
     * getter.
     */
    public interface TargetButtonListener
    {
        void onTapConfirmed();
    }

    public void setTargetButtonListener(TargetButtonListener listener)
    {
        mListener = listener;
    }

    public TargetButtonListener getTargetButtonListener()
    {
        return mListener;
    }
}
