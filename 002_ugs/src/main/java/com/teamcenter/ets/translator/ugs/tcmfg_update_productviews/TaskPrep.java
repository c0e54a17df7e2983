/*
 * Writes an XML input file listing the product views to update, then turns it into a translation
 * task whose input is that file. prepareTask first calls writeUpdateProductViewsXMLFile, which
 * sets the shared fields scInputFileName, translationArgs and document. Only after that does it
 * build the task from scInputFileName. The XML is built from translation arguments: an optional
 * structure context UID, the product view count, one child for each argument whose key starts with
 * productView, and an optional ecCookie.
 */
package com.teamcenter.ets.translator.ugs.tcmfg_update_productviews;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TaskPrep extends DefaultTaskPrep
{
    /**
     * Set for each request from its task ID and read by prepareTask after the file is written.
     */
    private String scInputFileName;
    private Map<String,String> translationArgs;
    private Document document;
        
    /* Get the registry instance. */
    private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.tcmfg_update_productviews");
        
    @SuppressWarnings("deprecation")
    @Override
    public TranslationTask prepareTask() throws Exception
    {
    	TranslationTask translationTask = new TranslationTask();
        /*
         * re-pack the entire request in an XML file and add it to the staging
         * directory
         */
        try
        {           	
        	writeUpdateProductViewsXMLFile();

            // Names the staged XML file as the task's input, so the file must be written before
            // this call.
            translationTask = prepTransTask( translationTask, null, null, scInputFileName, false, false, null, 0, null);
            
            // Logs the timing fields of the task as returned by prepTransTask.
            m_zTaskLogger.debug( "Translation Task: Start Time=" +translationTask.getStarttime() );
            m_zTaskLogger.debug( "Translation Task: End Time="   +translationTask.getEndtime()   );
            m_zTaskLogger.debug( "Translation Task: Interval="   +translationTask.getInterval()  );
            
            return addRefIdToTask(translationTask, 0);
        }
        catch( Exception ex )
        {
            // Any failure is rethrown as a plain Exception whose message is the registry's
            // TaskPrep.NoXMLFileMsg text followed by the cause's message.
            throw new Exception(registry.getString("TaskPrep.NoXMLFileMsg") + ": " + ex.getMessage());
        }
    } 
    
   
    /**
     * Prepares the update product views XML input file based on the translation args.
     * 
     * @throws Exception 
     */
    private void writeUpdateProductViewsXMLFile() throws Exception
    {
        // Prefixing the task ID keeps file names distinct per task; for example, task ID T7 gives
        // T7_update_productviews.xml.
        scInputFileName = request.getPropertyObject("taskID").getStringValue() + "_update_productviews.xml";
                
        /* get the DocumentBuilderFactory */
        DocumentBuilderFactory dbf = null;
        try 
        {
            // Tries the JDK's bundled Xerces factory first and falls back to the Apache Xerces
            // class on any failure; a second failure propagates to prepareTask.
            dbf = (DocumentBuilderFactory)Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl").newInstance();
        }
        catch( Exception zEx )
        {
            dbf = (DocumentBuilderFactory)Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
        }
            
        // Both translationArgs and document are fields, set here for the element-building steps
        // that follow.
        translationArgs = TranslationRequest.getTranslationArgs( this.request );
        DocumentBuilder    loader          = dbf.newDocumentBuilder();
        document        = loader.newDocument();

        /* start adding data to document */
        Element root = document.createElement( "tcmfg_update_productviews" );
        document.appendChild(root);
           
        /* Add structure context as required. */
        String structureContextUID = translationArgs.get("structureContextUID");
        // The structureContextUID argument must be present, since isEmpty is called on it. An
        // empty string leaves the structure_context_uid element out.
        if( !structureContextUID.isEmpty() )
        {
            Element sc = document.createElement( "structure_context_uid" );
            sc.setAttribute( "value",structureContextUID );
            root.appendChild( sc );
        }
        
        /* Record the number of product views as it is required by the translator. */
        Element pvs = document.createElement( "product_views_uids" );
        // The count is copied as given from the NumberOfProductViews argument, not counted from
        // the children added below.
        String numberOfPVsStr = translationArgs.get("NumberOfProductViews");
        pvs.setAttribute( "value",numberOfPVsStr );
        root.appendChild( pvs );
        
        /* create elements for the UIDs of product views required by the translator. */
        Iterator<String> zIter = translationArgs.keySet().iterator();
        while( zIter.hasNext() )
        {
            String scKey  = zIter.next();
            String scData = translationArgs.get( scKey );
           
            // Any key beginning with productView qualifies, so productView1 and productView2 each
            // add an objectuid child holding their value, and other keys are skipped. The children
            // follow the map's iteration order.
            if( scKey.startsWith("productView") )
            {            	
                Element objectuid = document.createElement( "objectuid" );
                objectuid.setAttribute( "value",scData );
                pvs.appendChild( objectuid );
            }
        }
        
       
        String ecCookie = translationArgs.get("ecCookie");
        // Like structureContextUID, the ecCookie argument must be present, and only a non-empty
        // value is written.
        if( !ecCookie.isEmpty() )
        {
             Element cookie = document.createElement( "ecCookie" );
             cookie.setAttribute( "value",ecCookie );
             root.appendChild( cookie );
        }
        
        /* Create the StagingLoc InputFile */
        String scInputFile = this.stagingLoc + File.separatorChar + scInputFileName;
        File xmlFile = new File( scInputFile );

        m_zTaskLogger.debug("Translator XML Filename ="+scInputFile);
        
        /* save the XML file to Staging Area */
        Transformer zTransformer     = TransformerFactory.newInstance().newTransformer();
        DOMSource   zSource          = new DOMSource( document );
        // Try-with-resources closes the file even when transform throws.
        try (FileOutputStream zOut   = new FileOutputStream(xmlFile))
        {
            StreamResult zResult     = new StreamResult(zOut);

            /* write data to StreamResult */
            zTransformer.transform( zSource, zResult );
        }
        
       
    }
}
