package com.teamcenter.ets.translator.ugs.tcmfg_update_productviews;

import com.teamcenter.ets.request.TranslationRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class DatabaseOperation extends com.teamcenter.ets.load.DatabaseOperation 
{
		
    /**
     * @see com.teamcenter.ets.load.DatabaseOperation#query()
     */
    public void query() throws Exception
    {
    }
    
    
    /**
     * Reads the out file and log file tickets from the results file and
     * stores them in the translation args.
     * 
     * @see com.teamcenter.ets.load.DatabaseOperation#load()
     */
    public void load() throws Exception
    {
        File file = new File(m_scResultDir + File.separator + "results.txt" );
        if( file.canRead() )
        {
            BufferedReader in = null ;

            /* read out file and log file tickets */
            try
            {
                in  = new BufferedReader( new FileReader( file ) );

                /* read original files tickets */
                String outticket = in.readLine();
                String logticket = in.readLine();
                
                m_zTaskLogger.debug("Original out file ticket = "+outticket);
                m_zTaskLogger.debug("Original log file ticket = "+logticket);
               
                Map<String,String> tickets = new HashMap<String,String>(2);
                tickets.put("outticket",outticket);
                tickets.put("logticket",logticket);

                /* update the translation args with the tickets */
                TranslationRequest.updateTranslationArgs( this.request, tickets );
                
            }
            catch( Exception eXept )
            {
                throw eXept;
            }
            finally 
            {
                if( in != null ){
                    in.close();
                }
            }
        }
    } 
}
