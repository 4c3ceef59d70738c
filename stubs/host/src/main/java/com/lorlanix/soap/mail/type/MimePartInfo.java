// Stand-in for the host server's SOAP MIME part of a message to send: <mp ct=""><content/>...</mp>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class MimePartInfo {

    @XmlAttribute(name = "ct")
    private String contentType;
    @XmlElement(name = "content")
    private String content;
    @XmlElement(name = "mp")
    private List<MimePartInfo> mimeParts = new ArrayList<>();

    public static MimePartInfo createForContentTypeAndContent(String contentType, String content) {
        MimePartInfo part = new MimePartInfo();
        part.contentType = contentType;
        part.content = content;
        return part;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public List<MimePartInfo> getMimeParts() {
        return mimeParts;
    }

    public void setMimeParts(List<MimePartInfo> mimeParts) {
        this.mimeParts = new ArrayList<>(mimeParts);
    }
}
