// Stand-in for the Teamcenter server: replacement of the SOA ServiceException (a failed service operation).
package com.teamcenter.schemas.soa._2006_03.exceptions;

/** A service operation failed on the server. */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
