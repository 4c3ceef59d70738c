// Stand-in for the host server's SOAP element: a thin wrapper over a dom4j element.
package com.lorlanix.common.soap;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.QName;

public abstract class Element {

    final org.dom4j.Element node;

    Element(org.dom4j.Element node) {
        this.node = node;
    }

    public String getName() {
        return node.getName();
    }

    public QName getQName() {
        return node.getQName();
    }

    public Element addElement(String name) {
        return new XMLElement(node.addElement(name));
    }

    public Element addAttribute(String key, String value) {
        node.addAttribute(key, value);
        return this;
    }

    public String getAttribute(String key, String defaultValue) {
        String value = node.attributeValue(key);
        return value != null ? value : defaultValue;
    }

    public Element setText(String text) {
        node.setText(text);
        return this;
    }

    public String getText() {
        return node.getText();
    }

    public Element getOptionalElement(String name) {
        org.dom4j.Element child = node.element(name);
        return child == null ? null : new XMLElement(child);
    }

    public List<Element> listElements() {
        List<Element> children = new ArrayList<>();
        for (org.dom4j.Element child : node.elements()) {
            children.add(new XMLElement(child));
        }
        return children;
    }

    public String toXML() {
        return node.asXML();
    }

    @Override
    public String toString() {
        return toXML();
    }

    public static Element parseXML(String xml) throws DocumentException {
        return new XMLElement(DocumentHelper.parseText(xml).getRootElement());
    }

    public static class XMLElement extends Element {

        public XMLElement(QName qname) {
            super(DocumentHelper.createElement(qname));
        }

        public XMLElement(String name) {
            super(DocumentHelper.createElement(name));
        }

        XMLElement(org.dom4j.Element node) {
            super(node);
        }
    }
}
