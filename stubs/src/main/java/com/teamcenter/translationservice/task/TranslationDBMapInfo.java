// Replacement of the task model class (com.teamcenter.translationservice.task.TranslationDBMapInfo).
package com.teamcenter.translationservice.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How the results of a translation data item map to the database: user-defined attributes
 * (e.g. priobjuid, secobjuid) and the mapper results (result file names per type, e.g. visfile).
 */
public class TranslationDBMapInfo extends UserDefAttributeHolder
{
    private final Map<String, List<String>> m_zMapperResults = new LinkedHashMap<>();

    /** @return the live map of result type to file names relative to {@code <srcdir>/result}. */
    public Map<String, List<String>> getMapperResults()
    {
        return m_zMapperResults;
    }
}
