/*
 * Loads translation results into the database. processTaskPre reads the provider and service names
 * from the request and builds the config helper; load then uses that helper to either create a
 * related destination dataset or add the files to the source dataset. processTaskPre must run
 * before load, because cfgHlpr starts as null.
 */
package com.teamcenter.ets.translator.ugs.basic;

import com.teamcenter.ets.load.DefaultDatabaseOperation;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;

import java.util.List;

public class DatabaseOperation extends DefaultDatabaseOperation
{
    protected BasicConfigHelper cfgHlpr = null;
    
    protected void load(TranslationDBMapInfo zDbMapInfo, List<String> zFileList) throws Exception 
    {
        // An empty file list leaves the database unchanged.
        if( zFileList.size()>0 )
        {
            cfgHlpr.setDatasetType(sourceDataset);
                        
            String relnType = cfgHlpr.destinationDatasetRelationType();
            // A null or empty relation type falls through to the add-or-replace branch below.
            if (relnType != null && relnType.length() > 0)
            {
                zDtSetHelper.createInsertDataset( sourceItemRev, sourceDataset, cfgHlpr.destinationDatasetType(), relnType, cfgHlpr.destinationDatasetNRType(), m_scResultDir, zFileList, cfgHlpr.destinationDatasetRelationToSource() );
            }
            else // No relation, just add result to the source dataset
            {
                zDtSetHelper.addReplaceNR( sourceItemRev, sourceDataset, cfgHlpr.destinationDatasetNRType(), m_scResultDir, zFileList );
            }
        }
    }
    
    public void processTaskPre() throws Exception
    {
        String providerName = request.getPropertyObject("providerName").getStringValue();
        String translatorName = request.getPropertyObject("serviceName").getStringValue();
        
        cfgHlpr = new BasicConfigHelper(m_zTaskLogger);      
        cfgHlpr.initializeConfig(providerName, translatorName);
    }
}
