package com.teamcenter.ets.translator.ugs.ecadpcb;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

public class SchDatabaseOperation extends DefaultDatabaseOperation 
{
	private static final String m_sDefSrcDatasetType = "EDAGenSchem";
	private static final String m_sDestDatasetType = "SCHFATF";
	private static final String m_sRelnType       = "IMAN_Rendering";
	private static final String m_sDestNamedType = "XSCH";
	private static final String DATASET_OWNER_DEFAULT = "CAD";
	
	private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.ecadpcb.ecadpcb");
		
	@Override
	public void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception 
	{
		if( zFileList.size() > 0 )
		{						    
			//use the name of the source dataset and item revision
			String sSourceDatasetType = sourceDataset.get_object_type();
	        sourceItemRev.get_items_tag();  //get the Item object of source ItemRevision
			             
			//create the dataset and put the generated files into it
			if( sSourceDatasetType.equals(m_sDefSrcDatasetType) )					
			{
				zDtSetHelper.createInsertDataset( sourceItemRev, sourceDataset, m_sDestDatasetType, m_sRelnType, m_sDestNamedType, 
									m_scResultDir, zFileList, false );                                                                        
			}      
		}
	}
}
