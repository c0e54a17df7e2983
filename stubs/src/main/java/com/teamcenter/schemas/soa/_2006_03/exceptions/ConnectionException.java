// Stand-in for the Teamcenter server: replacement of the SOA ConnectionException.
package com.teamcenter.schemas.soa._2006_03.exceptions;

/** The server could not be reached (e.g. the 2-tier tcserver ended with its session). */
public class ConnectionException extends InternalServerException {
    public ConnectionException(String message) {
        super(message);
    }
}
