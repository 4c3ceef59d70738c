// Stand-in for the host server's SOAP element: a thin wrapper over a dom4j element.
package com.lorlanix.common.soap;

import java.util.ArrayList;
import java.util.List;

import com.lorlanix.common.service.ServiceException;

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

    public Element addAttribute(String key, long value) {
        return addAttribute(key, Long.toString(value));
    }

    public Element addAttribute(String key, boolean value) {
        return addAttribute(key, Boolean.toString(value));
    }

    /** Where a value goes: in an attribute, or in a child element of the key's name as its text. */
    public enum Disposition {
        ATTRIBUTE, CONTENT
    }

    public Element addAttribute(String key, String value, Disposition disposition) {
        if (disposition == Disposition.CONTENT) {
            if (value != null) {
                addElement(key).setText(value);
            }
            return this;
        }
        return value == null ? this : addAttribute(key, value);
    }

    public Element addAttribute(String key, long value, Disposition disposition) {
        return addAttribute(key, Long.toString(value), disposition);
    }

    public Element addAttribute(String key, boolean value, Disposition disposition) {
        return addAttribute(key, Boolean.toString(value), disposition);
    }

    /** Adds a copy of the element as the last child. */
    public Element addElement(Element child) {
        org.dom4j.Element copy = child.node.createCopy();
        node.add(copy);
        return new XMLElement(copy);
    }

    public Element addElement(QName qname) {
        return new XMLElement(node.addElement(qname));
    }

    /** The child of this name, made when there is none yet. */
    public Element addUniqueElement(String name) {
        Element child = getOptionalElement(name);
        return child != null ? child : addElement(name);
    }

    public Element addNonUniqueElement(String name) {
        return addElement(name);
    }

    /** The attribute's value; a missing attribute is an invalid request. */
    public String getAttribute(String key) throws ServiceException {
        String value = node.attributeValue(key);
        if (value == null) {
            throw ServiceException.INVALID_REQUEST("missing required attribute: " + key, null);
        }
        return value;
    }

    /** The attribute as a boolean ("1" or "true"); a missing attribute is an invalid request. */
    public boolean getAttributeBool(String key) throws ServiceException {
        String value = getAttribute(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public boolean getAttributeBool(String key, boolean defaultValue) {
        String value = node.attributeValue(key);
        return value == null ? defaultValue : "1".equals(value) || Boolean.parseBoolean(value);
    }

    /** The attribute as a number; a missing or malformed one is an invalid request. */
    public long getAttributeLong(String key) throws ServiceException {
        String value = getAttribute(key);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw ServiceException.INVALID_REQUEST("invalid number in " + key + ": " + value, e);
        }
    }

    public long getAttributeLong(String key, long defaultValue) throws ServiceException {
        String value = node.attributeValue(key);
        try {
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw ServiceException.INVALID_REQUEST("invalid number in " + key + ": " + value, e);
        }
    }

    /** The child of this name; a missing one is an invalid request. */
    public Element getElement(String name) throws ServiceException {
        Element child = getOptionalElement(name);
        if (child == null) {
            throw ServiceException.INVALID_REQUEST("missing required element: " + name, null);
        }
        return child;
    }

    public List<Element> listElements(String name) {
        List<Element> children = new ArrayList<>();
        for (org.dom4j.Element child : node.elements(name)) {
            children.add(new XMLElement(child));
        }
        return children;
    }

    /** Adds the text after the element's content; null adds none. */
    public Element addText(String text) {
        if (text != null) {
            node.addText(text);
        }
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

    public String getTextTrim() {
        return node.getTextTrim();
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

    /** A copy of this element as a dom4j element. */
    public org.dom4j.Element asDom4j() {
        return node.createCopy();
    }

    /** A copy of this element as the root of an org.w3c.dom document, with its namespaces. */
    public org.w3c.dom.Document toW3cDom() {
        try {
            return new org.dom4j.io.DOMWriter().write(DocumentHelper.createDocument(node.createCopy()));
        } catch (DocumentException e) {
            throw new IllegalStateException("cannot convert element " + getName() + " to DOM", e);
        }
    }

    public String prettyPrint() {
        try {
            java.io.StringWriter out = new java.io.StringWriter();
            org.dom4j.io.XMLWriter writer = new org.dom4j.io.XMLWriter(out, org.dom4j.io.OutputFormat.createPrettyPrint());
            writer.write(node);
            writer.flush();
            return out.toString();
        } catch (java.io.IOException e) {
            return toXML();
        }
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

    public static Element parseXML(java.io.InputStream in) throws DocumentException {
        return new XMLElement(new org.dom4j.io.SAXReader().read(in).getRootElement());
    }

    public static Element convertDOM(org.dom4j.Element node) {
        return new XMLElement(node.createCopy());
    }

    /** What makes the elements of one protocol's replies. */
    public interface ElementFactory {
        Element createElement(QName qname);
    }

    public static class XMLElement extends Element {

        public static final ElementFactory mFactory = XMLElement::new;

        public XMLElement(QName qname) {
            super(DocumentHelper.createElement(qname));
        }

        public XMLElement(String name) {
            super(DocumentHelper.createElement(name));
        }

        public XMLElement(org.dom4j.Element node) {
            super(node);
        }
    }

    /** The attribute as an int; a missing or malformed one is an invalid request. */
    public int getAttributeInt(String key) throws ServiceException {
        return (int) getAttributeLong(key);
    }

    public int getAttributeInt(String key, int defaultValue) throws ServiceException {
        return (int) getAttributeLong(key, defaultValue);
    }

    /** The element's attributes. */
    public List<org.dom4j.Attribute> listAttributes() {
        return new ArrayList<>(node.attributes());
    }

    /** The element that holds this one, or null. */
    public Element getParent() {
        org.dom4j.Element parent = node.getParent();
        return parent == null ? null : new XMLElement(parent);
    }

    /** Takes the element out of its parent, and returns it. */
    public Element detach() {
        node.detach();
        return this;
    }

    /** A copy of the element, with its children, that no parent holds. */
    @Override
    public Element clone() {
        return new XMLElement(node.createCopy());
    }
}
