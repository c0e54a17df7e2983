/*
 * Builds the translation task for a request: it writes a UTF-8 text file named after the task ID
 * into the staging location, with one "-part" or "-assembly" line per primary object, preceded by
 * a "-revision_rule" line when a revision rule is paired with that object. The request's
 * translation arguments become translator options and are read before the file is written, so the
 * "single_part" option sets the keyword for every line. Each object's item revision must pass
 * checkPrivilege, which runs checkAccess against IRM protection reports for the session user and
 * the request owner. A failed check aborts the task with an exception. getCLIName builds the "@DB"
 * part string written to the file.
 */
package com.teamcenter.ets.translator.ugs.nxclone;

import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.translator.ugs.ugtopv.UgCommonUtil;
import com.teamcenter.schemas.soa._2006_03.exceptions.ServiceException;
import com.teamcenter.services.strong.administration.IRMService;
import com.teamcenter.services.strong.administration._2006_03.IRM;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.exceptions.NotLoadedException;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationDataRef;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslationTaskUtil;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Uses request, stagingLoc and m_zTaskLogger, which are inherited because they are not declared
 * here.
 */
public class TaskPrep extends com.teamcenter.ets.extract.TaskPrep
{
	/**
	 * Translation Task is prepared.
	 * @return zTask
	 *            Created Translation Task
	 * @throws Exception
	 * 
	 */
	@Override
	public TranslationTask prepareTask() throws Exception 
	{	
		ModelObject[] zPrimaryObjs;
		ModelObject[] zSecondaryObjs;

		zPrimaryObjs = request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
		// Secondary objects are matched to primary objects by index, and the secondary array may
		// be shorter.
		zSecondaryObjs = request.getPropertyObject("secondaryObjects").getModelObjectArrayValue();

		String scTaskId = request.getPropertyObject("taskID").getStringValue();

		// The file is the single SOURCE entry of translation data "0"; the data ref below uses the
		// same id.
		String scDBStringFileName = scTaskId + ".txt";

		TranslationTask zTask = new TranslationTask();
		TranslationData zDBStringTransData = new  TranslationData();
		TranslationSrcInfo zDBStringTransSourceInfo = new TranslationSrcInfo();
		TranslationDBMapInfo zTransDBMapInfo = new TranslationDBMapInfo();
		zDBStringTransSourceInfo.setFiletype(TranslationSrcInfoItemFiletypeType.SOURCE);  
		zDBStringTransSourceInfo.setFilename(scDBStringFileName);
		zDBStringTransData.setTranslationSrcInfo(zDBStringTransSourceInfo);
		zDBStringTransData.setId("0");

		zTask.addTranslationData(0,zDBStringTransData);

		TranslationDataRef     zDBStringTransDataRef = new TranslationDataRef();
		zDBStringTransDataRef.setId("0");

		zTask.setTranslationDataRef(zDBStringTransDataRef);

		String scDBStringFile = stagingLoc + File.separatorChar + scDBStringFileName;

		UgCommonUtil zUgComUtil = new UgCommonUtil( m_zTaskLogger );

		boolean singlePart = false;

		TranslatorOptions zTransOpts = new TranslatorOptions();
		Map<String,String> defaultOptions = TranslationRequest.getTranslationArgs( request );

		for(Map.Entry<String,String> entry : defaultOptions.entrySet())
		{
			String optionName  = entry.getKey();
			String optionVal   = entry.getValue();
			// Null-valued arguments are only logged, so they never become options and cannot turn
			// on single_part.
			if(optionVal == null)
			{
				m_zTaskLogger.info(" "+optionName+"="); 
			}
			else
			{
				Option zOption = new Option();

				zOption.setName(optionName);
				zOption.setValue(optionVal);

				zTransOpts.addOption(zOption);

				// The match ignores case, so single_part=Yes also gives -part lines.
				if( optionName.equalsIgnoreCase( "single_part" ) && optionVal.equalsIgnoreCase("yes") )
				{
					singlePart = true; 
				}

				m_zTaskLogger.info(" "+optionName+"="+optionVal); 
			}
		}

		FileOutputStream 			zDBStringStream = null;
		PrintStream					zDBStringPrintStream = null;

		try {

			zDBStringStream = new FileOutputStream( scDBStringFile );
			zDBStringPrintStream = new PrintStream( zDBStringStream, false, "UTF-8" );

			for(int nInd = 0; nInd < zPrimaryObjs.length; nInd++)
			{
				ModelObject primaryObject = zPrimaryObjs[nInd];

				ModelObject secondaryObject = null;
				// A primary object with no matching secondary object gets null here.
				if( zSecondaryObjs.length > nInd)
				{
					secondaryObject = zSecondaryObjs[nInd];
				}

				Dataset dataset = null;
				ItemRevision itemRev = null;
				RevisionRule revRule = null;
				// Primary objects of any other type leave both dataset and itemRev null.
				if( primaryObject instanceof Dataset ) 
				{
					dataset = (Dataset) primaryObject;
				} 
				else if( primaryObject instanceof ItemRevision ) 
				{
					itemRev = (ItemRevision) primaryObject;
				}

				if(secondaryObject != null)
				{
					// A secondary ItemRevision replaces the one taken from the primary object.
					if( secondaryObject instanceof ItemRevision )
					{
						itemRev = (ItemRevision) secondaryObject;
					}
					else if( secondaryObject instanceof RevisionRule )
					{
						revRule = (RevisionRule) secondaryObject;
					}
				}

				// Without an item revision the object is only logged and no line is written for
				// it; the loop goes on.
				if(itemRev == null)
				{
					m_zTaskLogger.error("ItemRevision in NULL");
				}
				else
				{
					// check permissions on the item revision and its master dataset
					if( !checkPrivilege( request, itemRev ) )
	          		{
	            		m_zTaskLogger.error( "No permission to ItemRevision or Dataset");
	            		// The exception leaves prepareTask before any task is returned, and the
	            		// finally block still closes both streams.
	            		throw new Exception("No Permission");
	          		}			

					// items_tag and item_revision_id are loaded before the get_ accessors below
					// read them.
					itemRev = (ItemRevision)SoaHelper.getProperties( itemRev, new String[] { "items_tag", "item_revision_id" });

					Item zItem =  itemRev.get_items_tag();

					String primaryObjectUid = primaryObject.getUid();
					m_zTaskLogger.debug( "  primaryObjectUid " +  primaryObjectUid );
					// UIDs go on the shared zTransDBMapInfo, which is attached to the data entry
					// only after the loop.
					TranslationTaskUtil.setUserAttrValue(zTransDBMapInfo, "priobjuid", primaryObjectUid );

					if( secondaryObject != null )
					{
						String secondaryObjectUid = secondaryObject.getUid();
						m_zTaskLogger.debug( "  secondaryObjectUid " +  secondaryObjectUid );
						TranslationTaskUtil.setUserAttrValue(zTransDBMapInfo, "secobjuid", secondaryObjectUid );
					}

					zItem = (Item)SoaHelper.getProperties( zItem, "fnd0PartIdentifier" );
					String scMfkId = zItem.get_fnd0PartIdentifier();
					String revId = itemRev.get_item_revision_id();

					// itemid comes from the item's fnd0PartIdentifier and revisionid from
					// item_revision_id.
					TranslationTaskUtil.setUserAttrValue(zDBStringTransSourceInfo, "itemid", scMfkId );
					TranslationTaskUtil.setUserAttrValue(zDBStringTransSourceInfo, "revisionid", revId );

					String partString = null;

					if(dataset != null )
					{
						dataset = (Dataset)SoaHelper.getProperties(dataset, "object_name");

						String datasetName = dataset.get_object_name();
						String datasetType = dataset.get_object_type();
						String relationType = zUgComUtil.getRelationType( itemRev, dataset );

						// Only a UGPART dataset gives the non-master form. For example, a UGPART
						// dataset named "p1" yields "@DB/id/rev/relation/p1", while any other type
						// yields "@DB/id/rev".
						boolean fMasterPart = !datasetType.equalsIgnoreCase("UGPART");

						partString  = getCLIName(scMfkId, revId, fMasterPart, datasetName, relationType);	
					}
					else
					{
						// With no dataset the master form is used, so the null name and relation
						// are never read by getCLIName.
						partString  = getCLIName(scMfkId, revId, true, null, null);						
					}
					if( revRule != null )
					{
						revRule = (RevisionRule) SoaHelper.getProperties( revRule, "object_name" );
						String revisionRuleName = revRule.get_object_name();
						// The rule line is written before the object's part line, so the two
						// belong together.
						zDBStringPrintStream.println( "-revision_rule=\"" + revisionRuleName + "\"" );
					}

					if( singlePart )
					{
						zDBStringPrintStream.println( "-part=\"" + partString + "\"" );
					}
					else
					{
						zDBStringPrintStream.println( "-assembly=\"" + partString + "\"" );
					}
				}
			}
			// Set after the loop so the map info carries the attributes from every processed
			// object.
			zDBStringTransData.setTranslationDBMapInfo(zTransDBMapInfo);
			zTask.setTranslatorOptions(zTransOpts);
			return( zTask );
		}
		finally
		{
			// The closes are nested in finally blocks so the second one is still tried if the
			// first throws.
			try
			{
				if( zDBStringStream != null )
				{
					zDBStringStream.close();
				}
			}
			finally
			{
				try
				{ 
					if( zDBStringPrintStream != null )
					{
						zDBStringPrintStream.close();
					}
				}
				finally
				{
					zDBStringStream = null;
					zDBStringPrintStream = null;
				}
			}
		}
	}

	//  composes a CLI part name using a delimiter that occurs in none of its parts
	public static String getCLIName(String mfkId, String revId, boolean fMasterPart, String partName, String imanRelationshipType)
	{
		// candidate delimiters (excluding '!', '*' and '+') that need to be checked
		String[] cliDelimiters = {"/", "@", "#", "$", "^", "&", "(", ")", "|", "[", "]", "{", "}"};
		// Takes the first candidate absent from every checked string. For example, mfkId "P-100",
		// revId "A" and non-master partName "P-100/A" reject "/" and choose "@", giving
		// "@DB@P-100@A@<relation>@P-100/A". When every candidate clashes, the method returns null.
		String cliDelimiter = null;

		for(int i=0; i< cliDelimiters.length; i++)
		{
			String delimiter = cliDelimiters[i];
			// For a master part, partName is not checked, so it may be null.
			if((mfkId.indexOf(delimiter) == -1) && (revId.indexOf(delimiter) == -1)
					&& ((fMasterPart) || (partName.indexOf(delimiter) == -1))) 
			{
				cliDelimiter = delimiter;
				break;
			}
		}

		// exit if no valid delimiter can be found
		if( cliDelimiter == null ) return null;

		StringBuffer buffer = new StringBuffer();
		// The master form is "@DB", delimiter, id, delimiter, revision; the non-master form adds
		// delimiter, relation type, delimiter and part name.
		buffer.append("@DB" + cliDelimiter + mfkId + cliDelimiter + revId);

		if (fMasterPart == false) 
		{
			buffer.append(cliDelimiter + imanRelationshipType);
			buffer.append(cliDelimiter + partName);
		}
		return buffer.toString();
	}

	/**
	 * Checks that the translation user and the owner of the original request have
	 * the required read and export permissions on the item revision and its master dataset.
	 * @param component
	 *            is the request component.
	 * @param itemRevision
	 *            is the item revision for which the required permissions will be checked.
	 * @return boolean is true if everything is fine, false otherwise.
	 */
	protected boolean checkPrivilege(ModelObject component, ItemRevision itemRevision )
	{
		// success starts true and each failed check clears it. Every check still runs, so each
		// missing permission gets its own log line.
		boolean success = true;
		try
		{
			String readPrivilege = "READ";
			String exportPrivilege = "EXPORT";

			Dataset nxDataset = null;

			// get the ugmaster dataset
			itemRevision = (ItemRevision)SoaHelper.getProperties( itemRevision, "IMAN_specification" );
			// nxDataset becomes the first IMAN_specification dataset whose type name is UGMASTER,
			// ignoring case, and stays null if there is none.
			ModelObject[] datasets = itemRevision.get_IMAN_specification();

			for( ModelObject aComp : datasets )
			{
				// take the first UGMASTER dataset
				if( aComp instanceof Dataset ) 
				{
					String compType = aComp.getTypeObject().getName();

					Dataset dataset = (Dataset)aComp;

					if(compType.equalsIgnoreCase("UGMASTER"))
					{
						nxDataset = dataset;
						break;
					}
				}
			}
			// create the session service reference 
			Session session  = SessionService.getService(SoaHelper.getSoaConnection());

			// get the group and user of this session
			Session.GetSessionGroupMemberResponse groupMemberResponse = session.getSessionGroupMember();
			// the_user is loaded before get_the_user reads it; the session user is checked only
			// for READ on the item revision.
			SoaHelper.getProperties(groupMemberResponse.groupMember, "the_user" );
			User user = (User)groupMemberResponse.groupMember.get_the_user();

			// make sure the translator user has read privilege
			if (!checkAccess(user, itemRevision, readPrivilege)) 
			{
				success = false;
				m_zTaskLogger.error("Task (" + groupMemberResponse.groupMember.get_user_name() +
						") does not have permission to read item revision (" + itemRevision.get_object_string() + ").");
			}

			// get the owning user for the request
			User owningUser = (User)request.getPropertyObject("owning_user").getModelObjectValue();

			// With no owning user the check fails, and no dataset check is made.
			if( owningUser != null )
			{
				// make sure the owning user has read and export privilege
				//   Refresh the owning user.
				SoaHelper.refresh(owningUser);
				// The owner is refreshed and user_id loaded before the logging and access calls
				// read it.
				SoaHelper.getProperties(owningUser, "user_id" );

				if( m_zTaskLogger.isDebugEnabled() )
				{
					// The default group is fetched only for the debug message and plays no part in
					// the result.
					SoaHelper.getProperties(owningUser, "default_group" );
					Group owningUserDefGroup = (Group)owningUser.get_default_group();
					if ( owningUserDefGroup != null )
					{
						SoaHelper.getProperties(owningUserDefGroup, "name" );
						m_zTaskLogger.debug("Information for submitted task Owner after refresh - Owner (" + 
								owningUser.get_user_id() + ") Default Group (" + owningUserDefGroup.get_name() + ").");
					}
				}

				if (!checkAccess(owningUser, itemRevision, readPrivilege)) 
				{
					success = false;
					m_zTaskLogger.error("Owner of submitted task (" + owningUser.get_user_id() +
							") does not have permission to read item revision (" + itemRevision.get_object_string() + ").");
				}

				if (!checkAccess(owningUser, itemRevision, exportPrivilege)) 
				{
					success = false;
					m_zTaskLogger.error("Owner of submitted task (" + owningUser.get_user_id() +
							") does not have permission to export item revision (" + itemRevision.get_object_string() + ").");
				}

				// make sure dataset isn't null
				if (nxDataset != null) 
				{
					// make sure owning user has read privilege to the dataset
					if (!checkAccess(owningUser, nxDataset, readPrivilege)) 
					{
						success = false;
						m_zTaskLogger.error("Owner of submitted task (" + owningUser.get_user_id() +
								") does not have permission to read dataset (" + nxDataset.get_object_string() + ").");
					}

					// make sure owning user has export privilege to the dataset
					if (!checkAccess(owningUser, nxDataset, exportPrivilege)) 
					{
						success = false;
						m_zTaskLogger.error("Owner of submitted task (" + owningUser.get_user_id() +
								") does not have permission to export the dataset (" + nxDataset.get_object_string() + ").");
					}
				}
				else 
				{
					// A missing UGMASTER dataset fails the check when an owner exists.
					success = false;
					m_zTaskLogger.error("Dataset is null.");
				}
			}
			else 
			{
				success = false;
				m_zTaskLogger.error("Owning User is null.");
			}
		}
		catch( Exception e ) 
		{
			e.printStackTrace();
			// Any exception during the checks, including one from a service call, makes the result
			// false.
			success = false;
			m_zTaskLogger.error("Error checking access permissions.");
		}
		return(success);
	}

	/**
	 * Checks whether the given user has the given privilege on the given object.
	 * @param zUser
	 *            is the user for which the required permissions will be checked.
	 * @param zModObj
	 *            is the object for which the required permissions will be checked.
	 * @param scPrivilege
	 *            is the privilege which will be checked.
	 * @return boolean is true if the privilege is granted, false otherwise.
	 */
	private boolean checkAccess(User zUser, ModelObject zModObj, String scPrivilege) 
	{
		// qAccess stays false unless a returned protection with exactly this privilege has a true
		// verdict.
		boolean qAccess = false;
		try 
		{
			try 
			{
				if( m_zTaskLogger.isDebugEnabled() ) 
				{
					m_zTaskLogger.debug("TaskPrep::checkAccess(" + zUser.get_user_id() + ", " + zModObj.getUid() + ", " + scPrivilege + ")" );
				}

				IRMService zIRMServ = null;
				IRM.GetProtectionReportResponse protReportResp = null;

				zIRMServ = IRMService.getService(SoaHelper.getSoaConnection());
				// One object is sent, so exactly one report is expected; zero or several reports
				// are logged and give false.
				protReportResp = zIRMServ.getExtraProtectionInfo(zUser, new ModelObject[] {zModObj});
				IRM.ProtectionReport[] reports = protReportResp.protectionReports;

				if (reports != null && reports.length == 1) 
				{
					IRM.Protection[] protections = reports[0].protections;
					if (protections != null && protections.length > 0) 
					{
						// The loop stops at the first granting verdict, but a false verdict does
						// not stop it. For example, [READ false, READ true] grants READ. Entries
						// after the granting one are not logged.
						for( int i = 0; i < protections.length && !qAccess; i++) 
						{
							// equals is case-sensitive, so "read" would not match "READ".
							if (protections[i].privilege.equals(scPrivilege)) 
							{
								qAccess = protections[i].verdict;
							}
							if( m_zTaskLogger.isDebugEnabled() ) 
							{
								m_zTaskLogger.debug(protections[i].accessorId + ", "
										+ protections[i].accessorType + ", " + protections[i].acl + ", "
										+ protections[i].privilege + ", " + protections[i].verdict);
							}
						}
					}
					else 
					{
						m_zTaskLogger.error("No protections returned for " + zUser.get_user_id() + ", " + zModObj.getUid());
					}
				}
				else 
				{
					m_zTaskLogger.error("No (or extra) protection reports returned for " + zUser.get_user_id() + ", " + zModObj.getUid());
				}
			}
			catch( NotLoadedException e ) 
			{
				// Checked and runtime exceptions are wrapped so that the outer catch handles them
				// alike and false is returned.
				throw new Exception(e);
			}
			catch(ServiceException e) 
			{
				throw new Exception(e);
			}
			catch(RuntimeException e) 
			{
				throw new Exception(e);
			}
		}
		catch(Exception e) 
		{
			try 
			{
				// Building this message can itself throw NotLoadedException, because get_user_id
				// needs the property loaded.
				m_zTaskLogger.error("Error checking access permissions - " + zUser.get_user_id() + ", " + zModObj.getUid() + ", " + scPrivilege + ".");
			}
			catch(NotLoadedException inner) 
			{
				inner.printStackTrace();
			}
			finally 
			{
				e.printStackTrace();
			}
		}

		if( m_zTaskLogger.isDebugEnabled() ) 
		{
			m_zTaskLogger.debug("TaskPrep::checkAccess returned " + qAccess);
		}
		return qAccess;
	}
}
