// Stand-in for the Teamcenter server: replacement of the SOA client's ServiceData (objects and partial errors of a call).
package com.teamcenter.soa.client.model;

import java.util.ArrayList;
import java.util.List;

/** What a service call returns besides its own output: plain objects and partial errors. */
public class ServiceData {
    /**
     * This stub keeps only plain objects and partial errors; the client's ServiceData also reports
     * created, updated and deleted objects.
     */
    private final List<ModelObject> plain = new ArrayList<>();
    private final List<ErrorStack> errors = new ArrayList<>();

    public int sizeOfPlainObjects() {
        return plain.size();
    }

    public ModelObject getPlainObject(int i) {
        return plain.get(i);
    }

    public int sizeOfPartialErrors() {
        return errors.size();
    }

    public ErrorStack getPartialError(int i) {
        return errors.get(i);
    }

    /** Adds a plain object (used by the stand-in's services). */
    public void addPlainObject(ModelObject mo) {
        plain.add(mo);
    }

    /** Adds a partial error (used by the stand-in's services). */
    public void addPartialError(int code, String message) {
        errors.add(new ErrorStack(code, message));
    }
}
