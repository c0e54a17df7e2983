/*
 * Writes the translation request's task ID and arguments into input.txt in the staging directory
 * and logs the request's primary and secondary objects. It then builds the translation task around
 * that file. The order matters because prepTransTask is given "input.txt" as its input, so the
 * file must exist before the task is built.
 */
package com.teamcenter.ets.translator.ugs.asyncservice;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.WorkspaceObject;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Prepare tasks for async. triggered Translation Service.
 */
public class TaskPrep extends DefaultTaskPrep {

	public TaskPrep() {
		super();
	}

	public TranslationTask prepareTask() throws Exception {
		m_zTaskLogger.info("Arguments");
		OutputStreamWriter fw = null;
		try {
			// The file is recreated on each call and written as UTF-8, one key=value pair per
			// line, with taskID first.
			fw = new OutputStreamWriter(new FileOutputStream(stagingLoc
					+ File.separator + "input.txt"), Charset.forName("UTF-8"));
			// Write the tag of the task associated with the request
			String taskId = request.getPropertyObject("taskID").getStringValue();
			fw.write("taskID=" + taskId + "\n");
			// Write the translation
			// arguments to the passed in file
			Map<String, String> translationArgs = com.teamcenter.ets.request.TranslationRequest
					.getTranslationArgs(request);
			for (Map.Entry<String, String> translationArg : translationArgs
					.entrySet()) {
				String key = translationArg.getKey();
				String value = translationArg.getValue();

				// Every argument goes to the file, but secure tokens and
				// requests are not logged.
				fw.write(key + "=" + value + "\n");
				if (!key.equals("securetoken") && !key.equals("request")) {
					m_zTaskLogger.info("    " + key + "=" + value);
				}
			}

			fw.flush();
			fw.close();
		} catch (IOException e) {
			// An IOException is logged and rethrown, which aborts task preparation before any task
			// is built; other exceptions propagate without this log line.
			m_zTaskLogger.error(e.getMessage());
			throw e;
		} finally {
			if (fw != null) {
				fw.close();
			}
		}

		ModelObject[] zPrimaryObjs = request
				.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		// WorkspaceObjects are logged by type and display string; any other object is logged by
		// its type object and UID.
		if (zPrimaryObjs.length > 0)

		{
			m_zTaskLogger.info("Primary Objects");
			for (int i = 0; i < zPrimaryObjs.length; i++) {
				ModelObject primaryObject = zPrimaryObjs[i];
				if (primaryObject instanceof WorkspaceObject) {
					WorkspaceObject wso = (WorkspaceObject) primaryObject;
					m_zTaskLogger.info("    " + wso.get_object_type() + " "
							+ wso.get_object_string());
				} else {
					m_zTaskLogger.info("    "
							+ primaryObject.getTypeObject() + " "
							+ primaryObject.getUid());
				}
			}
		}
		ModelObject[] zSecondaryObjs = request.getPropertyObject(
				"secondaryObjects").getModelObjectArrayValue();
		// Secondary objects are logged in the same way as primary ones, under their own heading.
		if (zSecondaryObjs.length > 0)

		{
			m_zTaskLogger.info("Secondary Objects");
			for (int i = 0; i < zSecondaryObjs.length; i++) {
				ModelObject secondaryObject = zSecondaryObjs[i];
				if (secondaryObject instanceof WorkspaceObject) {
					WorkspaceObject wso = (WorkspaceObject) secondaryObject;
					m_zTaskLogger.info("    " + wso.get_object_type() + " "
							+ wso.get_object_string());
				} else {
					m_zTaskLogger.info("    "
							+ secondaryObject.getTypeObject() + " "
							+ secondaryObject.getUid());
				}
			}
		}

		// The input name must match the file written above.
		TranslationTask zTransTask = prepTransTask(null, null, null,
				"input.txt", true, false, ".out", 0, null);
		return addRefIdToTask(zTransTask, 0);
	}
}
