// Stand-in for the Teamcenter server: replacement of the SOA CanceledOperationException.
package com.teamcenter.soa.exceptions;

/** The client gave up an operation, e.g. it could not supply credentials for a new session. */
public class CanceledOperationException extends Exception {
    public CanceledOperationException(String message) {
        super(message);
    }
}
