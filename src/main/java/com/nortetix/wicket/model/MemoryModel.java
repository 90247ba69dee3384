package com.nortetix.wicket.model;

import org.apache.wicket.model.IModel;

/**
 * Holds an object for the current request only: the reference is transient, so the object need
 * not be Serializable and is gone once the page is stored.
 */
public class MemoryModel<T> implements IModel<T> {

    private transient T object;

    public MemoryModel(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public void detach() {
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
