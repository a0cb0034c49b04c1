/*
 * Presents several vectors, each stored under an int key, as one list. set stores a vector under a
 * key and replaces null with a shared empty vector. size and get walk the keys in the ascending
 * order SparseArray keeps them in. clear empties every slot but keeps the keys.
 */
package com.dalromex.easicall.messages;

import android.util.SparseArray;

import java.util.Vector;

public class VectorMerger<T> {

    private final Vector<T> EMPTY_VECTOR = new Vector<T>(0);

    private final SparseArray<Vector<T>> mVectors;

    public VectorMerger() {
        mVectors = new SparseArray<Vector<T>>(20);
    }
    
    public void set(int index, Vector<T> vector) {
        if (vector == null) {
            vector = EMPTY_VECTOR;
        }
        
        mVectors.put(index, vector);
    }
    
    public int size() {
        int size = 0;

        for (int i=0; i<mVectors.size(); i++) {
            int key = mVectors.keyAt(i);
            size += mVectors.get(key).size();
        }

        return size;
    }

    /**
     * Subtracts each vector's size in key order; with sizes 3 and 2, index 4 maps to the second
     * vector's index 1, and any index past the total throws.
     */
    public T get(int index) {
        Vector<T> vector;
        int key;
        int relativeIndex;
        int indexShift = 0;

        for (int i=0; i<mVectors.size(); i++) {
            key = mVectors.keyAt(i);
            vector = mVectors.get(key);
            
            if (index < indexShift + vector.size()) {
                relativeIndex = index - indexShift;
                return vector.get(relativeIndex);
            }
            
            indexShift += vector.size();
        }

        throw new ArrayIndexOutOfBoundsException();
    }
    
    public void clear() {
        for (int i=0; i<mVectors.size(); i++) {
            int key = mVectors.keyAt(i);
            mVectors.put(key, EMPTY_VECTOR);
        }
    }
    
}
