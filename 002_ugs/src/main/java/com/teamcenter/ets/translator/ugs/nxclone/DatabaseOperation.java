/*
 * Reads the translator's results.txt from the result directory and copies its first three lines
 * into the request's translation arguments as "result", "message" and "ticket0". The result is
 * "-1" when the file has no first line. query picks the source dataset or item revision from the
 * request's primary and secondary objects. validate accepts every request.
 */
package com.teamcenter.ets.translator.ugs.nxclone;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseOperation extends DefaultDatabaseOperation 
{
	/**
	 * Ticket chunk length; at Integer.MAX_VALUE any Java string fits in one chunk.
	 */
	static final int chunkSize = Integer.MAX_VALUE;
	private static final String UTF8_ENCODING        = "UTF-8";

	protected void load( TranslationDBMapInfo zDbMapInfo, List<String> zFileList ) throws Exception 
	{
		try
		{
			// If the file cannot be read, only an error is logged and the request's arguments are
			// left unchanged.
			final File file = new File(m_scResultDir + File.separator + "results.txt");
			if(file.canRead()) 
			{
				String result = null;
				String message = null;
				String fmsticket = null;
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8_ENCODING));
				try 
				{
					String line = in.readLine();
					// i counts lines: lines after the third are read but ignored, and a file with
					// fewer lines leaves the later values null.
					int i = 0;
					while (line != null)
					{
						switch(i) 
						{
						case 0: result = line; break;
						case 1: message = line; break;
						case 2: fmsticket = line; break;
						}
						line = in.readLine();
						i++;
					}
				} 
				catch (IOException ioe)
				{
				} 
				finally
				{
					if (in != null)
					{
						in.close();                
					}
				}

				if(result == null)
					m_zTaskLogger.warn("result is null");

				if(message == null)
					m_zTaskLogger.warn("message is null");

				if(fmsticket == null)
					m_zTaskLogger.warn("fmsticket is null");

				// numBlocks is only ever 0 or 1.
				int numBlocks = 0;
				if(fmsticket != null) 
				{
					numBlocks++;
				}

				// one argument for result, plus the ticket blocks
				int extraArgs = 1;

				// add one for message
				if(message != null) 
				{
					extraArgs++;
				}

				// Capacity matches the number of entries put below, for example 3 when all three
				// lines are present.
				Map<String, String> transArgs = new HashMap<String, String>(numBlocks + extraArgs);

				if(result != null) 
				{
					transArgs.put("result", result);
				}
				else 
				{
					// A missing first line is reported as result "-1".
					transArgs.put("result", "-1");
				}

				if(message != null) 
				{
					transArgs.put("message", message);
				}
				if(fmsticket != null)
				{
					// With numBlocks at 1, i = 0 is the last block, so substring(0) stores the
					// whole ticket under "ticket0".
					for(int i=0; i< numBlocks; i++) 
					{
						if(i < numBlocks -1) 
						{
							transArgs.put("ticket"+i, fmsticket.substring(i*chunkSize, (i+1)*chunkSize));
						}
						else
						{
							transArgs.put("ticket"+i, fmsticket.substring(i*chunkSize));
						}
					}
				}

				for(Map.Entry<String,String> zEntry : transArgs.entrySet())
				{ 
					String scKey  = zEntry.getKey();
					String scValue = zEntry.getValue();
					m_zTaskLogger.info("Key = " + scKey + " Data = " + scValue);
				}

				TranslationRequest.updateTranslationArgs( request, transArgs );
			}
			else
			{
				m_zTaskLogger.error("cannot read results.txt");
			}
		} 
		catch(Exception e) 
		{
			throw e;
		}
	}

	public boolean validate() throws Exception 
	{
		return true;
	}

	@Override
	public void query() throws Exception{

		// Both fields are cleared first so nothing from an earlier call survives; a secondary
		// ItemRevision replaces one taken from the primary object.
		sourceDataset    = null;
		sourceItemRev    = null;

		if( primaryObj instanceof Dataset ) 
		{
			sourceDataset = (Dataset) primaryObj;
		} 
		else if( primaryObj instanceof ItemRevision ) 
		{
			sourceItemRev = (ItemRevision) primaryObj;
		}

		if( secondaryObj instanceof ItemRevision )
		{
			sourceItemRev = (ItemRevision) secondaryObj;
		}
	}
}
