package com.teamcenter.ets.translator.ugs.qlcreate;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.ets.util.DataSetHelper;
import com.teamcenter.ets.util.RulesHelper;
import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Property;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.Group;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.soa.client.model.strong.VariantRule;
import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.tstk.util.log.ITaskLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** A wrapper class for creating a TranslationTask object for
 * a Dataset (plmxml) object.
 * 
 * @see com.teamcenter.ets.extract.DefaultTaskPrep
 */
public class TaskPrep extends DefaultTaskPrep
{
	private MyRegistry registry = new MyRegistry("com.teamcenter.ets.translator.ugs.qlcreate.qlcreate");

	//	 Helper for revision and variant rule lookups
	protected RulesHelper rulesHelper = null;
	
	@Override
	public void init(ModelObject zRequest, String scSrcDir, ITaskLogger zTaskLogger) throws Exception
	{
		super.init(zRequest, scSrcDir, zTaskLogger);
		rulesHelper = new RulesHelper(m_zTaskLogger);

		// Runs during init, so every registry lookup made later by this instance already sees the
		// argument overrides.
		updateTranslationArg();
	}
	
	/**
	 * Creates the TranslationTask object for the single
	 * Dataset of the request, scheduling variant requests if configured.
	 * @throws Exception 
	 */
	public TranslationTask prepareTask()
	throws Exception
	{
		String taskID = request.getPropertyObject("taskID").getStringValue();
		
    	String parentTaskID = TranslationRequest.getTranslationArgValue(request, StringConstants.TRANSLATION_ARG_NAME_PARENT_TASK_ID);
    	String revisionRuleStr = TranslationRequest.getTranslationArgValue(request, StringConstants.TRANSLATION_ARG_NAME_REVISION_RULE);	
    	String variantRuleStr = TranslationRequest.getTranslationArgValue(request, StringConstants.TRANSLATION_ARG_NAME_VARIANT_RULE);	
    	
    	if(parentTaskID != null)
    	{
			m_zTaskLogger.info("***************************************************");
			m_zTaskLogger.info("This request is created from " + parentTaskID);
			m_zTaskLogger.info("***************************************************");
    	}
		
        Dataset[] datasets = getDatasetObjs();
        ItemRevision[] itemrevs = getItemRevObjs();
        if (datasets.length == 0)
        {
            // No dataset is logged but not thrown. The method falls through and returns an empty
            // task.
            m_zTaskLogger.error("No dataset found to process in the translation task: " + taskID);
            
        }
        else if (datasets.length == 1)
        {
            // A single dataset requires exactly one item revision among the secondary objects.
            if (itemrevs.length != 1)
            {
                throw new Exception("Missing Item Revision object");
            }
                            
            Dataset dataset = datasets[0];
            ItemRevision itemRev = itemrevs[0];
            
            // Load the object names of the dataset and item revision
            SoaHelper.getProperties(new ModelObject[]{ dataset, itemRev }, new String[]{"object_name"});

            // Defaults to DirectModelAssembly unless a dataset type argument overrode it in
            // updateTranslationArg.
            String datasetType = registry.getString("TaskPrep.Prop.DatasetType", "DirectModelAssembly");
            if (!dataset.getTypeObject().getName().equals(datasetType))
            {
                throw new Exception("Invalid dataset type: " + dataset.getTypeObject().getName() + 
                        ", expecting: " + datasetType);                
            }
            validateRules(itemRev, revisionRuleStr, variantRuleStr);

            // Only a request not created from a parent task schedules the variants
            if(parentTaskID == null) processVariants(itemRev, dataset, revisionRuleStr);

            // Determine the input/export filename for the current dataset
            String templateName = registry.getString("TaskPrep.Prop.TemplateName", "*.plmxml");
            String defaultFilename = registry.getString("TaskPrep.Prop.DefaultExportFilename", "quicklaunch.plmxml");
            File exportFile = exportFile(dataset, templateName, stagingLoc, defaultFilename);
            String badCharacters = registry.getString("TaskPrep.Prop.BadChars");
            char replacementChar = registry.getChar("TaskPrep.Prop.ReplacementChar", '_');
            // This may rename the staged file on disk. The task uses the name after sanitizing.
            File sanitizedFile  = sanitizeFilename(exportFile, badCharacters, replacementChar, true);
            String exportFilename = sanitizedFile.getName();
            
            m_zTaskLogger.debug("Using export filename: " + exportFilename);

            // Create the translation task
            TranslationTask transTask = new TranslationTask();
            
            Map<String, String> translationArgsMap = createTranslationArgsMap(itemRev, dataset);
            TranslatorOptions transOpts = createTranslatorOptions(translationArgsMap);
            if (transOpts.getOptionCount() > 0)
            {
                transTask.setTranslatorOptions(transOpts);
            }
            
            String fileExt = DataSetHelper.getFileExtension(templateName);
            transTask = prepTransTask(transTask, dataset, itemRev, exportFilename, 
            		true, false, fileExt, 0, null);
            
            return addRefIdToTask(transTask, 0);
        }
        else
        {
        	// With more than one dataset no task is built. The request is only flagged as
        	// superseded, and the empty task below is returned.
        	this.isSuperseded = true;
        }
        
        // Nothing to translate, return an empty task
        return new TranslationTask();
	}

    public void createSuccessorTranslationRequests() throws Exception
    {
        Property   prim_obj_prop = request.getPropertyObject("primaryObjects");
        Property   sec_obj_prop = request.getPropertyObject("secondaryObjects");

        ModelObject[] primary_objs = prim_obj_prop.getModelObjectArrayValue();
        ModelObject[] secondary_objs = sec_obj_prop.getModelObjectArrayValue();

        // Declared outside the try so that the catch block can name the object being processed
        // when the failure occurred.
        int i = 0;

        try
        {
            if (primary_objs != null && primary_objs.length > 0)
            {                   
                int schedPriority = request.getPropertyObject("priority").getIntValue();
                String providerName = request.getPropertyObject("providerName").getStringValue();
                String translatorName = request.getPropertyObject("serviceName").getStringValue();
                User owningUser = (User)request.getPropertyObject("owning_user").getModelObjectValue();
                Group owningGroup = (Group)request.getPropertyObject("owning_group").getModelObjectValue();
                Calendar zStartTime = request.getPropertyObject("startTime").getCalendarValue();
                int interval = request.getPropertyObject("interval").getIntValue();
                Calendar zEndTime = request.getPropertyObject("endTime").getCalendarValue();
                String type = request.getPropertyObject("type").getStringValue();   

                Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);

                // Pairs by index: the i-th secondary object becomes the secondary of the request
                // for the i-th primary object.
                for (i = 0; i < primary_objs.length; i++)
                {
                    m_zTaskLogger.info("createSuccessorTranslationRequests on object: " + primary_objs[i].toString());
                    ModelObject[] pri_objs = { primary_objs[i] };
                    ModelObject[] sec_objs = { secondary_objs[i] };
  
                    ModelObject transRqst = TranslationRequest.create(
                    		pri_objs, sec_objs, providerName, translatorName,
                    		schedPriority, zStartTime, interval, 
                    		zEndTime, type, translationArgs, null);
                    
                    // Each new request is given the owning user and group of this request.
                    SoaHelper.changeOwner(transRqst, owningUser, owningGroup);
                }
            }
            
        }
        catch (Exception e)
        {
            // Rethrown after logging. Requests created for earlier objects are kept.
            m_zTaskLogger.error("createSuccessorTranslationRequests Failed for object: " + primary_objs[i].toString(), e);
            throw e;
        }
    }


    /**
     * This is a utility method which verifies the revision rule provided in input exists
     * in database and 
     * If in input variant rule, is same as one of the ones saved on the itemRev 
     * @throws Exception is the rule is invalid.
     */
    private void validateRules(ItemRevision itemRev, String revisionRuleStr, String variantRuleStr) throws Exception 
    {
    	m_zTaskLogger.debug("In validateRules...");

        /* 
         * Make sure the revision rule is available (if non-null). 
         * Use rulesHelper to verfiy this rule exists.
         */
        if(revisionRuleStr != null)
        {   	
        	// A null result means the rule name is unknown, and the request fails before anything
        	// is scheduled.
        	RevisionRule revisionRule = rulesHelper.getRevisionRule(revisionRuleStr);
        	
        	if(revisionRule == null)
        		throw new Exception("The specified revision rule was not found: " + revisionRuleStr);
        }
        
        /* 
         * Make sure the variant rules is available (if non-null). 
         * Use rulesHelper to verfiy this rule exists.
         */
        if(variantRuleStr != null)
        {   	
        	VariantRule[] variantRules = rulesHelper.getSavedVariantRules(itemRev);

        	SoaHelper.getProperties(variantRules, new String[]{ "object_name" });
        	
        	String scVariantName;
        	boolean found = false;
        	
        	// Stops at the first exact, case-sensitive name match. A null rule list counts as no
        	// match and leads to the exception below.
        	for(int i = 0; !found && variantRules != null && i < variantRules.length; i++)
        	{
        		scVariantName = variantRules[i].get_object_name();
        		found = variantRuleStr.equals(scVariantName);
        	}
        	
        	if(!found)
        		throw new Exception("The specified variant rule was not found: " + variantRuleStr);
        }        
    }
	
    /**
     * This method removes the variant scheduling arguments from the task arguments and
     * stores their values in the properties accessed by this instance of the TaskPrep object.
     * It also overrides the dataset type property if a dataset type argument is present.
     * @return True if arguments were removed; false otherwise.
     * 
     * @throws Exception if any problems occur.
     */
    private boolean updateTranslationArg() throws Exception
    {
    	m_zTaskLogger.debug("In updateTranslationArg...");

        boolean updateArguments = false;

		Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
    	
		/* 
		 * Override the schedule variant list, variant priority and
		 * use revision scheduler (if provided as arguments).
		 */
		String scheduleVariant = translationArgs.remove(StringConstants.TRANSLATION_ARG_NAME_SCHEDULE_VARIANTS);
		String variantPriority = translationArgs.remove(StringConstants.TRANSLATION_ARG_NAME_VARIANT_PRIORITY);
		String useRevisionVariantScheduler = translationArgs.remove(StringConstants.TRANSLATION_ARG_NAME_USE_REVISION_VARIANT_SCHEDULER);
		
		// Update the properties value with the provided arguments
		if (scheduleVariant != null) 
		{
			registry.setString("TaskPrep.Prop.ScheduleVariants", scheduleVariant);
			updateArguments = true;
		}
		if (variantPriority != null) 
		{
			registry.setString("TaskPrep.Prop.VariantPriority", variantPriority);
			updateArguments = true;
		}
		if (useRevisionVariantScheduler != null) 
		{
			registry.setString("TaskPrep.Prop.UseRevisionVariantScheduler", useRevisionVariantScheduler);
			updateArguments = true;
		}

		// Store the arguments without the removed entries
		if (updateArguments) 
		{
			// The reduced map is written back to the request. The scheduling arguments are removed
			// from it, while their values now live in the registry. Arguments read again from the
			// request later in this instance, for example when creating variant or successor
			// requests, no longer carry them.
			TranslationRequest.updateTranslationArgs(request, translationArgs);
		}
		
		/*
		 * Override the dataset type with the provided argument
		 */
		String datasetType = translationArgs.get(StringConstants.TRANSLATION_ARG_NAME_DATASET_TYPE);
		// The dataset type argument is read but not removed. It overrides the type that
		// prepareTask accepts. createTranslationArgsMap later replaces its value with the actual
		// dataset type name.
		if(datasetType != null) registry.setString("TaskPrep.Prop.DatasetType", datasetType);
		
		return updateArguments;
    }
    
    /**
     * This method creates and returns an Map of all the default translations arguments from
     * the provided Dataset and ItemRevision object loaded from these objects. It also extracts
     * the user's information from session and adds this to the default arguments.
     * 
     * @param itemRev parent ItemRevision object.
     * @param srcDataset source Dataset object.
     * @return the default translations arguments
     * @throws Exception of error occurs
     */
    private Map<String, String> createTranslationArgsMap(ItemRevision itemRev, Dataset srcDataset)
    throws Exception
    {
    	m_zTaskLogger.debug("In createTranslatorOptions...");

    	/*
		 * Initialize the arguments map based on existing arguments
		 */
		Map<String, String> translationArgsMap = 
				new HashMap<String, String>(TranslationRequest.getTranslationArgs(request));
		
    	/*
    	 * Get the user and the group
    	 */
    	Session session = SessionService.getService(SoaHelper.getSoaConnection());
    	Session.GetSessionGroupMemberResponse groupMemberResponse = session.getSessionGroupMember();
    	SoaHelper.getProperties(groupMemberResponse.groupMember, new String[]{ "the_user", "the_group" });
		User user = (User)groupMemberResponse.groupMember.get_the_user();
		Group group = (Group)groupMemberResponse.groupMember.get_the_group();

		SoaHelper.getProperties(user, "userid");
		SoaHelper.getProperties(group, "name");
    	
    	/*
    	 * Find the base dataset object (in case primary object is the variant flavour)
    	 */
    	Dataset srcBaseDataset = dsHlpr.getBaseDataset(srcDataset); 
        
        String releaseStatusDelimeter = registry.getString("TaskPrep.Prop.ReleaseStatusDelim", ",");

		String variantListFilename = getVariantListFilename();
		String username = user.get_userid();
		String groupName = group.get_name();
		
		SoaHelper.getProperties(itemRev, new String[]{"object_name", "item_id", "item_revision_id"});
		String itemName = itemRev.get_object_name();
		String itemID = itemRev.get_item_id();
		String revId = itemRev.get_item_revision_id();
		Item item = itemRev.get_items_tag();
		SoaHelper.getProperties(item, new String[]{"fnd0mfkinfo"});
		String itemUID = item.getUid();
		String itemKey = item.get_fnd0mfkinfo();
		
		SoaHelper.getProperties(srcDataset, 
				new String[]{"object_name", "item_revision_id", "dataset_type", "revision_number"});

		SoaHelper.getProperties(srcDataset.get_dataset_type(), "datasettype_name");
		
		String srcDatasetName = srcDataset.get_object_name();
		String srcDatasetRelation = dsHlpr.getRelationType(itemRev, srcDataset);
		String srcDatasetType = srcDataset.get_dataset_type().get_datasettype_name();
		String srcDatasetNamedRef = dsHlpr.getReferenceName(srcDataset, 
				registry.getString("TaskPrep.Prop.TemplateName", "*.plmxml"));
		String srcDatasetFilename = dsHlpr.getOriginalFilename(srcDataset, srcDatasetNamedRef);
		String srcDatasetVersion = String.valueOf(srcDataset.get_revision_number());
		String srcDatasetReleaseStatus = dsHlpr.getDatasetReleaseStatus( srcBaseDataset, 
				releaseStatusDelimeter);

		/* Add request specific arguments */
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_VARIANT_LIST_FILENAME, variantListFilename);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_USERNAME, username);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_GROUP,  groupName);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_ID,  itemID);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_UID, itemUID);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_KEY, itemKey);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_ITEM_NAME, itemName);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_REVISION,  revId);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_NAME, srcDatasetName);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_RELATION, srcDatasetRelation);
		// Replaces any incoming dataset type argument with the source dataset's real type name.
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_TYPE, srcDatasetType);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_NAMED_REF, srcDatasetNamedRef);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_FILENAME, srcDatasetFilename);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_VERSION, srcDatasetVersion);
		translationArgsMap.put(StringConstants.TRANSLATION_ARG_NAME_DATASET_RELEASE_STATUS, srcDatasetReleaseStatus);
		
    	return translationArgsMap;
    }
	
    /**
     * This method creates and returns an TranslatorOptions object based on the contents of
     * the Map provided. If a value for TaskPrep.Prop.ArgumentFilename is set a dump copy of
     * the provided Map is created and saved to the file location at this propertyfilename.
   	 * Also, this file location is added as an argument to the Map provided.
     * 
     * @param translationArgsMap a map of translation arguments
     * @return a new TranslatorOptions object
     * @throws Exception of error occurs
     */
    private TranslatorOptions createTranslatorOptions(Map<String, String> translationArgsMap)
    throws Exception
    {
    	m_zTaskLogger.trace("In createTranslatorOptions...", 0);
    	 
		String argumentDelimeter = registry.getString("TaskPrep.Prop.ArgumentFilenameDelim", "=");

		/* Optionally write the argument file to the staging location */
		String argsFilename = registry.getString("TaskPrep.Prop.ArgumentFilename");
		// The argument file is written before its own path is added to the map. The file therefore
		// lists every argument except ARGUMENT_FILENAME, and the options built below include it.
		if(argsFilename != null && argsFilename.length() > 0)
		{
			// Only a bare file name is accepted, which keeps the argument file inside the staging
			// location. A value with a directory is logged and ignored.
			if(DataSetHelper.isFilenameOnly(argsFilename) == false)
			{
				m_zTaskLogger.warn("The TaskPrep.Prop.ArgumentFilename property is invalid: " + argsFilename);
			}
			else
			{	
				File argumentFile = new File(stagingLoc, argsFilename);
				TranslationRequest.writeTranslatorArgumentFile(translationArgsMap, argumentFile, 
						argumentDelimeter);
				setArgument(translationArgsMap, StringConstants.TRANSLATION_ARG_NAME_ARGUMENT_FILENAME, 
								argumentFile.toString());
			}
		}
		
		/*
		 * Create a TranslatorOptions from the Map
		 */
		TranslatorOptions transOpts = new TranslatorOptions();	   	
		for(Iterator<String> iter = translationArgsMap.keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			String value = translationArgsMap.get(key);
			
			Option transOption = new Option();
			transOption.setName(key);
			transOption.setValue(value);
			transOpts.addOption(transOption);
			
			m_zTaskLogger.debug("Created option: " + key + " -> "  + value);
		}
    	
    	return transOpts;
    }

    
    /**
     * This method puts an entry to the Map provided.  It only puts valid keys with valid
     * values and logs skipped entries.
     * 
     * @param translationArgsMap a map of translation arguments
     * @param argumentKey The key to add to the map.
     * @param argumentValue The key's value.
     */
    private void setArgument(Map<String, String> translationArgsMap, String argumentKey, String argumentValue)
    {
		// Null or empty keys and values are skipped with a debug message. An existing key is
		// overwritten.
		if(argumentKey != null && argumentKey.length() != 0)
		{
			if(argumentValue != null && argumentValue.length() != 0)
			{
				Object previousValue = translationArgsMap.put(argumentKey, argumentValue);
				if(previousValue != null)
				{
					m_zTaskLogger.debug("setArgument replaced the value for argumentKey: " + 
							argumentKey + ", previous value: " + previousValue.toString());
				}
			}
			else
			{
				m_zTaskLogger.debug("setArgument skiping empty argumentValue: " + 
						argumentValue);
			}
		}
		else
		{
			m_zTaskLogger.debug("setArgument skiping empty argumentKey: " + 
					argumentKey);
		}
    }

    /**
     * This method determines what variant schedulers to process and calls the integrated
     * processing components.  It creates a variant list (file) and
     * translation request(s) only if the properties are set.
     * 
     * @param itemRev parent of the primary source dataset object.
     * @param dataset primary source Dataset object (selected by initial translation request).
     * @param revisionRule name of the revision used during the inspection of the source objects
     * @throws Exception if error occurs
     */
    protected void processVariants(ItemRevision itemRev, Dataset dataset, String revisionRule)
    throws Exception
    {
        m_zTaskLogger.debug("In processVariants...");
        // With scheduling off but a variant list filename set, variant datasets are still gathered
        // so that the list file can be written. With both off, nothing is done.
        boolean sheduleVariants = registry.getBoolean("TaskPrep.Prop.ScheduleVariants", false);
        String variantListFilename = getVariantListFilename();
        if(!sheduleVariants)
        {
        	m_zTaskLogger.info("Variants not scheduled...");
        	if(variantListFilename == null) return;
        }
        
        String[] variantRelations = registry.getStringArray(
        		"TaskPrep.Prop.VariantRelations", null);
        
        // Retrieve datasets for all the matching variants names
        Map<String, Dataset> variantDatasets = getVariantDatasets(
        		itemRev, dataset, revisionRule, variantRelations);

        // Optionally write the variant information to a file
        if(variantListFilename != null)
        {
        	createVariantListFile(variantListFilename, variantDatasets);
        }

        // Optionally schedule translation requests for each of the variant datasets
        if(sheduleVariants)
        {
        	scheduleVariants(itemRev, variantDatasets);
        }
    }

    /**
     * This method uses the integrated components that match dataset flavours to variant
     * rules. The key in the map returned is the name of the matched dataset and the
     * dataset is the value in the map.
     * 
     * @param itemRev parent of the primary source dataset object.
     * @param dataset primary source Dataset object (selected by initial translation request).
     * @param revisionRule name of the revision used during the inspection of the source objects
     * @param relations a list of relations to use (optional)
     * 
     * @return the Map of Datasets names and flavours.
     * 
     * @throws Exception if unexpected error occurs
     */
    public Map<String, Dataset> getVariantDatasets(ItemRevision itemRev, Dataset dataset, 
    		String revisionRule, String[] relations)
    throws Exception
    {
    	m_zTaskLogger.debug("In getVariantDatasets...");
    	
        boolean useRevisionScheduler = registry.getBoolean(
        		"TaskPrep.Prop.UseRevisionVariantScheduler", false);
    	
    	if(useRevisionScheduler)
    	{
    		// Variants are matched by parsing dataset names ("revision<delim>variant") instead of
    		// the variant-rule mapping.
    		return getRevisionMappedDatasets(itemRev, dataset, revisionRule, relations);
    	}
    	
        Dataset[] datasets = rulesHelper.getMappedDatasetToVariantRules(
        		itemRev, dataset, false, relations);
        
        // Load the names used as the map keys
        SoaHelper.getProperties(datasets, new String[]
        { "object_name" });
        
        HashMap<String, Dataset> retMap = new HashMap<String, Dataset>();
        
        for (Dataset variantDataset : datasets )
        {
            // Datasets are keyed on their object name, so two datasets with the same name leave
            // only the later one.
            String variantName = variantDataset.getPropertyObject("object_name").getStringValue();
            retMap.put(variantName, variantDataset);
        }
        
        return retMap;
    
    }
    
    /**
     * This method finds datasets of the same type as the source dataset. It then parses the
     * names of these datasets to match the variant rule name which is appended to the dataset's
     * name with the revision rule.
     * 
     * @param itemRev parent of the primary source dataset object.
     * @param dataset source Dataset primary object.
     * @param revisionRule name of the revision used during the inspection of the source objects
     * @param relations a list of relations to use (optional)
     * 
     * @return the matching datasets keyed on the variant rule name.
     * 
     * @throws Exception if unexpected error occurs
     */
    public Map<String, Dataset> getRevisionMappedDatasets(ItemRevision itemRev, 
    		Dataset dataset, String revisionRule, String[] relations)
    throws Exception
	{
	
		m_zTaskLogger.debug("In getRevisionMappedDatasets...");
	
		// Get all the variant rule names for this item
		VariantRule[] variants = rulesHelper.getSavedVariantRules(itemRev);

		SoaHelper.getProperties(variants, new String[]{"object_name"});
		
		// Create a variant name map for easier searching later
		Map<String, VariantRule> variantNameMap = new HashMap<String, VariantRule>(); 
		for(VariantRule variant : variants)
		{
			String variantName = variant.get_object_name();
			
			// When variant rules share a name, the later rule replaces the earlier one. Only the
			// name is used for matching, so this is only logged.
			if(variantNameMap.put(variantName, variant) != null)
			{
				m_zTaskLogger.warn("Duplicate variant name found: " + variantName);
			}
			else
			{
				m_zTaskLogger.debug("Added variant name to the map: " + variantName);
			}
		}

		// Find all the related item datasets of similar type
		Set<Dataset> itemDatasets = new HashSet<Dataset>(); 
			
		// Datasets found through several relations are merged in a set, so a dataset related more
		// than once is processed once.
		if(relations != null && relations.length > 0)
		{
			for(String relation : relations)
			{
				Dataset[] datasets = dsHlpr.getDatasets(itemRev, 
						dataset.getTypeObject().getName(), relation);
				if(datasets != null && datasets.length > 0)
				{
					// Load the dataset names parsed below
					SoaHelper.getProperties(datasets, new String[]{"object_name"});
					
					itemDatasets.addAll(Arrays.asList(datasets));
				}
			}
		}
		else
		{
			// Find all the related item datasets of that relation type
			String relationType = dsHlpr.getRelationType(itemRev, dataset);
			Dataset[] datasets = dsHlpr.getDatasets(itemRev, 
					dataset.getTypeObject().getName(), relationType);
			if(datasets != null && datasets.length > 0)
			{
				// Load the dataset names parsed below
				SoaHelper.getProperties(datasets, new String[]{"object_name"});
				
				itemDatasets.addAll(Arrays.asList(datasets));
			}
		}
		
		// Remove the base dataset to avoid extracting it
		itemDatasets.remove(dsHlpr.getBaseDataset(dataset));
		
		m_zTaskLogger.debug("Found dataset count: " + itemDatasets.size());
	
		// get the revision variant delim
        char delimeter = registry.getChar(
        		"TaskPrep.Prop.RevisionVariantDelim", '-');		
		m_zTaskLogger.debug("Using delimeter: " + delimeter);
		
		Map<String, Dataset> retMap = new HashMap<String, Dataset>();
		
		// Split the item dataset names (based on delim) into revision and variant rule
		for (Dataset itemDataset : itemDatasets )
		{
			String datasetName = itemDataset.get_object_name();
			m_zTaskLogger.debug("Processing the dataset: " + datasetName);
			
			// The delimiter is passed to split as a regular expression. The limit of -1 keeps
			// trailing empty segments, so "Prod-" gives the variant "" rather than "Prod". With
			// '-', "Prod-Rule1-VarA" splits into [Prod, Rule1, VarA], which gives the variant
			// "VarA" and the revision "Rule1".
			String[] splitName = datasetName.split(String.valueOf(delimeter), -1);
			
			// Get the variant rule as last element
			String varRule = splitName[splitName.length - 1];
			
			// A name with no delimiter has no revision part, so revRule is "". Such a name can
			// only match when no revision rule was requested.
			String revRule = splitName.length > 1 
					? splitName[splitName.length - 2] : "";
			
			m_zTaskLogger.debug("Parsed the following revision and variant rule: " + revRule + ", " + varRule);
			
			// A null revision rule matches only names whose revision segment is empty. A non-null
			// rule must equal that segment exactly, including case.
			if((revisionRule == null && revRule.length() == 0)
	    			||(revisionRule != null && revisionRule.compareTo(revRule) == 0))
			{
				if(variantNameMap.containsKey(varRule) == true)
				{
					m_zTaskLogger.debug("Found a match on the dataset: " + datasetName);
					// The map is keyed on the variant rule name, so one dataset is kept per
					// variant. When several datasets parse to the same variant, the one visited
					// last in the unordered set wins.
					retMap.put(varRule, itemDataset);
				}
				else
				{
					m_zTaskLogger.debug("The variant rule was not found");
				}
			}
			else
			{
				m_zTaskLogger.debug("The revision rule doesn't match: " + revisionRule);
			}
		}
		
		m_zTaskLogger.debug("Returning an variant map length of: " + retMap.size());
	
		return retMap;
	}
		

	/**
     * This method creates translation for each variant dataset and submits the 
     * translation request
     * 
     * @param variantDatasets a map of datasets keyed on flavour name
     * @throws Exception if error occurs
     */
	protected void scheduleVariants(ItemRevision itemRev, 
			Map<String, Dataset> variantDatasets)
	throws Exception
	{
		if(variantDatasets != null && variantDatasets.isEmpty() == false)
		{
			                    
			String taskId = request.getPropertyObject("taskID").getStringValue();
			int schedPriority = request.getPropertyObject("priority").getIntValue();
			String providerName = request.getPropertyObject("providerName").getStringValue();
			String translatorName = request.getPropertyObject("serviceName").getStringValue();
			User owningUser = (User)request.getPropertyObject("owning_user").getModelObjectValue();
			Group owningGroup = (Group)request.getPropertyObject("owning_group").getModelObjectValue();
			Calendar zStartTime = request.getPropertyObject("startTime").getCalendarValue();
			int interval = request.getPropertyObject("interval").getIntValue();
			Calendar zEndTime = request.getPropertyObject("endTime").getCalendarValue();
			String type = request.getPropertyObject("type").getStringValue();			        

			Map<String, String> translationArgs = TranslationRequest.getTranslationArgs(request);
			                    
			// The priority comes from the registry, possibly overridden by the request argument,
			// and defaults to the request's own priority. A value outside [SCHED_PRIORITY_LO,
			// SCHED_PRIORITY_HIGH] falls back to the request's priority.
			int variantPriority = registry.getInt("TaskPrep.Prop.VariantPriority", schedPriority);
			if( TranslationRequest.SCHED_PRIORITY_LO > variantPriority || variantPriority > TranslationRequest.SCHED_PRIORITY_HIGH )
			{
				m_zTaskLogger.warn("The Variant Priority has an invalid value specified: " + variantPriority);
				variantPriority = schedPriority; 
			}
			                    
			for(String variantName : variantDatasets.keySet())
			{
				Dataset variantDataset = variantDatasets.get(variantName);
	
				try
				{
					String datasetName = variantDataset.get_object_name();
					
					m_zTaskLogger.info("Creating request for dataset: " + datasetName);
					
					// One arguments map is reused for every variant. Each put overwrites the
					// previous variant's values before the next request is created.
					translationArgs.put(StringConstants.TRANSLATION_ARG_NAME_VARIANT_RULE, variantName);
					// Marks the new request as a child. Its prepareTask then skips
					// processVariants, which keeps scheduling to one level.
					translationArgs.put(StringConstants.TRANSLATION_ARG_NAME_PARENT_TASK_ID, taskId);
			
					ModelObject[] pri_objs = { variantDataset };
					ModelObject[] sec_objs = { itemRev };
			
					ModelObject transRqst = TranslationRequest.create(
							pri_objs, sec_objs, providerName, translatorName, variantPriority, 
							zStartTime, interval, zEndTime, type, 
							translationArgs, null);
					
					SoaHelper.changeOwner(transRqst, owningUser, owningGroup);
					
					m_zTaskLogger.info(
							"The translation request has been successfully created for " +
							"dataset: " + datasetName);
				}
				catch(Exception e)
				{
					m_zTaskLogger.error("Failed to schedule variant tasks "
							+ "for dataset: " + variantDataset.toString(), e);
				}
				
			}
		}
	}
	
	/**
	 * This methods retrieves the properties object TaskPrep.Prop.VariantListFilename
	 * and places its file name in the staging location.
	 * 
	 * @return String of the file location (full path), or null if
	 * no variant list filename properties is set.
	 */	
	protected String getVariantListFilename()
	{
		m_zTaskLogger.debug("In getVariantListFile...");

		String variantListFilename = registry.getString("TaskPrep.Prop.VariantListFilename");
		m_zTaskLogger.debug("Loaded variantListFilename: " + variantListFilename);

		File listFile = variantListFilename != null ? new File(variantListFilename) : null;
		if(listFile == null)
		{
			m_zTaskLogger.info("No variant list file created, property not set: " + 
					"TaskPrep.Prop.VariantListFilename");
			return null;
		}
		
		// Remove any deirectory reference to ensure this file location lies in the 
		// translator's working directory.
		String filename = listFile.getName();
		if(filename == null)
		{
			m_zTaskLogger.error("Bad format for the variant list file : " + variantListFilename);
			return null;			
		}
		
		File variantListFile = new File(stagingLoc, filename);
		String fullPath = variantListFile.getAbsolutePath();
		
		m_zTaskLogger.debug("Variant list file : " + fullPath);
		
		return fullPath;
	}
	
	/**
	 * This methods retrieves the properties object TaskPrep.Prop.VariantFileDelim and 
	 * creates an entry for each variant dataset found in the map provided separated
	 * by this delimeter.
	 * 
	 * @param outputPath the absolute path to the file location (effectively create the file)
	 * @param variantDatasets a map of datasets keyed on flavour name
	 * 
	 * @throws Exception if error occurs
	 */
	protected void createVariantListFile(String outputPath, 
			Map<String, Dataset> variantDatasets)
	throws Exception
	{
		m_zTaskLogger.debug("In createVariantListFile...");

		char delimeter = registry.getChar(
				"TaskPrep.Prop.VariantFileDelim", ',');		
		
		PrintWriter ps = new PrintWriter(new FileWriter(outputPath));
		m_zTaskLogger.debug("Opened the file: " + outputPath);

		// A header row is written first. It is followed by one row per variant in the map's
		// unordered key order.
		ps.println(escapeCSVString("variant name", delimeter)
				+ delimeter + escapeCSVString("dataset name", delimeter));
						
		for(String variantName : variantDatasets.keySet())
		{
			Dataset variantDataset = variantDatasets.get(variantName);
			String datasetName = variantDataset.get_object_name();
			
			m_zTaskLogger.debug("Added the following variant to the list file: " + 
					variantName + ", " + datasetName);

			ps.println(escapeCSVString(variantName, delimeter)
					+ delimeter + escapeCSVString(datasetName, delimeter));
		}

		ps.close();
		m_zTaskLogger.debug("VariantListFile closed...");
	}

	/**
	 * This methods escapes any delimeter and quotes found in the String provided
	 * for use in a CSV file.
	 */	
	private String escapeCSVString(String source, char delimeter)
	{
		// A null value becomes an empty field.
		if(source == null) return "";
		
		/* Escape the quotes */
		String escapedQuotes = source.replaceAll("\"", "\"\"");

		/* Add quotes if delims, quotes or apostrophes are found */
		if (escapedQuotes.indexOf('"') != -1
				|| escapedQuotes.indexOf('\'') != -1
				|| escapedQuotes.indexOf(delimeter) != -1) 
		{
			return '"' + escapedQuotes + '"';
		}
		
		return escapedQuotes;
	}
	
	/**
	 * Retrieves the dataset list of the primary objects.
	 * @throws Exception 
	 */	
	private Dataset[] getDatasetObjs() 
	throws Exception
	{
        Property   obj_prop = request.getPropertyObject("primaryObjects");
        ModelObject[] objs = obj_prop.getModelObjectArrayValue();
        
        Vector<Dataset> foundList = new Vector<Dataset>();
        // Primary objects that are not datasets are ignored. The caller decides what zero or
        // several datasets mean.
        for (ModelObject obj : objs)
        {
            if (obj instanceof Dataset)
            {
                foundList.add((Dataset)obj);
            }
        }
        return foundList.toArray(new Dataset[foundList.size()]);
	}
	
	/**
	 * Retrieves the item revision list of the secondary objects.
	 * @throws Exception 
	 */	
	private ItemRevision[] getItemRevObjs() 
	throws Exception
	{
        Property obj_prop = request.getPropertyObject("secondaryObjects");
        ModelObject[] objs = obj_prop.getModelObjectArrayValue();	
        
        Vector<ItemRevision> foundList = new Vector<ItemRevision>();
        for (ModelObject obj : objs)
        {
            // Secondary objects that are not item revisions are ignored.
            if (obj instanceof ItemRevision)
            {
                foundList.add((ItemRevision)obj);
            }
        }
        return foundList.toArray(new ItemRevision[foundList.size()]);
	}
	
	/**
	 * This method retrieves the filename (excluding it's extension) and replaces
	 * and bad characters found in the bad characters parameter with the replacement
	 * character.  Next it renames the file system's sourceFile.
	 * 
	 * @param sourceFile File reference that will be sanitized.
	 * @param badChars a list of bad characters
	 * @param replacementChar the character that will take the place of the bad 
	 * characters found.
	 * @param renameFile not used; the file is always renamed when sanitized.
	 *  
	 * @return the sourceFile if nothing was replaced, otherwise the
	 * renamed file.
	 * 
	 * @throws IOException if error occurs
	 */
	protected File sanitizeFilename(
		File sourceFile, 
		String badChars, 
		char replacementChar, 
		boolean renameFile)
	throws IOException
	{
		m_zTaskLogger.debug("In sanitizeFilename...");

		String fileExt, filename;
		
		if(sourceFile == null || badChars == null || badChars.length() == 0)
		{
			return sourceFile;
		}
		
		filename = sourceFile.getName();
		if(filename == null)
		{
			m_zTaskLogger.warn("The specified sourceFile doesn't include a "
					+ "file reference: " + sourceFile.toString());
			return sourceFile;
		}
		
		// Break up the filename from other characters
		int index = filename.lastIndexOf('.');
		fileExt = index != -1 ? filename.substring(index) : "";
		filename = index != -1 ? filename.substring(0, index) : filename;
	
		// Replace the bad characters, determine if we have changes
		boolean sanitized = false;
		for(char badChar : badChars.toCharArray())
		{
			// A bad character equal to the replacement would leave the name unchanged, so it is
			// skipped with a warning.
			if(badChar == replacementChar)
			{
				m_zTaskLogger.warn("The replacement character is found in the bad"
						+ " character list: "+ replacementChar);
				continue;
			}
			
			if(filename.indexOf(badChar) != -1)
			{
				m_zTaskLogger.debug("Found the following bad character in the filename: " 
						+ badChar);
				filename = filename.replace(badChar, replacementChar);
				sanitized = true;
			}
		}
		
		// An unchanged name leaves the file where it is, and no rename is attempted.
		if(sanitized == false)
		{
			m_zTaskLogger.debug("Filename not sanitized...");
			return sourceFile;
		}
				
		File sanitizedFile = new File(sourceFile.getParentFile(),
				filename + fileExt);
		
		// Renaming failure is fatal, because the task must reference the file under its sanitized
		// name.
		if(sourceFile.renameTo(sanitizedFile) == false)
		{
			throw new IOException("Unable to rename the file: '" 
					+ sourceFile.toString() + "' --> '" + sanitizedFile.toString() + "'");
		}
		
		m_zTaskLogger.debug("Returning the sanitized file: " + sanitizedFile.toString());
		return sanitizedFile;
	}
	
	/**
	 * Determine the export filename from the named reference or alternately 
	 * from the default value in the properties object or null if no default
	 * is set.
	 */ 
	public File exportFile(Dataset dataset, String templateName, 
			String directory, String defaultFilename)
	throws Exception, IOException
	{
		m_zTaskLogger.debug("In exportFile...");
		
		/* 
		  Determine the named reference of the dataset from the template name property
		  and copy its first file to the staging location.
		 */
		String srcDatasetNamedRef = dsHlpr.getReferenceName(dataset, 
				registry.getString("TaskPrep.Prop.TemplateName", "*.plmxml"));
	
		ImanFile[] namedRefs =  dsHlpr.getNRFiles(dataset, srcDatasetNamedRef);
		if (namedRefs != null && namedRefs.length > 0)
		{
			// Only the first file of the named reference is copied to staging.
			File stagingFile = TranslationRequest.getFileToStaging(namedRefs[0], stagingLoc);
			if(stagingFile != null)
			{
				return stagingFile;
			}
		}
		
		m_zTaskLogger.warn("No namedreference file found for : " + 
				dataset.get_object_name());
		
		// With no named reference file, an empty placeholder with the default name is created in
		// the target directory. An existing file of that name is reused.
		if(defaultFilename != null && defaultFilename.length() > 0)
		{
			File defaultFile = new File(defaultFilename);
			String filename = defaultFile.getName();
			if(defaultFile.getName() == null)
			{
				m_zTaskLogger.warn("The default filename doesn't include a file "
						+ "name: " + defaultFilename);
				return null;
			}
			
			// Only the file name is used; any parent directory is ignored
			if(defaultFile.getParent() != null)
			{
				m_zTaskLogger.warn("The default filename has parent directory "
						+ "(ignored): " + defaultFilename);
			}
			
			// Only the name part is used. For example, "dir/quicklaunch.plmxml" becomes
			// <directory>/quicklaunch.plmxml.
			File createdFile = new File(directory, filename);
			if(createdFile.createNewFile() == false)
			{
				m_zTaskLogger.warn("Unable to create file (already existing): "
						+ createdFile.toString());
				return createdFile;
			}
			
			return createdFile;
		}
		
		// No named reference and no default filename: null is returned.
		return null;
	}
}
