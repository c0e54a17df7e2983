// Stand-in for the Teamcenter server: replacement of the SOA NotLoadedException.
package com.teamcenter.soa.exceptions;

/** A property was read before a service call loaded it into the client. */
public class NotLoadedException extends Exception {
    public NotLoadedException(String message) {
        super(message);
    }
}
