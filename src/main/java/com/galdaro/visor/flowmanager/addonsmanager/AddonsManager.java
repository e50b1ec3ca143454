/*
 * Runs background parsing of addon lists at three levels (publication type, publication and
 * dummy), each batch tied to an integer position. Each parse method adds the list size to that
 * position's pending count, then queues one AddonParserTask per addon on a single-thread executor,
 * with this manager as the listener. A successful task stores its dummies in the AddonsCompacter
 * under the key for its level and decrements the count. When the count reaches zero, the app
 * manager's onAddonsCompleted is called for that position. A separate status map records which
 * publication and dummy batches have been started; reset clears the compacter, the status map and
 * the counters.
 */
package com.galdaro.visor.flowmanager.addonsmanager;

import android.util.SparseIntArray;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.xml.objects.Addons;
import com.galdaro.visor.xml.objects.DummyType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddonsManager implements AddonParserTask.AddonParserTaskListener{
    private static String LOG_TAG = AddonsManager.class.getSimpleName();
    private boolean LOG_FLOW = true;
    
    /**
     * Pending tasks per position. SparseIntArray is not thread-safe, so every access synchronizes
     * on this instance: task callbacks and parse calls may run on different threads.
     */
    private SparseIntArray mCounter;
    /**
     * Keys are "idPub_position" for publications and "position_edc_idDummy" for dummies. For
     * example, publication "P7" at position 3 is stored as "P7_3".
     */
    private ConcurrentHashMap<String, Boolean> mStatus;
    private ExecutorService mPoolExecutor;
    private AddonsCompacter mCompacter;

    public AddonsManager() {
        mCounter = new SparseIntArray();
        mStatus = new ConcurrentHashMap<String, Boolean>();
        // A single thread runs the queued tasks one at a time, in the order they were submitted.
        mPoolExecutor = Executors.newSingleThreadExecutor();
        mCompacter = new AddonsCompacter();
    }

    public void parseAddonsOfPublicationType(String idTPU, List<Addons> addons, String urlBase, int position) {
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "¿Inciar descarga suplementos para tpu: "+ idTPU + " ? Si.");
        }
        AddonParserTask pTask = null;
        // The pending count grows by the number of tasks about to be queued, so it is in place
        // before any of them can finish.
        if (addons.size() > 0) addedTasksAt(position, addons.size());
        // An empty list queues nothing and leaves the counter untouched, so it never triggers a
        // completion call.
        for (Addons addon : addons) {
            // At this level the task gets idTPU as both its TPU id and its own id, and "-1" as its
            // publication id. No status entry is recorded.
            pTask = new AddonParserTask(idTPU, "-1", idTPU, position, AddonParserTask.AddonParserLevel.TPU_LEVEL, urlBase, addon, this);
            mPoolExecutor.execute(pTask);
        }
    }
    
    public void parseAddonsOfPublication(String idTPU, String idPub, List<Addons> addons, String urlBase, int position) {
        // The batch is marked as added before any task is queued, so alreadyAdded reports it while
        // it is still being parsed.
        setAddonsOfPublicationDone(position, idPub);
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "¿Inciar descarga suplementos para sup: "+ idPub + " ? Si.");
        }
        AddonParserTask pTask = null;
        if (addons.size() > 0) addedTasksAt(position, addons.size());
        for (Addons addon : addons) {
            pTask = new AddonParserTask(idTPU, "-1", idPub, position, AddonParserTask.AddonParserLevel.PUB_LEVEL, urlBase, addon, this);
            mPoolExecutor.execute(pTask);
        }
    }
    
    public void parseAddonsOfDummy(String idTPU, String idPub, String idDummy, List<Addons> addons, String urlBase, String edc, int position) {
        // The dummy status key includes the edition, so the same dummy in a different edition
        // counts as a separate batch.
        setAddonsOfDummyDone(position, edc, idDummy);
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "¿Inciar descarga suplementos para dummy: "+ idDummy + " ? Si.");
        }
        AddonParserTask pTask = null;
        if (addons.size() > 0) addedTasksAt(position, addons.size());
        for (Addons addon : addons) {
            // Only this level passes a real publication id, which onSuccess joins with the dummy
            // id to build its storage key.
            pTask = new AddonParserTask(idTPU, idPub, idDummy, position, AddonParserTask.AddonParserLevel.DUMMY_LEVEL, urlBase, addon, this);
            mPoolExecutor.execute(pTask);
        }
    }
    
    public List<DummyTypeListWrapper> getAddonsFor(String tpuId, String pubId, String dummyId, String edc) {
        return mCompacter.get(tpuId, pubId, dummyId, edc);
    }
    
    public void setAddonsOfPublicationDone(int position, String idPub) {
        mStatus.put(idPub + "_" + position, true);
    }
    
    public void setAddonsOfDummyDone(int position, String edc, String idDummy) {
        mStatus.put(position + "_" + edc + "_" + idDummy, true);
    }
    
    /**
     * Reseteador general del gestor de suplementos
     */
    public void reset() {
        // Tasks already queued are not cancelled. If one finishes after the reset, taskFinishedAt
        // finds no entry and returns -1, so it cannot trigger completion.
        mCompacter.clear();
        mStatus.clear();
        synchronized (mCounter) {
            mCounter.clear();
        }
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "Reset");
        }
    }

    
    // MANEJO DE CONTADORES

    /**
     * Finaliza una tarea en la posición {@code position}. Retorna el número tareas en la misma posición que quedan.
     * @param position posición a la que pertenece la tarea
     * @return número de tareas que quedan en la posicion
     */
    private int taskFinishedAt(int position) {
        synchronized (mCounter) {
            // A value of -1 means the position has no entry, and that entry is left absent. From 0
            // the value drops to -1, which is then stored.
            int previous = mCounter.get(position, -1);
            if (previous > -1) {
                mCounter.put(position, --previous);
            }
            return previous;
        }
    }
    
    /**
     * Añade {@code numberOfTasks} al total de tareas pendientes de la posicion.
     * @param position posición a la que añadir
     * @param numberOfTasks número de tareas a añadir.
     */
    private void addedTasksAt(int position, int numberOfTasks) {
        synchronized (mCounter) {
            // Counts accumulate. For example, 3 publication-type addons followed by 2 publication
            // addons at position 2 give a count of 5.
            int previous = mCounter.get(position, 0);
            mCounter.put(position, previous + numberOfTasks);
        }
    }
    
    public boolean isParsing(int position) {
        synchronized (mCounter) {
            // A position that is absent (-1) or drained (0) reads as not parsing.
            return mCounter.get(position, -1) > 0;
        }
    }
    
    /**
     * Define si los addons se registraron para la publicación y para el dummy indicado.
     */
    public boolean alreadyAdded(int position, String edc, String idPub, String idDummy) {
        Boolean pubAdded = mStatus.get(idPub + "_" + position);
        if (pubAdded == null) pubAdded = false;
        Boolean dummyAdded = mStatus.get(position + "_" + edc + "_" + idDummy);
        if (dummyAdded == null) dummyAdded = false;
        
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "¿Se añadieron los addos de la posicion "+ position + " y edc "+edc+"?");
            LogUtils.debugLog(LOG_TAG, "Los Addons de la pub " + idPub + ": " + 
                    pubAdded);
            LogUtils.debugLog(LOG_TAG, "Los addons del dummy " + idDummy + ": " + 
                    dummyAdded);
        }
        
        // Both the publication batch and the dummy batch must have been started. A key that was
        // never set counts as false.
        return pubAdded && dummyAdded;
    }
    
    @Override
    public void onSuccess(AddonParserTask t, List<DummyType> dummies) {
        String edicion = t.getAddons().getEdc();
        String name = t.getAddons().getName();

        switch (t.getLevel()) {
            case TPU_LEVEL:

                mCompacter.addAddonsForTPU(t.getId(), edicion, name, dummies);
                break;
            case PUB_LEVEL:
                mCompacter.addAddonsForPub(t.getId(), edicion, name, dummies);
                break;
            default:
                // Dummy-level results are keyed as "pubId_dummyId" and take no edition, unlike the
                // other two levels.
                mCompacter.addAddonsForDummy(t.getPubId() + "_" +t.getId(), name, dummies);
                break;
        }
        
        int count = taskFinishedAt(t.getPosition());
        if (LOG_FLOW) {
            LogUtils.debugLog(LOG_TAG, "Terminado posicion "+t.getPosition()+" Restantes: "+count+" Dummy: "+t.toString());
        }
        // The count reaches zero only on the decrement that empties the position. With 3 tasks the
        // returns are 2, 1 and 0, so only the third task calls the app manager.
        if(count == 0) {
            if (LOG_FLOW) {
                LogUtils.debugLog(LOG_TAG, "Llamando a FlowManager para la posición " + t.getPosition());
            }
            
            VisorApp.getManager().onAddonsCompleted(t.getPosition(), t.getTPUId());
        }
    }
    
    public void moveTo(int position) {
    }
    
    @Override
    public void onError(AddonParserTask t, Throwable exception) {
        // A failed task still decrements the count, so later successes can bring it to zero. This
        // method itself never calls onAddonsCompleted, even when it is the one that reaches zero.
        int count = taskFinishedAt(t.getPosition());
        if (LOG_FLOW) {
            LogUtils.errorLog(LOG_TAG, "Acabado con error la posición "+t.getPosition()+" Restantes: "+count, exception);
        }
    }

}
