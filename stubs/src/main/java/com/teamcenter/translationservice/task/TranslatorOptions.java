// Replacement of the task model class (com.teamcenter.translationservice.task.TranslatorOptions).
package com.teamcenter.translationservice.task;

import java.util.ArrayList;
import java.util.List;

/**
 * The translator options of a task, in the order added; names may repeat.
 */
public class TranslatorOptions
{
    private final List<Option> m_zOptions = new ArrayList<>();

    /** Appends an option. */
    public void addOption(Option zOption)
    {
        m_zOptions.add(zOption);
    }

    /** @return the number of options. */
    public int getOptionCount()
    {
        return m_zOptions.size();
    }

    /** @return the options; an empty array when there are none. */
    public Option[] getOption()
    {
        return m_zOptions.toArray(new Option[0]);
    }
}
