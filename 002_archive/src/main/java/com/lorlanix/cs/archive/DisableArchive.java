/*
 * Server handler for DisableArchiveRequest. It resolves the account named by the account element's
 * by attribute and text, throws NO_SUCH_ACCOUNT when none matches, and calls the LDAP
 * ArchiveProvisioning to clear archiving. The response is an empty DisableArchiveResponse built
 * from the SOAP context.
 */
package com.lorlanix.cs.archive;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.common.soap.Element;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Map;

public class DisableArchive extends NetworkDocumentHandler {
    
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
        
        // Uses the directory-backed implementation directly, so a request sent by
        // ArchiveSoapProvisioning ends in local attribute changes here.
        ArchiveProvisioning archiveProv = new ArchiveLdapProvisioning();
        archiveProv.disableArchive(account);
        
        LorlanixSoapContext zc = getLorlanixSoapContext(context);
        Element response = zc.createElement(ArchiveService.DISABLE_ARCHIVE_RESPONSE);
        
        return response;
    }
}
