/*
 * Builds a "tcpublishbatch" XML document from the request and writes it to the staging area as
 * "<taskID>_publishbatch.xml", which then becomes the single input file of the translation task.
 * The document lists the count and UIDs of the primary objects, then class-page entries parsed
 * from the "templates" argument, then one element for each of a fixed set of argument names. The
 * fields carry state between the helpers: writePublishBatchXMLFile sets the file name, argument
 * map and document before createElement and the template parsers read them. pageTemplates is used
 * up as it is parsed. Any failure during preparation is reported as a single exception whose
 * message starts with the registry text.
 */
package com.teamcenter.ets.translator.ugs.publishbatch;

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
	private String	scInputFileName;
	private String	pageTemplates;
	private Map<String, String> translationArgs;
	private Document	document;
	private static Registry	registry	= Registry.getRegistry("com.teamcenter.ets.translator.ugs.publishbatch.publishbatch");
	public TranslationTask prepareTask() throws Exception
	{
		TranslationTask translationTask = new TranslationTask();
		try
		{
			// Write the TCPUBLISHBATCH XML file to the staging area
			// using the request's translation arguments
			writePublishBatchXMLFile();
			// This can only run after the XML file has been written, because scInputFileName is
			// set while it is written.
			translationTask = prepTransTask(translationTask, null, null, scInputFileName, false, false, null, 0, null);
			m_zTaskLogger.debug("Translation Task: Start Time=" + translationTask.getStarttime());
			m_zTaskLogger.debug("Translation Task: End Time=" + translationTask.getEndtime());
			m_zTaskLogger.debug("Translation Task: Interval=" + translationTask.getInterval());
			translationTask = addRefIdToTask(translationTask, 0);
			return translationTask;
		}
		catch (Exception ex)
		{
			// Only the original message is kept, added after the registry text.
			throw new Exception(registry.getString("TaskPrep.NoXMLFileMsg") + ": " + ex.getMessage());
		}
	}
	private void writePublishBatchXMLFile() throws Exception
	{
		scInputFileName = request.getPropertyObject("taskID").getStringValue() + "_publishbatch.xml";
		ModelObject[] zPrimaryObjs = request.getPropertyObject("primaryObjects")
				.getModelObjectArrayValue();
		DocumentBuilderFactory dbf = null;
		try
		{
			// Tries the Xerces factory bundled inside the JDK first. If that class cannot be
			// loaded, it falls back to the standalone Apache Xerces class. If that also fails, the
			// exception goes up to prepareTask.
			dbf = (DocumentBuilderFactory) Class.forName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl").newInstance();
		}
		catch (Exception zEx)
		{
			dbf = (DocumentBuilderFactory) Class.forName("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl").newInstance();
		}
		
		// create arg map from the request
		translationArgs = TranslationRequest.getTranslationArgs(request);
		
		DocumentBuilder loader = dbf.newDocumentBuilder();
		document = loader.newDocument();
		Element root = document.createElement("tcpublishbatch");
		document.appendChild(root);
		Element selected = document.createElement("selectedobjects");
		Integer selectNum = zPrimaryObjs.length;
		selected.setAttribute("value", selectNum.toString());
		root.appendChild(selected);
		for (int i = 0; i < zPrimaryObjs.length; i++)
		{
			Element objectuid = document.createElement("objectuid");
			String scUid = zPrimaryObjs[i].getUid();
			m_zTaskLogger.debug("  SCUid " + scUid);
			objectuid.setAttribute("value", scUid);
			selected.appendChild(objectuid);
		}
		Element classPage = document.createElement("classpageobjects");
		// The argument is read as a count followed by "{" and then a list of "(key,value)" groups,
		// for example "2{(A,B)(C,D)}".
		pageTemplates = translationArgs.get("templates");
		String numClassPages = getNumberClassPages();
		classPage.setAttribute("value", numClassPages);
		root.appendChild(classPage);
		String keyValuePair = getNextClassPageObject();
		while (keyValuePair != null)
		{
			Element classPageObject = document.createElement("classpageobject");
			// Everything before the first comma becomes the attribute name, so the key must be a
			// valid XML attribute name. For "A,B" the result is A="B".
			int index = keyValuePair.indexOf(",");
			String key = keyValuePair.substring(0, index);
			String value = keyValuePair.substring(index + 1);
			classPageObject.setAttribute(key, value);
			classPage.appendChild(classPageObject);
			keyValuePair = getNextClassPageObject();
		}
		// Using the translationArgs list, copy the translation arguments to the
		// XML file
		createElement("role", root);
		createElement("mode", root);
		createElement("scope", root);
		createElement("missing", root);
		createElement("populate", root);
		createElement("unpopulate", root);
		createElement("assets", root);
		createElement("schedmode", root);
		createElement("datasetname", root);
		createElement("portname", root);
		createElement("portdesc", root);
		createElement("porttemp", root);
		createElement("locale", root);
		
		String scInputFile = stagingLoc + File.separatorChar + scInputFileName;
		File xmlFile = new File(scInputFile);
		m_zTaskLogger.debug("Translator XML Filename =" + scInputFile);
		Transformer zTransformer = TransformerFactory.newInstance().newTransformer();
		DOMSource zSource = new DOMSource(document);
		// The stream is closed even if the transform fails.
		try (FileOutputStream zStream = new FileOutputStream(xmlFile))
		{
			StreamResult zResult = new StreamResult(zStream);
			zTransformer.transform(zSource, zResult);
		}
	}
	
	private void createElement(String elementName, Element parent)
	{
		Element element = document.createElement(elementName);
		String value = translationArgs.get(elementName);
		element.setAttribute("value", value);
		parent.appendChild(element);
	}
	
	/**
	 * For "2{(A,B)(C,D)}" this returns "2". The template text must contain "{".
	 */
	private String getNumberClassPages()
	{
		int index = pageTemplates.indexOf("{");
		String numClasses = pageTemplates.substring(0, index);
		return numClasses;
	}
	/**
	 * Each call returns the text inside the next pair of parentheses and drops everything up to
	 * and including ")". For "2{(A,B)(C,D)}" the first call gives "A,B" and leaves "(C,D)}". The
	 * second gives "C,D" and leaves "}". The third finds no "(" and returns null, which ends the
	 * loop.
	 */
	private String getNextClassPageObject()
	{
		int index1 = pageTemplates.indexOf("(");
		int index2 = pageTemplates.indexOf(")", index1);
		if (index1 == -1)
		{
			return null;
		}
		String keyValuePair = pageTemplates.substring(index1 + 1, index2);
		pageTemplates = pageTemplates.substring(index2 + 1);
		return keyValuePair;
	}
}
