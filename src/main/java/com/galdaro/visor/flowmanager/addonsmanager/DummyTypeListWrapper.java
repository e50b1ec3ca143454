/*
 * Pairs a supplement's name with its parsed editions, as AddonsCompacter stores them and returns
 * them in lists.
 */
package com.galdaro.visor.flowmanager.addonsmanager;

import com.galdaro.visor.xml.objects.DummyType;

import java.io.Serializable;
import java.util.List;

/**
 * The editions (dummies) of one supplement, under the supplement's name.
 */
public class DummyTypeListWrapper implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds while the fields stay
     * compatible; serializing succeeds only if the list and its elements are serializable.
     */
    private static final long serialVersionUID = 7412508866150093365L;

    private String name;
    private List<DummyType> dummyTypes;

    /**
     * Keeps the caller's list itself, so later changes to that list show through getDummyTypes.
     */
    public DummyTypeListWrapper(String name, List<DummyType> dummyTypes) {
        this.name = name;
        this.dummyTypes = dummyTypes;
    }

    public String getName() {
        return name;
    }

    public List<DummyType> getDummyTypes() {
        return dummyTypes;
    }

    @Override
    public String toString() {
        return "DummyTypeListWrapper [name=" + name + ", dummyTypes=" + dummyTypes + "]";
    }
}
