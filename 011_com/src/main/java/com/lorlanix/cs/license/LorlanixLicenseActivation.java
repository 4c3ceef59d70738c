package com.lorlanix.cs.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An offline activation file as JAXB reads it: a LorlanixLicenseActivation root holding item
 * elements, each with a name and a value attribute, the layout of the signed LicenseActivation
 * document. Items keep their document order; other elements are ignored.
 */
@XmlRootElement(name = "LorlanixLicenseActivation")
@XmlAccessorType(XmlAccessType.FIELD)
public class LorlanixLicenseActivation {

    @XmlElement(name = "item")
    private List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    /**
     * A missing attribute reads as null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {

        @XmlAttribute
        private String name;

        @XmlAttribute
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
