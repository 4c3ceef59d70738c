/*
 * Extends the account GetInfo response with license data. After the base handler builds the usual
 * reply, this handler adds a license element with the license status. That element gets one attr
 * per client feature, whose text is TRUE only when the feature's license limit passes and the
 * account has the feature enabled. The domain's hierarchical address book roots are then listed.
 * Both LicenseAdminService and LicenseService register this class for the GetInfo request.
 */
package com.lorlanix.cs.network.license.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseException;
import com.lorlanix.cs.license.LicenseManager;
import com.lorlanix.cs.network.license.service.LicenseAdminService.Feature;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.Arrays;
import java.util.Map;

public final class GetInfo extends com.lorlanix.cs.service.account.GetInfo {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        // The base response is built first and the license and habRoots data are appended to it,
        // leaving the base fields as they were.
        Element response = super.handle(request, context);
        Provisioning prov = Provisioning.getInstance();
        Domain domain = prov.getDomain(account);
        License license = LicenseManager.getInstance().getLicense();
        License.Status status = license.getStatus();
        Element licenseEl = response.addUniqueElement("license");
        licenseEl.addAttribute("status", status.name());

        // Every feature block follows one pattern: name is the Feature constant's name, a
        // LicenseException from check forces FALSE whatever the account says, and otherwise the
        // account flag decides. For example, a passing SMIMEAccountsLimit with S/MIME disabled on
        // the account gives FALSE.
        Element smime = licenseEl.addElement("attr").addAttribute("name",
                Feature.SMIME.name());
        try {
            license.check(License.Limit.SMIMEAccountsLimit);
            smime.setText(account.isFeatureSMIMEEnabled() ? "TRUE" : "FALSE");
        } catch (LicenseException e1) {
            smime.setText("FALSE");
        }

        Element voice = licenseEl.addElement("attr").addAttribute("name",
                Feature.VOICE.name());
        try {
            license.check(License.Limit.VoiceAccountsLimit);
            voice.setText(account.isFeatureVoiceEnabled() ? "TRUE" : "FALSE");
        } catch (LicenseException e1) {
            voice.setText("FALSE");
        }

        Element ews = licenseEl.addElement("attr").addAttribute("name",
                Feature.EWS.name());
        try {
            license.check(License.Limit.EwsAccountsLimit);
            ews.setText(account.isFeatureEwsEnabled() ? "TRUE" : "FALSE");
        } catch (LicenseException e1) {
            ews.setText("FALSE");
        }

        Element touch = licenseEl.addElement("attr").addAttribute("name",
                Feature.TOUCHCLIENT.name());
        try {
            license.check(License.Limit.TouchClientsAccountsLimit);
            touch.setText(account.isFeatureTouchClientEnabled() ? "TRUE" : "FALSE");
        } catch (LicenseException e1) {
            touch.setText("FALSE");
        }

        // The ZX limits back the mobile app and modern desktop features, which are reported under
        // the ZIMBRAMOBILEAPP and ZIMBRAMODERNDESKTOP names.
        Element lorlanixXMobile = licenseEl.addElement("attr").addAttribute("name",
                Feature.ZIMBRAMOBILEAPP.name());
        try {
            license.check(License.Limit.ZXMobileAccountsLimit);
            lorlanixXMobile.setText(account.isFeatureMobileAppEnabled() ? "TRUE"
                    : "FALSE");
        } catch (LicenseException e1) {
            lorlanixXMobile.setText("FALSE");
        }

        Element lorlanixXDesktop = licenseEl.addElement("attr").addAttribute("name",
                Feature.ZIMBRAMODERNDESKTOP.name());
        try {
            license.check(License.Limit.ZXDesktopAccountsLimit);
            lorlanixXDesktop.setText(account.isFeatureModernDesktopEnabled() ? "TRUE"
                    : "FALSE");
        } catch (LicenseException e1) {
            lorlanixXDesktop.setText("FALSE");
        }

        // Each value of the domain's multi-valued root attribute becomes one hab element under
        // habRoots, in the order the domain returns them.
        String[] habRoots = domain.getMultiAttr("lorlanixHierarchicalAddressBookRoot");
        Element habRoot = response.addUniqueElement("habRoots");
        Arrays.stream(habRoots).forEach(root -> {
            Element hab = habRoot.addElement("hab");
            hab.setText(root);
        });
        return response;
    }
}
