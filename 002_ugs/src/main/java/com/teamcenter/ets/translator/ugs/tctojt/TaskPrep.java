package com.teamcenter.ets.translator.ugs.tctojt;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts a JT Assembly Creation request to a translation task and writes the
 * input XML file to the staging directory.
 */
public class TaskPrep extends DefaultTaskPrep
{
	@Override
	public TranslationTask prepareTask() throws Exception
	{        
		TranslationTask zTransTask = new TranslationTask();
		Map <String,String> translatorArgs = TranslationRequest.getTranslationArgs( this.request );
		
		if( !translatorArgs.isEmpty() )
		{
		
			System.out.println("In TaskPrep code stagingLoc=" + stagingLoc);
			
			/* open the staging loc */
			File file = File.createTempFile("assyjt",".xml",new File( this.stagingLoc ) );
			FileOutputStream out  = new FileOutputStream(file);
			
			int i = 0;
			 
			Iterator<String> zKeyIter = translatorArgs.keySet().iterator();
			while( zKeyIter.hasNext() )
			{	
				zKeyIter.next();
				
				/* retrieve multi valued datasets and write to input file */
				String inputstr = TranslationRequest.getTranslationArgValue( this.request, Integer.toString(i+1));
				System.out.println(inputstr);
				if(inputstr!=null){
					out.write(inputstr.getBytes());
				}
				i=i+1;
			}
			
			
			/* close it */
			out.close();
	        
			/* preptask needs to be called */
	        zTransTask = prepTransTask(zTransTask, null, null, file.getName(), true, false, null,0,null);
	        return addRefIdToTask( zTransTask, 0 );
		}  
		else
		{
			throw new Exception("xmlinput to tctojt TaskPrep is null");
		}    	
	}  
}
