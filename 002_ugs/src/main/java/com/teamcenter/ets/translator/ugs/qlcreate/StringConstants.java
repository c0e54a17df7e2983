/*
 * Holds the property keys and the request argument names for the qlcreate translator, backed by
 * one shared MyRegistry loaded from the qlcreate bundle. The PROP_ fields are literal key strings
 * and are never looked up here. Each registry-backed TRANSLATION_ARG_NAME_ field is resolved once,
 * during class initialization, through registry.getString with a fallback name used when the
 * lookup throws MissingResourceException. Because those names are read at class load, later
 * setString calls on the registry do not change them.
 */
package com.teamcenter.ets.translator.ugs.qlcreate;

/*
 * Class used to store the values of property names
 * This provides a single point of retrieval from the properties file.
 * If the name changes in the properties file this is the only place
 * they need to change.
 */
public class StringConstants
{
/**
 * Must stay above the fields that use it: static initializers run in textual order, so declared
 * later it would still be null when they call getString.
 */
public static MyRegistry registry = new MyRegistry("com.teamcenter.ets.translator.ugs.qlcreate.qlcreate");


    /**
     * These hold bundle keys, not configured values; callers must resolve them through a registry
     * to get the setting.
     */
    public static final String PROP_DATASET_TYPE = "TaskPrep.Prop.DatasetType";
    public static final String PROP_TEMPLATE_NAME = "TaskPrep.Prop.TemplateName";
    public static final String PROP_BAD_CHARACTERS = "TaskPrep.Prop.BadChars";
    public static final String PROP_REPLACEMENT_CHARACTER = "TaskPrep.Prop.ReplacementChar";
    public static final String PROP_RELEASE_STATUS_DELIM = "TaskPrep.Prop.ReleaseStatusDelim";
    public static final String PROP_SCHEDULE_VARIANTS = "TaskPrep.Prop.ScheduleVariants";
    public static final String PROP_USE_REVISION_VARIANT_SCHEDULER = "TaskPrep.Prop.UseRevisionVariantScheduler";
    public static final String PROP_REVISION_VARIANT_DELIM = "TaskPrep.Prop.RevisionVariantDelim";
    public static final String PROP_VARIANT_PRIORITY = "TaskPrep.Prop.VariantPriority";
    public static final String PROP_VARIANT_LIST_FILENAME = "TaskPrep.Prop.VariantListFilename";
    public static final String PROP_VARIANT_FILE_DELIM = "TaskPrep.Prop.VariantFileDelim";
    public static final String PROP_VARIANT_RELATIONS = "TaskPrep.Prop.VariantRelations";
    public static final String PROP_DEFAULT_EXPORT_FILENAME = "TaskPrep.Prop.DefaultExportFilename";
    public static final String PROP_ARGUMENT_FILENAME = "TaskPrep.Prop.ArgumentFilename";
    public static final String PROP_ARGUMENT_FILENAME_DELIM = "TaskPrep.Prop.ArgumentFilenameDelim";


    /**
     * Transaction related name value pair argument names.
     */
    public static String TRANSLATION_ARG_NAME_PARENT_TASK_ID = "ParentTaskID";

    /**
     * Variant rule translator related name value pair argument names.
     */
    public static String TRANSLATION_ARG_NAME_SCHEDULE_VARIANTS =
        registry.getString( "TaskPrep.Arg.ScheduleVariants", "ScheduleVariants" );
    /**
     * Resolved once when the class is initialized: a bundle entry for TaskPrep.Arg.VariantPriority
     * supplies the name, and if the lookup throws MissingResourceException the field is
     * 'VariantPriority'.
     */
    public static String TRANSLATION_ARG_NAME_VARIANT_PRIORITY =
        registry.getString( "TaskPrep.Arg.VariantPriority", "VariantPriority" );
    public static String TRANSLATION_ARG_NAME_USE_REVISION_VARIANT_SCHEDULER =
        registry.getString( "TaskPrep.Arg.UseRevisionVariantScheduler", "UseRevisionVariantScheduler" );
    public static String TRANSLATION_ARG_NAME_VARIANT_LIST_FILENAME =
        registry.getString( "TaskPrep.Arg.VariantListFilename", "VariantListFilename" );
    public static String TRANSLATION_ARG_NAME_ARGUMENT_FILENAME =
        registry.getString( "TaskPrep.Arg.ArgumentFilename", "ArgumentFilename" );

    /**
     * Credential translation request argument names
     */
    public static String TRANSLATION_ARG_NAME_USERNAME =
        registry.getString( "TaskPrep.Arg.Username", "Username" );
    /**
     * Same pattern as the username field: the key TaskPrep.Arg.Group selects the name, with
     * 'Group' as fallback.
     */
    public static String TRANSLATION_ARG_NAME_GROUP =
        registry.getString( "TaskPrep.Arg.Group", "Group" );

    /**
     * Rule translation related name value pair argument names.
     */
    public static String TRANSLATION_ARG_NAME_REVISION_RULE =
        registry.getString( "TaskPrep.Arg.RevisionRule", "RevisionRule" );
    public static String TRANSLATION_ARG_NAME_VARIANT_RULE =
        registry.getString( "TaskPrep.Arg.VariantRule", "VariantRule" );

    /**
     * Item translation related name value pair argument names.
     */
    public static String TRANSLATION_ARG_NAME_ITEM_ID =
        registry.getString( "TaskPrep.Arg.ItemID", "ItemID" );
    /**
     * These fields are not final, so any code can reassign them after initialization; readers then
     * see the last stored value rather than the bundle's.
     */
    public static String TRANSLATION_ARG_NAME_ITEM_UID=
        registry.getString( "TaskPrep.Arg.ItemUID", "ItemUID" );
    public static String TRANSLATION_ARG_NAME_ITEM_KEY =
        registry.getString( "TaskPrep.Arg.ItemKey", "ItemKey" );
    public static String TRANSLATION_ARG_NAME_ITEM_NAME =
        registry.getString( "TaskPrep.Arg.ItemName", "ItemName" );
    public static String TRANSLATION_ARG_NAME_REVISION =
        registry.getString( "TaskPrep.Arg.Revision", "Revision" );

    /**
     * Dataset translation related name value pair argument names.
     */
    public static String TRANSLATION_ARG_NAME_DATASET_NAME =
        registry.getString( "TaskPrep.Arg.DatasetName", "DatasetName" );
    public static String TRANSLATION_ARG_NAME_DATASET_RELATION =
        registry.getString( "TaskPrep.Arg.DatasetRelation", "DatasetRelation" );
    public static String TRANSLATION_ARG_NAME_DATASET_TYPE =
        registry.getString( "TaskPrep.Arg.DatasetType", "DatasetType" );
    public static String TRANSLATION_ARG_NAME_DATASET_NAMED_REF =
        registry.getString( "TaskPrep.Arg.DatasetNamedRef", "DatasetNamedRef" );
    public static String TRANSLATION_ARG_NAME_DATASET_FILENAME =
        registry.getString( "TaskPrep.Arg.DatasetFilename", "DatasetFilename" );
    public static String TRANSLATION_ARG_NAME_DATASET_VERSION =
        registry.getString( "TaskPrep.Arg.DatasetVersion", "DatasetVersion" );

   /**
    * Follows the dataset pattern above: the key TaskPrep.Arg.DatasetReleaseStatus, with
    * 'DatasetReleaseStatus' as fallback when the lookup throws.
    */
   public static String TRANSLATION_ARG_NAME_DATASET_RELEASE_STATUS =
        registry.getString( "TaskPrep.Arg.DatasetReleaseStatus", "DatasetReleaseStatus" );

} /* StringConstants */
