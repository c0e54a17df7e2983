/*
 * Builds the XML control file for a batch-meshing translation and the task that points to it.
 * Every translation argument of the request becomes an element under a root Message element; keys
 * starting with ImportFileDetails are grouped under one MeshResultFileExtension element, and a
 * Re-UseStatus key opens a BatchMeshingTarget that takes the elements the iterator yields after
 * it. Some of those elements are then read as lookup keys: getItemRevFromKey turns a
 * comma-separated key=value string into an attribute query for an item revision. The part,
 * parameter and criteria files found this way are staged, and their names are written back into
 * the document. The XML is serialized only after all of those names are in place.
 */
package com.teamcenter.ets.translator.ugs.batchmesh;

import com.teamcenter.ets.extract.DefaultTaskPrep;
import com.teamcenter.ets.request.TranslationRequest;
import com.teamcenter.ets.soa.SoaHelper;
import com.teamcenter.services.strong.core.DataManagementService;
import com.teamcenter.services.strong.core._2009_10.DataManagement;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.Dataset;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.translationservice.task.TranslationTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * TaskPrep for CAEBatchMeshingTranslator that reads the translation arguments
 * contained in the TranslationRequest, writes them to an XML file in the
 * staging directory and prepares the translation task for it.
 */
public class TaskPrep extends DefaultTaskPrep
{
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.teamcenter.ets.extract.DefaultTaskPrep#prepareTask()
     */
    public TranslationTask prepareTask() throws Exception
    {
        // Only the first secondary object is used. It is checked to be an ItemRevision just before
        // the task is built.
        ModelObject[] secondary_objs = request.getPropertyObject(
            "secondaryObjects" ).getModelObjectArrayValue();
        // Get the translation parameters from the request
        Map<String, String> translatorArgs = TranslationRequest
            .getTranslationArgs( request );
        // Create an XML file in the staging directory to hold the translation
        // arguments
        File file = new File( this.stagingLoc + File.separator
            + "cae_ets_batchmeshing.xml" );
        // If the file already exists this returns false without an error. The FileOutputStream
        // below truncates and rewrites it anyway.
        file.createNewFile();
        DocumentBuilderFactory dbf = null;
        try
        {
            // The JDK-internal Xerces factory is tried first, and the Apache Xerces class is the
            // fallback for any failure. If the fallback also fails, its exception leaves
            // prepareTask.
            dbf = (DocumentBuilderFactory)Class.forName(
                "com.sun.org.apache.xerces.internal.jaxp." // NON-NLS-1
                    + "DocumentBuilderFactoryImpl" ).newInstance(); // NON-NLS-1
        }
        catch( Exception zEx )
        {
            dbf = (DocumentBuilderFactory)Class
                .forName( "org.apache.xerces.jaxp." // NON-NLS-1
                    + "DocumentBuilderFactoryImpl" ) // NON-NLS-1
                .newInstance();
        }
        Document dom = null;
        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();
            dom = db.newDocument();
        }
        catch( Exception e )
        {
            // On failure the trace is printed and dom stays null, so the createElement call below
            // throws a NullPointerException.
            e.printStackTrace();
        }
        // Start building the XML document
        // Create the root element <Message>
        Element rootElement = dom.createElement( "Message" );
        // Ordinary arguments are appended to subrootElement. It starts as the root and moves to
        // the newest BatchMeshingTarget each time a Re-UseStatus key is met.
        Element subrootElement = rootElement;
        // Create the children
        Iterator<String> zIter = translatorArgs.keySet().iterator();
        while( zIter.hasNext() )
        {
            // Create the element for the argument
            String scKey = zIter.next();
            String scData = translatorArgs.get( scKey );
            Element childElement = null;
            // Check if the child is part of <MeshResultFileExtension>
            if( scKey.startsWith( "ImportFileDetails" ) )
            {
                // Every key with this prefix gets the same tag name. For example, the keys
                // ImportFileDetails1 and ImportFileDetails2 would both become ImportFileDetails
                // elements inside the shared MeshResultFileExtension.
                childElement = dom.createElement( "ImportFileDetails" ); // NON-NLS-1
            }
            else
            {
                // The argument key is used verbatim as the tag name. createElement throws a
                // DOMException if the key is not a legal XML name.
                childElement = dom.createElement( scKey );
            }
            // Set the value for the child
            if( scData == null )
            {
                // A null value still gets a text child, a single space. The later
                // getFirstChild().setNodeValue calls on the path elements need that text node to
                // exist.
                Text text = dom.createTextNode( " " );
                childElement.appendChild( text );
            }
            else
            {
                Text text = dom.createTextNode( scData );
                childElement.appendChild( text );
            }
            if( scKey.startsWith( "ImportFileDetails" ) )
            {
                Element meshResult = null;
                // The search covers the whole tree under the root, so a second ImportFileDetails
                // key reuses the first MeshResultFileExtension. That element is attached wherever
                // subrootElement pointed when it was created, which may be inside a
                // BatchMeshingTarget.
                if( rootElement.getElementsByTagName(
                    "MeshResultFileExtension" ).getLength() == 0 )
                {
                    // Create the element for Mesh Result File Extension
                    meshResult = dom.createElement( "MeshResultFileExtension" ); // NON-NLS-1
                    meshResult.appendChild( childElement );
                    subrootElement.appendChild( meshResult );
                }
                else
                {
                    meshResult = (Element)rootElement.getElementsByTagName(
                        "MeshResultFileExtension" ).item( 0 );
                    meshResult.appendChild( childElement );
                }
            }
            else if( scKey.equalsIgnoreCase( "Re-UseStatus" ) )
            {
                // The match ignores case. Each matching key adds a new
                // BatchMeshingTargets/BatchMeshingTarget pair under the current parent, with the
                // Re-UseStatus element as the target's first child.
                Element bmTargets = dom.createElement( "BatchMeshingTargets" );
                Element bmTarget = dom.createElement( "BatchMeshingTarget" );
                bmTarget.appendChild( childElement );
                bmTargets.appendChild( bmTarget );
                subrootElement.appendChild( bmTargets );
                // From here on, ordinary arguments nest inside this target instead of under the
                // root.
                subrootElement = bmTarget;
            }
            else
            {
                subrootElement.appendChild( childElement );
            }
        }
        // Get the parameters to find the target part file
        NodeList tagNodeList = rootElement.getElementsByTagName( "ItemID" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "RevID" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "ParamID" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "ParamRev" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "CriteriaID" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "CriteriaRev" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        // Each lookup takes the first element with that tag anywhere under the root, then its text
        // child. If the argument was absent, item(0) is null and the call throws a
        // NullPointerException.
        tagNodeList = rootElement.getElementsByTagName( "PartUID" );
        // The PartUID value is compared below with contains, so it only has to include a dataset's
        // UID somewhere in its text.
        String partuid = ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "PartFileName" );
        String partName = ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "ItemKey" );
        String ItemKey = ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "CriteriaKey" );
        String CriteriaKey = ( (Element)tagNodeList.item( 0 ) )
            .getFirstChild().getNodeValue();
        tagNodeList = rootElement.getElementsByTagName( "ParamKey" );
        String ParamKey = ( (Element)tagNodeList.item( 0 ) ).getFirstChild()
            .getNodeValue();
        // Get part dataset from the ItemKey revision and the PartUID
        ItemRevision itemRevComp = getItemRevFromKey( ItemKey );
        // The part revision is mandatory. The parameter and criteria revisions below are skipped
        // when their lookup returns null.
        if( itemRevComp == null )
            throw new Exception( "No item revision found for " + ItemKey );
        // The IMAN_specification property is fetched before it is read through the getter.
        SoaHelper.getProperties( itemRevComp, "IMAN_specification" );
        ModelObject[] related = itemRevComp.get_IMAN_specification();
        if( related == null || related.length == 0 )
            throw new Exception( "No part datasets found" );
        Dataset partdataset = null;
        // Search for the part dataset in the relations
        for( int i = 0; i < related.length; i++ )
        {
            String dataUId = related[i].getUid();
            // The first related object in relation order whose UID occurs inside PartUID wins. For
            // example, a PartUID of "x1,y2" would match an object with UID "y2".
            if( partuid.contains( dataUId ) )
            {
                // The match is cast to Dataset, so a matching object of another type throws a
                // ClassCastException here.
                partdataset = (Dataset)related[i];
                break;
            }
        }
        if( partdataset == null )
        {
            throw new Exception( "No part datasets found" );
        }
        // Get the named reference files from the dataset part component
        partdataset = (Dataset)SoaHelper.getProperties( partdataset, "ref_list" );
        ModelObject[] partcontexts = partdataset.get_ref_list();
        ImanFile zIFile = null;
        // Get the reference for partname
        for( int i = 0; i < partcontexts.length; i++ )
        {
            if( partcontexts[i] instanceof ImanFile )
            {
                // original_file_name is loaded for each ImanFile before it is read. The comparison
                // with PartFileName is exact and case-sensitive, and the first equal name wins.
                partcontexts[i] = SoaHelper.getProperties( partcontexts[i],
                    "original_file_name" );
                String refName = ( (ImanFile)partcontexts[i] )
                    .get_original_file_name();
                if( refName.equals( partName ) )
                {
                    zIFile = (ImanFile)partcontexts[i];
                    break;
                }
            }
        }
        // Get the named reference file for part
        if( zIFile == null )
        {
            throw new Exception( "No named reference found for "
                + partdataset.get_object_string() );
        }
        // Only the staged file's name goes into the XML, not its directory. PartPath must be among
        // the arguments, or the lookup after this line throws.
        File partfile = TranslationRequest.getFileToStaging( zIFile, stagingLoc );
        // Set the name of the part file, which exists in staging directory
        tagNodeList = rootElement.getElementsByTagName( "PartPath" );
        ( (Element)tagNodeList.item( 0 ) ).getFirstChild().setNodeValue(
            partfile.getName() );
        // Get the item revision for parameter
        itemRevComp = getItemRevFromKey( ParamKey );
        // When the parameter key finds no revision, ParameterFilePath keeps whatever value came
        // with the arguments.
        if( itemRevComp != null )
        {
            SoaHelper.getProperties( itemRevComp, "IMAN_specification" );
            related = itemRevComp.get_IMAN_specification();
            if( related == null || related.length == 0 )
                throw new Exception( "No parameter datasets found" );
            Dataset paramdataset = null;
            // Search for the parameter dataset in relation
            for( int i = 0; i < related.length; i++ )
            {
                // Unlike the part lookup, no UID is checked here. The first Dataset under
                // IMAN_specification is used, and further down its first ImanFile reference
                // regardless of file name.
                if( related[i] instanceof Dataset )
                {
                    paramdataset = (Dataset)related[i];
                    break;
                }
            }
            if( paramdataset == null )
            {
                throw new Exception( "No parameter datasets found" );
            }
            // Get the named reference files from the dataset parameter component
            paramdataset = (Dataset)SoaHelper.getProperties( paramdataset,
                "ref_list" );
            ModelObject[] paramcontexts = paramdataset.get_ref_list();
            zIFile = null;
            for( int i = 0; i < paramcontexts.length; i++ )
            {
                if( paramcontexts[i] instanceof ImanFile )
                {
                    // Take the first file reference
                    zIFile = (ImanFile)paramcontexts[i];
                    break;
                }
            }
            if( zIFile == null )
            {
                throw new Exception( "No named reference found for "
                    + paramdataset.get_object_string() );
            }
            File paramfile = TranslationRequest.getFileToStaging( zIFile,
                stagingLoc );
            // Set the name of the parameter file, which exists in staging directory
            tagNodeList = rootElement.getElementsByTagName( "ParameterFilePath" );
            ( (Element)tagNodeList.item( 0 ) ).getFirstChild().setNodeValue(
                paramfile.getName() );
        }
        // Get parameters to find the criteria file
        itemRevComp = getItemRevFromKey( CriteriaKey );
        // The criteria file follows the same rules as the parameter file. A missing revision
        // leaves CriteriaFilePath as passed, but a found revision with no dataset or file
        // reference throws.
        if( itemRevComp != null )
        {
            SoaHelper.getProperties( itemRevComp, "IMAN_specification" );
            related = itemRevComp.get_IMAN_specification();
            if( related == null || related.length == 0 )
                throw new Exception( "No criteria datasets found" );
            Dataset criteriadataset = null;
            for( int i = 0; i < related.length; i++ )
            {
                if( related[i] instanceof Dataset )
                {
                    criteriadataset = (Dataset)related[i];
                    break;
                }
            }
            if( criteriadataset == null )
            {
                throw new Exception( "No criteria datasets found" );
            }
            // Get the named reference file for criteria
            criteriadataset = (Dataset)SoaHelper.getProperties(
                criteriadataset, "ref_list" );
            ModelObject[] criteriacontexts = criteriadataset.get_ref_list();
            zIFile = null;
            for( int i = 0; i < criteriacontexts.length; i++ )
            {
                if( criteriacontexts[i] instanceof ImanFile )
                {
                    zIFile = (ImanFile)criteriacontexts[i];
                    break;
                }
            }
            if( zIFile == null )
            {
                throw new Exception( "No named reference found for "
                    + criteriadataset.get_object_string() );
            }
            File criteriafile = TranslationRequest.getFileToStaging( zIFile,
                stagingLoc );
            // Set the criteria file path to point to the file in
            // staging directory
            tagNodeList = rootElement.getElementsByTagName( "CriteriaFilePath" );
            ( (Element)tagNodeList.item( 0 ) ).getFirstChild().setNodeValue(
                criteriafile.getName() );
        }
        // Write the selections to the XML
        dom.appendChild( rootElement );
        Transformer zTransformer = TransformerFactory.newInstance()
            .newTransformer();
        DOMSource zSource = new DOMSource( dom );
        // The stream is closed in the finally block, even when the transform throws.
        FileOutputStream zOutStream = new FileOutputStream( file );
        try
        {
            StreamResult zResult = new StreamResult( zOutStream );
            zTransformer.transform( zSource, zResult );
        }
        finally
        {
            zOutStream.close();
        }
        // Create the translation task.
        if( !( secondary_objs[0] instanceof ItemRevision ) )
            throw new Exception( "Not a valid secondary object" );
        // The task is built around the part dataset and the name of the XML file, not the staged
        // part file.
        TranslationTask zTransTask = new TranslationTask();
        zTransTask = prepTransTask( zTransTask, partdataset,
            (ItemRevision)secondary_objs[0], file.getName(), false, true,
            null, 0, null );
        // Add the reference id to the task
        return addRefIdToTask( zTransTask, 0 );
    }

    /**
     * Method to get the component revision for the given key.
     * 
     * @param itemkey
     *            Item Key of comma separated key=value pairs.
     * @return Item Revision for the given key.
     */
    private ItemRevision getItemRevFromKey( String itemkey )
    {
        // Get the datamanagement service from connection
        DataManagementService zCoreDMService = DataManagementService
            .getService( SoaHelper.getSoaConnection() );
        // A single attribute-query entry is filled from the whole key string.
        DataManagement.GetItemFromAttributeInfo[] entries = new DataManagement.GetItemFromAttributeInfo[1];
        DataManagement.GetItemFromAttributeInfo entry = new DataManagement.GetItemFromAttributeInfo();
        ItemRevision itemRev = null;
        if( itemkey != null )
        {
            // Pairs are split on commas, then on '='. Keys and values are trimmed, empty tokens
            // are skipped, and a repeated key keeps its last value. For example, "a = 1, b=2"
            // gives {a=1, b=2}. A pair without '=' adds nothing, and "a=1=2" adds only a=1.
            StringTokenizer st = new StringTokenizer( itemkey, "," );
            while( st.hasMoreTokens() )
            {
                String keyValueStr = st.nextToken();
                StringTokenizer st1 = new StringTokenizer( keyValueStr, "=" );
                while( st1.hasMoreTokens() )
                {
                    String key = st1.nextToken();
                    if( st1.hasMoreTokens() )
                    {
                        String value = st1.nextToken();
                        entry.itemAttributes.put( key.trim(), value.trim() );
                    }
                }
            }
            // A null key skips the service call and returns null. A key that yields no pairs still
            // sends an entry with no attributes.
            entries[0] = entry;
            // Call to get the revision from attribute like ID and revision
            DataManagement.GetItemFromAttributeResponse response = zCoreDMService
                .getItemFromAttribute( entries, 1,
                    new com.teamcenter.services.strong.core._2007_01.DataManagement.GetItemFromIdPref() );
            if( response.output != null && response.output.length > 0 )
            {
                // Only the first output and its first revision are used. An output with an empty
                // itemRevOutput array throws an ArrayIndexOutOfBoundsException.
                DataManagement.GetItemFromAttributeItemOutput output = response.output[0];
                itemRev = output.itemRevOutput[0].itemRevision;
            }
        }
        return itemRev;
    }
}
