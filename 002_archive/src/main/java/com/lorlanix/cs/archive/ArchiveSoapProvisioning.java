/*
 * Client-side ArchiveProvisioning that sends EnableArchiveRequest and DisableArchiveRequest over
 * SOAP instead of editing the directory, so the server's handlers do the actual work. Callers set
 * the URI and authenticate on the wrapped SoapProvisioning before calling either method. When
 * debugging is on, this class also acts as the transport listener, printing each envelope and the
 * round-trip time.
 */
package com.lorlanix.cs.archive;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapTransport;

import java.util.Map;

public class ArchiveSoapProvisioning implements ArchiveProvisioning, SoapTransport.DebugListener {
    
    /**
     * A single SoapProvisioning serves every request and is returned by getProvisioning, so the
     * URI, authentication and debug settings apply to all calls.
     */
    private SoapProvisioning mSoapProvisioning;
    
    public ArchiveSoapProvisioning() {
        mSoapProvisioning = new SoapProvisioning();
    }
    
    public void disableArchive(Account forAccount) throws ServiceException {
        Element.XMLElement req = new Element.XMLElement(ArchiveService.DISABLE_ARCHIVE_REQUEST);
        
        Element acctEl = req.addElement("account"); // <account>
        // The account is identified by id, which the handler resolves through
        // AccountBy.fromString.
        acctEl.addAttribute("by", Provisioning.AccountBy.id.name()); 
        acctEl.setText(forAccount.getId());
        
        mSoapProvisioning.invoke(req);
    }
    
    public void enableArchive(Account forAccount,
            String archiveAddress,
            boolean createArchiveAccount, 
            String archiveAccountPassword,
            Map<String, Object> archiveAccountAttrs,
            Cos archiveAccountCos) throws ServiceException {
        
        Element.XMLElement req = new Element.XMLElement(ArchiveService.ENABLE_ARCHIVE_REQUEST);
        
        Element acctEl = req.addElement("account"); // <account>
        acctEl.addAttribute("by", Provisioning.AccountBy.id.name()); 
        acctEl.setText(forAccount.getId());
        
        Element archiveEl = req.addElement(ArchiveService.E_ARCHIVE); // <archive>
        // The create attribute is always sent, so the server never falls back to its default of
        // creating an account.
        archiveEl.addAttribute(ArchiveService.A_CREATE, createArchiveAccount); 
        
        // Optional children are written only when non-null, which matches the server reading name,
        // password and cos as optional elements.
        if (archiveAddress != null)
            archiveEl.addElement("name").setText(archiveAddress);
        if (archiveAccountPassword != null)
            archiveEl.addElement("password").setText(archiveAccountPassword);
        if (archiveAccountCos != null) {
            archiveEl.addElement("cos").addAttribute(
                "by", Provisioning.CosBy.id.name()).setText(archiveAccountCos.getId());
        }
        if (archiveAccountAttrs != null)
            SoapProvisioning.addAttrElements(archiveEl, archiveAccountAttrs);
        
        mSoapProvisioning.invoke(req);
    }
    
    public void soapSetURI(String uri) {
        mSoapProvisioning.soapSetURI(uri);
    }
    
    /**
     * If either credential is null, the no-argument admin authentication is used instead of the
     * user and password.
     */
    public void adminAuthenticate(String user, String passwd) throws ServiceException {
        if (user == null || passwd == null)
            mSoapProvisioning.soapLorlanixAdminAuthenticate();
        else
            mSoapProvisioning.soapAdminAuthenticate(user, passwd);
    }
    
    public Provisioning getProvisioning() {
        return mSoapProvisioning;
    }
    
    public void setDebug(boolean debug) {
        if (debug)
            mSoapProvisioning.soapSetTransportDebugListener(this);
        else
            mSoapProvisioning.soapSetTransportDebugListener(null);
    }
    
    /**
     * Set in sendSoapMessage and read in receiveSoapMessage, so the printed time is meaningful
     * only when each receive follows its own send on this instance.
     */
    private long mSendStart;
    
    public void receiveSoapMessage(Element envelope) {
        long end = System.currentTimeMillis();
        System.out.printf("======== SOAP RECEIVE =========\n");
        System.out.println(envelope.prettyPrint());
        System.out.printf("=============================== (%d msecs)\n", (end-mSendStart));
    }
    
    public void sendSoapMessage(Element envelope) {
        mSendStart = System.currentTimeMillis();
        System.out.println("========== SOAP SEND ==========");
        System.out.println(envelope.prettyPrint());
        System.out.println("===============================");
    }
    
}
