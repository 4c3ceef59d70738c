/*
 * Turns one account into a mailbox usage record and adds it to an accounts CSV collection keyed by
 * primary email. addAccount copies onto a MailboxVO the class-of-service name, a fixed set of
 * boolean feature flags read from the account's attribute map, the primary email, the domain and
 * the account type name. It then decides whether a record with the same email may be added again.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.constants.UsageCollectorConstants;
import com.lorlanix.cs.license.entity.Account;
import com.lorlanix.cs.license.entity.CosEntity;
import com.lorlanix.cs.license.usageCollection.AccountsCsv;
import com.lorlanix.cs.license.usageCollection.MailboxVO;

import java.util.Map;

public class UsageDataReportingSupportedServiceImpl implements UsageDataReportingSupportedService {

    @Override
    public void addAccount(AccountsCsv acctCsv, Account accountInfo, CosEntity cos, String domainName) throws ServiceException {
        // A null collection makes the whole call a no-op, but accountInfo must be non-null because
        // its attributes are read straight away.
        if (acctCsv != null) {
            Map<String, String> accountAttrs = accountInfo.getAttributes();
            MailboxVO mboxVO = new MailboxVO();
            // A missing COS, or a COS without a name, is recorded under the orphan COS marker
            // instead.
            if (null != cos && null != cos.getName()) {
                mboxVO.setActualCos(cos.getName());
            } else {
                mboxVO.setActualCos(UsageCollectorConstants.ORPHAN_COS);
            }
            mboxVO.setLorlanixArchiveEnabled(getBooleanAttr(accountAttrs.get("lorlanixArchiveEnabled")));
            mboxVO.setLorlanixAttachmentsIndexingEnabled(getBooleanAttr(accountAttrs.get("lorlanixAttachmentsIndexingEnabled")));
            mboxVO.setLorlanixFeatureAdvancedSearchEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureAdvancedSearchEnabled")));
            mboxVO.setLorlanixFeatureBriefcasesEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureBriefcasesEnabled")));
            mboxVO.setLorlanixFeatureCalendarEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureCalendarEnabled")));
            mboxVO.setLorlanixFeatureConversationsEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureConversationsEnabled")));
            mboxVO.setLorlanixFeatureEwsEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureEwsEnabled")));
            mboxVO.setLorlanixFeatureGroupCalendarEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureGroupCalendarEnabled")));
            mboxVO.setLorlanixFeatureManageZimlets(getBooleanAttr(accountAttrs.get("lorlanixFeatureManageZimlets")));
            mboxVO.setLorlanixFeatureMAPIConnectorEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureMAPIConnectorEnabled")));
            mboxVO.setLorlanixFeatureMobileSyncEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureMobileSyncEnabled")));
            mboxVO.setLorlanixFeatureSharingEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureSharingEnabled")));
            mboxVO.setLorlanixFeatureSMIMEEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureSMIMEEnabled")));
            mboxVO.setLorlanixFeatureTaggingEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureTaggingEnabled")));
            mboxVO.setLorlanixFeatureTasksEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureTasksEnabled")));
            mboxVO.setLorlanixFeatureViewInHtmlEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureViewInHtmlEnabled")));
            mboxVO.setLorlanixFeatureVoiceEnabled(getBooleanAttr(accountAttrs.get("lorlanixFeatureVoiceEnabled")));
            mboxVO.setLorlanixFreebusyExchangeURL(getBooleanAttr(accountAttrs.get("lorlanixFreebusyExchangeURL")));
            // The email can be null when the mail attribute is absent or an empty array, and that
            // null is still used as the key below.
            mboxVO.setEmail(getPrimaryMail(accountAttrs.get(UsageCollectorConstants.A_MAIL)));
            mboxVO.setDomain(domainName);
            mboxVO.setCos(accountInfo.getType().name());
            // For an email already present, the new record is added only when the new domain ends
            // with the stored record's domain. Stored example.com with new sales.example.com
            // passes; stored sales.example.com with new example.com does not, and the first record
            // stays.
            if (acctCsv.getMailboxes().containsKey(mboxVO.getEmail())) {
                if (isSubDomain(acctCsv.getMailboxes().get(mboxVO.getEmail()).getDomain(), domainName)) {
                    acctCsv.addAccount(mboxVO.getEmail(), mboxVO);
                }
            } else {
                acctCsv.addAccount(mboxVO.getEmail(), mboxVO);
            }
        }
    }

    /**
     * Absent values read as false; otherwise only the text true, in any letter case, gives true,
     * so yes or 1 give false.
     */
    private boolean getBooleanAttr(Object val) {
        return val != null && Boolean.parseBoolean(val.toString());
    }

    private String getPrimaryMail(Object mailObj) {
        if (mailObj instanceof String[]) {
            String[] mails = (String[]) mailObj;
            return mails.length > 0 ? mails[0] : null;
        } else if (mailObj instanceof String) {
            return (String) mailObj;
        }
        return null;
    }

    /**
     * A plain suffix test, so equal domains also count; for example addedDomain example.com with
     * domainBeingAdded mail.example.com gives true.
     */
    private boolean isSubDomain(String addedDomain, String domainBeingAdded) {
        return domainBeingAdded.endsWith(addedDomain);
    }
}
