package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an inbox rule operation to perform.
 * 
 * <p>Java class for RuleOperationType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RuleOperationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleOperationType")
@XmlSeeAlso({
    // Abstract and with no content of its own. These three subclasses are registered here so that
    // an operation marshals and reads back as its concrete type through xsi:type.
    DeleteRuleOperationType.class,
    SetRuleOperationType.class,
    CreateRuleOperationType.class
})
public abstract class RuleOperationType {


}
