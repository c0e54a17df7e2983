/*
 * Holds the key strings the translator uses. Property keys are fixed literals. Translation
 * argument names are looked up once through a shared MyRegistry when the class is first
 * initialized. Because the argument names depend on the registry field, the registry must exist
 * before any of them is read.
 */
package com.teamcenter.ets.translator.ugs.plmxmltojt;

/**
 * String constants for the translator.
 */

public class StringConstants
{
	/**
	 * This must stay declared above the argument-name fields. Static initializers run in source
	 * order, so a field moved above this line would call getString on a null registry, and class
	 * loading would fail with a NullPointerException. Reassigning this field later does not change
	 * names that were already read.
	 */
	public static MyRegistry registry = new MyRegistry( "com.teamcenter.ets.translator.ugs.plmxmltojt.plmxmltojt");

	// translator specific properties
	public static final String PROP_SRC_DATASET_TYPE			= "TaskPrep.Prop.SrcDatasetType";
	/**
	 * These property keys, like the one on the line above, are static final literals, so the
	 * compiler copies them into every class that uses them. After changing one, recompile those
	 * classes as well.
	 */
	public static final String PROP_SRC_TEMPLATE_NAME			= "TaskPrep.Prop.SrcTemplateName";
	public static final String PROP_DEST_DATASET_TYPE			= "TaskPrep.Prop.DestDatasetType";
	public static final String PROP_DEST_DATASET_RELATION		= "TaskPrep.Prop.DestDatasetRelation";
	public static final String PROP_DEST_DATASET_NAMED_REF		= "TaskPrep.Prop.DestNamedReference";
	public static final String PROP_DEST_TEMPLATE_NAME			= "TaskPrep.Prop.DestTemplateName";
	public static final String PROP_BAD_CHARACTERS				= "TaskPrep.Prop.BadChars";
	public static final String PROP_REPLACEMENT_CHARACTER		= "TaskPrep.Prop.ReplacementChar";
	public static final String PROP_RELEASE_STATUS_DELIM		= "TaskPrep.Prop.ReleaseStatusDelim";
	public static final String PROP_ARGUMENT_FILENAME 			= "TaskPrep.Prop.ArgumentFilename";
	public static final String PROP_ARGUMENT_FILENAME_DELIM		= "TaskPrep.Prop.ArgumentFilenameDelim";
	/**
	 * These last two keys use the DatabaseOperation.Prop prefix instead of TaskPrep.Prop.
	 */
	public static final String PROP_IMPORT_DATASET 				= "DatabaseOperation.Prop.ImportDataset";
	public static final String PROP_SKIP_IMPORT_FILENAME		= "DatabaseOperation.Prop.SkipImportFilename";

	// translation arguments
	public static String TRANSLATION_ARG_NAME_ARGUMENT_FILENAME = 	registry.getString("TaskPrep.Arg.ArgumentFilename","ArgumentFilename");
	/**
	 * Like the one above, argument names are plain static fields, not constants, so each value is
	 * fetched from the registry during class initialization. Each call passes a key of the form
	 * TaskPrep.Arg.X together with the bare name X, for example TaskPrep.Arg.Username with
	 * Username.
	 */
	public static String TRANSLATION_ARG_NAME_SKIP_IMPORT_FILENAME = 	registry.getString("TaskPrep.Arg.SkipImportFilename","SkipImportFilename");
	public static String TRANSLATION_ARG_NAME_USERNAME = 			registry.getString("TaskPrep.Arg.Username","Username");
	public static String TRANSLATION_ARG_NAME_GROUP = 				registry.getString("TaskPrep.Arg.Group","Group");
	public static String TRANSLATION_ARG_NAME_ITEM_ID = 			registry.getString("TaskPrep.Arg.ItemID","ItemID");
	public static String TRANSLATION_ARG_NAME_ITEM_UID = 			registry.getString("TaskPrep.Arg.ItemUID","ItemUID");
	public static String TRANSLATION_ARG_NAME_ITEM_KEY = 			registry.getString("TaskPrep.Arg.ItemKey","ItemKey");
	public static String TRANSLATION_ARG_NAME_ITEM_NAME = 			registry.getString("TaskPrep.Arg.ItemName","ItemName");
	public static String TRANSLATION_ARG_NAME_REVISION = 			registry.getString("TaskPrep.Arg.Revision","Revision");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_NAME = 	registry.getString("TaskPrep.Arg.SrcDatasetName","SrcDatasetName");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_RELATION = registry.getString("TaskPrep.Arg.SrcDatasetRelation","SrcDatasetRelation");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_TYPE = 	registry.getString("TaskPrep.Arg.SrcDatasetType","SrcDatasetType");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_NAMED_REF = registry.getString("TaskPrep.Arg.SrcDatasetNamedRef","SrcDatasetNamedRef");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_FILENAME = registry.getString("TaskPrep.Arg.SrcDatasetFilename","SrcDatasetFilename");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_VERSION = 	registry.getString("TaskPrep.Arg.SrcDatasetVersion","SrcDatasetVersion");
	public static String TRANSLATION_ARG_NAME_SRC_DATASET_RELEASE_STATUS = 	registry.getString("TaskPrep.Arg.SrcDatasetReleaseStatus","SrcDatasetReleaseStatus");
	/**
	 * The destination names mirror the source names above one for one, from name through relation,
	 * type, named reference, filename and version to release status.
	 */
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_NAME = 	registry.getString("TaskPrep.Arg.DestDatasetName","DestDatasetName");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_RELATION = registry.getString("TaskPrep.Arg.DestDatasetRelation","DestDatasetRelation");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_TYPE = 	registry.getString("TaskPrep.Arg.DestDatasetType","DestDatasetType");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_NAMED_REF = registry.getString("TaskPrep.Arg.DestDatasetNamedRef","DestDatasetNamedRef");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_FILENAME = 	registry.getString("TaskPrep.Arg.DestDatasetFilename","DestDatasetFilename");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_VERSION = 	registry.getString("TaskPrep.Arg.DestDatasetVersion","DestDatasetVersion");
	public static String TRANSLATION_ARG_NAME_DEST_DATASET_RELEASE_STATUS = 	registry.getString("TaskPrep.Arg.DestDatasetReleaseStatus","DestDatasetReleaseStatus");
}
