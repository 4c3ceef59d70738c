// Stand-in for the host server's JAXB helpers: a JAXB request object as a SOAP element and back.
package com.lorlanix.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public final class JaxbUtil {

    private JaxbUtil() {
    }

    public static Element jaxbToElement(Object jaxb) throws ServiceException {
        try {
            DocumentResult result = new DocumentResult();
            JAXBContext.newInstance(jaxb.getClass()).createMarshaller().marshal(jaxb, result);
            return Element.convertDOM(result.getDocument().getRootElement());
        } catch (JAXBException e) {
            throw ServiceException.FAILURE("cannot marshal " + jaxb.getClass().getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T elementToJaxb(Element element, Class<T> type) throws ServiceException {
        try {
            return (T) JAXBContext.newInstance(type).createUnmarshaller().unmarshal(
                    new DocumentSource(org.dom4j.DocumentHelper.createDocument(element.asDom4j())));
        } catch (JAXBException e) {
            throw ServiceException.FAILURE("cannot unmarshal " + type.getName(), e);
        }
    }

    /** The element as the JAXB class of its name, in the message package of its namespace. */
    @SuppressWarnings("unchecked")
    public static <T> T elementToJaxb(Element element) throws ServiceException {
        String namespace = element.getQName().getNamespaceURI();
        String pkg = com.lorlanix.common.soap.AdminConstants.NAMESPACE_STR.equals(namespace) ? "admin"
                : com.lorlanix.common.soap.SyncAdminConstants.NAMESPACE_STR.equals(namespace) ? "admin"
                : com.lorlanix.common.soap.AccountConstants.NAMESPACE_STR.equals(namespace) ? "account" : "mail";
        try {
            return (T) elementToJaxb(element, Class.forName("com.lorlanix.soap." + pkg + ".message." + element.getName()));
        } catch (ClassNotFoundException e) {
            throw ServiceException.INVALID_REQUEST("unknown request " + element.getName(), e);
        }
    }

    /** The JAXB object as an element made by the factory of the reply's protocol. */
    public static Element jaxbToElement(Object jaxb, Element.ElementFactory factory) throws ServiceException {
        return jaxbToElement(jaxb);
    }
}
