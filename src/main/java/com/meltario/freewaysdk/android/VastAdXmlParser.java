/*
 * Parses a VAST ad XML string into a DOM, rewrites URLs inside selected elements into playback
 * URLs from PlaybackUrlHandler, and serializes the tree back into a string. loadXml must run
 * first; it stores the Document that getUpdatedXml then changes in place, so each later call works
 * on the already rewritten tree. The element names come from OperatorConfigManager.getVastElements
 * and the attribute names from getProxyElements. For every matching element, rewriteNodes walks
 * the subtree recursively, replacing URL values in listed attributes and in leaf nodes' text.
 * Parse failures leave the document null and serialization failures give an empty string, with
 * exceptions only printed.
 */
package com.meltario.freewaysdk.android;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.http.server.PlaybackUrlHandler;
import com.meltario.freewaysdk.android.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VastAdXmlParser {
    private static final String TAG = "freeway VastAdParser";

    /**
     * Null until loadXml parses content; a failed parse of non-empty content sets it back to null.
     */
    private Document document = null;

    /**
     * The domain passed on is derived from the same URL by PlaybackUrlHandler.getDomain; both
     * callers in this class pass false for isVastAdUrl.
     */
    private String resolveUrl(String vastAdUrl, boolean isVastAdUrl) {
        PlaybackUrlHandler playbackUrl = PlaybackUrlHandler.getInstance();
        return playbackUrl.getPlaybackUrl(vastAdUrl, playbackUrl.getDomain(vastAdUrl), isVastAdUrl);
    }

    /**
     * Depth first: the node's own attributes are handled first, then either its text if it is a
     * leaf or each child in turn.
     */
    private void rewriteNodes(Set urlAttributes, Node node) {
        if (null == node) {
            return;
        }

        // A null or empty attribute set skips attribute rewriting only; leaf text below is still
        // rewritten.
        if (null != urlAttributes && urlAttributes.size() > 0) {
            NamedNodeMap attributes = node.getAttributes();
            // getAttributes() is null for non-element nodes such as text or CDATA nodes, so those
            // skip this block.
            if (null != attributes) {
                final Iterator it = urlAttributes.iterator();
                while (it.hasNext()) {
                    String currentAttribute = (String) it.next();
                    // Lookup is by exact attribute name; a listed name the node lacks is only
                    // logged.
                    Node n = attributes.getNamedItem(currentAttribute);
                    if (null != n) {
                        final String currentNodeKey = n.getNodeName();
                        final String currentNodeOrigValue = n.getNodeValue();

                        // Only values that Utils.isUrl accepts are replaced; other attribute
                        // values stay as they are.
                        if (Utils.isUrl(currentNodeOrigValue)) {
                            String updatedUrl = resolveUrl(currentNodeOrigValue, false);
                            n.setNodeValue(updatedUrl);

                            Logger.debugWithDetail(TAG, "", "Attribute Node Key = " + currentNodeKey +
                                ", Value = " + currentNodeOrigValue +
                                ", for Node = " + node.getNodeName());
                        }
                    } else {
                        Logger.debugWithDetail(TAG, "", "Attribute " +  currentAttribute + " not found in Node = " + node.getNodeName());
                    }
                }
            }
        }

        // A leaf is usually a text or CDATA node, so an element whose URL sits in a CDATA section
        // is rewritten when the walk reaches that child; an empty element is a leaf too.
        if (!node.hasChildNodes()) {
            Logger.debugWithDetail(TAG, "", "Node Name = " + node.getNodeName());
            String currentNodeOrigValue = node.getTextContent();

            if (Utils.isUrl(currentNodeOrigValue)) {
                Logger.debugWithDetail(TAG, "", "currentNodeOrigValue = " + currentNodeOrigValue);
                String updatedUrl = resolveUrl(currentNodeOrigValue, false);
                node.setTextContent(updatedUrl);
            }
        } else {
            NodeList nodeList = node.getChildNodes();
            if (null != nodeList && nodeList.getLength() > 0) {
                // getChildNodes is a live list, but changing node values never adds or removes
                // children, so the length stays the same during the loop.
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node childNode = nodeList.item(j);
                    rewriteNodes(urlAttributes, childNode);
                }
            }
        }
    }

    private Document parseXml(String dataBufferString) {
        Document xmlDocument = null;
        DocumentBuilder documentBuilder;
        try {
            // If parse throws, this message is never logged and only the stack trace is printed.
            String details = "Failed to get xml document";
            if (!TextUtils.isEmpty(dataBufferString)) {
                documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // external entities are never loaded
                documentBuilder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                StringReader sr = new StringReader(dataBufferString);
                InputSource is = new InputSource(sr);
                // Malformed XML throws SAXException, which is caught below, and null is returned.
                xmlDocument = documentBuilder.parse(is);
                sr.close();
                details = "Successfully get xml document";
            } else {
                details = "Failed to get xml document because dataBufferString is null or empty";
            }

            Logger.debugWithDetail(TAG, "", details);

        } catch (IOException ee) {
            ee.printStackTrace();
        } catch (ParserConfigurationException ee) {
            ee.printStackTrace();
        } catch (SAXException ee) {
            ee.printStackTrace();
        }
        return xmlDocument;
    }

    public String getUpdatedXml() {
        String updatedVastAdXml = "";

        Transformer transformer;
        DOMSource domSource;
        StringWriter stringWriter = null;
        try {
            if (null != document) {
                OperatorConfigManager egMgr = OperatorConfigManager.getInstance();
                Set matchingVastNodes = egMgr.getVastElements();
                Set urlAttributes = egMgr.getProxyElements();
                // With no configured element names nothing is rewritten, but the document is still
                // serialized.
                if (null != matchingVastNodes && matchingVastNodes.size() > 0) {
                    final Iterator it = matchingVastNodes.iterator();
                    while (it.hasNext()) {
                        String currentMatchingNode = (String) it.next();
                        Logger.debugWithDetail(TAG, "", "Current vast ad node to update = " + currentMatchingNode);
                        // Matches come from the whole document in document order, so an element
                        // matched by more than one name, or nested inside another match, is walked
                        // more than once.
                        NodeList matchingNodes = document.getElementsByTagName(currentMatchingNode);

                        if (null != matchingNodes && matchingNodes.getLength() > 0) {
                            for (int i = 0; i < matchingNodes.getLength(); i++) {
                                Node currentNode = matchingNodes.item(i);
                                Logger.debugWithDetail(TAG, "", "currentNode = " + currentNode.getNodeName());
                                rewriteNodes(urlAttributes, currentNode);
                            }
                        }
                    }
                }

                // A Transformer built without a stylesheet copies the DOM as it is to the writer.
                transformer = TransformerFactory.newInstance().newTransformer();
                domSource = new DOMSource(document);
                stringWriter = new StringWriter();
                StreamResult streamResult = new StreamResult(stringWriter);
                transformer.transform(domSource, streamResult);

                updatedVastAdXml = stringWriter.toString();
                stringWriter.close();
            } else {
                Logger.debugWithDetail(TAG, "", "mXmlDoc is null so could not parse/update vast ad xml file.");
            }
        } catch (IOException ee) {
            ee.printStackTrace();
        } catch (TransformerConfigurationException ee) {
            ee.printStackTrace();
        } catch (TransformerException ee) {
            ee.printStackTrace();
        }
        Logger.debugWithDetail(TAG, "", "isVastAdFileModified => " + false +
                "updatedVastAdXml =>  " + updatedVastAdXml);
        // Empty when no document is loaded or when serialization failed.
        return updatedVastAdXml;
    }

    public boolean loadXml(String content) {
        boolean isLoadedXmlSuccess = false;
        // Empty content leaves any earlier document in place, so a later getUpdatedXml still works
        // on it.
        if (!TextUtils.isEmpty(content)) {
            document = parseXml(content);
            if (null != document) {
                isLoadedXmlSuccess = true;
            } else {
                Logger.debugWithDetail(TAG, "", "Failed to get xml document");
            }
        } else {
            Logger.debugWithDetail(TAG, "", "Failed to check for vast ad xml file because dataBufferString is null or empty");
        }

        Logger.debugWithDetail(TAG, "", "" + isLoadedXmlSuccess);

        return isLoadedXmlSuccess;
    }
}
