// Stand-in for the host server's SOAP number attribute of a rule part: <count num="n"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class NumAttr {

    @XmlAttribute(name = "num")
    private int num;

    public NumAttr() {
    }

    public NumAttr(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

}
