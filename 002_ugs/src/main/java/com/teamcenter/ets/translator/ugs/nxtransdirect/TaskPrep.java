package com.teamcenter.ets.translator.ugs.nxtransdirect;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * Class to handle creation of the translation task for NX Translation Direct
 * Service
 */

public class TaskPrep extends DefaultTaskPrep {

    // file name to use in staging directory for xml text
    private static final String INPUT_FILE_NAME = "nxtrans.xml";

    // translation specific options
    private static final String INPUT_FILE_NAME_OPTION = "inputFile";
    private static final String INPUT_STRING_OPTION = "inputString";
    private static final String USE_MODULE_USER_OPTION = "use_module_user";
    private static final String STORE_IN_SOURCE_OPTION = "storeInSourceVolume";
    private static final String UPDATE_EXISTING_OPTION = "updateExistingVisData";
    private static final String CHANGE_OWNER_TO_CAD = "changeOwnerToCad";

    /**
     * @return TranslationTask object
     */
    @Override
    public TranslationTask prepareTask() throws Exception {

        // create translation task
        TranslationTask zTransTask = new TranslationTask();

        String scInputStringValue = null;

        // get options
        Map<String, String> azTransArgs = TranslationRequest.getTranslationArgs(request);

        boolean useModuleUser = false;

        // loop through options and add to Translation Task only INPUT_STRING is
        // treated specially
        for (Map.Entry<String, String> entry : azTransArgs.entrySet()) {

            String key = entry.getKey();

            if (key.equals(INPUT_STRING_OPTION)) {
                // get string for the input file
                scInputStringValue = entry.getValue();
            } else if (key.equals(USE_MODULE_USER_OPTION)) {

                // the use_module_user option is only passed on when it is true
                String scOptionVal = entry.getValue();
                if (scOptionVal != null && scOptionVal.equalsIgnoreCase("true")) {
                    useModuleUser = true;
                    addOptions(zTransTask, key, scOptionVal);
                }
            } else {
                // add options
                addOptions(zTransTask, key, entry.getValue());
            }

            m_zTaskLogger.debug("Option " + key + "=" + entry.getValue());
        }

        // verify we got the input string
        if (scInputStringValue == null) {
            // throw exception if inputString option is missing
            String message = "Missing inputString option in the request.";
            m_zTaskLogger.debug(message);
            throw new Exception(message);
        }

        String inputfileName = stagingLoc + File.separatorChar + INPUT_FILE_NAME;

        // check if the update existing option needs to be added to the command
        // line for translator
        if (DefaultTaskPrep.updateExistingVisData) {
            addOptions(zTransTask, UPDATE_EXISTING_OPTION, "true");
            m_zTaskLogger.debug("Update Existing turned on");
        }

        if (useModuleUser) {
            // check if the storeInSourceVolume option needs to be added to the
            // command line for translator
            if (dsHlpr.getStoreInSourceVolumeOption()) {
                addOptions(zTransTask, STORE_IN_SOURCE_OPTION, "true");
                m_zTaskLogger.debug("Store in source volume turned on");
            }

            // check if the changeOwnerToCad option needs to be added to the command
            // line for translator
            if ("CAD".equals(dsHlpr.getDatasetOwnerOption())) {
                addOptions(zTransTask, CHANGE_OWNER_TO_CAD, "true");
                m_zTaskLogger.debug("Change ownership to cad turned on");
            }
        }

        // create instance of PrintStream to the input file for the translator
        PrintStream zPrintStream =
                new PrintStream(new FileOutputStream(inputfileName), false, "UTF-8"); // $NON-NLS-1$

        // print the string String to the input file
        zPrintStream.println(scInputStringValue);
        zPrintStream.close();

        // add a translation data
        zTransTask = prepTransTask(zTransTask, null, null, INPUT_FILE_NAME, false, false, null, 0,
                null);

        return addRefIdToTask(zTransTask, 0);
    }
}
