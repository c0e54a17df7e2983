package com.teamcenter.ets.translator.ugs.ugtopv;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2007_06.DataManagement.RelationAndTypesFilter;
import com.teamcenter.services.strong.core._2007_09.DataManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.tstk.util.log.ITaskLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Util class for some of the common operation required for translating 
 * Unigraphics data stored in Teamcenter.
 *
 *
 */
public class UgCommonUtil
{
	/**
	 * Static, so every new instance reloads the registry and replaces it for all instances.
	 */
	private static Registry m_zRegistry = null;

	protected ITaskLogger m_zTaskLogger = LoggerFactoryUtil.getDefaultTaskLogger();

	/** Constructor for the class */
	public UgCommonUtil( ITaskLogger zTaskLogger )
	{
		m_zTaskLogger = zTaskLogger;
		m_zRegistry =
			Registry.getRegistry(
				"com.teamcenter.ets.translator.ugs.ugtopv.ugtopvdirect");
	}

	/**
	 * Get the item revision to dataset relation.
	 *
	 * @param zItemRev - The dataset owning revision
	 * @param zDataset - The dataset
	 * @return String	The relation type between the item revision and
	 * the dataset, or null if none is found
	 */
	public String getRelationType( ItemRevision zItemRev, Dataset zDataset )
	throws Exception
	{
		String scRelType = null;
		DataManagementService dmServ =
			DataManagementService.getService(SoaHelper.getSoaConnection());
		DataManagement.ExpandGRMRelationsPref2 zPref =
			new DataManagement.ExpandGRMRelationsPref2();

		RelationAndTypesFilter[] relTypes = new RelationAndTypesFilter[1];
		relTypes[0] = new RelationAndTypesFilter();
		relTypes[0].otherSideObjectTypes =
			(new String[] { zDataset.getTypeObject().getName() });

		// Only UGALTREP datasets are limited to the IMAN_UG_altrep relation; for other types, any
		// relation to a dataset of that type matches.
		if ("UGALTREP".equals(relTypes[0].otherSideObjectTypes[0]))
		{
			relTypes[0].relationTypeName = "IMAN_UG_altrep";
		}

		zPref.info = relTypes;
		zPref.returnRelations = true;

		DataManagement.ExpandGRMRelationsResponse2 zRes =
			dmServ.expandGRMRelationsForPrimary(
				new ModelObject[] { zItemRev }, zPref);

		// Only the messages of the first partial error are logged and thrown.
		if (zRes.serviceData.sizeOfPartialErrors() > 0)
		{
			String scErrorMsg =
				"SOA Partial Error received: " +
				Arrays.toString(
				zRes.serviceData.getPartialError(0).getMessages());
			m_zTaskLogger.error(scErrorMsg);
			throw new Exception(scErrorMsg);
		}

		// Returns the type of the first relation found whose other side is the dataset or any
		// revision of it, so relation order decides which type wins.
		for (DataManagement.ExpandGRMRelationsOutput2 zOut : zRes.output)
		{
			if (zOut.inputObject.equals(zItemRev))
			{
				for (DataManagement.ExpandGRMRelationsData2 zRelData : zOut.relationshipData)
				{
					for (DataManagement.ExpandGRMRelationship zRelObj : zRelData.relationshipObjects)
					{
						if (zRelObj.otherSideObject.equals(zDataset))
						{
							scRelType = zRelObj.relation.getTypeObject().getName();
							m_zTaskLogger.debug("Relation Type returned: " + scRelType);
							return scRelType;
						}
						else
						{
							/** Check if the relation is valid for any other revision of the dataset */
							ModelObject[] azAllDatasets = DataSetHelper.getAllRevisions( zDataset );

							if(azAllDatasets!=null)
							{
								for ( int i=0;i<azAllDatasets.length;i++ )
								{
									if (zRelObj.otherSideObject.equals(azAllDatasets[i]))
									{
										scRelType = zRelObj.relation.getTypeObject().getName();
										m_zTaskLogger.debug("Relation Type returned for Dataset versions: " + scRelType);
										return scRelType;
									}
								}
							}
						}
					}
				}
			}
		}
		m_zTaskLogger.debug( "Relation Type is not found" );
		return null;
	}

	/**
	 * Gets the translator specific @DB string, built from the configured format
	 * and delimiter
	 *
	 *@param scService     The translator name
	 *@param scDatasetType The dataset type for the current input object
	 *@param scMFKId       The item id
	 *@param scRevId       The item revision id
	 *@param scRelationType  The relation between the item revision and the dataset
	 *@param scDatasetName The name of the dataset. Useful for UG translators
	 *@return String The translator specific information
	 *
	 *@exception Exception
	 */
	public String getUgTranslatorArg(
		String scService,String scDatasetType, String scMFKId, String scRevId,
		String scRelationType, String scDatasetName )
	throws Exception
	{
		m_zTaskLogger.debug( "Translator Name: " + scService );
		m_zTaskLogger.debug( "Dataset Type: " + scDatasetType );
		m_zTaskLogger.debug( "MFK Id: " + scMFKId );
		m_zTaskLogger.debug( "Rev ID: " + scRevId );
		m_zTaskLogger.debug( "Relation Type: " + scRelationType );
		m_zTaskLogger.debug( "Dataset Name: " + scDatasetName );
		String scFinalTransString = "@DB";
		String scPropertyPrefix = scService + '_';

		// Registry keys used, e.g. for service S and dataset type UGMASTER with relation R:
		// S_Delimiter, S_UGMASTER_Format and S_UGMASTER_R.
		String scDelimPropString = m_zRegistry.getString(  scPropertyPrefix +
			"Delimiter", null);

		if ( ( scDelimPropString != null ) && ( scDelimPropString.compareTo("") != 0) )
		{
			scPropertyPrefix = scPropertyPrefix + scDatasetType + '_';
			String scFormat = m_zRegistry.getString(  scPropertyPrefix +
				"Format", null);

			if ( (scFormat != null) && ( scFormat.compareTo("") != 0) )
			{
				String scDelimParsingStr = null;
				Map<String, String> zFormatMap = new HashMap<String, String>(7);

				// Each field named in the format must be non-empty, or an exception is thrown.
				// Item, revision and dataset name are joined so the delimiter can be chosen from
				// characters absent in them.
				if ( scFormat.indexOf('I') != -1 )
				{
					if ((scMFKId == null) || (scMFKId.compareTo("") == 0) )
					{
						throw new Exception(m_zRegistry.getString( "UgCommonUtil.invalidItemId") + scMFKId +')');
					}

					scDelimParsingStr = scMFKId;
					zFormatMap.put("I",scMFKId);
				}

				if ( scFormat.indexOf('R') != -1 )
				{
					if ( (scRevId == null) ||  (scRevId.compareTo("") == 0 ) )
					{
						throw new Exception( m_zRegistry.getString("UgCommonUtil.invalidRevId") + scRevId + ')');
					}
					else
					{
						scDelimParsingStr += scRevId;
					}

					zFormatMap.put("R",scRevId);
				}

				if( (scFormat.indexOf('T') != -1) )
				{
					if( (scRelationType == null) || (scRelationType.compareTo("") == 0) )
					{
						throw new Exception( m_zRegistry.getString("UgCommonUtil.invalidRelationType") + scRelationType + ')');
					}
					else
					{
						// The Teamcenter relation type is mapped to a translator-specific name
						// through the registry; the relation type is not added to the delimiter
						// check string.
						String scTransRelType = m_zRegistry.getString(  scPropertyPrefix + scRelationType ,null);

						if ( (scTransRelType == null) || (scTransRelType.compareTo("")==0) )
						{
							throw new Exception( m_zRegistry.getString("UgCommonUtil.invalidRelation") + scPropertyPrefix +
								scRelationType +')');
						}
						else
						{
							zFormatMap.put( "T",scTransRelType );
						}
					}
				}

				if( scFormat.indexOf('D') != -1 )
				{
					if ( ( scDatasetName == null) || (scDatasetName.compareTo("") == 0) )
					{
						throw new Exception( m_zRegistry.getString("UgCommonUtil.invalidDatasetName") + scDatasetName + ')' );
					}
					else
					{
						scDelimParsingStr += scDatasetName;
					}

					zFormatMap.put("D",scDatasetName);
				}

				/* If the Delimeter property contains a string find the first character which
				 * is not present in the parsing string.
				 */
				// Default delimiter is a '/'
				char cDelimiter = '/';

				// Characters are tried in order and the first one that does not occur in the
				// values is used. If every character occurs, the last one is kept; a null check
				// string takes the first. Example: delimiter "/-", item "A/1" and revision "B"
				// give '-'.
				for ( int i=0; i< scDelimPropString.length(); i++ )
				{
					cDelimiter = scDelimPropString.charAt(i);

					if ((scDelimParsingStr == null) || ( scDelimParsingStr.indexOf( cDelimiter ) == -1 ) )
					{
						// A successful delimiter found
						break;
					}
				}

				//Parse the format
				StringTokenizer zFormatToken = new StringTokenizer(scFormat, ",");
				StringBuffer buffer = new StringBuffer();
				String scNextToken = null;
				String scMapValue = null;

				while (zFormatToken.hasMoreTokens())
				{
					scNextToken = zFormatToken.nextToken();
					scMapValue = zFormatMap.get(scNextToken);

					if(scMapValue == null)
					{
						throw new Exception( m_zRegistry.getString("UgCommonUtil.noMapValue" ) + scNextToken + ')');
					}

					// Every token is preceded by the delimiter, so the result always has a
					// delimiter right after "@DB".
					buffer.append( cDelimiter + scMapValue );
				}
				scFinalTransString += buffer.toString();
				m_zTaskLogger.debug("@DB style string is: "+scFinalTransString);
			}// Valid property
			else
			{
				throw new Exception( m_zRegistry.getString("UgCommonUtil.invalidProperty") + scPropertyPrefix +
					"Format" +")");
			}
		} // Valid property
		else
		{
			throw new Exception( m_zRegistry.getString( "UgCommonUtil.invalidProperty") + scPropertyPrefix +
				"Delimiter" + ")");
		}	
		return scFinalTransString;
	}	
}
