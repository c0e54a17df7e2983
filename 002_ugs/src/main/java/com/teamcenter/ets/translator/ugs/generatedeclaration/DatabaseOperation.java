/*
 * Finishes a translation task in two steps. It first deletes the password and argument files from
 * the task's staging directory. It then registers each regular file in the result directory as a
 * numbered data file on the request.
 */
package com.teamcenter.ets.translator.ugs.generatedeclaration;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.StagingLocation;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DatabaseOperation extends DefaultDatabaseOperation 
{
  public void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) 
  throws Exception {


    ModelObject zRequest = null;
	String scStagingLoc = "";
	String scTaskId ;

	Map<String, String> translationArgsMap = null;

	
	scTaskId = request.getPropertyObject("taskID").getStringValue();
	scStagingLoc = StagingLocation.getStagingLoc(scTaskId);

	translationArgsMap = TranslationRequest.getTranslationArgs(request);


	//Delete pwf file and the argument file (it holds the password too) from StagingLoc

	File[] files = new File(scStagingLoc).listFiles(); 
	zRequest = TranslationRequest.getReqObj(scTaskId);

	for (File file : files) {
		final String fname = file.getName();
		  // Only these two names are removed, and only when they are regular files, so any other
		  // staging content stays in place.
		  if(file.isFile() & (fname.equals("password.pwf") || fname.equals("argument.txt")))
			{
				file.delete();
			}
	}
	//Attach all files from the result directory to the request
	files = null;

	files = new File(m_scResultDir).listFiles(); 
	zRequest = TranslationRequest.getReqObj(scTaskId);

	// Data file keys start at FILE1, and only regular files take a number: a.log, a subdirectory
	// and then b.txt give FILE1 and FILE2, in the order listFiles returns them.
	int i = 1;
	for (File file : files) {

		if (file.isFile()) {
		  String scFileName = file.getName();
		  String scResultLogFileFullPath = m_scResultDir + File.separator + scFileName;

		  TranslationRequest.setDataFile(zRequest, "FILE"+ i, scResultLogFileFullPath);
		  i++;
		} 
	}
  }

  /**
   * Left empty, so this operation does nothing at query time.
   */
  public void query() throws Exception {
  }

  }
