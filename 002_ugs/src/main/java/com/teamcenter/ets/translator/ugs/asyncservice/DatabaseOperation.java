/*
 * Marks the status object tied to an asynchronous translation request as failed once that request
 * has finished. load acts only when the request has a STATUS_UID argument and is in a terminal
 * state. It then reads the status object's status type, and if that is not already the error code,
 * it creates a Fnd0DetailedMessage object describing the task. A single setProperties call then
 * writes the error code and the new message's UID onto the status object. query does nothing, so
 * all work happens in load, using the code and property names fixed by the constructor.
 */
package com.teamcenter.ets.translator.ugs.asyncservice;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2007_01.DataManagement;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Fnd0DetailedMessage;
import com.teamcenter.soa.client.model.strong.Fnd0ObjectStatus;
import com.teamcenter.translationservice.task.TranslationSrcInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide database operation (query, load, ...) for async. Update status object
 * triggered Translation Service.
 */
public class DatabaseOperation extends DefaultDatabaseOperation {

	// Error status code
	private int m_iERROR;

	// Name of the property containing the status code
	private String m_scPropName;

	// Name of the property containing the Detailed Messages
	private String m_dtlMsgPropName;

	public DatabaseOperation() {
		// load compares the current status type against this value and also writes it as the new
		// status type and as the first field of fnd0Detail.
		m_iERROR = 3;
		m_scPropName = "fnd0StatusType";
		m_dtlMsgPropName = "fnd0DetailedMessages";
	}

	public void query() throws Exception {
		// Nothing to query
	}

	public void load() throws Exception {
		TranslationSrcInfo zSrcInfo = transData.getTranslationSrcInfo();

		if (zSrcInfo != null) {
			m_zTaskLogger.info("   Filename = " + zSrcInfo.getFilename());
		}

		// Get status object uid
		String scStatusUID = com.teamcenter.ets.request.TranslationRequest
				.getTranslationArgValue(request, "STATUS_UID");

		// Only update the status once the request is in a terminal state
		if (scStatusUID != null
				&& com.teamcenter.ets.request.TranslationRequest
						.isInTerminalState(request)) {
			// Get status object model
			ModelObject zStatusObj = SoaHelper.getModelObject(scStatusUID);

			// A null result means the UID matched no object, which is only logged as a warning;
			// the request itself is not failed.
			if (zStatusObj != null) {
				// Fetch status object properties
				Fnd0ObjectStatus zObjectStatus = (Fnd0ObjectStatus) SoaHelper
						.getProperties(zStatusObj, m_scPropName);

				// update the status type
				if (zObjectStatus.get_fnd0StatusType() != m_iERROR) {
					// The type must be changed
					// Add a DetailedMessage
					DataManagement.VecStruct statusVec = new DataManagement.VecStruct();
					// Property updates are passed as string vectors, so the integer code is sent
					// as a one-element array such as {"3"}.
					statusVec.stringVec = new String[1];
					statusVec.stringVec[0] = (new Integer(m_iERROR)).toString();

					Map<String, DataManagement.VecStruct> zPropMap = new HashMap<String, DataManagement.VecStruct>();
					// The same map later receives the detailed message UID, so both properties are
					// written in the one setProperties call at the end.
					zPropMap.put(m_scPropName, statusVec);

					com.teamcenter.services.strong.core._2008_06.DataManagement.CreateInput notifyInputdata = new com.teamcenter.services.strong.core._2008_06.DataManagement.CreateInput();
					notifyInputdata.boName = "Fnd0DetailedMessage";

					// With the error code 3 this gives the detail string "3,0".
					String detail = m_iERROR + ",0";
					Registry registry = Registry
							.getRegistry("com.teamcenter.ets.translator.ugs.asyncservice.asyncservice");
					String scTaskId = request.getPropertyObject("taskID")
							.getStringValue();
					String scTaskState = request.getPropertyObject(
							"currentState").getStringValue();
					String message = registry
							.getString("DatabaseOperation.unableToProcessRequest");
					// Placeholders in the registry template are filled in order, for example "%1
					// in %2" with task "T1" and state "Terminal" becomes "T1 in Terminal".
					message = message.replaceAll("%1", scTaskId);
					message = message.replaceAll("%2", scTaskState);
					notifyInputdata.stringProps.put("fnd0Detail", detail);
					notifyInputdata.stringProps.put("fnd0Message", message);

					com.teamcenter.services.strong.core._2008_06.DataManagement.CreateIn nProps = new com.teamcenter.services.strong.core._2008_06.DataManagement.CreateIn();

					// The client ID labels this input so its entry can be matched in the create
					// response.
					nProps.clientId = new String("Create");

					nProps.data = notifyInputdata;

					com.teamcenter.services.strong.core._2008_06.DataManagement.CreateIn notifyProps[] = new com.teamcenter.services.strong.core._2008_06.DataManagement.CreateIn[1];
					notifyProps[0] = nProps;
					com.teamcenter.services.strong.core._2008_06.DataManagement.CreateResponse nResponse = null;
					Connection connection = SoaHelper.getSoaConnection();

					DataManagementService dmService = DataManagementService
							.getService(connection);

					nResponse = dmService.createObjects(notifyProps);

					// Map Detailed Message Object Uid into Status Object Property.
					if (nResponse.output.length > 0
							&& nResponse.output[0].objects.length > 0) {
						// Only the first object of the first output is linked; if nothing was
						// created, the status type is still set but no message is attached.
						Fnd0DetailedMessage detailedMsg = (Fnd0DetailedMessage) nResponse.output[0].objects[0];
						DataManagement.VecStruct msgVec = new DataManagement.VecStruct();
						msgVec.stringVec = new String[1];
						msgVec.stringVec[0] = detailedMsg.getUid();
						zPropMap.put(m_dtlMsgPropName, msgVec);
					}

					// Update status object
					ModelObject azModObject[] = { zObjectStatus };
					// Updates the status object fetched above with the error status and, when
					// created, the message reference.
					SoaHelper.setProperties(azModObject, zPropMap);
				}
			} else {
				m_zTaskLogger.warn("Status Object with UID " + scStatusUID
						+ " does not exist.");
			}
		}
	}
}
