package com.teamcenter.ets.extract;

import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ItemRevision;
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
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Builds translation tasks around a placeholder source file and fills in source, DB mapping and
 * option data.
 */
public class DefaultTaskPrep extends TaskPrep
{
	/** The file extension that  is associated with source files */
	protected String m_scSourceFileExt = ".";

	public DefaultTaskPrep()
	{
	}

    @Override
    public TranslationTask prepareTask() throws Exception
    {
        // Create the dummy source file in the staging location
        File zDummyFile = new File ( stagingLoc + File.separatorChar
                                   + "dummy.txt"  );
        // The exists check comes first because createNewFile returns false for a file that is
        // already there, which would otherwise throw when an earlier file is reused.
        if( !zDummyFile.exists() && !zDummyFile.createNewFile() )
        {
            throw new Exception("Cannot create dummy file "+zDummyFile);
        }
        
        // With a null task a new one is created. Passing false for the loader flag means no
        // dataset, item or DB map info is attached.
        TranslationTask zTransTask = addRefIdToTask( prepTransTask( null, null, null, "dummy.txt", false,
                                                                    false, null, 0, null ), 0 );
        
        // Add the TaskID to the Tranlation Task O/P
        // string parameters
        zTransTask = addOptions( zTransTask, "TASK_ID", request.getPropertyObject("taskID").getStringValue() );
        
        return zTransTask;
    }


    /**
     * Prepares the translation task.
     * @param zTransTask     Exisitng translation task (1st call passes NULL and creates a new Translation)
     * @param zDataset       Dataset O/P (Where appicable)
     * @param zItemRev       Item Revision O/P (Where appicable)
     * @param scSrcFileName  Source file name
     * @param qLoaderExists  Whether the Loader exists
     * @param qSetVisInfo    Whether to set visualization info
     * @param scDestFileExt  Translation Destination file extension
     * @param iRefId         Reference id of the translation task
     * @param zDepRefIds     Dependent Reference id of the translation task
     * @throws Exception     Exception while preparing translation task (i.e. IO Exception)
     * @return Prepared translation task
     */
    protected TranslationTask prepTransTask ( TranslationTask zTransTask, 
                                              Dataset zDataset, 
                                              ItemRevision zItemRev, 
                                              String scSrcFileName, 
                                              boolean qLoaderExists, 
                                              boolean qSetVisInfo, 
                                              String scDestFileExt, 
                                              int iRefId,
                                              List<String> zDepRefIds )
            throws Exception
    {
        if ( zTransTask == null )
        {
            zTransTask = new TranslationTask();
        }
        
        TranslationData zTransData = new TranslationData();
        
        //Source information
        TranslationSrcInfo zTransSourceInfo = new TranslationSrcInfo();
        zTransSourceInfo.setFiletype( TranslationSrcInfoItemFiletypeType.SOURCE );
        // File name
        zTransSourceInfo.setFilename(scSrcFileName);
        
        if( qLoaderExists )
        {
            //First set name-value pairs for the Dataset name
            String scDatasetName = null;
            String scDatasetString = null;
            if(zDataset!=null)
            {
                // Load the property before reading it
                zDataset = (Dataset)SoaHelper.getProperties(zDataset, "object_name");
                scDatasetName = zDataset.get_object_name();
                scDatasetString = zDataset.getUid();
            }
            // The attribute is set even without a dataset, with a null value, so the key is always
            // present when the loader exists.
            TranslationTaskUtil.setUserAttrValue( zTransSourceInfo, "datasetname" , scDatasetName);

            //Then set name-value pairs for Item ID and Item Revision
            String scItemId = null;
            String scItemRevId = null;
            String scItemRevString = null;
            if(zItemRev!=null)
            {
                // Load the properties before reading them
                zItemRev = (ItemRevision)SoaHelper.getProperties(zItemRev, new String[]{"item_id", "item_revision_id"});
                scItemId = zItemRev.get_item_id();
                scItemRevId = zItemRev.get_item_revision_id();
                scItemRevString = zItemRev.getUid();
            }
            TranslationTaskUtil.setUserAttrValue( zTransSourceInfo, "itemid" , scItemId);
            TranslationTaskUtil.setUserAttrValue( zTransSourceInfo, "revisionid" , scItemRevId );

            // DB map info is only attached when the loader exists.
            TranslationDBMapInfo zTransDBMapInfo = new TranslationDBMapInfo();            
    
            //dataset uid
            TranslationTaskUtil.setUserAttrValue( zTransDBMapInfo , "priobjuid", scDatasetString );
            //item revision uid
            TranslationTaskUtil.setUserAttrValue( zTransDBMapInfo, "secobjuid", scItemRevString );
            
            if( qSetVisInfo )
            {
                //  visfile
                // the extension in any case; a file without it keeps its whole name
                int iExtIndex = scSrcFileName.toLowerCase().lastIndexOf( m_scSourceFileExt.toLowerCase() );
                // With m_scSourceFileExt ".prt", "Part.PRT" cuts to "Part", and a scDestFileExt of
                // ".jt" gives "Part.jt". With the default "." the cut is at the last dot.
                // scSrcFileName must be non-null here, and a null scDestFileExt would be appended
                // as the text "null".
                String scVisFileName = iExtIndex < 0 ? scSrcFileName : scSrcFileName.substring(0, iExtIndex);
                TranslationTaskUtil.setMapperResults( zTransDBMapInfo, 
                                                      "visfile", 
                                                      scVisFileName + scDestFileExt );
            }
            zTransData.setTranslationDBMapInfo( zTransDBMapInfo );
        }
        zTransData.setTranslationSrcInfo( zTransSourceInfo );        
        // Set the ID that the references point to
        zTransData.setId( String.valueOf(iRefId) );
        
        // A null list means no dependencies; the references keep the order of the list.
        if( zDepRefIds != null )
        {
            int iSize = zDepRefIds.size();
            for( int i = 0; i < iSize; i ++ )
            {
                TranslationDataRef zTransDataRef = new TranslationDataRef();
                zTransDataRef.setId( zDepRefIds.get( i ) );
                zTransData.addTranslationDataRef( zTransDataRef );
            }
        }
        // The same iRefId is used as the data id and as the key here, so the reference set by
        // addRefIdToTask resolves only if it is given the same number; prepareTask uses 0 for
        // both.
        zTransTask.addTranslationData( iRefId, zTransData );
        
        return zTransTask;
    }

    /**
     * Adds the Reference ID element to the translation task.
     * @param zTransTask    Translation task reference ID is added
     * @param iRefId        Reference ID that needs to be added to task
     * @throws Exception    Exception if any occurs (i.e. IO Exception)
     * @return Translation task with Reference ID added
     */
    protected TranslationTask addRefIdToTask( TranslationTask zTransTask, int iRefId )
            throws Exception
    {
        TranslationDataRef zTransDataRef = new TranslationDataRef();
        zTransDataRef.setId( String.valueOf(iRefId) );
        
        zTransTask.setTranslationDataRef( zTransDataRef );
        
        return zTransTask;
    }
    

    /** Adds a translator option to the task for each entry of the input key-value map */
    protected void createTranslatorOptions( TranslationTask zTransTask, 
                                            Map<String, String> zTranslationArgsMap )
            throws Exception
    {
        // The task returned by addOptions is dropped, so zTransTask must be non-null; otherwise
        // each option would go to a fresh task that is lost.
        for( Map.Entry<String, String> zEntry : zTranslationArgsMap.entrySet() )
        {
            String scKey = zEntry.getKey();
            String scValue = zEntry.getValue();
            addOptions( zTransTask, scKey, scValue );
            m_zTaskLogger.debug("Created option: "+scKey+" -> "+scValue);
        }
    }

    /** Adds a single option to the TranslatorOptions */
    protected TranslationTask addOptions( TranslationTask zTransTask, 
                                          String scKey, String scValue )
            throws Exception
    {
        // Create the Translation Task if it does not exist
        if( zTransTask == null )
        {
            zTransTask = new TranslationTask();
        }
        
        // Get the Translator Options
        TranslatorOptions zTransOpts = zTransTask.getTranslatorOptions();
        // Options accumulate in the one TranslatorOptions of the task; a new one is only made when
        // none is set, and it is stored back below.
        if( zTransOpts == null )
        {
        	zTransOpts = new TranslatorOptions();
        }
        
        // Create an Option
        Option zOption = new Option();
        zOption.setName( scKey );
        zOption.setValue( scValue );

        // Add the option to the translator options
        zTransOpts.addOption( zOption );
        
        // Set the Translator Options back in the translation task
        zTransTask.setTranslatorOptions( zTransOpts );
        
        return zTransTask;
    }

    /**
     * Gets the sanitized file name. 
     * The sanitized file name is filtered input filename, where 
     * every occurrence of 
     * the bad character is replaced by the '_'(Underscore) character.
     * @param scBadString   problemtic charcaters set 
     * @param scFileName    Filename
     * @return Sanitized filename if it has one or more sanitized characters. 
     * Otherwise returns <code>null</code>.
     */
    protected String getSanitizedFilename( String scBadString, String scFileName )
    {
        m_zTaskLogger.debug("List of Bad Characters are: "+scBadString);
        boolean qSanitized = false;
        char[] scBadChar = scBadString.toCharArray();
        for(int j=0; j<scBadChar.length; j++)
        {
            // Unlike sanitizeFilename, this also replaces characters in the extension: bad "#&"
            // turns "a#b&c.prt" into "a_b_c.prt".
            if(scFileName.indexOf(scBadChar[j])!=-1)
            {
                scFileName = scFileName.replace(scBadChar[j], '_');
                qSanitized = true;
            }
        }

        // null means nothing was replaced, so callers keep the original name; an empty bad list
        // always ends here.
        if( !qSanitized )
        {
            return null;
        }
        m_zTaskLogger.debug("Sanitized FileName: "+scFileName);
        return scFileName;
    }

  /**
   * Utility method used to replace observed illegal/problematic 
   * characters in a filename with a
   * replacement character. Every character of the bad character list is
   * treated as problematic; the filename extension is left unchanged.
   * 
   * Notes:
   * 1. If the replacement character is included in the bad character list, the 
   * special character conversion rule is ignored.
   * 
   * 
   * @param sourceFile File reference that may have problematric name.
   * @param badChars list of the inacceptable characters to be replaced in the
   * 		filename.
   * @param replacementChar a character to replace with the bad character.
   * @param renameFile not used; the file is always renamed when the
   * 		filename includes problematic characters.
   * 
   * @return a file reference that includes a sanitized path/filename.
   * 
   * @exception IOException thrown if the file cannot be renamed.
   */
  protected File sanitizeFilename (File sourceFile, String badChars,
      				char replacementChar, boolean renameFile) throws IOException
  {
	  m_zTaskLogger.debug("In sanitizeFilename...");
	  // A null or empty list leaves the file unchanged and unrenamed.
	  if( (badChars==null) || badChars.length()==0)
	  {
		  return sourceFile;
	  }
	  String filename = sourceFile.getName();
	  if( filename==null)
	  {
		  m_zTaskLogger.warn("The specified sourceFile doesn't include a file reference: "+sourceFile.toString());
		  return sourceFile;
	  }
	  
	  // get the filename extension
	  int index = filename.lastIndexOf('.');
	  // The extension keeps its dot, so "my part.v1.prt" splits into "my part.v1" and ".prt", and
	  // a '.' in badChars only touches the base. A leading-dot name such as ".cfg" has an empty
	  // base.
	  String fileExt = index!=-1 ? filename.substring(index) : "";
	  
	  // strip the extension
	  filename = index!=-1 ? filename.substring(0, index)  : filename;		
	  boolean sanitized = false;
	  
	  for( char badChar : badChars.toCharArray() )
	  {
		  // A bad character equal to the replacement would replace nothing but still set
		  // sanitized, which would cause a rename to the same name.
		  if( badChar==replacementChar)
		  {
        	  m_zTaskLogger.warn("The replacement character is found in the bad character list: "+replacementChar);
			  // ignore this problematic case (see note 1)
		  }
		  else if(filename.indexOf(badChar)!=-1)
		  {
        	  m_zTaskLogger.debug("Found the following bad character in the filename: "+badChar);
			  filename = filename.replace(badChar, replacementChar);
			  sanitized = true;
		  }
	  }
	  
	  if(sanitized)
	  {
		  // The sanitized name stays in the same parent directory, with the original extension
		  // appended.
		  File sanitizedFile = new File(sourceFile.getParentFile(), filename+fileExt);
		  // renameTo reports failure only through its return value; it becomes an IOException and
		  // the file keeps its old name.
		  if(!sourceFile.renameTo(sanitizedFile))
		  {
			  throw new IOException("Unable to rename the file: '"+sourceFile.toString()+"' --> '"+sanitizedFile.toString()+"'");
		  }
        m_zTaskLogger.debug("Returning the sanitized file: "+sanitizedFile.toString());
		  return sanitizedFile;
	  }
	  m_zTaskLogger.debug("Filename not sanitized...");
	  return sourceFile;
  }
}
