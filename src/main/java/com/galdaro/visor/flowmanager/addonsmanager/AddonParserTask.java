/*
 * Fetches one supplement's dummies XML from the URL formed by urlBase plus the Addons dummies
 * path, parses it with the SAX parser, closes the stream and reports to the listener. The task
 * also carries its TPU, publication and dummy ids, position and level unchanged, so the listener,
 * given the task itself, can tell which supplement finished. Both callbacks run on whatever thread
 * executes run.
 */
package com.galdaro.visor.flowmanager.addonsmanager;

import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.xml.objects.Addons;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.parser.dummies.PublicationDummiesParserSax2;

import java.io.InputStream;
import java.util.List;

/**
 * Downloads and parses the dummies XML of one supplement (urlBase + addon dummies) and reports
 * the result to the listener.
 */
public class AddonParserTask implements Runnable {

    /**
     * Tells which owner the id field names: a TPU, a publication or a dummy.
     */
    public enum AddonParserLevel {
        TPU_LEVEL, PUB_LEVEL, DUMMY_LEVEL
    }

    public interface AddonParserTaskListener {
        void onSuccess(AddonParserTask t, List<DummyType> dummies);

        void onError(AddonParserTask t, Throwable e);
    }

    private final String mTPUId;
    private final String mPubId;
    private final String mId;
    private final int mPosition;
    private final AddonParserLevel mLevel;
    private final String mUrlBase;
    private final Addons mAddons;
    private final AddonParserTaskListener mListener;

    /**
     * @param id the TPU, publication or dummy id the supplement belongs to, depending on level
     * @param pubId the publication of a dummy supplement, "-1" on the other levels
     */
    public AddonParserTask(String idTPU, String pubId, String id, int position, AddonParserLevel level,
            String urlBase, Addons addon, AddonParserTaskListener listener) {
        mTPUId = idTPU;
        mPubId = pubId;
        mId = id;
        mPosition = position;
        mLevel = level;
        mUrlBase = urlBase;
        mAddons = addon;
        mListener = listener;
    }

    @Override
    public void run() {
        List<DummyType> dummies;
        // Starts as null so the finally block can run even when the fetch throws before assigning
        // it.
        InputStream is = null;
        try {
            is = ResourcesManager.getInstance().getResourceFromURL(mUrlBase + mAddons.getDummies());
            dummies = new PublicationDummiesParserSax2(is).parse();
        } catch (Throwable e) {
            mListener.onError(this, e);
            return;
        } finally {
            IOUtils.silentClose(is);
        }
        // Called after the finally block, so the stream is already closed, and an exception from
        // onSuccess is not turned into onError.
        mListener.onSuccess(this, dummies);
    }

    public String getTPUId() {
        return mTPUId;
    }

    public String getPubId() {
        return mPubId;
    }

    public String getId() {
        return mId;
    }

    public int getPosition() {
        return mPosition;
    }

    public AddonParserLevel getLevel() {
        return mLevel;
    }

    public Addons getAddons() {
        return mAddons;
    }

    @Override
    public String toString() {
        // Leaves out the URL base and the listener.
        return "AddonParserTask [level=" + mLevel + ", tpu=" + mTPUId + ", pub=" + mPubId + ", id=" + mId
                + ", position=" + mPosition + ", addons=" + mAddons + "]";
    }
}
