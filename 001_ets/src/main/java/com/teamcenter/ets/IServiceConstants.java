/*
 * Shared string constants: preference names for the successful, unsuccessful and in-process state
 * lists; a flag name; translator key prefixes and suffixes; and the state values an operation can
 * hold.
 */
package com.teamcenter.ets;

/**
 * This interface holds common constants used in other classes in the package.
 *
 */
public interface IServiceConstants
{
    public static final String  PREF_SUCCESS_STATES = "TS_successful_states";
    public static final String  PREF_UNSUCCESS_STATES = "TS_unsuccessful_states";
    public static final String  PREF_INPROCESS_STATES = "TS_inprocess_states";
    public static final String  DC_INSTALLED         = "DISPATCHER_CLIENT_INSTALLED";
    /**
     * The trailing dot here and the leading dot on each suffix below let a name be joined between
     * them without adding separators.
     */
    public static final String  TRANSLATOR_PREFIX    = "Translator.";
    public static final String  TRANSLATOR_TASKPREP  = ".Prepare";
    public static final String  TRANSLATOR_DBOP      = ".Load";
    public static final String  TRANSLATOR_DUP       = ".Duplicate";
    public static final String  TRANSLATOR_LOG       = ".Log";
    public static final String  TRANSLATOR_MODE_PREFIX = "TranslatorMode.";
    
    /** Operation states */
    public final static String s_scInitialState = "INITIAL";
    public final static String s_scPreparingState = "PREPARING";
    public final static String s_scScheduledState = "SCHEDULED";
    public final static String s_scTranslatingState = "TRANSLATING";
    public final static String s_scLoadingState = "LOADING";
    public final static String s_scCompleteState = "COMPLETE";
    public final static String s_scFinalAllRemovedState = "NO_TRANS";
    public final static String s_scSupercedingState = "SUPERSEDING";
    public final static String s_scSupersededState = "SUPERSEDED";

    public final static String s_scDuplicateState = "DUPLICATE";
    public final static String s_scTERMINALState = "TERMINAL";
    public final static String s_scTIMEOUTState = "TIMEOUT";
    public final static String TRANSLATIONSERVICEABBREV = "DC";
}
