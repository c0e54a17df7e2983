package com.teamcenter.ets.translator.ugs.plmxmltojt;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Property;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.tstk.util.log.ITaskLogger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class is the implementation of DefaultTaskPrep for the PLMXML to JT translator
 */
public class TaskPrep extends DefaultTaskPrep
{
    private MyRegistry registry = new MyRegistry("com.teamcenter.ets.translator.ugs.plmxmltojt.plmxmltojt");

    /**
     * Initialization
     * 
     * @param zRequest
     * @param scSrcDir
     * @param zTaskLogger
     * @throws Exception
     */
    @Override
    public void init(ModelObject zRequest, String scSrcDir, ITaskLogger zTaskLogger) throws Exception
    {
        super.init(zRequest, scSrcDir, zTaskLogger);

        // Runs after super.init because it reads the request set up there.
        updateTranslationArg(); // Update translation arguments in a preference
    }

    /**
     * Prepare a translation task or a translation request, or else create successor translation
     * requests only.
     * 
     * @return
     * @throws Exception
     */
    public TranslationTask prepareTask() throws Exception
    {
        // taskID is used only in the log message.
        String taskID = request.getPropertyObject("taskID").getStringValue();

        Dataset[] datasets = getDatasetObjs(); // Get all primary objects
        ItemRevision[] itemrevs = getItemRevObjs(); // Get all secondary objects

        // Loads the type and name of all datasets in one call before they are read.
        SoaHelper.getProperties(datasets, new String[]
        { "dataset_type", "object_name" });

        // Only Dataset primary objects are counted. Other primary object types are ignored.
        if (datasets.length == 0)
        {
            // No dataset found to process in the translation task: taskID
            m_zTaskLogger.error("No dataset found to process in the translation task: " + taskID);
        }
        else if (datasets.length == 1)
        {
            Dataset srcDataset = datasets[0];
            // Pairs the single dataset with the first ItemRevision found among the secondary
            // objects, so the request must carry at least one.
            ItemRevision itemRev = itemrevs[0];

            // Check source dataset type
            String srcDatasetType = registry.getString("TaskPrep.Prop.SrcDatasetType", "DirectModelAssembly");
            // The type name must match the configured type exactly, which defaults to
            // "DirectModelAssembly".
            if (!srcDataset.getTypeObject().getName().equals(srcDatasetType)) { throw new Exception("Invalid dataset type: " + srcDataset.getTypeObject() + ", expecting: " + srcDatasetType); }

            // Named reference file
            String srcDatasetNamedRef = dsHlpr.getReferenceName(srcDataset, registry.getString("TaskPrep.Prop.SrcTemplateName", "*.plmxml"));
            ImanFile[] namedRefs = dsHlpr.getNRFiles(srcDataset, srcDatasetNamedRef);

            // Unable to find the named reference object of type: srcDatasetNamedRef
            if (namedRefs.length == 0) { throw new Exception("Unable to find the named reference object of type: " + srcDatasetNamedRef); }

            // More that one named reference found matching the type: srcDatasetNamedRef
            else if (namedRefs.length > 1)
            {
                // Processing continues with the first matching named reference only.
                m_zTaskLogger.warn("More that one named reference found matching the type: " + srcDatasetNamedRef);
            }

            // Copy the file to temporary directory (staging location)
            File stagingFile = TranslationRequest.getFileToStaging(namedRefs[0], stagingLoc);

            // Sanitize filename (if needed)
            String badCharacters = registry.getString("TaskPrep.Prop.BadChars");
            char replacementChar = registry.getChar("TaskPrep.Prop.ReplacementChar", '_');
            // The staged file is renamed on disk when sanitized. The task must be built from the
            // returned name, not the one from getFileToStaging.
            File sanitizedFile = sanitizeFilename(stagingFile, badCharacters, replacementChar, true);
            String stagingFilename = sanitizedFile.getName();

            m_zTaskLogger.debug("Using export filename: " + stagingFilename);

            TranslationTask transTask = new TranslationTask();
            String destDatasetType = registry.getString("TaskPrep.Prop.DestDatasetType", "DirectModel");
            String destDatasetRelation = registry.getString("TaskPrep.Prop.DestDatasetRelation", "IMAN_Rendering");
            String destTemplateName = registry.getString("TaskPrep.Prop.DestTemplateName", "*.jt");
            // May be null when no matching destination dataset exists yet. The argument map then
            // carries source values only.
            Dataset destDataset = getDestDataset(itemRev, srcDataset, destDatasetType, destDatasetRelation);

            // Create translation arguments
            Map<String, String> translationArgsMap = createTranslationArgsMap(itemRev, srcDataset, destDataset);

            // Add translator options
            TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);
            // Translator options are attached only when at least one option was created.
            if (transOpts.getOptionCount() > 0)
            {
                transTask.setTranslatorOptions(transOpts);
            }

            // Prepare the translation request
            String fileExt = DataSetHelper.getFileExtension(destTemplateName);
            transTask = prepTransTask(transTask, srcDataset, itemRev, stagingFilename, true, true, fileExt, 0, null);

            // Add reference ID
            return addRefIdToTask(transTask, 0);
        }
        else
        {
            // More than one dataset found: mark this request as superseded so that
            // successor requests are created per input object.
            isSuperseded = true;
        }

        // Reached with zero datasets, after the error was logged without throwing, or with several
        // datasets after marking the request superseded.
        return new TranslationTask();
    }

    /**
     * Create successor translation requests
     * 
     * @throws Exception
     */
    public void createSuccessorTranslationRequests() throws Exception
    {
        Property prim_obj_prop = request.getPropertyObject("primaryObjects");
        Property sec_obj_prop = request.getPropertyObject("secondaryObjects");
        ModelObject[] primary_objs = prim_obj_prop.getModelObjectArrayValue();
        ModelObject[] secondary_objs = sec_obj_prop.getModelObjectArrayValue();
        // Declared outside the try so the catch block can name the object whose successor request
        // failed.
        int i = 0;

        try
        {
            // No successors are created when the request has no primary objects.
            if (primary_objs != null && primary_objs.length > 0)
            {
                int schedPriority = request.getPropertyObject("priority").getIntValue();
                String providerName = request.getPropertyObject("providerName").getStringValue();
                String translatorName = request.getPropertyObject("serviceName").getStringValue();
                User owningUser = ((User) request.getPropertyObject("owning_user").getModelObjectValue());
                Group owningGroup = ((Group) request.getPropertyObject("owning_group").getModelObjectValue());

                Calendar zStartTime = request.getPropertyObject("startTime").getCalendarValue();
                int interval = request.getPropertyObject("interval").getIntValue();
                Calendar zEndTime = request.getPropertyObject("endTime").getCalendarValue();
                String type = request.getPropertyObject("type").getStringValue();

                Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);

                for (i = 0; i < primary_objs.length; i++)
                {
                    m_zTaskLogger.info("createSuccessorTranslationRequests on object: " + primary_objs[i].toString());
                    ModelObject[] pri_objs =
                    { primary_objs[i] };
                    ModelObject[] sec_objs =
                    { secondary_objs[i] };
                    // Each successor holds exactly one primary and one secondary object and reuses
                    // this request's scheduling and translation arguments. A Dataset primary
                    // therefore takes the single-dataset branch of prepareTask.
                    ModelObject transRqst = TranslationRequest.create(pri_objs, sec_objs, providerName, translatorName, schedPriority, zStartTime, interval, zEndTime, type, translationArgs, null);

                    // Successors get the owning user and group of this request.
                    SoaHelper.changeOwner(transRqst, owningUser, owningGroup);
                }
            }
        }
        catch (Exception e)
        {
            // Only the object at index i is reported. Successor requests already created for
            // earlier objects are not removed before the exception is rethrown.
            m_zTaskLogger.error("createSuccessorTranslationRequests Failed for object: " + primary_objs[i].toString(), e);
            throw e;
        }
    }

    /**
     * Get destination dataset
     * 
     * @param itemRev
     * @param srcDataset
     * @param datasetType
     * @param relation
     * @return
     * @throws Exception
     */
    private Dataset getDestDataset(ItemRevision itemRev, Dataset srcDataset, String datasetType, String relation) throws Exception
    {
        m_zTaskLogger.trace("In getDestDataset...", 0);
        Dataset[] datasets = dsHlpr.getDatasets(itemRev, datasetType, relation);

        String srcDatasetName = srcDataset.get_object_name();
        for (Dataset dataset : datasets)
        {
            String datasetName = dataset.get_object_name();
            if (srcDatasetName.equals(datasetName))
            {
                // The first dataset whose object_name equals the source name exactly wins. Null is
                // returned when none matches.
                return dataset;
            }
        }

        return null;
    }

    /**
     * Create translation arguments in a map
     * 
     * @param itemRev
     * @param srcDataset
     * @param destDataset
     * @return
     * @throws Exception
     */
    private Map<String, String> createTranslationArgsMap(ItemRevision itemRev, Dataset srcDataset, Dataset destDataset) throws Exception
    {
        m_zTaskLogger.trace("In createTranslationArgsMap...", 0);
        // Copies the request arguments into a new map so the puts below do not alter the map from
        // getTranslationArgs. Values put later replace request arguments with the same key.
        Map<String, String> translationArgsMap = new HashMap<String, String>(TranslationRequest.getTranslationArgs(request));

        // Get user and group
        Session session = SessionService.getService(SoaHelper.getSoaConnection());
        Session.GetSessionGroupMemberResponse groupMemberResponse = session.getSessionGroupMember();
        // Properties are fetched from the server before the getters below read them. The same rule
        // applies to each getProperties call in this method.
        SoaHelper.getProperties(groupMemberResponse.groupMember, new String[]
        { "the_user", "the_group" });

        User user = (User) groupMemberResponse.groupMember.get_the_user();
        Group group = (Group) groupMemberResponse.groupMember.get_the_group();
        SoaHelper.getProperties(user, "userid");
        SoaHelper.getProperties(group, "name");

        // Setup release status delimiter in a string
        Dataset srcBaseDataset = dsHlpr.getBaseDataset(srcDataset);
        // Separates multiple release statuses within a single argument value. Defaults to a comma.
        String releaseStatusDelimeter = registry.getString("TaskPrep.Prop.ReleaseStatusDelim", ",");
        String skipImportFilename = registry.getString("DatabaseOperation.Prop.SkipImportFilename");
        // A configured name that is not a bare filename is replaced with an empty string.
        skipImportFilename = DataSetHelper.isFilenameOnly(skipImportFilename) ? skipImportFilename : "";

        String username = user.get_userid();
        String groupName = group.get_name();
        SoaHelper.getProperties(itemRev, new String[]
        { "object_name", "item_id", "item_revision_id" });
        String itemName = itemRev.get_object_name();
        String itemID = itemRev.get_item_id();
        String revId = itemRev.get_item_revision_id();
        Item item = itemRev.get_items_tag();
        SoaHelper.getProperties(item, new String[]
        { "fnd0mfkinfo" });
        String itemUID = item.getUid();
        String itemKey = item.get_fnd0mfkinfo();

        // Source dataset properties
        SoaHelper.getProperties(srcDataset, new String[]
        { "object_name", "item_revision_id", "dataset_type", "revision_number" });
        SoaHelper.getProperties(srcDataset.get_dataset_type(), "datasettype_name");

        String srcDatasetName = srcDataset.get_object_name();
        String srcDatasetRelation = dsHlpr.getRelationType(itemRev, srcDataset);
        String srcDatasetType = srcDataset.get_dataset_type().get_datasettype_name();
        String srcDatasetNamedRef = dsHlpr.getReferenceName(srcDataset, registry.getString("TaskPrep.Prop.SrcTemplateName", "*.plmxml"));
        String srcDatasetFilename = dsHlpr.getOriginalFilename(srcDataset, srcDatasetNamedRef);
        String srcDatasetVersion = String.valueOf(srcDataset.get_revision_number());
        // Release status is read from the base dataset, not from the source dataset itself.
        String srcDatasetReleaseStatus = dsHlpr.getDatasetReleaseStatus(srcBaseDataset, releaseStatusDelimeter);

        // Create translation argument map
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SKIP_IMPORT_FILENAME, skipImportFilename);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_USERNAME, username);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_GROUP, groupName);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_ID, itemID);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_UID, itemUID);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_KEY, itemKey);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_NAME, itemName);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_REVISION, revId);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_NAME, srcDatasetName);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_RELATION, srcDatasetRelation);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_TYPE, srcDatasetType);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_NAMED_REF, srcDatasetNamedRef);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_FILENAME, srcDatasetFilename);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_VERSION, srcDatasetVersion);
        translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_SRC_DATASET_RELEASE_STATUS, srcDatasetReleaseStatus);

        // Destination arguments are added only when getDestDataset found an existing dataset with
        // the same name as the source.
        if (destDataset != null)
        {
            // Retrieve the base dataset
            Dataset destBaseDataset = dsHlpr.getBaseDataset(destDataset);

            // Destination dataset properties
            SoaHelper.getProperties(destBaseDataset, new String[]
            { "object_name", "item_revision_id", "dataset_type", "revision_number" });
            SoaHelper.getProperties(destBaseDataset.get_dataset_type(), "datasettype_name");

            String destDatasetName = destDataset.get_object_name();
            String destDatasetRelation = dsHlpr.getRelationType(itemRev, destDataset);
            String destDatasetType = destDataset.get_dataset_type().get_datasettype_name();
            String destDatasetNamedRef = dsHlpr.getReferenceName(destDataset, registry.getString("TaskPrep.Prop.DestTemplateName", "*.jt"));
            String destDatasetFilename = dsHlpr.getOriginalFilename(destDataset, destDatasetNamedRef);
            String destDatasetVersion = String.valueOf(destDataset.get_revision_number());
            String destDatasetReleaseStatus = dsHlpr.getDatasetReleaseStatus(destBaseDataset, releaseStatusDelimeter);

            // Add to argument map
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_NAME, destDatasetName);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_RELATION, destDatasetRelation);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_TYPE, destDatasetType);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_NAMED_REF, destDatasetNamedRef);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_FILENAME, destDatasetFilename);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_VERSION, destDatasetVersion);
            translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_RELEASE_STATUS, destDatasetReleaseStatus);
        }

        return translationArgsMap;
    }

    /**
     * Create TranslatorOptions. This routine checks the preference
     * "TaskPrep.Prop.ArgumentFilename" - Case 1: If preference is not defined or empty, only the
     * arguments are passed to the TranslatorOptions object. - Case 2: If preference is defined but
     * not a valid filename, a warning is logged. - Case 3: If preference is defined and it is a
     * valid filename, the translation arguments are written to the file and the file reference is
     * added as an argument. All arguments in the map are then passed to the TranslatorOptions
     * object.
     * 
     * @param translationArgsMap
     * @return
     * @throws Exception
     */
    private TranslatorOptions createTranslatorOptions(Map<String, String> translationArgsMap) throws Exception
    {
        m_zTaskLogger.trace("In createTranslatorOptions...", 0);
        // Passed to the argument file writer and defaults to "=".
        String argumentDelimeter = registry.getString("TaskPrep.Prop.ArgumentFilenameDelim", "=");
        String argsFilename = registry.getString("TaskPrep.Prop.ArgumentFilename");

        // Handle option preference
        if (argsFilename == null || argsFilename.length() <= 0) {
            // Case 1: The preference is empty Do nothing
        }
        else if (DataSetHelper.isFilenameOnly(argsFilename) == false) {
            // Case 2: only a warning is logged. No argument file is written, and the options are
            // still built from the map.
            m_zTaskLogger.warn("The TaskPrep.Prop.ArgumentFilename property is invalid: " + argsFilename);
        }

        else {
            // Case 3: Write translation arguments to a file
            File argumentFile = new File(stagingLoc, argsFilename);
            // The file is written before its own path is added to the map, so the argument file
            // never lists itself. The path is then added as one more translator option.
            TranslationRequest.writeTranslatorArgumentFile(translationArgsMap, argumentFile, argumentDelimeter);

            // Set argument filename in the map
            setArgument(translationArgsMap, StringConstants.TRANSLATION_ARG_NAME_ARGUMENT_FILENAME, argumentFile.toString());
        }

        TranslatorOptions transOpts = new TranslatorOptions();

        // HashMap iteration order is unspecified, so the order of the options is not stable
        // between runs.
        for (String key : translationArgsMap.keySet())
        {
            String value = translationArgsMap.get(key);
            Option transOption = new Option();
            transOption.setName(key);
            transOption.setValue(value);
            transOpts.addOption(transOption);
            m_zTaskLogger.debug("Created option: " + key + " -> " + value);
        }

        return transOpts;
    }

    /**
     * Set argument in the translation argument map.
     * 
     * @param translationArgsMap
     * @param argumentKey
     * @param argumentValue
     */
    private void setArgument(Map<String, String> translationArgsMap, String argumentKey, String argumentValue)
    {
        m_zTaskLogger.trace("In setArgument...", 0);
        // Check for argument key and value prior to setting in the map
        if (argumentKey == null || argumentKey.length() == 0) {
            m_zTaskLogger.debug("setArgument skiping empty argumentKey: " + argumentKey);
        }
        else if (argumentValue == null || argumentValue.length() == 0) {
            m_zTaskLogger.debug("setArgument skiping empty argumentValue: " + argumentValue);
        }
        else {
            // Empty keys and values are never stored. An existing key is overwritten, and the old
            // value is logged.
            Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
            if (previousValue != null) {
                m_zTaskLogger.debug("setArgument replaced the value for argumentKey: " + argumentKey + ", previous value: " + previousValue.toString());
            }
        }
    }

    /**
     * Get primary objects
     * 
     * @return Dataset[]
     * @throws Exception
     */
    private Dataset[] getDatasetObjs() throws Exception
    {
        Property obj_prop = request.getPropertyObject("primaryObjects");
        ModelObject[] objs = obj_prop.getModelObjectArrayValue();

        Vector<Dataset> foundList = new Vector<Dataset>();

        // Non-Dataset objects are dropped, and the order of the remaining objects is kept.
        for (ModelObject obj : objs)
        {
            if (obj instanceof Dataset)
            {
                foundList.add((Dataset) obj);
            }
        }

        return foundList.toArray(new Dataset[foundList.size()]);
    }

    /**
     * Get secondary objects
     * 
     * @return ItemRevision[]
     * @throws Exception
     */
    private ItemRevision[] getItemRevObjs() throws Exception
    {
        Property obj_prop = request.getPropertyObject("secondaryObjects");
        ModelObject[] objs = obj_prop.getModelObjectArrayValue();

        Vector<ItemRevision> foundList = new Vector<ItemRevision>();

        for (ModelObject obj : objs)
        {
            // Non-ItemRevision objects are dropped, so the indexes here can differ from those in
            // the secondaryObjects property.
            if (obj instanceof ItemRevision)
            {
                foundList.add((ItemRevision) obj);
            }
        }

        return foundList.toArray(new ItemRevision[foundList.size()]);
    }

    /**
     * Update translation argument(s) to the preference. This is the last item executed in the
     * init routine.
     * 
     * @return boolean
     * @throws Exception
     */
    private boolean updateTranslationArg() throws Exception
    {
        m_zTaskLogger.debug("In updateTranslationArg...");
        Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
        String datasetRelation = translationArgs.get(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_RELATION);
        String datasetType = translationArgs.get(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_TYPE);
        String datasetNamedRef = translationArgs.get(StringConstants.TRANSLATION_ARG_NAME_DEST_DATASET_NAMED_REF);

        boolean updateArguments = false; // False: not updated and True: updated

        // Only arguments present on the request override the registry values. prepareTask later
        // reads DestDatasetRelation and DestDatasetType from the registry, so request-level values
        // take effect.
        if (datasetRelation != null)
        {
            registry.setString("TaskPrep.Prop.DestDatasetRelation", datasetRelation);
            updateArguments = true;
        }

        if (datasetType != null)
        {
            registry.setString("TaskPrep.Prop.DestDatasetType", datasetType);
            updateArguments = true;
        }

        if (datasetNamedRef != null)
        {
            registry.setString("TaskPrep.Prop.DestNamedReference", datasetNamedRef);
            updateArguments = true;
        }

        return updateArguments;
    }

    /**
     * Sanitize a filename by replacing specific bad characters. A sanitized file is renamed on
     * disk and replaces the original file.
     * 
     * @param sourceFile
     * @param badChars
     * @param replacementChar
     * @param renameFile
     * @return
     * @throws IOException
     */
    protected File sanitizeFilename(File sourceFile, String badChars, char replacementChar, boolean renameFile) throws IOException
    {
        m_zTaskLogger.debug("In sanitizeFilename...");
        // An empty or missing bad-character list turns sanitizing off and returns the file
        // untouched.
        if (badChars == null || badChars.length() == 0)
        // Filename sanitation is disabled by specifying no badChars
        {
            return sourceFile;
        }

        // Get filename and its extension
        String filename = sourceFile.getName();
        if (filename == null)
        // ERROR: The specified sourceFile doesn't include a file reference
        {
            m_zTaskLogger.warn("The specified sourceFile doesn't include a file reference: " + sourceFile.toString());
            return sourceFile;
        }

        // Extract the filename extension
        int index = filename.lastIndexOf('.');
        String fileExt = index != -1 ? filename.substring(index) : "";
        filename = index != -1 ? filename.substring(0, index) : filename;

        boolean sanitized = false;

        for (char badChar : badChars.toCharArray())
        {
            // A bad character equal to the replacement is skipped, since replacing it with itself
            // would change nothing.
            if (badChar == replacementChar)
            // The replacementChar is found in the bad character array
            {
                m_zTaskLogger.warn("The replacement character is found in the bad character list: " + replacementChar);
            }
            else if (filename.indexOf(badChar) != -1)
            {
                // The badChar is found in the filename. Perform sanitation
                m_zTaskLogger.debug("Found the following bad character in the filename: " + badChar);
                filename = filename.replace(badChar, replacementChar);

                sanitized = true;
            }
        }

        if (sanitized)
        {
            // If the sourceFile has been sanitized, then a new filename should be created
            File sanitizedFile = new File(sourceFile.getParentFile(), filename + fileExt);

            // A failed rename throws instead of returning the old file. After a successful rename
            // the old path no longer exists.
            if (!sourceFile.renameTo(sanitizedFile))
                throw new IOException("Unable to rename the file: '" + sourceFile.toString() + "' --> '" + sanitizedFile.toString() + "'");

            m_zTaskLogger.debug("Returning the sanitized file: " + sanitizedFile.toString());

            return sanitizedFile;
        }

        // Return the original file
        m_zTaskLogger.debug("Filename not sanitized...");

        return sourceFile;
    }
}
