package com.lannolor.deathrace;

import com.lannolor.agave.utils.Vector;

/** Pool of reusable objects. */
public class ObjectPool {

    private final Vector _pool;
    private int _index;
    private int _counter;

    /**
     * Capacity is fixed; add() must be called to fill it before next() is used.
     */
    public ObjectPool(int counter) {
        _counter = counter;
        _pool = new Vector(counter);
        reset();
    }

    public void reset() {
        // -1 so the first next() returns element 0.
        _index = -1;
    }

    /** Returns size of the pool. */
    public int size() {
        return _counter;
    }

    /** Adds an object to pool. */
    public void add(Object object) {
        _pool.addElement(object);
    }

    /** Selects the next object and returns it. */
    public Object next() {
        _index++;
        // Objects are handed out in order until reset(); asking for more than the capacity throws.
        if (_index >= _counter) throw new IllegalStateException("Not enough objects in object pool");
        return _pool.elementAt(_index);
    }
}
