// Replacement of the task model class (com.teamcenter.translationservice.task.TranslationSrcInfo).
package com.teamcenter.translationservice.task;

import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;

/**
 * The source file of a translation data item (name relative to the task's srcdir) and its attributes.
 */
public class TranslationSrcInfo extends UserDefAttributeHolder
{
    private String m_scFilename;
    private TranslationSrcInfoItemFiletypeType m_zFiletype;

    /** @return the file name relative to the task's srcdir, or null. */
    public String getFilename()
    {
        return m_scFilename;
    }

    /** Sets the file name relative to the task's srcdir. */
    public void setFilename(String scFilename)
    {
        m_scFilename = scFilename;
    }

    /** @return the file type, or null. */
    public TranslationSrcInfoItemFiletypeType getFiletype()
    {
        return m_zFiletype;
    }

    /** Sets the file type. */
    public void setFiletype(TranslationSrcInfoItemFiletypeType zFiletype)
    {
        m_zFiletype = zFiletype;
    }
}
