package com.galdaro.visor.flowmanager.addonsmanager;

import com.galdaro.visor.xml.objects.DummyType;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the parsed supplements of each TPU, publication and dummy. Parsing the same supplement
 * again replaces its list. Tasks add from the executor thread and the UI reads, so every access
 * is synchronized.
 */
public class AddonsCompacter {

    private final Map<String, Entry> mTPUAddons = new LinkedHashMap<String, Entry>();
    private final Map<String, Entry> mPubAddons = new LinkedHashMap<String, Entry>();
    private final Map<String, Entry> mDummyAddons = new LinkedHashMap<String, Entry>();

    private static class Entry {
        final String id;
        final String edc;
        final DummyTypeListWrapper addons;

        Entry(String id, String edc, DummyTypeListWrapper addons) {
            this.id = id;
            this.edc = edc;
            this.addons = addons;
        }

        /** A null or "*" edc applies to every edition. */
        boolean appliesTo(String id, String edc) {
            return this.id.equals(id) && (this.edc == null || this.edc.equals("*") || this.edc.equals(edc));
        }
    }

    public synchronized void addAddonsForTPU(String tpuId, String edc, String name, List<DummyType> dummies) {
        put(mTPUAddons, tpuId, edc, name, dummies);
    }

    public synchronized void addAddonsForPub(String pubId, String edc, String name, List<DummyType> dummies) {
        put(mPubAddons, pubId, edc, name, dummies);
    }

    /** pubIdDummyId is "pubId_dummyId"; dummy supplements apply to their dummy whatever the edition. */
    public synchronized void addAddonsForDummy(String pubIdDummyId, String name, List<DummyType> dummies) {
        put(mDummyAddons, pubIdDummyId, null, name, dummies);
    }

    /**
     * The supplements of the TPU, then those of the publication, then those of the dummy, that
     * apply to the edition edc. A LinkedList, as FlowContext stores it.
     */
    public synchronized List<DummyTypeListWrapper> get(String tpuId, String pubId, String dummyId, String edc) {
        LinkedList<DummyTypeListWrapper> result = new LinkedList<DummyTypeListWrapper>();
        collect(mTPUAddons, tpuId, edc, result);
        collect(mPubAddons, pubId, edc, result);
        collect(mDummyAddons, pubId + "_" + dummyId, edc, result);
        return result;
    }

    public synchronized void clear() {
        mTPUAddons.clear();
        mPubAddons.clear();
        mDummyAddons.clear();
    }

    private static void put(Map<String, Entry> map, String id, String edc, String name, List<DummyType> dummies) {
        map.put(id + "|" + edc + "|" + name, new Entry(id, edc, new DummyTypeListWrapper(name, dummies)));
    }

    private static void collect(Map<String, Entry> map, String id, String edc, List<DummyTypeListWrapper> result) {
        for (Entry entry : map.values()) {
            if (entry.appliesTo(id, edc)) {
                result.add(entry.addons);
            }
        }
    }
}
