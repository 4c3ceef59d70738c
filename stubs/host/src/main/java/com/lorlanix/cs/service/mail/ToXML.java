// Stand-in for the host server's SOAP encoding helpers: the address types of a message.
package com.lorlanix.cs.service.mail;

public final class ToXML {

    private ToXML() {
    }

    public enum EmailType {
        FROM("f"), TO("t"), CC("c"), BCC("b"), REPLY_TO("r"), SENDER("s");

        private final String rep;

        EmailType(String rep) {
            this.rep = rep;
        }

        @Override
        public String toString() {
            return rep;
        }
    }
}
