package com.teamcenter.ets.translator.ugs.fmstransfer;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.soa.TeamcenterServerProxy;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.internal.strong.core.FileManagementService;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * UGS Implementation for FMS data transfer/cleanup translator
 */
public class DatabaseOperation extends DefaultDatabaseOperation
{
	private static Registry registry =
        Registry.getRegistry("com.teamcenter.ets.translator.ugs.fmstransfer.fmstransfer");

	/**
	 * Counts the result lines that lack the success prefix. A non-zero count fails the load, but
	 * only after the server call for the successful lines has been made.
	 */
	private int                          failureCount = 0;
	/**
	 * Converts the server delays from seconds, e.g. 30 s becomes 30000 ms.
	 */
	private static final long MS_PER_SEC = 1000l;

/**
 * Reads the result file from the result directory and processes the
 * transfer or cleanup results it lists.
 */
protected void load(TranslationDBMapInfo dbMapInfo, List<String> fileList) throws Exception 
	{
	try
		{
		String outputFileName;
				
		m_zTaskLogger.info(registry.getString("DatabaseOperation.banner"));

		// Exactly one result file is accepted. A null list fails, and so does an empty list or one
		// with several files, both reported as tooManyResults.
		if (fileList == null) 
			{
			throw new Exception(registry.getString("DatabaseOperation.resultNotFound") + " <null>");
			}
		else if (fileList.size() != 1) 
			{
			throw new Exception(registry.getString("DatabaseOperation.tooManyResults") +
								 "{" + fileList.size() + "}");
			}
			
		outputFileName = m_scResultDir + File.separator + fileList.get(0);
		File outputFile = new File(outputFileName);
		if (!outputFile.exists()) 
			{
			throw new Exception(registry.getString("DatabaseOperation.resultNotFound") +
								" " + outputFileName);
			}
		
		m_zTaskLogger.info(registry.getString("DatabaseOperation.fileName") + fileList.get(0));

		LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(outputFile)));
		if (reader == null)
			{
			throw new Exception(registry.getString("DatabaseOperation.badOutputFile") +
								"{" + outputFileName + "}");
			}
		try
			{
            // The first line of the file identifies the service type (fmstransfer or fmscleanup)
			String serviceName = reader.readLine();
			m_zTaskLogger.info(registry.getString("DatabaseOperation.serviceName") + serviceName);

            // The first line selects the handler. An empty file (null first line), an empty first
            // line or an unknown name fails the load.
            if (serviceName == null || serviceName.length() < 1)
            {
                throw new Exception(registry.getString("DatabaseOperation.badServiceName") +
                                     "{" + outputFileName + "}{" + serviceName + "}");
            }
            else if (FMSTranslatorInfo.FMS_TRANSFER_SERVICE_NAME.equals(serviceName))
            {
            	// Process the results of an FMS transfer translation(s)
            	processTransferResults(request, reader);
            }
            else if (FMSTranslatorInfo.FMS_CLEANUP_SERVICE_NAME.equals(serviceName))
            {
            	// Process the results of an FMS cleanup translation(s)
            	processCleanupResults(request, reader);
            }
            else
            {
                throw new Exception(registry.getString("DatabaseOperation.badServiceName") +
                                    "{" + outputFileName + "}{" + serviceName + "}");
            }            
			}
		finally
			{
			if (reader != null)
				{
                try { reader.close(); } catch (IOException ioe) {}
				}
			}
		}
	catch (Throwable t)
		{
		m_zTaskLogger.error(registry.getString("DatabaseOperation.transferThrowing") + t.getMessage());
		throw new Exception(t);
		}
	m_zTaskLogger.info(registry.getString("DatabaseOperation.transferOK"));
	}

// Process the results of an FMS transfer translation.
private void processTransferResults(ModelObject request, LineNumberReader reader) throws Exception
{
	// Collect the update strings of the files that were registered by the FMS transfer service.
	ArrayList<String> updateStrings = new ArrayList<String>();
	try
	{
		String line;
		// Each remaining line is one file result. Only lines with the success prefix add an update
		// string.
		while ((line = reader.readLine()) != null)
		{
			m_zTaskLogger.info(registry.getString("DatabaseOperation.resultLinePrefix") + "{" + line + "}");
			String update = processTransferResult(line);
			if (update != null)
				updateStrings.add(update);
        }
    } 
    catch (IOException e)
    {
        throw e;
    }
    
    try
    {
        Connection connection = SoaHelper.getSoaConnection();
        FileManagementService fmSvc = FileManagementService.getService(connection);
        String[] updates = new String[updateStrings.size()];
        
        // Bypass is on only around the commit call. The finally block turns it off again even if
        // the commit or the cleanup request creation throws.
        TeamcenterServerProxy.getInstance().setBypass("true");
        // Sends the successful lines without their prefix. If no line succeeded, an empty array is
        // sent.
        FileManagement.UpdateImanFileCommitsResponse soaResponse = fmSvc.updateImanFileCommits(updateStrings.toArray(updates));
        postCleanupTranslation(soaResponse);
    }
    catch(Exception e)
    {
    	throw e;
    }
    finally
    {
    	TeamcenterServerProxy.getInstance().setBypass("false");
    }
	
	// Failed lines fail the task only after the successful ones have been committed and their
	// cleanup has been scheduled.
	if (failureCount > 0)
	{
		// If there was a failure to register a file to the FMS caches, then
		// we want to make sure that the task fails.
		throw new Exception(registry.getString("DatabaseOperation.transferFailure") + "{" + failureCount + "}");
		}
	}

private String processTransferResult(String line) throws Exception
{
	if (line.startsWith(FMSTranslatorInfo.SUCCESS_RESULT_PREFIX))
	{
        m_zTaskLogger.info(registry.getString("DatabaseOperation.successfulTransfer") + line);
        // Returns the text after the prefix, e.g. prefix + "abc" gives "abc".
        return line.substring(FMSTranslatorInfo.SUCCESS_RESULT_PREFIX.length());
	}
	else
	{
	    failureCount++;
    	m_zTaskLogger.info(registry.getString("DatabaseOperation.failedTransfer") + failureCount + ": " + line);
        return null;
	}
}

private void postCleanupTranslation(FileManagement.UpdateImanFileCommitsResponse soaResponse) throws Exception
{
	// If the server returns no write tickets, no cleanup request is created.
	if (soaResponse.writeTickets.isEmpty())
	{
		m_zTaskLogger.info(registry.getString("DatabaseOperation.noSuccess"));
		return;
	}
		
	// Get the max. of the times that the server has indicated that the FMS cleanup
	// should start at, and then schedule the FMS cleanup for then.
    long maxDelay = 0L;
	// The cleanup waits for the largest delay in seconds, so every file's delay has passed before
	// it starts.
	for (Object delayObject : soaResponse.delays.values())
	{
		long delay = ((BigInteger)delayObject).longValue();
		if (delay > maxDelay)
			maxDelay = delay;
	}
	
	ArrayList<ModelObject> imanFiles = new ArrayList<ModelObject>();
	ArrayList<ModelObject> datasets = new ArrayList<ModelObject>();

	// Now iterate over the ImanFile objects in the response and create the cleanup tickets
    // for the cleanup task
	TreeMap<String, String> translationArgs = new TreeMap<String, String>(TranslationRequest.getTranslationArgs(request));
	
	// Mark the translation arguments of the cleanup request as a cleanup
	if(null != translationArgs.get("Type"))
	{
		translationArgs.put("Type", FMSTranslatorInfo.NAME_VALUE_CLEANUP_VALUE);
	}
	ModelObject []primary_objs   = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
	ModelObject []secondary_objs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

	int index = 0;
	for (Object entryObject : soaResponse.writeTickets.entrySet())
	{
		Map.Entry entry = (Map.Entry)entryObject;
		ImanFile imanFile = (ImanFile)entry.getKey();
		String cleanupTicket = (String)entry.getValue();
		
		// Keys are numbered from 0 in the iteration order of writeTickets. Ticket N belongs to the
		// Nth entry of the cleanup request's primary objects.
		String ticketKey = FMSTranslatorInfo.NAME_VALUE_TICKET_NAME_PREFIX + index;

        
        // Fetch the companion dataset if it was specified.
        ModelObject mo = getCompanionDataset(imanFile, primary_objs, secondary_objs);
        
        imanFiles.add(imanFile);
        // datasets stays empty until the first companion is found. It is then padded with nulls
        // and extended on every later file, so datasets[i] belongs to imanFiles[i]. E.g.
        // companions only for files 2 and 3 give [null, null, d2, d3].
        if(null != mo || datasets.size() > 0)
        {
        	for(int i = datasets.size(); i < index; i++)
            	datasets.add(null);
        	datasets.add(mo);
        }

		m_zTaskLogger.info(registry.getString("DatabaseOperation.keyPrefix") + ticketKey);			
		m_zTaskLogger.info(registry.getString("DatabaseOperation.valuePrefix") + cleanupTicket);
		
		translationArgs.put(ticketKey, cleanupTicket);
		index++;
		}
	
	// Need to create an array of the ImanFile that have been extracted from the server's
	// response. But we may also need to capture the ModelObjects reference by each ImanFile
	// that may have been specified in the input arguments. If those are provided, then they
	// will be collected together into another array.
    ModelObject[] primaryObjs = new ModelObject[imanFiles.size()];
    primaryObjs = imanFiles.toArray(primaryObjs);
    ModelObject[] secondaryObjs = new ModelObject[datasets.size()];
    secondaryObjs = datasets.toArray(secondaryObjs);
	
	Calendar startTime = new GregorianCalendar();
	// E.g. a largest delay of 120 schedules the cleanup 120000 ms from now.
	startTime.setTime(new Date(System.currentTimeMillis() + (maxDelay * MS_PER_SEC)));
	m_zTaskLogger.info(registry.getString("DatabaseOperation.cleanupTime") + startTime.getTime().toString() + "...");
	
	// Now create a cleanup request for the files that were successfully registered
	// to the FMS cache. This is a 'normal priority' (1) request.
	ModelObject cleanupRequest = TranslationRequest.create(primaryObjs, secondaryObjs,
											 FMSTranslatorInfo.PROVIDER_NAME, FMSTranslatorInfo.TRANSLATOR_NAME,
											 FMSTranslatorInfo.CLEANUP_PRIORITY, startTime, 0, (Calendar)null, 
											 FMSTranslatorInfo.NAME_VALUE_CLEANUP_VALUE, translationArgs, null);

	// A null request from create fails the load.
	if (cleanupRequest == null)
		{
		throw new Exception(registry.getString("DatabaseOperation.badCleanupTask"));
		}
	}

private ModelObject getCompanionDataset(ImanFile imanFile, ModelObject[] primary_objs, ModelObject[] secondary_objs) throws Exception
{
	// Companions are matched by array position, and only when the request has as many secondary
	// objects as primary ones. Otherwise, or when no UID matches, none is returned.
	if(null != secondary_objs && secondary_objs.length == primary_objs.length)
	{
		String uid = imanFile.getUid();
		for(int i=0; i < primary_objs.length; i++)
		{
			if(uid.equals(primary_objs[i].getUid()))
				return secondary_objs[i];
		}
	}
    return null;
}

/**
 * Handles the processing of the result data of an FMS cleanup translation.
 * @param request			The request object, for general retrieval of data.
 * @param reader			A reader of the output file from service run
 */
private void processCleanupResults(ModelObject request, LineNumberReader reader) throws Exception
{
	// Iterate through the list of files that were processed by the FMS cleanup service.
	try
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			m_zTaskLogger.info(registry.getString("DatabaseOperation.resultLinePrefix") + "{" + line + "}");
            processCleanupResult(line);
        }
	
        // Post-cleanup commits are sent for every primary object, whatever lines failed. Each
        // primary object must be an ImanFile or the cast throws ClassCastException.
        ModelObject []primary_objs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
        Connection connection = SoaHelper.getSoaConnection();
        FileManagementService fmSvc = FileManagementService.getService(connection);
        ImanFile[] imanFileObjs = convertModelObjectArrayToImanFileArray(primary_objs);
        fmSvc.postCleanUpFileCommits(imanFileObjs);
    }
    catch (IOException e)
    {
        throw e;
    }
    finally
    {
    	reader.close();
    }
	
	// Failed cleanup lines fail the task only after postCleanUpFileCommits has run.
	if (failureCount > 0)
	{
		// Fail the task if any cleanup failed.
		throw new Exception(registry.getString("DatabaseOperation.cleanupFailure") + "{" + failureCount + "}");
		}
	}

private void processCleanupResult(String line)
{
	// Any line without the success prefix counts as a failure, and its content is only logged.
	if (!line.startsWith(FMSTranslatorInfo.SUCCESS_RESULT_PREFIX))
        {
		failureCount++;
		m_zTaskLogger.info(registry.getString("DatabaseOperation.failedCleanup") + failureCount + ":" + line);
        }
	else
        {
		m_zTaskLogger.info(registry.getString("DatabaseOperation.successfulCleanup") + line);
        }
}

/**
 * Not needed for this translator, here for completeness.
 */
public void query() throws Exception { }

/**
 * Always reports the result as valid.
 */
public boolean validate() throws Exception
{
	return true;
}

private ImanFile[] convertModelObjectArrayToImanFileArray(ModelObject[] primary_objs)
{
	ArrayList<ImanFile> fileList = new ArrayList<ImanFile>();
    for(ModelObject mo : primary_objs)
    {
    	fileList.add((ImanFile)mo);
    }
    ImanFile[] outFiles = new ImanFile[fileList.size()];
    outFiles = fileList.toArray(outFiles);
    return outFiles;
}
}
