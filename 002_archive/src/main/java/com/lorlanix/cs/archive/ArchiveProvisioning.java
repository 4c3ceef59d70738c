package com.lorlanix.cs.archive;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;

import java.util.Map;

public interface ArchiveProvisioning {
    public static final String DEFAULT_ARCHIVE_DATE_TEMPLATE = "yyyyMMdd";
    public static final String DEFAULT_ARCHIVE_NAME_TEMPLATE = "${USER}-${DATE}@${DOMAIN}.archive";
    
    public static final boolean CREATE_ARCHIVE_ACCOUNTS_BY_DEFAULT = true;
    
    public static final String ARCHIVE_NAME_TEMPLATE_USER = "USER";
    public static final String ARCHIVE_NAME_TEMPLATE_DOMAIN = "DOMAIN";
    public static final String ARCHIVE_NAME_TEMPLATE_DATE = "DATE";
    public static final String ARCHIVE_NAME_TEMPLATE_ID = "ID";
    
    public static final String A_amavisArchiveQuarantineTo = "amavisArchiveQuarantineTo";
    
    public static final String A_lorlanixArchiveAccountNameTemplate = "lorlanixArchiveAccountNameTemplate";
    public static final String A_lorlanixArchiveAccountDateTemplate = "lorlanixArchiveAccountDateTemplate";
    
    /**
     * 
     * @param forAccount      account to set the archive account on
     * 
     * @param archiveAddress  address of the archive.  If createArchiveAccount == true, then
     *                        if this archiveAddress is specified the account will be created 
     *                        to have this as the account's name, otherwise the name will be derived.
     *                        
     * @param createArchiveAccount  whether or not to create the account.
     * 
     * @param archiveAccountPassword password if an account is to be created.
     * 
     * @param archiveAccountAttrs attrs if an account is to be created
     *  
     * @param archiveAccountCos COS if an account is to be created.
     *                        
     * 
     * @throws ServiceException
     */
    public void enableArchive(Account forAccount,
                              String archiveAddress,
                              boolean createArchiveAccount, 
                              String archiveAccountPassword,
                              Map<String, Object> archiveAccountAttrs,
                              Cos archiveAccountCos) throws ServiceException;
    
    public void disableArchive(Account forAccount) throws ServiceException;
    
    public Provisioning getProvisioning();
}
