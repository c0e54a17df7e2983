package com.teamcenter.ets.util;

import com.teamcenter.ets.ETSInit;

import java.io.File;

/**
 * Manager of all the staging location related
 * activities.  This will validate the staging location
 * and remove it on completion of the task.
 *
 */
public class StagingLocation 
{
    private static Registry m_zRegistry;
    private static String s_scStagingLocBase;
    
	/**
	 * Initialize the registry and validate the staging
	 * location passed to the TS.
	 * @param scUserName  Session name.  This will be the first level
	 * 				in the directory structure.
	 * @param scStagingLocRoot Staging location directory.
	 * @throws Exception
	 */
	public static void init (String scUserName, String scStagingLocRoot) throws Exception 
	{
        m_zRegistry = Registry.getRegistry("com.teamcenter.ets.ets");
        // Must run before the other methods, which build paths from this base. For example, root
        // "/stage" and user "u1" give "/stage/u1", and each task gets its own subdirectory under
        // it.
        s_scStagingLocBase = scStagingLocRoot + File.separatorChar + scUserName;
		validateDir(s_scStagingLocBase);
	}
	
	/**
	 * Validate that this directory exists.  If not create it.
	 * @param scDir
	 * @throws Exception
	 */
	private static void validateDir (String scDir) throws Exception 
	{
		File zDir = new File(scDir);
		if (zDir.exists())
		{
			if (!zDir.isDirectory())
				throw new Exception(scDir + m_zRegistry.getString ("StagingLocation.notDirectory"));
			
			//We think is exist.  But is it writeable?
            File zTempFile = new File(scDir + File.separator + "temp_dispclient_" +ETSInit.getETSProperties().getProperty("Port"));
            try
            {
                // A leftover probe is removed first because createNewFile returns false when the
                // file already exists, which would read as unwritable.
                if (zTempFile.exists()) {
                    if (!zTempFile.delete())
                        throw new Exception("Delete failed for file " + zTempFile);
                }
                if (!zTempFile.createNewFile())
                    throw new Exception("Create failed for file " + zTempFile);
            }
            catch (Exception zEx)
            {
                throw new Exception(scDir + m_zRegistry.getString("StagingLocation.cantWrite") + " " + zEx.getMessage());
            }
            finally {
                // The probe is removed whether or not creation succeeded, so the check leaves
                // nothing behind.
                if (zTempFile.exists() && !zTempFile.delete()) {
                    throw new Exception("Delete failed for file " +	zTempFile);
                }
            }
		}
		else
		{
			// mkdirs also creates missing parents. A freshly created directory gets no write
			// probe.
			if (!zDir.mkdirs())
				throw new Exception(m_zRegistry.getString ("StagingLocation.cantCreate") + " " + scDir);
		}
	}
	
	/**
	 * Cleanup a staging location for this task ID.
	 * @param scTaskId
	 * @throws Exception
	 */
	public static void remove (String scTaskId) throws Exception 
	{        
        File zStagingLoc = new File (s_scStagingLocBase, scTaskId);
        if (! zStagingLoc.isDirectory ()) return;
        File [] azFile = new File [1];
        azFile[0] = zStagingLoc;
        delete (azFile);
	}	
	
	/**
	 * Get the result path for the given task ID. 
	 * @param scTaskId
	 * @throws Exception
	 */
	public static String getResultPath (String scTaskId) throws Exception 
	{
		// Only the task directory is created or validated here, not "result" itself.
		return getStagingLoc(scTaskId) + File.separatorChar + "result";
	}	
	
	/**
	 * Get the staging location for the given task ID.
	 * If the staging main or subloction does not exist then attempt
	 * to create.  If done then the path is valid.  The task id
	 * will be appended to the name so we can always validate
	 * the result dir.
	 * @param scTaskId
	 * @throws Exception
	 */
	public static String getStagingLoc (String scTaskId) throws Exception 
	{
        String scTaskDir = s_scStagingLocBase + File.separatorChar + scTaskId;
        validateDir(scTaskDir);
        return scTaskDir;
		
	}
	
    /**
     * Delete all the files in this array that is passed in.
     * This should work with directories.
     * 
     * @param azFiles
     * @throws Exception
     */
    private static void delete(File[] azFiles) throws Exception 
    {
        if (azFiles != null)
        {
            for (int i = 0; i < azFiles.length; i++) 
            {
                if (azFiles[i].isDirectory()) 
                {
                    // Children go first because File.delete fails on a non-empty directory. A null
                    // from listFiles is skipped.
                    delete(azFiles[i].listFiles());
                    if (!azFiles[i].delete())
                        throw new Exception("Delete failed for: " + azFiles[i]);
                } 
                else 
                {
                    if (!azFiles[i].delete())
                        throw new Exception("Delete failed for: " + azFiles[i]);
                }
            }
        }
    }
}
