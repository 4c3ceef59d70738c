/*
 * Answers whether the requested account may use a licensed client feature. handle resolves the
 * account and the feature. check then combines the feature's license limit, the account's own
 * feature flag and the overall license status into OK, IN_GRACE_PERIOD or NO. The result is
 * written to the security log with the account id and feature before it is returned as the
 * response's status attribute.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.License.Limit;
import com.lorlanix.cs.license.LicenseException;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.network.license.service.LicenseAdminService.Feature;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.CheckLicenseResponse.CheckLicenseStatus;

import java.util.Map;

public final class CheckLicense extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        Feature feature = getFeature(zsc, request);
        CheckLicenseStatus status = check(account, feature);
        
        LorlanixLog.security.info(LorlanixLog.encodeAttrs(new String[] {
            "cmd", "CheckLicense",
            "acctId", account.getId(),
            "feature", feature.toString(),
            "status", status.toString() }
        ));
        
        Element response = zsc.createElement(AccountConstants.CHECK_LICENSE_RESPONSE);
        response.addAttribute("status", status.toString());
        return response;
    }

    /**
     * A user agent starting with the BES connector prefix always means BES, whatever feature
     * attribute is sent. Otherwise the attribute is upper-cased before matching, so "mapi" yields
     * MAPI, and an unknown name such as "fax" becomes an invalid-request fault.
     */
    private Feature getFeature(LorlanixSoapContext zsc, Element request) throws ServiceException {
        String ua = zsc.getUserAgent();
        if (ua != null && ua.startsWith("LorlanixConnectorForBES/")) {
            return Feature.BES;
        }
        String feature = request.getAttribute("feature");
        try {
            return Feature.valueOf(feature.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw ServiceException.INVALID_REQUEST("invalid feature '" + feature + "'", null);
        }
    }

    /**
     * Two stages. First, a failed limit check (LicenseException) or a disabled account flag
     * returns NO at once. Only when both pass does the license status decide: OK gives OK, either
     * grace period gives IN_GRACE_PERIOD, and any other status gives NO.
     */
    private CheckLicenseStatus check(Account account, Feature feature) throws ServiceException {
        License license = LicenseManager.getInstance().getLicense();
        try {
            switch (feature) {
                case MAPI:
                    license.check(Limit.MAPIConnectorAccountsLimit);
                    if (!account.isFeatureMAPIConnectorEnabled()) return CheckLicenseStatus.NO;
                    break;
                // ISYNC has no limit and no account flag, so only the license status decides it.
                case ISYNC:
                    break;
                case MOBILESYNC:
                    license.check(Limit.MobileSyncAccountsLimit);
                    if (!account.isFeatureMobileSyncEnabled()) return CheckLicenseStatus.NO;
                    break;
                case SMIME:
                    license.check(Limit.SMIMEAccountsLimit);
                    if (!account.isFeatureSMIMEEnabled()) return CheckLicenseStatus.NO;
                    break;
                // BES is counted against the mobile sync limit and has no per-account flag to
                // check.
                case BES:
                    license.check(Limit.MobileSyncAccountsLimit);
                    break;
                case VOICE:
                    license.check(Limit.VoiceAccountsLimit);
                    if (!account.isFeatureVoiceEnabled()) return CheckLicenseStatus.NO;
                    break;
                case EWS:
                    license.check(Limit.EwsAccountsLimit);
                    if (!account.isFeatureEwsEnabled()) return CheckLicenseStatus.NO;
                    break;
                case TOUCHCLIENT:
                    license.check(Limit.TouchClientsAccountsLimit);
                    if (!account.isFeatureTouchClientEnabled()) return CheckLicenseStatus.NO;
                    break;
                default:
                    // Feature values without a case, such as HAB, land here; when assertions are
                    // disabled they go straight on to the status check.
                    assert false : feature;
            }
        } catch (LicenseException e) {
            return CheckLicenseStatus.NO;
        }

        switch (license.getStatus()) {
            case OK:
                return CheckLicenseStatus.OK;
            case LICENSE_GRACE_PERIOD:
            case ACTIVATION_GRACE_PERIOD:
                return CheckLicenseStatus.IN_GRACE_PERIOD;
            default:
                return CheckLicenseStatus.NO;
        }
    }
}
