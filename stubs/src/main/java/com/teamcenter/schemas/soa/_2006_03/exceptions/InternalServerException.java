// Stand-in for the Teamcenter server: replacement of the SOA InternalServerException.
package com.teamcenter.schemas.soa._2006_03.exceptions;

/** The server could not run a call; handed to the connection's ExceptionHandler. */
public class InternalServerException extends Exception {
    public InternalServerException(String message) {
        super(message);
    }
}
