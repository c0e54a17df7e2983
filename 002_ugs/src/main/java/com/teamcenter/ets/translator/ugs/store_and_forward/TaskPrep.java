/*
 * Prepares a translation task that carries no model object. It extracts the cleanup-tickets data
 * file from the request into the staging area and creates an empty dummyRoot.plmxml as the task's
 * file. It then passes the request arguments as translator options, together with the user id, the
 * login group and the value getDataFile returned. The steps in prepareTask run in order: the
 * extracted file value feeds createTranslationArgsMap, whose map feeds createTranslatorOptions.
 * setArgument guards each added value, so a null or empty one never overwrites a request argument.
 */
package com.teamcenter.ets.translator.ugs.store_and_forward;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;

import java.io.File;
import java.util.Map;

public class TaskPrep extends DefaultTaskPrep
{
    /**
     * This is the data file key that marks the cleanup tickets file, and keys are matched against
     * it ignoring case.
     */
    private final static String CLEANUP_FILE="-cleanup_tickets_file=";

    @Override
    public TranslationTask prepareTask() throws Exception
    {
        // Extract the cleanup tickets data file into the staging location
        String[] dataFilesKeys = request.getPropertyObject("dataFilesKeys").getStringArrayValue();
        String exportedFile = null;
        // Every key is checked, so with several matching keys the last one's file is kept. With no
        // match, exportedFile stays null and no CleanupTicketsFile argument is added later.
        for (int i=0; i<dataFilesKeys.length; i++)
        {
            if (dataFilesKeys[i].equalsIgnoreCase(CLEANUP_FILE))
                exportedFile = TranslationRequest.getDataFile(request, dataFilesKeys[i], stagingLoc);
        }

        // Create a dummy empty file to be provided to the translator
        String dummyAssemNameWithPathSuffix = stagingLoc + File.separator + "dummyRoot.plmxml";
        File file = new File(dummyAssemNameWithPathSuffix);
        // A false result, for example when the file already exists, is only logged at debug level,
        // and the task continues with the file name.
        if (!file.createNewFile()) {
            String message = "The dummy file " + dummyAssemNameWithPathSuffix + " could not be created.";
            m_zTaskLogger.debug(message);
        }
        
        //--- Create TranslationTask
        TranslationTask transTask = new TranslationTask();
                
        //--- Create TranslationArgsMap
        Map<String, String> translationArgsMap = createTranslationArgsMap(exportedFile);
        
        //--- Create TranslatorOptions
        TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);
        // The task is refused with an exception rather than prepared without any translator
        // option.
        if( transOpts.getOptionCount() > 0)
        {
            transTask.setTranslatorOptions(transOpts);
        } 
        else
        {
            String message = "Missing Translator Options";
            m_zTaskLogger.debug(message);
            throw new Exception( message );
        }
                
        String assemblySuffix = ".plmxml";
        // No model object is passed as the third argument, so only the dummy file name and the
        // .plmxml suffix describe the input.
        TranslationTask zTransTask = prepTransTask(transTask, null, null, file.getName(), false, false, assemblySuffix, 0, null);

        return addRefIdToTask(zTransTask, 0);
    }

    private Map<String, String> createTranslationArgsMap(String exportedFile) throws Exception
    {
        // Parsing argument keys and data sent with the request
        Map<String, String> translationArgsMap = TranslationRequest.getTranslationArgs(request);

        // Make sure the argument list is not empty
        if (translationArgsMap.isEmpty()) {
            // A request without arguments is refused before the logged-in user is looked up.
            String message = "Input to store_and_forward TaskPrep is not found";
            m_zTaskLogger.debug(message);
            throw new Exception(message);
        }

        // Bring the following information and add it to the arguments
        // 1. User Id
        // 2. Group name

        //--- Bring User Name and Group Name
        User etsUser = SoaHelper.getLoggedInUser();
        // The getProperties result replaces etsUser, so get_login_group reads from the object the
        // property was requested on.
        etsUser = (User) SoaHelper.getProperties(etsUser, "login_group");

        Group etsGroup = (Group) etsUser.get_login_group();

        String etsUserId = etsUser.get_user_id();
        String etsGroupName = etsGroup.get_name();

        //--- Set user arguments
        setArgument(translationArgsMap, "Username", etsUserId);
        setArgument(translationArgsMap, "Group", etsGroupName);
        // setArgument would also skip a null value, but this check keeps a missing cleanup file
        // from being logged as a skipped argument.
        if (exportedFile != null)
            setArgument(translationArgsMap, "CleanupTicketsFile", exportedFile);

        return translationArgsMap;
    }

    private TranslatorOptions createTranslatorOptions(Map<String, String> translationArgsMap) throws Exception
    {
        TranslatorOptions transOpts = new TranslatorOptions();
        // Iterating entries reads each value without a second lookup. Options appear in the map's
        // iteration order, each logged at info level.
        for (Map.Entry<String, String> entry : translationArgsMap.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            Option transOption = new Option();
            transOption.setName(key);
            transOption.setValue(value);
            transOpts.addOption(transOption);

            m_zTaskLogger.info("Created option: " + key + " -> " + value);
        }
        return transOpts;
    }

    /**
     * The pair is added or replaced only when key and value are both non-empty. A null or empty
     * one is logged and ignored, so an empty group name never replaces a Group argument sent with
     * the request.
     */
    private void setArgument(Map<String, String> translationArgsMap, String argumentKey, String argumentValue)
    {
        if (argumentKey == null || argumentKey.length() == 0)
        {
            String message = "setArgument skiping empty argumentKey: " + argumentKey;
            m_zTaskLogger.info(message);
            return;
        }

        if (argumentValue == null || argumentValue.length() == 0)
        {
            String message = "setArgument skiping empty argumentValue: " + argumentValue;
            m_zTaskLogger.info(message);
            return;
        }

        Object previousValue = translationArgsMap.put(argumentKey, argumentValue);

        // A non-null previous value means the request already carried this key, and its value has
        // just been replaced.
        if (previousValue != null)
        {
            m_zTaskLogger.info("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: " + previousValue.toString());
        }
    }
    
} // end of class
