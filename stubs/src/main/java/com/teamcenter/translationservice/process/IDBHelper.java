// Replacement of the translation service load interface (com.teamcenter.translationservice.process.IDBHelper).
package com.teamcenter.translationservice.process;

import com.teamcenter.translationservice.task.TranslationTask;

/**
 * Loads the results of a translated task into the database.
 */
public interface IDBHelper
{
    /** Called on a worker thread after the "translated" event has been handled. */
    void createAndRelateInDB(TranslationTask zTask);
}
