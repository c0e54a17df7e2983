// Replacement of the task model type (com.teamcenter.translationservice.task.types.TranslationTaskContextType).
package com.teamcenter.translationservice.task.types;

/**
 * Context of a translation task; the constants are singletons (compared with ==).
 */
public enum TranslationTaskContextType
{
    /** A translation. */
    TRANSLATION
}
