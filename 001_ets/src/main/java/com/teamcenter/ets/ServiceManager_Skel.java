/*
 * Receives remote calls for a ServiceManager and routes each one to the matching server method.
 * dispatch first resolves the operation number: from a per-method hash when the caller sends a
 * negative opnum, or otherwise by checking the whole-interface hash. It then reads any argument
 * from the call's input stream, releases that stream, invokes the server and opens the result
 * stream for the reply. Stream read failures become UnmarshalException and reply write failures
 * become MarshalException, while exceptions thrown by the server methods pass through unchanged.
 */
package com.teamcenter.ets;

import com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * RMI skeleton dispatching remote calls to {@link ServiceManager}.
 */
public final class ServiceManager_Skel
    implements Skeleton
{
    /**
     * Operation descriptors indexed by opnum; the order must match the case numbers in dispatch
     * and the hash mapping, for example index 3 is pause(boolean).
     */
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("void extract(java.lang.String)"),
        new java.rmi.server.Operation("com.teamcenter.ets.util.jmx.impl.DispatcherClientInfo getDispatcherClientInfo()"),
        new java.rmi.server.Operation("void load(java.lang.String)"),
        new java.rmi.server.Operation("void pause(boolean)"),
        new java.rmi.server.Operation("void stopAndExit()")
    };
    
    /**
     * Compared with the caller's hash only when a nonnegative opnum is given; any other value
     * raises SkeletonMismatchException before the server is touched.
     */
    private static final long interfaceHash = -1445779221466624422L;
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
    throws Exception
    {
        // A negative opnum means the caller names the method by its hash alone, so each known hash
        // maps to its index in operations; an unknown hash is rejected before any argument is
        // read.
        if (opnum < 0) {
            if (hash == 4967399937323345155L) {
                opnum = 0;
            } else if (hash == -5623128496621136777L) {
                opnum = 1;
            } else if (hash == -7438550898878643050L) {
                opnum = 2;
            } else if (hash == 7193914996854956920L) {
                opnum = 3;
            } else if (hash == -6144701387056245168L) {
                opnum = 4;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            if (hash != interfaceHash)
                throw new SkeletonMismatchException("interface hash mismatch");
        }
        
        // The cast throws ClassCastException if obj is not a ServiceManager.
        ServiceManager server = (ServiceManager) obj;
        switch (opnum) {
        case 0:
        {
            String $param_String_1;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                // Released in finally so the input stream is freed even when reading the argument
                // fails, and always before the server method runs.
                call.releaseInputStream();
            }
            server.extract($param_String_1);
            try {
                // Opening the result stream with true marks a normal return; for void methods
                // nothing is written, but the stream must still be opened so the caller gets a
                // reply.
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 1:
        {
            // There are no arguments to read, so the input stream is released at once.
            call.releaseInputStream();
            DispatcherClientInfo $result = server.getDispatcherClientInfo();
            try {
                ObjectOutput out = call.getResultStream(true);
                // If the result cannot be written to the stream, the IOException is reported to
                // the caller as MarshalException.
                out.writeObject($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 2:
        {
            String $param_String_1;
            try {
                ObjectInput in = call.getInputStream();
                $param_String_1 = (String) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            server.load($param_String_1);
            try {
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 3:
        {
            boolean $param_boolean_1;
            try {
                ObjectInput in = call.getInputStream();
                // The boolean is read as a primitive, so no ClassNotFoundException can arise here,
                // unlike the String cases.
                $param_boolean_1 = in.readBoolean();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            server.pause($param_boolean_1);
            try {
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 4:
        {
            call.releaseInputStream();
            server.stopAndExit();
            try {
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        // Reached for a nonnegative opnum outside 0 to 4 whose interface hash matched.
        default:
            throw new UnmarshalException("invalid method number");
        }
    }
    
    public java.rmi.server.Operation[] getOperations()
    {
        // Returns a copy so callers cannot reorder or replace entries in the shared array that
        // dispatch relies on.
        return operations.clone();
    }
    
}
