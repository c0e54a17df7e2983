/*
 * Reads file tickets that the translator leaves in .txt files in the result directory and stores
 * them in the request's translation arguments, split into pieces of up to 128 characters. validate
 * always passes and query does nothing, so load does all the work. Each .txt file is read in turn:
 * its first line is the JT ticket and its second line is the log ticket. Each file's pieces are
 * passed to updateTranslationArgs separately.
 */
package com.teamcenter.ets.translator.ugs.tctojt;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseOperation extends DefaultDatabaseOperation
{
	public  boolean validate() throws Exception
	{       
		// Always accepts the result, with no checks.
		return true;
	}

	/* the task names no objects (TaskPrep passes none): nothing to query */
	public void query() throws Exception
	{
	}
	
	/**
	 * Works from every .txt file in m_scResultDir rather than from the two parameters.
	 */
	@Override
	protected void load(TranslationDBMapInfo zDbMapInfo,List<String> zFileList) throws Exception
	{
		// Declared outside the loop so that finally can close the reader of the file being read
		// when an exception is thrown.
		BufferedReader in = null ; 
		
		/* read out file and log file tickets */
    	try
		{    		
			/* open the directory */
    		File dir = new File( m_scResultDir );
	          
            /* Create a FilenameFilter to select only .txt. */
    	    FilenameFilter filter = new FilenameFilter()
    	      {
    	         @Override
    	         public boolean accept(File dir, String name)
    	         {
    	            // Only the name suffix is checked, and the files come back in the order
    	            // File.listFiles gives, which is not defined.
    	            return name.endsWith(".txt");
    	        }
    	      };
    	      
    	    /* Select only the files that match the filter. */
    	    File [] files= dir.listFiles( filter );
    	    // Maximum length of each ticket piece.
    	    int chunksize = 128;
    	    
	        
    	    /* read each of the files */
    		for ( int i = 0; i < files.length; i++ )
    		{    
    			/* open the file */
	            in  = new BufferedReader( new FileReader( files[i] ) );
	            
	            /* read original files tickets */
	            String jtticket  = in.readLine();
	            String logticket = in.readLine();
	            // Closed as soon as both lines are read; closing it again in finally has no effect
	            // on an already closed reader.
	            in.close();
	            
	            m_zTaskLogger.debug("FileName = "+files[i]);
	            m_zTaskLogger.debug("Original jt ticket = "+jtticket);
	            m_zTaskLogger.debug("Original log ticket = "+logticket);
	        	          
	            /* split the tickets into chunks */
	            int lastjtchunksize=jtticket.length() % chunksize;
	            // Worked example: a 300-character ticket gives 2 full blocks and a remainder of
	            // 44. That yields the pieces jtticket0 (characters 0 to 128), jtticket1 (128 to
	            // 256) and jtticket2 (256 to 300).
	            int numjtBlocks = jtticket.length() / chunksize;
	            
	            int lastchunksize=logticket.length() % chunksize;
	            int numBlocks = logticket.length() / chunksize;
	                                
	            /* chunks of the jt ticket */
	            Map<String,String> tickets = new HashMap<String,String>(numjtBlocks+((lastjtchunksize>0)?1 : 0)+numBlocks+((lastchunksize>0)?1 : 0));
	            
	            /* create the map */
	            int j = 0;
	            // Key numbers restart at 0 for each file, so every file passes its pieces as
	            // jtticket0, jtticket1 and so on.
	            while( j< numjtBlocks )
	            {
	            	tickets.put("jtticket"+j,jtticket.substring(j*chunksize,((j + 1)*chunksize)));
	            	j++;
	            }
	            
	            /* handle last chunk */	            
	            if (lastjtchunksize !=0)
	            {
	            	// With no full blocks, j is 0, so both branches take the whole ticket; an
	            	// empty ticket adds no key at all.
	            	if(numjtBlocks>0)
	            		tickets.put("jtticket"+j,jtticket.substring(j*chunksize,(j*chunksize)+lastjtchunksize));
	            	else
	            		tickets.put("jtticket"+j,jtticket.substring(0));
	            		
	            }
	            
	            /* chunks of the log ticket */	            	            
	            Map<String,String> logTickets = new HashMap<String,String>(numBlocks+((lastchunksize>0)?1 : 0));
	            
	            /* create the map */
	            j = 0;
	            while( j< numBlocks)
	            {
	            	logTickets.put("logticket"+j,logticket.substring(j*chunksize,((j + 1)*chunksize)));
	            	j++;
	            }
	            
	            /* handle last chunk */
	            if (lastchunksize !=0)
	            {
	            	if(numBlocks>0)
	            		logTickets.put("logticket"+j,logticket.substring(j*chunksize,(j*chunksize)+lastchunksize));
	            	else
	            		logTickets.put("logticket"+j,logticket.substring(0));
	            }
	            
	            // Log pieces use their own logticket prefix, so merging cannot overwrite JT
	            // pieces. The map was sized up front for both sets.
	            tickets.putAll(logTickets);
	            
	            Iterator<String> zIter               = tickets.keySet().iterator();
	            while( zIter.hasNext() )
	            {
	                String scKey  = zIter.next();
	                // Logs every piece's key and value before the update.
	                m_zTaskLogger.debug("Key = "+scKey+" Data = "+tickets.get( scKey ));
	            } 
	           
	            /* update the translation args with the tickets */
	            TranslationRequest.updateTranslationArgs( this.request, tickets );
    		} 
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
