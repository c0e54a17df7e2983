// Stand-in for the Teamcenter server: replacement of the SOA InvalidUserException (no valid session).
package com.teamcenter.schemas.soa._2006_03.exceptions;

/** The call reached the server without a valid session. */
public class InvalidUserException extends ServiceException {
    public InvalidUserException(String message) {
        super(message);
    }
}
