/*
 * Encrypts and decrypts strings through a key manager client registered under a fixed Dispatcher
 * component name, falling back to the inherited DebugUtil routines when no client could be
 * created. The constructor decides once which path applies by leaving the client null on a
 * configuration warning. Decrypt also uses the fallback for input the client does not recognise as
 * its own package. The command-line entry point reuses DebugUtil.main but points it at this
 * subclass.
 */
package com.teamcenter.ets.util;

import com.teamcenter.keymanager.KeyManagerErrorCodes;
import com.teamcenter.keymanager.KeyManagerException;
import com.teamcenter.keymanager.client.KeyManagerClient;
import com.teamcenter.translationservice.util.DebugUtil;
import com.teamcenter.tstk.util.log.IProcessLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

public class TcDebugUtil extends DebugUtil
{
    private static final String DISPATCHER_CMP = "Teamcenter.Dispatcher";
    /**
     * Stays null when the key manager reported only a configuration warning, which sends encrypt
     * and decrypt to the inherited routines.
     */
    private KeyManagerClient m_KeyMgrClnt = null;
    
    public TcDebugUtil(String scHome, IProcessLogger zTSLogger)
            throws Exception
    {
    	super(scHome, zTSLogger);
		try
    	{
    	    m_KeyMgrClnt = new KeyManagerClient();
    	}
    	catch(KeyManagerException e)
    	{
    	    // Only a configuration warning is tolerated; any other error code is logged as fatal
    	    // and rethrown, so construction fails.
    	    if(e.getErrorCode()!=KeyManagerErrorCodes.CONFIGURATION_WARN)
    	    {
    	        m_zTSLogger.fatal(e.getMessage());
    	        throw e;
    	    }
    	    m_zTSLogger.warn(e.getMessage());
    	}
    }

    @Override
    public String encrypt(String clearText) throws Exception 
    {
        m_zTSLogger.trace("TcDebugUtil::encrypt", 0);        
        String encryptedStr = "";
        if(m_KeyMgrClnt != null)
        {
            byte[] clearTextBytes = clearText.getBytes(StandardCharsets.UTF_8);
            try
            {
                // The clear text is encrypted as UTF-8 bytes under the Dispatcher component name;
                // a failure is logged and rethrown rather than retried with the inherited routine.
                encryptedStr = m_KeyMgrClnt.encrypt(DISPATCHER_CMP, clearTextBytes);
            }
            catch (Exception ex)
            {
                m_zTSLogger.error(ex.getMessage()); 
                throw ex;
            }
        }
        else
        {
            encryptedStr = super.encrypt(clearText); 
        }
            
        return encryptedStr;
    }
    
    
    @Override
    public String decrypt(String cipherText) throws Exception 
    {
        m_zTSLogger.trace("TcDebugUtil::decrypt", 0);        
        String decryptedStr = "";
        boolean isKeyMgrPkg = false;


        if(m_KeyMgrClnt != null)
        {
            // Text the client does not recognise as its own package goes to the inherited decrypt
            // even when a client exists.
            isKeyMgrPkg = m_KeyMgrClnt.isKeyManagerPackage(cipherText);
            if(isKeyMgrPkg)
            {
                byte[] decryptedBytes = null;
                try
                {
                    decryptedBytes = m_KeyMgrClnt.decrypt(cipherText);
                }
                catch (Exception ex)
                {
                    m_zTSLogger.error(ex.getMessage()); 
                    throw ex;
                }
                // A null or empty result leaves the empty string, and the inherited decrypt is not
                // tried because isKeyMgrPkg is already true.
                if ((decryptedBytes != null) && (decryptedBytes.length > 0))
                {
                    decryptedStr = new String (decryptedBytes, StandardCharsets.UTF_8);
                }
            }          
        }
        if(!isKeyMgrPkg)
        {
            decryptedStr = super.decrypt(cipherText);         
        }
        
        return decryptedStr;
    }

    public static void main(String[] args)
    {
        ArrayList<String> myList = new ArrayList<>();
        Collections.addAll(myList, args);
        // Appending "-class" and this class name after the caller's arguments makes DebugUtil.main
        // run with this subclass.
        myList.add("-class");
        myList.add(TcDebugUtil.class.getName());
        DebugUtil.main(myList.toArray(new String[myList.size()]));

    }

}
