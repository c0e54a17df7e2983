/*
 * Builds an XML parameter file for a 3D PDF translation from the current request, then turns it
 * into a translation task whose input is that file. prepareTask first calls write3DPDFXMLFile,
 * which fills the shared fields scInputFileName, translationArgs and document. prepTransTask then
 * reads scInputFileName, so the write must come first. The XML holds the UIDs of the request's
 * primary objects and one element for each recognised translation argument, and it is saved in the
 * staging directory.
 */
package com.teamcenter.ets.translator.ugs.tc3dpdftrans;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.util.Registry;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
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
     * Set by write3DPDFXMLFile to a fixed name and read by prepareTask after the file is written.
     */
    private String scInputFileName;
    /**
     * Filled by write3DPDFXMLFile before its createElement calls, which look up argument names
     * here.
     */
    private Map<String,String> translationArgs;
    /**
     * The DOM being built; createElement adds nodes to it, so it must exist before that method is
     * called.
     */
    private Document document;
   
    /* Get the registry instance. */
    private static Registry registry = Registry.getRegistry("com.teamcenter.ets.translator.ugs.tc3dpdftrans.tc3dpdftrans");
    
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
            write3DPDFXMLFile();

            // Names the staged XML file as the task's input, so the file must already exist in the
            // staging directory when this runs.
            translationTask = prepTransTask( translationTask, null, null, scInputFileName, false, false, null, 0, null);
                        
            return addRefIdToTask(translationTask, 0);
        }
        catch( Exception ex )
        {
            // Any failure while writing the file, preparing the task or tagging it is rethrown as
            // a plain Exception. Its message is the registry's TaskPrep.NoXMLFileMsg text followed
            // by the cause's message.
            throw new Exception(registry.getString("TaskPrep.NoXMLFileMsg") + ": " + ex.getMessage());
        }
    } 
    
   
    /**
     * Prepares a 3D PDF Generator XML input file based on the user setup.
     * 
     * @throws Exception 
     */
    private void write3DPDFXMLFile() throws Exception
    {
        // Fixed name, so every task writes the same file name inside its own staging directory.
        scInputFileName = "_tc3dpdftrans.xml";
        ModelObject [] zPrimaryObjs  = this.request.getPropertyObject("primaryObjects").getModelObjectArrayValue();
        
        /* get the DocumentBuilderFactory */
        DocumentBuilderFactory dbf = null;
        try 
        {
            // Tries the JDK's bundled Xerces factory first and falls back to the Apache Xerces
            // class on any failure. If the fallback also fails, the exception reaches prepareTask.
            dbf = (DocumentBuilderFactory)Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl").newInstance();
        }
        catch( Exception zEx )
        {
            dbf = (DocumentBuilderFactory)Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
        }
        
        translationArgs = TranslationRequest.getTranslationArgs( this.request );
        DocumentBuilder    loader          = dbf.newDocumentBuilder();
        document        = loader.newDocument();

        /* start adding data to document */
        Element root = document.createElement( "tc3DPDFParameters" );
        document.appendChild(root);
      
        /* Add selected object UIDs */
        Element selected    = document.createElement( "selectedobjects" );
        // The count attribute equals the number of visscuid children added below; for example,
        // three primary objects give value 3.
        Integer selectNum=zPrimaryObjs.length;
        selected.setAttribute( "value", selectNum.toString() );
        root.appendChild(selected);

        for( int i = 0; i < zPrimaryObjs.length; i++ )
        {
            Element objectuid = document.createElement( "visscuid" );
            String scUid = zPrimaryObjs[i].getUid();
            m_zTaskLogger.debug("  SCUid "+scUid);
            objectuid.setAttribute( "value",scUid );
            selected.appendChild( objectuid );
        }

        // Each call emits an element only when the request has an argument of that exact name, so
        // the output holds a subset of these fifteen names in this order. For example, arguments
        // server and locale produce just server, then locale.
        createElement("templateKey",root);
        createElement("server",root);
        createElement("tcdMode",root); 
        createElement("reportName",root);
        createElement("inputDsuid",root);
        createElement("discriminator",root);
        createElement("action",root);
        createElement("schedmode",root);
        createElement("ecCookie",root);
        createElement("locale",root);
        createElement("debugMode",root);
        createElement("SOAResponseEnabled",root);
        createElement("usingFiles",root);
        createElement("createVVIOnly",root);
        createElement("showHelp",root);
		
        /* Create the StagingLoc InputFile */
        String scInputFile = this.stagingLoc + File.separatorChar + scInputFileName;
        File xmlFile = new File( scInputFile );

        m_zTaskLogger.debug("Translator XML Filename ="+scInputFile);
        
        /* save the XML file to Staging Area */
        Transformer zTransformer     = TransformerFactory.newInstance().newTransformer();
        DOMSource   zSource          = new DOMSource( document );
        // Try-with-resources closes the stream even when transform throws.
        try (FileOutputStream zStream = new FileOutputStream(xmlFile))
        {
            StreamResult zResult         = new StreamResult(zStream);

            /* write data to StreamResult */
            zTransformer.transform( zSource, zResult );
        }

    }

    /**
     * Creates a node for every name but appends it, with the argument's value as its value
     * attribute, only if translationArgs has that key. A missing key leaves nothing in the XML,
     * while an empty value still yields an element.
     */
    private void createElement(String elementName, Element parent) {
    	  Element element = document.createElement( elementName );
    	  if( translationArgs.containsKey(elementName) )
          {
          	  String value=translationArgs.get( elementName );
          	  element.setAttribute( "value",value );
              parent.appendChild( element );
          }
	}
}
