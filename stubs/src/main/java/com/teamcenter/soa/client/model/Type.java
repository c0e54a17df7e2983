// Stand-in for the Teamcenter server: replacement of the SOA client's Type (the type of a ModelObject).
package com.teamcenter.soa.client.model;

/** A Teamcenter type, known by its name. */
public class Type {
    private final String name;

    Type(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
