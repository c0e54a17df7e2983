// Stand-in for the Teamcenter server: replacement of the SOA client interface ExceptionHandler.
package com.teamcenter.soa.client;

import com.teamcenter.schemas.soa._2006_03.exceptions.InternalServerException;
import com.teamcenter.soa.exceptions.CanceledOperationException;

/**
 * Receives the failures of a call that has no checked exception. Returning from
 * handleException(InternalServerException) means "retry the call"; throwing ends it.
 */
public interface ExceptionHandler {
    void handleException(InternalServerException ise);

    void handleException(CanceledOperationException coe);
}
