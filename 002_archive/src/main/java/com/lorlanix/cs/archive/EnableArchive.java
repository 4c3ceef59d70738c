/*
 * Server handler for EnableArchiveRequest. It resolves the target account, reads the optional
 * archive element into an address, a create flag, a password, a COS and attributes, and passes
 * them to the LDAP ArchiveProvisioning. Creation defaults to true when the element or its create
 * attribute is absent. The response is an empty EnableArchiveResponse.
 */
package com.lorlanix.cs.archive;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.cs.service.admin.AdminService;
import com.lorlanix.common.soap.Element;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.HashMap;
import java.util.Map;

public class EnableArchive extends NetworkDocumentHandler {
    
    @Override
    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
	 
        getLorlanixSoapContext(context);
        Provisioning prov = Provisioning.getInstance();
        
        Element a = request.getElement("account");
        String key = a.getAttribute("by");
        String value = a.getText();

        Account account = prov.get(Provisioning.AccountBy.fromString(key), value);
        if (account == null)
            throw AccountServiceException.NO_SUCH_ACCOUNT(value);
        
        // These are the values used when no archive element is sent: a derived name, a new
        // account, no password or COS, and an empty non-null attribute map, which setIfNotSet
        // later fills in place.
        String archiveAddr = null;
        boolean archiveCreate = true; // default to create
        String archivePassword = null;
        Cos archiveCos = null;
        Map<String, Object> archiveAttrs = new HashMap<String, Object>();
        
        Element archiveElem = request.getOptionalElement(ArchiveService.E_ARCHIVE);
        if (archiveElem != null) {
            archiveCreate = archiveElem.getAttributeBool(ArchiveService.A_CREATE, true);
            
            // The name is read whatever create says, because without creation it is the only way
            // to name the archive. A false create with no name is rejected by enableArchive.
            Element nameElem = archiveElem.getOptionalElement("name");
            if (nameElem != null)
                archiveAddr = nameElem.getText();
            
            // Attributes, COS and password matter only for a new account, so they are ignored when
            // create is false. A COS that cannot be found fails the request before anything is
            // created.
            if (archiveCreate) {
                archiveAttrs = AdminService.getAttrs(archiveElem, true);
                
                Element cosElem = archiveElem.getOptionalElement("cos");
                if (cosElem != null) {
                    key = cosElem.getAttribute("by");
                    value = cosElem.getText();
                    archiveCos = prov.get(Provisioning.CosBy.fromString(key), value);
                    if (archiveCos == null)
                        throw AccountServiceException.NO_SUCH_COS(value);
                }
                
                Element passElem = archiveElem.getOptionalElement("password");
                if (passElem != null)
                    archivePassword = passElem.getText();
            }
        }
        
        ArchiveProvisioning archiveProv = new ArchiveLdapProvisioning();
        archiveProv.enableArchive(account, archiveAddr, archiveCreate, archivePassword, 
                                  archiveAttrs, archiveCos);
        
        LorlanixSoapContext zc = getLorlanixSoapContext(context);
        Element response = zc.createElement(ArchiveService.ENABLE_ARCHIVE_RESPONSE);
        
        return response;
    }
}
