// Stand-in for the host server's SOAP filter actions: keep, discard, file into a folder, flag, tag,
// redirect, reply, notify and stop, each with its place in the rule.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class FilterAction {

    @XmlAttribute(name = "index")
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static class KeepAction extends FilterAction {
    }

    public static class DiscardAction extends FilterAction {
    }

    public static class StopAction extends FilterAction {
    }

    /** Files the message into the folder of the path (without the leading '/'). */
    public static class FileIntoAction extends FilterAction {
        @XmlAttribute(name = "folderPath", required = true)
        private String folder;

        FileIntoAction() {
        }

        public FileIntoAction(String folder) {
            this.folder = folder;
        }

        public String getFolder() {
            return folder;
        }
    }

    /** Sets the flag (read, flagged, priority) on the message. */
    public static class FlagAction extends FilterAction {
        @XmlAttribute(name = "flagName", required = true)
        private String flag;

        FlagAction() {
        }

        public FlagAction(String flag) {
            this.flag = flag;
        }

        public String getFlag() {
            return flag;
        }
    }

    /** Tags the message with the tags (comma-separated). */
    public static class TagAction extends FilterAction {
        @XmlAttribute(name = "tagName", required = true)
        private String tag;

        TagAction() {
        }

        public TagAction(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /** Sends the message on to the addresses (comma-separated). */
    public static class RedirectAction extends FilterAction {
        @XmlAttribute(name = "a", required = true)
        private String address;

        RedirectAction() {
        }

        public RedirectAction(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    /** Replies to the sender with the text. */
    public static class ReplyAction extends FilterAction {
        @XmlElement(name = "content", required = true)
        private String content;

        public String getContent() {
            return content;
        }
    }

    /** Mails a notice of the message to the address. */
    public static class NotifyAction extends FilterAction {
        @XmlAttribute(name = "a")
        private String address;
        @XmlAttribute(name = "su")
        private String subject;
        @XmlAttribute(name = "maxBodySize")
        private Integer maxBodySize;
        @XmlAttribute(name = "origHeaders")
        private String origHeaders;
        @XmlElement(name = "content")
        private String content;

        public String getAddress() {
            return address;
        }

        public String getSubject() {
            return subject;
        }

        public Integer getMaxBodySize() {
            return maxBodySize;
        }

        public String getOrigHeaders() {
            return origHeaders;
        }

        public String getContent() {
            return content;
        }
    }
}
