// Stand-in for the Teamcenter server: replacement of the SOA client's ModelObject (an object of the store).
package com.teamcenter.soa.client.model;

import com.google.gson.JsonObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/**
 * A Teamcenter object. One instance per uid; equal by uid. Its properties can be read once a
 * service call returned it (getProperties, loadObjects, refreshObjects, a query or a create);
 * before that every accessor throws NotLoadedException. Values are read from the store as it is.
 */
public class ModelObject {
    Store store;
    String uid;
    volatile JsonObject entry;
    private volatile boolean loaded;

    public String getUid() {
        return uid;
    }

    public Type getTypeObject() {
        return new Type(store.typeName(this));
    }

    /**
     * @param name property name
     * @return the property
     * @throws NotLoadedException when no service call has loaded this object's properties yet
     */
    public Property getPropertyObject(String name) throws NotLoadedException {
        if (!loaded) {
            throw new NotLoadedException("Property " + name + " of " + this + " is not loaded.");
        }
        return store.property(this, name);
    }

    /** Marks the properties as loaded into the client (called by the stand-in's services). */
    public void setLoaded() {
        loaded = true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelObject && uid.equals(((ModelObject) o).uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return store.typeName(this) + "(" + uid + ")";
    }
}
