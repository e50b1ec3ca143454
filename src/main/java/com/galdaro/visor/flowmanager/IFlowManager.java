package com.galdaro.visor.flowmanager;

import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;

import java.util.List;

/**
 * Orchestrates the navigation flow between publication types, publications and dummies.
 */
public interface IFlowManager {
    /**
     * Receives the outcome of the manager's asynchronous operations.
     */
    public interface IFlowManagerCallback {
        public void onSuccess();

        public void onError(Throwable error);

        public void onGlobalPayloadDownloaded();
    }

    /**
     * Makes onSuccess and onGlobalPayloadDownloaded optional no-ops, so subclasses only have to
     * implement onError.
     */
    public abstract class AdapterFlowManagerCallback
            implements IFlowManagerCallback {

        public void onSuccess() {
        }

        public abstract void onError(Throwable error);

        public void onGlobalPayloadDownloaded() {

        }
    }

    /**
     * Call this method to initialize the manager
     *
     * @param callback
     */
    public void init(AdapterFlowManagerCallback callback);

    /**
     * Rebuilds the navigation state from stored ids, a serialized PubCtx JSON string and an output
     * path.
     */
    public void createContextFrom(String idSys, String idTpu, String idPub,
                                  String idDummy, String pubCtxJSON, String outputPath);

    /**
     * Loads the publications of the given publication type and reports the outcome through the
     * callback.
     */
    public void getPublicationsForTPU(String idTPU,
                                      AdapterFlowManagerCallback callback);

    /**
     * Set the id of the publication selected.
     *
     * @param idPub
     */
    public void setPublicationSelected(String idPub);

    /**
     * Set the id of the dummy selected.
     *
     * @param idDummy
     */
    public void setIdDummySelected(String idDummy);

    public void setIdAddonSelected(String idDummy);

    public void downloadAddonsForCurrentTPU(Publication pub, DummyType dummy, String edicion, int squarePos);

    public void downloadAddonAllowed(boolean can, String key);

    /**
     * Reports whether addons may be downloaded for the current publication.
     */
    public boolean canDownloadAddon();

    public List<Publication> getPublicationsForLastTPU();

    /**
     * Loads the next page of publications for the last publication type and reports the outcome
     * through the callback.
     */
    public void getNextPublicationsForLastTPU(
            AdapterFlowManagerCallback callback);

    public String getCurrentIssue();

    /**
     * Retrieves the issue items of the given dummy.
     *
     * @param idDummy
     * @param forceUpdate
     */
    public void getIssueItemsForDummy(String idDummy,
                                      boolean isAddon, boolean forceUpdate,
                                      AdapterFlowManagerCallback callback);

    /**
     * Return the availables addons for the current loaded publication
     */
    public List<DummyTypeListWrapper> getCurrentAddons(int squarePos);

    /**
     * Get the state (downloaded, is not downloaded, downloading...) of a dummy
     */
    public ProgressiveDownload.DownloadStates getStateOfDummy(String idDummy);

    public List<PublicationType> getPublicationTypes();

    public boolean isMultiKiosk();

    public void resetAddonsManager();

    /**
     * Remove the last added context
     */
    void popContext();
}
