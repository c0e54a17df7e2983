// Stand-in for the Teamcenter server: replacement of the SOA InvalidCredentialsException (login refused).
package com.teamcenter.schemas.soa._2006_03.exceptions;

/** The user id, password or SSO session key was not accepted. */
public class InvalidCredentialsException extends ServiceException {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
