// Replacement of the task model: the user-defined attributes shared by TranslationSrcInfo and TranslationDBMapInfo.
package com.teamcenter.translationservice.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named lists of user-defined attribute values, in insertion order.
 */
abstract class UserDefAttributeHolder
{
    private final Map<String, List<String>> m_zUserDefAttributes = new LinkedHashMap<>();

    /** @return the live map of attribute name to values (a value may be null). */
    public Map<String, List<String>> getUserDefAttributes()
    {
        return m_zUserDefAttributes;
    }
}
