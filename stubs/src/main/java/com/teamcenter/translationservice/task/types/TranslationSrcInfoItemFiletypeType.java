// Replacement of the task model type (com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType).
package com.teamcenter.translationservice.task.types;

/**
 * Kind of a source file of a translation data item; the constants are singletons (compared with ==).
 */
public enum TranslationSrcInfoItemFiletypeType
{
    /** A file to translate. */
    SOURCE,
    /** An auxiliary property file for the translator. */
    PROPERTY
}
