// Stand-in for the Dispatcher Scheduler/Module: the task XML document (written and read with the JDK's DOM).
package com.teamcenter.translationservice.impl;

import com.teamcenter.translationservice.task.Option;
import com.teamcenter.translationservice.task.TranslationDBMapInfo;
import com.teamcenter.translationservice.task.TranslationData;
import com.teamcenter.translationservice.task.TranslationDataRef;
import com.teamcenter.translationservice.task.TranslationSrcInfo;
import com.teamcenter.translationservice.task.TranslationTask;
import com.teamcenter.translationservice.task.TranslatorOptions;
import com.teamcenter.translationservice.task.User;
import com.teamcenter.translationservice.task.types.TranslationSrcInfoItemFiletypeType;
import com.teamcenter.translationservice.task.types.TranslationTaskContextType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a task as {@code <TranslationTask id=".." provider=".." ...>} with the elements
 * User, TranslatorOptions/Option, TranslationDataRef (root) and TranslationData
 * (TranslationSrcInfo, TranslationDBMapInfo with UserDefAttribute and MapperResults,
 * TranslationDataRef), and reads it back. Attributes that are null are left out.
 */
final class TaskXml
{
    private TaskXml()
    {
    }

    static void write(TranslationTask zTask, File zFile) throws Exception
    {
        Document zDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element zRoot = zDoc.createElement("TranslationTask");
        zDoc.appendChild(zRoot);
        attr(zRoot, "id", zTask.getId());
        attr(zRoot, "provider", zTask.getProvider());
        attr(zRoot, "service", zTask.getService());
        attr(zRoot, "priority", String.valueOf(zTask.getPriority()));
        attr(zRoot, "context", zTask.getContext() == null ? null : zTask.getContext().name());
        attr(zRoot, "srcdir", zTask.getSrcdir());
        attr(zRoot, "starttime", zTask.getStarttime());
        attr(zRoot, "endtime", zTask.getEndtime());
        attr(zRoot, "interval", String.valueOf(zTask.getInterval()));
        if (zTask.getUser() != null)
        {
            Element zUser = child(zRoot, "User");
            attr(zUser, "name", zTask.getUser().getName());
            attr(zUser, "email", zTask.getUser().getEmail());
        }
        if (zTask.getTranslatorOptions() != null)
        {
            Element zOptions = child(zRoot, "TranslatorOptions");
            for (Option zOption : zTask.getTranslatorOptions().getOption())
            {
                Element zElem = child(zOptions, "Option");
                attr(zElem, "name", zOption.getName());
                attr(zElem, "value", zOption.getValue());
            }
        }
        if (zTask.getTranslationDataRef() != null)
        {
            attr(child(zRoot, "TranslationDataRef"), "id", zTask.getTranslationDataRef().getId());
        }
        for (TranslationData zData : zTask.getTranslationData())
        {
            Element zElem = child(zRoot, "TranslationData");
            attr(zElem, "id", zData.getId());
            TranslationSrcInfo zSrc = zData.getTranslationSrcInfo();
            if (zSrc != null)
            {
                Element zSrcElem = child(zElem, "TranslationSrcInfo");
                attr(zSrcElem, "filetype", zSrc.getFiletype() == null ? null : zSrc.getFiletype().name());
                attr(zSrcElem, "filename", zSrc.getFilename());
                writeValues(zSrcElem, "UserDefAttribute", "name", zSrc.getUserDefAttributes());
            }
            TranslationDBMapInfo zMap = zData.getTranslationDBMapInfo();
            if (zMap != null)
            {
                Element zMapElem = child(zElem, "TranslationDBMapInfo");
                writeValues(zMapElem, "UserDefAttribute", "name", zMap.getUserDefAttributes());
                writeValues(zMapElem, "MapperResults", "type", zMap.getMapperResults());
            }
            for (TranslationDataRef zRef : zData.getTranslationDataRef())
            {
                attr(child(zElem, "TranslationDataRef"), "id", zRef.getId());
            }
        }
        Transformer zOut = TransformerFactory.newInstance().newTransformer();
        zOut.setOutputProperty(OutputKeys.INDENT, "yes");
        zOut.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        zOut.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        zOut.transform(new DOMSource(zDoc), new StreamResult(zFile));
    }

    static TranslationTask read(File zFile) throws Exception
    {
        Element zRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zFile).getDocumentElement();
        TranslationTask zTask = new TranslationTask();
        zTask.setId(attr(zRoot, "id"));
        zTask.setProvider(attr(zRoot, "provider"));
        zTask.setService(attr(zRoot, "service"));
        zTask.setPriority(Integer.parseInt(attr(zRoot, "priority")));
        String scContext = attr(zRoot, "context");
        zTask.setContext(scContext == null ? null : TranslationTaskContextType.valueOf(scContext));
        zTask.setSrcdir(attr(zRoot, "srcdir"));
        zTask.setStarttime(attr(zRoot, "starttime"));
        zTask.setEndtime(attr(zRoot, "endtime"));
        zTask.setInterval(Integer.parseInt(attr(zRoot, "interval")));
        for (Element zElem : children(zRoot, "User"))
        {
            User zUser = new User();
            zUser.setName(attr(zElem, "name"));
            zUser.setEmail(attr(zElem, "email"));
            zTask.setUser(zUser);
        }
        for (Element zElem : children(zRoot, "TranslatorOptions"))
        {
            TranslatorOptions zOptions = new TranslatorOptions();
            for (Element zOptElem : children(zElem, "Option"))
            {
                Option zOption = new Option();
                zOption.setName(attr(zOptElem, "name"));
                zOption.setValue(attr(zOptElem, "value"));
                zOptions.addOption(zOption);
            }
            zTask.setTranslatorOptions(zOptions);
        }
        for (Element zElem : children(zRoot, "TranslationDataRef"))
        {
            zTask.setTranslationDataRef(dataRef(zElem));
        }
        for (Element zElem : children(zRoot, "TranslationData"))
        {
            TranslationData zData = new TranslationData();
            zData.setId(attr(zElem, "id"));
            for (Element zSrcElem : children(zElem, "TranslationSrcInfo"))
            {
                TranslationSrcInfo zSrc = new TranslationSrcInfo();
                String scType = attr(zSrcElem, "filetype");
                zSrc.setFiletype(scType == null ? null : TranslationSrcInfoItemFiletypeType.valueOf(scType));
                zSrc.setFilename(attr(zSrcElem, "filename"));
                readValues(zSrcElem, "UserDefAttribute", "name", zSrc.getUserDefAttributes());
                zData.setTranslationSrcInfo(zSrc);
            }
            for (Element zMapElem : children(zElem, "TranslationDBMapInfo"))
            {
                TranslationDBMapInfo zMap = new TranslationDBMapInfo();
                readValues(zMapElem, "UserDefAttribute", "name", zMap.getUserDefAttributes());
                readValues(zMapElem, "MapperResults", "type", zMap.getMapperResults());
                zData.setTranslationDBMapInfo(zMap);
            }
            for (Element zRefElem : children(zElem, "TranslationDataRef"))
            {
                zData.addTranslationDataRef(dataRef(zRefElem));
            }
            zTask.addTranslationData(zTask.getTranslationDataCount(), zData);
        }
        return zTask;
    }

    private static TranslationDataRef dataRef(Element zElem)
    {
        TranslationDataRef zRef = new TranslationDataRef();
        zRef.setId(attr(zElem, "id"));
        return zRef;
    }

    /** Writes one element per value: {@code <tag key="name" value="v"/>}. */
    private static void writeValues(Element zParent, String scTag, String scKey, Map<String, List<String>> zValues)
    {
        for (Map.Entry<String, List<String>> zEntry : zValues.entrySet())
        {
            for (String scValue : zEntry.getValue())
            {
                Element zElem = child(zParent, scTag);
                attr(zElem, scKey, zEntry.getKey());
                attr(zElem, "value", scValue);
            }
        }
    }

    private static void readValues(Element zParent, String scTag, String scKey, Map<String, List<String>> zValues)
    {
        for (Element zElem : children(zParent, scTag))
        {
            zValues.computeIfAbsent(attr(zElem, scKey), scName -> new ArrayList<>()).add(attr(zElem, "value"));
        }
    }

    private static Element child(Element zParent, String scTag)
    {
        Element zChild = zParent.getOwnerDocument().createElement(scTag);
        zParent.appendChild(zChild);
        return zChild;
    }

    private static List<Element> children(Element zParent, String scTag)
    {
        List<Element> zList = new ArrayList<>();
        for (Node zNode = zParent.getFirstChild(); zNode != null; zNode = zNode.getNextSibling())
        {
            if (zNode instanceof Element && scTag.equals(zNode.getNodeName()))
            {
                zList.add((Element) zNode);
            }
        }
        return zList;
    }

    private static void attr(Element zElem, String scName, String scValue)
    {
        if (scValue != null)
        {
            zElem.setAttribute(scName, scValue);
        }
    }

    private static String attr(Element zElem, String scName)
    {
        return zElem.hasAttribute(scName) ? zElem.getAttribute(scName) : null;
    }
}
