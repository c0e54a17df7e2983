/*
 * Builds a translation task by joining every request argument whose key starts with "inputString"
 * into one text, which is written to an input file in the staging directory. Every other argument
 * is passed to the task as an option. The "file" argument names that input file and, with ".xml"
 * replaced by ".log", the log file option.
 */
package com.teamcenter.ets.translator.ugs.plmxml_import_export;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class TaskPrep extends DefaultTaskPrep 
{
    public TranslationTask prepareTask() throws Exception
    {
        // create translation task
        TranslationTask zTransTask = new TranslationTask();
        
        String scInputFileName = "";
        String scInputStringPrefix = "inputString";

        // get string for the input file
        StringBuffer scBuffer =
        new StringBuffer( 512 );
        
        // get options
        Map<String, String> azTransArgs = new TreeMap<String, String>(Comparator.comparing(String::length).thenComparing(Comparator.<String>naturalOrder()));
        azTransArgs.putAll(TranslationRequest.getTranslationArgs(request));
        
        // The map orders keys by length first, then alphabetically, so numbered parts join in
        // numeric order: inputString1, inputString2, inputString10, rather than the plain
        // alphabetical inputString1, inputString10, inputString2.
        for (Map.Entry<String, String> entry : azTransArgs.entrySet()) {
            if (entry.getKey().startsWith(scInputStringPrefix)) {
                scBuffer.append(entry.getValue());
            } else {
                addOptions(zTransTask, entry.getKey(), entry.getValue());
                if (entry.getKey().compareTo("file") == 0) {
                	scInputFileName = entry.getValue();
                }
                m_zTaskLogger.debug("Option " + entry.getKey() + "=" + entry.getValue());
            }
        }
        
        // For example, file=job.xml gives logfilename=job.log; every occurrence of ".xml" in the
        // name is replaced.
        addOptions(zTransTask, "logfilename", scInputFileName.replace(".xml", ".log"));
        
        // log the collected input text
        m_zTaskLogger.debug("Text in Input file " + scBuffer.toString());
        
        // create instance of PrintStream to the input file for the translator
        PrintStream zPrintStream =
            new PrintStream(new FileOutputStream(resolveInStaging(stagingLoc,
                        scInputFileName)), false, "UTF-8"); // $NON-NLS-1$
        
        // print the text String to the input file
        zPrintStream.println(scBuffer.toString());
        
        zPrintStream.close();
        
        zTransTask = prepTransTask(zTransTask, null, null, scInputFileName, false ,false, null, 0, null);
        
        return addRefIdToTask(zTransTask, 0);
    }

    /**
     * Canonicalizes both paths, resolving ".." segments and links, and rejects any name whose
     * result is not under the staging directory. Path.startsWith compares whole name elements, so
     * a name such as "../other/in.xml" throws IOException.
     */
    private static File resolveInStaging(String scBase, String scName) throws IOException
    {
        File zBaseDir = new File(scBase + File.separatorChar).getCanonicalFile();
        File zTarget = new File(scBase + File.separatorChar + scName).getCanonicalFile();
        if (!zTarget.toPath().startsWith(zBaseDir.toPath())) {
            throw new IOException("Input file name is outside the staging directory: " + scName);
        }
        return zTarget;
    }
    
    
}
