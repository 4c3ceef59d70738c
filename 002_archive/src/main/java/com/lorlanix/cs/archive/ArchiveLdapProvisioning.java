/*
 * Enables and disables mail archiving for an account by editing directory attributes through the
 * local Provisioning instance. enableArchive can create the archive account first. To do so it
 * derives an address from templates when none is given, creates the address's domain if it is
 * absent, creates the account with archive defaults added to the caller's attribute map, and
 * applies a COS. It then points the source account at the archive address. disableArchive clears
 * only the quarantine-to setting.
 */
package com.lorlanix.cs.archive;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.EmailUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ArchiveLdapProvisioning implements ArchiveProvisioning {
    
    /**
     * Values the caller supplied win: a key that is already present, even with a null value, is
     * left untouched. The map is changed in place, so it must be non-null and mutable.
     */
    private void setIfNotSet(Map<String, Object> attrs, String key, String value) {
        if (!attrs.containsKey(key))
            attrs.put(key, value);
    }
    
    private String deriveArchiveName(Account forAccount) throws ServiceException {
        String dateTemplate = forAccount.getAttr(A_lorlanixArchiveAccountDateTemplate, DEFAULT_ARCHIVE_DATE_TEMPLATE);
        SimpleDateFormat fmt = new SimpleDateFormat(dateTemplate);
        String date = fmt.format(new Date());
        
        String id = forAccount.getId();
        
        String[] acctAddrParts = EmailUtil.getLocalPartAndDomain(forAccount.getName());
        // Indexes 0 and 1 below are the local part and the domain, so a null split must stop here.
        if (acctAddrParts == null)
            throw ServiceException.FAILURE("could not parse account address: " + forAccount.getName(), null);
        
        Map<String, String> tv = new HashMap<String, String>();
        tv.put(ARCHIVE_NAME_TEMPLATE_USER, acctAddrParts[0]);
        tv.put(ARCHIVE_NAME_TEMPLATE_DOMAIN, acctAddrParts[1]);
        tv.put(ARCHIVE_NAME_TEMPLATE_DATE, date);
        tv.put(ARCHIVE_NAME_TEMPLATE_ID, id);
        
        String nameTemplate = forAccount.getAttr(A_lorlanixArchiveAccountNameTemplate, DEFAULT_ARCHIVE_NAME_TEMPLATE);
        return StringUtil.fillTemplate(nameTemplate, tv);
    }
    
    /**
     * Makes sure the archive address's domain exists before the account is created under it. A
     * missing domain is created with an empty attribute map, and an existing one is left as is.
     */
    private void autoCreateDomainForAddress(Provisioning prov, String addr) throws ServiceException {
        String domain = EmailUtil.getValidDomainPart(addr);
        if (domain == null)
            throw ServiceException.INVALID_REQUEST("can't extract domain from: " + addr, null);
        
        Domain d = prov.get(Provisioning.DomainBy.name, domain);
        if (d == null)
            prov.createDomain(domain, new HashMap<String, Object>());
    }
    
    private Account createArchiveAccount(Provisioning prov, String name, String passwd, Map<String, Object> attrs)
    throws ServiceException {
        setIfNotSet(attrs, "amavisBypassSpamChecks", "TRUE");
        setIfNotSet(attrs, "amavisBypassVirusChecks", "TRUE");
        setIfNotSet(attrs, "lorlanixHideInGal", "TRUE");
        setIfNotSet(attrs, "lorlanixIsSystemResource", "TRUE");
        setIfNotSet(attrs, "lorlanixMailQuota", "0");
        Account archiveAccount = prov.createAccount(name, passwd, attrs);
        return archiveAccount;
    }

    public void enableArchive(Account forAccount,
            String archiveAddress,
            boolean createArchiveAccount,
            String archiveAccountPassword,
            Map<String, Object> archiveAccountAttrs,
            Cos archiveAccountCos) throws ServiceException {
        
        Provisioning prov = Provisioning.getInstance();
        // Without create, nothing is created and the address is used as given, so the only check
        // is that it is not null.
        if (createArchiveAccount) {
            if (archiveAddress == null)
                archiveAddress = deriveArchiveName(forAccount);
            
            autoCreateDomainForAddress(prov, archiveAddress);
            
            Account archiveAccount = createArchiveAccount(prov, archiveAddress, archiveAccountPassword, archiveAccountAttrs);
            if (archiveAccountCos != null)
                prov.setCOS(archiveAccount, archiveAccountCos);
        } else {
            if (archiveAddress == null)
                throw ServiceException.INVALID_REQUEST("must specify archive adddress if create is false", null);
        }
        
        
        // Runs in both branches and after any creation, so the account is pointed at the archive
        // only once the address is settled.
        Map<String, Object> mattr = new HashMap<String, Object>();
        mattr.put("+lorlanixArchiveAccount", archiveAddress);
        mattr.put(A_amavisArchiveQuarantineTo, archiveAddress);
        prov.modifyAttrs(forAccount, mattr, true);
    }

    /**
     * Removes only the quarantine-to setting by mapping it to null. lorlanixArchiveAccount and any
     * archive account are left in place.
     */
    public void disableArchive(Account forAccount) throws ServiceException {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(A_amavisArchiveQuarantineTo, null);
        Provisioning prov = Provisioning.getInstance();
        prov.modifyAttrs(forAccount, attrs);
    }

    public Provisioning getProvisioning() {
        return Provisioning.getInstance();
    }
}
