/*
 * Builds a translation task for barcode image creation from a request. prepareTask resolves the
 * output format preference and writes the request's owning user and translation arguments into a
 * parameter text file in the staging location. It then attaches that file to the task as the "-f"
 * option and passes the task through the inherited prepTransTask and addRefIdToTask steps. The
 * parameter file has to be written first, because the option carries its path.
 */
package com.teamcenter.ets.translator.ugs.barcodeimagecreationservice;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{
    /**
     * Starts empty; passed to prepTransTask and used by getOutPutFilePath as the point where a
     * source path is cut.
     */
    String mStrFileName = "";
    /**
     * Output format kept across calls on this instance; an empty value means the preference has
     * not been read yet.
     */
    String mOutputFileType = "";
    public TranslationTask prepareTask() throws Exception
    {
 
        if(   m_zTaskLogger.isDebugEnabled())
            m_zTaskLogger.debug( "Start barcodeimagecreationservice prepareTask()" );  
  
        // Reads the preference only on the first call and keeps its first value, so later tasks on
        // this instance reuse it.
        if(mOutputFileType.equals(""))
        	mOutputFileType = SoaHelper.getPreference("PKG_barcode_output_format")[0]; 
        
        TranslationTask transTask = new TranslationTask(); 
    	
        // Must run before the options are built, because the returned path becomes the value of
        // the "-f" option.
        String strInputParamsFilePath = getInputParametersFile();
        
    	createTranslatorOptions_retail( transTask,  strInputParamsFilePath); 
    	
    	TranslationTask zTransTask = prepTransTask(transTask, null,null,mStrFileName,true,false,null,0,null);
    	
        return addRefIdToTask(zTransTask, 0);
    }
    
    
    /**
     * Attaches the parameter file as the "-f" translator option; a null or empty path adds no
     * option at all.
     */
    protected void createTranslatorOptions_retail(TranslationTask zTransTask,   String inputFilePath) throws Exception
    {
         //Adding input parameter text file to option list.
    	if(inputFilePath != null && !inputFilePath.equals(""))
    	{
	    	final String scKey = "-f";
	    	addOptions( zTransTask, scKey, inputFilePath );
	    	
	        if(   m_zTaskLogger.isDebugEnabled())
	        {
	            m_zTaskLogger.debug( "Created option : "+scKey+" -> "+inputFilePath );
	        }
    	}
    }

	
	// Writes every input parameter sent in the request payload to a text file
	private String getInputParametersFile() throws Exception,IOException
	{
		// Lines are written in this order: USERUID, every translation argument as key:value,
		// FileType when a format is known, and a default FilePath when the request gave none.
		FileWriter fw 				 	= null;
		BufferedWriter buffWriter 	    = null;
    	// The file name is fixed inside the staging directory, and FileWriter truncates an
    	// existing file, so each call replaces the previous contents.
    	String filePath             	= stagingLoc+File.separator+"barCodeSourceFile.txt";
    	
		try 
		{ 
			fw = new FileWriter(filePath); 
			buffWriter = new BufferedWriter(fw);
			String boTag = "";
			
			// Get Uid of the owning user of the request
			User owningUser = (User) request.getPropertyObject( "owning_user").getModelObjectValue();
			buffWriter.write("USERUID:"+owningUser.getUid()+"\n");
			
			boolean isFilePathProvided = false;
			Map<String, String> translationArgs = TranslationRequest
					.getTranslationArgs(request);
			for (Map.Entry<String, String> entry : translationArgs.entrySet()) 
			{
				String key = entry.getKey();
				String value = entry.getValue();
				
				// Attach all the arguments as is in the text file
				buffWriter.write(key + ":" + value + "\n");
				
				// Key checks ignore case, so "filepath" also counts as a supplied path and
				// suppresses the default one.
				if(key.equalsIgnoreCase("FilePath"))
				{
					isFilePathProvided = true;
				}
				
				// Get Object Unique Tag
				if(key.equalsIgnoreCase("ItemRevUid"))
				{
					// If several keys match ItemRevUid ignoring case, the last one seen wins.
					// Without one, boTag stays empty and the default path ends at the barcodeImage
					// directory with a trailing separator.
					boTag = value;
				}
			}
			
			// Output File Type
			if(mOutputFileType != null && !mOutputFileType.equals(""))
				buffWriter.write("FileType:"+mOutputFileType+"\n");
			
			// Attach FilePath argument with default file path if not provided
			if(!isFilePathProvided)
			{
				// Create File Path to save Barcode image to the system temp.
				String scTempDir = System.getenv("TEMP") != null ? System.getenv("TEMP") : System.getProperty("java.io.tmpdir");
				// Example: with TEMP set to C:\Temp and ItemRevUid abc, this gives
				// C:\Temp\barcodeImage\abc on Windows.
				String barCodeImagefilePath = scTempDir + File.separator + "barcodeImage" + File.separator+ boTag;
				
				buffWriter.write("FilePath:"+barCodeImagefilePath+"\n");
			}
		}
		catch (IOException e) 
		{
		    filePath = "";
		    m_zTaskLogger.error(e.getMessage());
		    // The error is logged and rethrown, so prepareTask fails instead of going on with a
		    // partly written file.
		    throw e;
		} 
		finally 
		{ 
			// The buffered writer is flushed and closed first so its buffer reaches the file
			// writer. Close errors are ignored so they do not replace an exception already in
			// flight.
			if (buffWriter != null)
		    {
				try 
				{
					buffWriter.flush();
					buffWriter.close();
				} 
				catch (IOException e) {}
		    }
			if(fw != null)
			{ 
				try 
				{
					fw.flush();
					fw.close();
				} 
				catch (IOException e) {}
		    }
		}
		return filePath;
    }

    /**
     * Keeps the part of the path before the first occurrence of mStrFileName and appends "result".
     * For /stage/a/in.txt with mStrFileName in.txt this gives /stage/a/result. If the name is
     * absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    private String getOutPutFilePath(String sourceFilePath)
    {
        String outFileName;
        int index = sourceFilePath.indexOf(mStrFileName);
        outFileName = sourceFilePath.substring(0, index);
        outFileName = outFileName+ "result" ;
        return outFileName;
    }
}
