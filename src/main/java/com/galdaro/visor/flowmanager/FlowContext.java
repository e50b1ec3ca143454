/*
 * Holds the reader's navigation state: the selected system, publication type (tpu), publication
 * and dummy ids, the loaded publications, publication types and addon lists, and the
 * PubCtx/IssueCtx records. Selection setters cascade. setIdTpu replaces the publication map,
 * edition and both context records, while setIdPub and setEdition rebuild the PubCtx edition from
 * the publication's default dummy. Most setters reset the output path to "", so getOutputPath
 * recomputes it lazily. Custom writeObject/readObject persist a fixed field list, storing PubCtx
 * and IssueCtx as JSON strings.
 */
package com.galdaro.visor.flowmanager;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;
import com.galdaro.visor.metric.xml.IssueCtx;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.resourcesmanager.ProgressiveDownload;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.resourcesmanager.ResourcesManager;
import com.galdaro.visor.utils.IDUtils;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.ThreadUtils;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.Publication;
import com.galdaro.visor.xml.objects.PublicationType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowContext implements Serializable {
    private static final long serialVersionUID = 8553507335088156182L;

    /**
     * Field initializers run before this body. Setting the output path to "" marks it as not yet
     * computed, and the addon permission map is created here because its field has no initializer.
     */
    public FlowContext() {
        setOutputPath("");
        mPubCtx = new PubCtx();
        mIssueCtx = new IssueCtx();
        mCanDownloadAddonsMap = new HashMap<String, Boolean>();
        mPageId = 0;
    }

    public ConcurrentHashMap<String, Publication> getPublications() {
        return mPublications;
    }

    /**
     * Keyed by the publication's id, so adding a publication with an existing id replaces the
     * earlier entry.
     */
    public void addPublication(Publication pub) {
        mPublications.put(pub.getId(), pub);
    }

    public void addAllPublication(Map<String, Publication> newPubs) {
        mPublications.putAll(newPubs);
    }

    public String getIdPub() {
        return mIdPub;
    }

    public String getIdTpu() {
        return mIdTpu;
    }

    public String getIdDummy() {
        return mIdDummy;
    }

    /**
     * Builds a new list, so sorting never reorders the map. The comparator compares object2 to
     * object1, giving newest first: a publication dated later sorts ahead of one dated earlier.
     */
    public LinkedList<Publication> getPublicationsOrdered() {
        LinkedList<Publication> res = new LinkedList<Publication>(mPublications.values());
        Collections.sort(res, new Comparator<Publication>() {

            @Override
            public int compare(Publication object1, Publication object2) {
                return object2.getDate().compareTo(object1.getDate());
            }
        });
        return res;
    }

    public List<PublicationType> getPublicationTypes() {
        return mPublicationTypes;
    }

    public int getPublicationTypesSize() {
        return mPublicationTypes.size();
    }

    public String getUrlBase() {
        return mUrlTPUBase;
    }

    /**
     * A null value is still stored; the only effect of null is a printed stack trace.
     */
    private void setUrlBase(String value) {
        if (value == null) {
            ThreadUtils.printStackTrace();
        }
        mUrlTPUBase = value;
    }

    /**
     * Precondition: idPub must be a key in mPublications, and that publication must return a
     * default dummy for the current edition, otherwise a NullPointerException follows. The PubCtx
     * publication and edition are replaced and any addon is cleared.
     */
    public void setIdPub(String idPub) {
        mIdPub = idPub;

        Publication pub = mPublications.get(mIdPub);
        mPubCtx.setPub(new PubCtx.Pub(pub.getId(), pub.getStoreproductid(),
                pub.getProductid(), pub.getConsumid(), pub.getNum(), pub.getDate(),
                pub.getName()));
        DummyType dummy = pub.getDummyByDefault(mCurrentEdc);
        mPubCtx.setEdc(new PubCtx.Edc(dummy.getId(), dummy.getName()));
        mPubCtx.setAddon(null);


        setOutputPath("");
    }

    public void setIdTpu(String idTpu) {
        // The comparison uses the tpu id of the manager's current context, which need not be this
        // instance.
        FlowContext fc = VisorApp.getManager().getCurrentContext();
        String oldtpuId = fc.getIdTpu();
        // Re-selecting the same tpu changes nothing, so the loaded publications survive.
        if (!oldtpuId.equals(idTpu)) {
            // Only the first type with a matching id is applied. When none matches, only mIdTpu
            // changes and the rest of the state is kept.
            for (PublicationType tpu : mPublicationTypes) {
                if (tpu.getId().equals(idTpu)) {
                    mIdSys = tpu.getIdsys();
                    setUrlBase(tpu.getUrltpu().toString());
                    // Publications of the previous tpu are dropped.
                    mPublications = new ConcurrentHashMap<String, Publication>();
                    // The saved edition is keyed by idSys and idTpu concatenated. Without one, and
                    // when the tpu lists editions, AppConfig's default or else the first listed
                    // edition is chosen and saved for later selections. With no editions,
                    // mCurrentEdc stays null.
                    mCurrentEdc = SharedPreferencesWrapper.getEditionByDefault(mIdSys + idTpu);
                    if (mCurrentEdc == null) {
                        if (!tpu.getEditions().isEmpty()) {
                            mCurrentEdc = AppConfig.getDefaultEdition();
                            if (mCurrentEdc == null)
                                mCurrentEdc = tpu.getEditions().get(0);
                            SharedPreferencesWrapper.saveEditionByDefault(mIdSys + idTpu, mCurrentEdc);
                        }
                    }

                    setOutputPath("");
                    mNextPub = null;
                    clearAddonsMap();

                    // The fresh PubCtx carries only the tpu, and IssueCtx is reset too, so nothing
                    // from the old tpu leaks through.
                    this.mPubCtx = new PubCtx();

                    mPubCtx.setTpu(new PubCtx.Tpu(this.mIdSys, tpu.getId(), tpu.getName()));
                    this.mIssueCtx = new IssueCtx();
                    break;
                }
            }
            mIdTpu = idTpu;
        }
    }

    public void setPublicationTypes(List<PublicationType> tpu) {
        this.mPublicationTypes = tpu;
    }

    public void setIndexStackPage(int indexVert) {
        this.mIndexStackPage = indexVert;
    }

    /**
     * Searches the addon lists in order and takes the first dummy whose id matches. If none
     * matches, the id is still stored but the PubCtx addon is left as it was. Precondition:
     * mAddons must be non-null.
     */
    public void setIdAddon(String idDummy) {
        mIdDummy = idDummy;

        DummyType dummy = null;
        for (DummyTypeListWrapper list : mAddons) {
            for (DummyType dummyAux : list.getDummyTypes()) {
                if (dummyAux.getId().equals(idDummy)) {
                    dummy = dummyAux;
                    break;
                }
            }
            if (dummy != null)
                break;
        }

        if (dummy != null) {
            mPubCtx.setAddon(new PubCtx.Addon(String.valueOf(dummy.getId()), dummy.getName()));
        }

        // A new addon starts at page stack index 0 and a recomputed output path.
        setIndexStackPage(0);

        setOutputPath("");
    }

    /**
     * Same reset as setIdAddon, but the PubCtx is not touched.
     */
    public void setIdDummy(String idDummy) {
        mIdDummy = idDummy;

        setIndexStackPage(0);

        setOutputPath("");
    }

    /**
     * Permissions keyed by IDUtils.generatedInternalId over sys, tpu, pub and an empty dummy id,
     * the same key getCanDownloadAddon builds.
     */
    private Map<String, Boolean> mCanDownloadAddonsMap;

    public ProgressiveDownload.DownloadStates getStateOfDummy(String idDummy) {
        // The key combines the current sys, tpu and pub with the given dummy id, so the same dummy
        // id under another publication has its own state.
        String key = IDUtils.generatedInternalId(mIdSys, mIdTpu, mIdPub, idDummy);
        return ProgressiveDownload.getInstance().getStateForId(key);
    }

    /**
     * The publication's dummies are scanned completely, so the last match wins. When none matches,
     * the addon lists are searched; the break leaves only the inner loop, so a match in a later
     * list overrides an earlier one. Precondition: mIdDummy must appear in one of them, and the
     * result is the tpu base URL followed by that dummy's download path.
     */
    public String getUrlIssueXml() throws UnsupportedEncodingException {
        String cleanUrl = mUrlTPUBase;
        Publication pub = mPublications.get(mIdPub);
        DummyType dummy = null;
        for (DummyType dum : pub.getDummiesList()) {
            if (mIdDummy.equals(dum.getId())) {
                dummy = dum;
            }
        }
        if (dummy == null) {
            for (DummyTypeListWrapper addonsList : getAddons()) {
                for (DummyType dum : addonsList.getDummyTypes()) {
                    if (dum.getId().equals(mIdDummy)) {
                        dummy = dum;
                        break;
                    }
                }
            }
        }
        return cleanUrl + dummy.getDownload();
    }

    /**
     * Return the relative path where the current state is located
     */
    public String getPathForCurrentState() {
        // Starts from "sys/tpu". With a publication and a dummy selected, it appends the parent
        // folder of the dummy's download path, checking addons when the publication lacks the
        // dummy. With a publication but no dummy, it uses the publication's dummies path.
        String path = mIdSys + "/" + mIdTpu;
        if (mIdPub != null && !mIdPub.isEmpty()) {
            Publication pub = mPublications.get(mIdPub);
            if (mIdDummy != null && !mIdDummy.isEmpty()) {
                DummyType aux = pub.getDummyType(mIdDummy);
                if (aux == null) {
                    for (DummyTypeListWrapper addonsList : getAddons()) {
                        for (DummyType dum : addonsList.getDummyTypes()) {
                            if (dum.getId().equals(mIdDummy)) {
                                aux = dum;
                                break;
                            }
                        }
                    }
                }

                path += "/" + IOUtils.getParentFolderOfPath(aux.getDownload());
            } else {
                path += "/" + IOUtils.getParentFolderOfPath(pub.getDummies());
            }
        }
        return path;
    }

    public String getTpupayloadPath() {
        return mIdSys + "/" + mIdTpu;
    }

    public String getIssuepayloadPath() {
        // For sys "s", tpu "t", pub "p" and dummy "d" this yields "s/t/p_d".
        return getTpupayloadPath() + "/" + mIdPub + "_" + mIdDummy;
    }

    public Publication getCurrentPublication() {
        return mPublications.get(mIdPub);
    }

    public PublicationType getCurrentTPU() {
        // Both idsys and id must match, because tpu ids alone are compared only within a system.
        // The result is null when no type matches.
        PublicationType res = null;
        Iterator<PublicationType> it = this.mPublicationTypes.iterator();
        while (it.hasNext()) {
            PublicationType itRes = it.next();
            if (itRes.getIdsys().compareTo(getIdSys()) == 0 && itRes.getId().equals(mIdTpu)) {
                res = itRes;
                break;
            }
        }
        return res;
    }

    public String getIdSys() {
        return mIdSys;
    }

    private Dict mTranslatedTexts;

    public void setTranslatedText(Dict text) {
        mTranslatedTexts = text;
    }

    /**
     * Translations load on first use. A missing key returns null, and a value that is not a plist
     * String throws ClassCastException at the cast.
     */
    public String getTextForKey(String key) {
        if (mTranslatedTexts == null) {
            setTranslatedText(ResourceResolver.loadTextTranslated());
        }

        PListObject translated = mTranslatedTexts.getConfigMap().get(key);

        if (translated != null)
            return ((com.longevitysoft.android.xml.plist.domain.String) translated).getValue();
        else
            return null;
    }

    public String getUniqueKeyOfCurrentDummy() {
        return IDUtils.generatedInternalId(getIdSys(), getIdTpu(), getIdPub(), mIdDummy);
    }

    /**
     * An empty stored path means recompute: it is built as sys/tpu/download, reduced to its parent
     * folder, and cached. If the publication or dummy is not found, null is returned and nothing
     * is cached. Every successful call appends "/", so the stored path itself has no trailing
     * slash.
     */
    public String getOutputPath() {
        String result = null;
        if (mPathtoOutput.compareTo("") == 0) {
            Publication pub = mPublications.get(mIdPub);
            if (pub == null) {
                return result;
            }
            DummyType dummy = null;
            for (DummyType dum : pub.getDummiesList()) {
                if (mIdDummy.equals(dum.getId())) {
                    dummy = dum;
                }
            }
            // Unlike getUrlIssueXml, a null addon list is tolerated here.
            if (dummy == null && getAddons() != null) {
                for (DummyTypeListWrapper addonsList : getAddons()) {
                    for (DummyType dum : addonsList.getDummyTypes()) {
                        if (dum.getId().equals(mIdDummy)) {
                            dummy = dum;
                            break;
                        }
                    }
                }
            }
            if (dummy == null) {
                return result;
            }
            String issueXmlPath = mIdSys + "/" + mIdTpu + "/" + dummy.getDownload();
            setOutputPath(IOUtils.getParentFolderOfPath(issueXmlPath));
        }
        result = mPathtoOutput + "/";
        return result;
    }

    public String getFullPathOutputFolder() {
        return ResourcesManager.getInstance().getQuioscosLocalPath() + getOutputPath();
    }

    public String getIssueXmlPath() {
        // Relies on the trailing "/" that getOutputPath appends.
        return getOutputPath() + "Issue.xml";
    }

    public void setOutputPath(String outputPath) {
        mPathtoOutput = outputPath;
    }

    public int getPageID() {
        return mPageId;
    }

    public void setPageID(int pageID) {
        mPageId = pageID;
    }

    public void setItemdId(int itemID) {
        mItemId = itemID;
    }

    public int getItemId() {
        return mItemId;
    }

    public void setNextPublications(String next) {
        mNextPub = next;
    }

    public String getNextPublications() {
        return mNextPub;
    }

    public List<DummyTypeListWrapper> getAddons() {
        return mAddons;
    }

    public void setAddons(List<DummyTypeListWrapper> mAddons) {
        this.mAddons = mAddons;
    }

    public void setCanDownloadAddon(boolean can, String key) {
        mCanDownloadAddonsMap.put(key, can);
    }

    /**
     * Precondition: an entry for the current sys/tpu/pub key must exist, otherwise unboxing the
     * missing value throws NullPointerException.
     */
    public boolean getCanDownloadAddon() {
        String key = IDUtils.generatedInternalId(getIdSys(), getIdTpu(),
                getIdPub(), "");
        return mCanDownloadAddonsMap.get(key).booleanValue();
    }

    public void setIdSys(String idSys) {
        mIdSys = idSys;
    }

    /**
     * this() runs first so the maps and contexts exist, then the ids, PubCtx and output path are
     * overwritten. The publication map starts empty.
     */
    public FlowContext(String idSys, String idTpu, String idPub, String idDummy, String jsonPubCtx, String outputPath) {
        this();
        mIdSys = idSys;
        mIdTpu = idTpu;
        mIdPub = idPub;
        mIdDummy = idDummy;
        mPubCtx = PubCtx.fromJSON(jsonPubCtx);
        setOutputPath(outputPath);
    }

    /**
     * defaultWriteObject is not called, so only these values persist. mItemId, mIndexStackPage,
     * mCurrentEdc and mTranslatedTexts come back as 0 or null, and the write order must match
     * readObject exactly.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mAddons);
        oos.writeObject(mCanDownloadAddonsMap);
        oos.writeObject(mIdDummy);
        oos.writeObject(mIdPub);
        oos.writeObject(mIdSys);
        oos.writeObject(mIdTpu);
        oos.writeObject(mNextPub);
        oos.writeInt(mPageId);
        oos.writeObject(mPathtoOutput);

        oos.writeObject(mPublications);
        oos.writeObject(mPublicationTypes);
        oos.writeObject(mUrlTPUBase);
        oos.writeObject(mPubCtx.toJSON().toString());
        oos.writeObject(mIssueCtx.toJSON().toString());
    }

    /**
     * The casts assume the concrete types that were written: the addon and publication type lists
     * must have been LinkedLists, or ClassCastException is thrown. Field initializers do not run
     * during deserialization, so every field is assigned here.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        mAddons = (LinkedList<DummyTypeListWrapper>) ois.readObject();
        mCanDownloadAddonsMap = (Map<String, Boolean>) ois.readObject();
        mIdDummy = (String) ois.readObject();
        mIdPub = (String) ois.readObject();
        mIdSys = (String) ois.readObject();
        mIdTpu = (String) ois.readObject();
        mNextPub = (String) ois.readObject();
        mPageId = ois.readInt();
        mPathtoOutput = (String) ois.readObject();
        mPublications = (ConcurrentHashMap<String, Publication>) ois
                .readObject();
        mPublicationTypes = (LinkedList<PublicationType>) ois.readObject();
        setUrlBase((String) ois.readObject());
        ResourceResolver.loadTextTranslated();
        mPubCtx = PubCtx.fromJSON((String) ois.readObject());
        mIssueCtx = IssueCtx.fromJSON((String) ois.readObject());
    }

    public void setPublications(ConcurrentHashMap<String, Publication> publications) {
        mPublications = publications;
    }

    private List<DummyTypeListWrapper> mAddons;
    private int mItemId;
    /**
     * Ids default to "" rather than null, so equals calls and path concatenation work before
     * anything is selected.
     */
    private String mIdTpu = "";
    private String mIdPub = "";
    private String mIdDummy = "";
    private String mIdSys = "";

    private int mIndexStackPage;

    /**
     * "" means the output path must be recomputed by getOutputPath.
     */
    private String mPathtoOutput;
    private List<PublicationType> mPublicationTypes = new LinkedList<PublicationType>();
    private ConcurrentHashMap<String, Publication> mPublications = new ConcurrentHashMap<String, Publication>();
    private String mUrlTPUBase;
    private int mPageId;
    private PubCtx mPubCtx;
    private IssueCtx mIssueCtx;
    private String mNextPub = null;
    private String mCurrentEdc;


    public PubCtx getPubCtx() {
        return mPubCtx;
    }

    public IssueCtx getIssueCtx() {
        return mIssueCtx;
    }

    public void updateIssueCtx(IssueCtx.Item item, IssueCtx.Page page) {
        mIssueCtx.setItem(item);
        mIssueCtx.setPage(page);
    }

    public String getCurrentEdc() {
        return mCurrentEdc;
    }

    public void setPubCtxFromJSON(String pubCtxJSON) {
        mPubCtx = PubCtx.fromJSON(pubCtxJSON);
    }

    /**
     * Same preconditions as setIdPub: the selected publication must exist and have a default dummy
     * for this edition. The addon is cleared and the output path reset. Unlike setIdTpu, the
     * edition is not saved to preferences.
     */
    public void setEdition(String edition) {
        this.mCurrentEdc = edition;

        final Publication pub = mPublications.get(mIdPub);
        DummyType dummy = pub.getDummyByDefault(mCurrentEdc);
        mPubCtx.setEdc(new PubCtx.Edc(dummy.getId(), dummy.getName()));

        mPubCtx.setAddon(null);
        setOutputPath("");
    }

    /**
     * Never below 1: a tpu with 0 editions counts as 1, and one with 3 counts as 3. getCurrentTPU
     * must not return null.
     */
    public int getEditionsCount() {
        int count = 1;
        if (!getCurrentTPU().getEditions().isEmpty())
            count = getCurrentTPU().getEditions().size();
        return count;
    }

    /**
     * Called by setIdTpu so that permissions granted under the previous tpu no longer apply.
     */
    public void clearAddonsMap() {
        mCanDownloadAddonsMap.clear();
    }

    public int getIndexStackPage() {
        return mIndexStackPage;
    }


}
