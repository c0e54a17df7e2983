// Replacement of the translation service callback interface (com.teamcenter.translationservice.process.IEventHandler).
package com.teamcenter.translationservice.process;

import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.tstk.util.event.TranslationEvent;

/**
 * Receives the events of submitted tasks.
 */
public interface IEventHandler
{
    /** Called on a worker thread for each event of a task. */
    void onReport(TranslationEvent zEvent, TranslationTask zTask);
}
