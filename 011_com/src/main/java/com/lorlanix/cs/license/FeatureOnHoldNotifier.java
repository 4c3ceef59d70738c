/*
 * Gathers features whose current usage is over their licensed limit and sends the administrator
 * one localized mail, in text and HTML, listing them. Callers record each feature with
 * collectFeatureOnHold, then call notifyAdmin, then clearFeatureMap. notifyAdmin reads the map but
 * never empties it, so features stay listed in later mails until it is cleared. When the license
 * info holds an encrypted timestamp under a feature's code, the decoded date is added to that
 * feature's entry.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.AdminNotificationHandler;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.utils.DateUtils;
import com.lorlanix.cs.license.utils.FOHEncryptionUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;

public class FeatureOnHoldNotifier extends AdminNotificationHandler {
    /**
     * Keyed by Feature, so recording the same feature twice keeps only the latest counts. The
     * HashMap's iteration order sets the order of the mail listing, not declaration order.
     */
    private final Map<Feature, Count> featureMap = new HashMap<Feature, Count>();

    public void collectFeatureOnHold(Feature feature, long actualCount, long limit) {
        featureMap.put(feature, new Count(actualCount, limit));
    }

    /**
     * Method to notify the admin about the Feature seats, violated by users
     *
     * @param featureOnHoldDays
     * @throws ServiceException
     * @throws MessagingException
     */
    public void notifyAdmin(long featureOnHoldDays) throws ServiceException, MessagingException {
        StringBuilder textFeatures = new StringBuilder();
        StringBuilder htmlFeatures = new StringBuilder();
        // A new service and repository are built on each call, so the license info read here is
        // current at send time, not at collect time.
        LicenseService licenseService = new LicenseServiceImpl(new DaemonServiceRepositoryImpl());
        LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
        // Keyed by Feature code, as the lookup below shows, with values that must be decrypted
        // before use.
        Map<String, String> foh = licenseInfo.getFoh();

        for (Feature feature : featureMap.keySet()) {
            textFeatures.append("\n" + feature.getName() + ":" + "\n"
                    + "- Licensed users:" + featureMap.get(feature).getLimit() + "\n"
                    + "- Current users:" + featureMap.get(feature).getActualCount());

            htmlFeatures.append("<br>" + feature.getName() + ":" + "<br>"
                    + " - Licensed users:" + featureMap.get(feature).getLimit() + "<br>"
                    + " - Current users:" + featureMap.get(feature).getActualCount());

            // With no map, or no entry for this code, the feature is still listed, just without an
            // exceeded-on line.
            if (null != foh && foh.containsKey(feature.getCode())) {
                try {
                    String timeStamp = FOHEncryptionUtils.decrypt(foh.get(feature.getCode()));
                    textFeatures.append("\n- Usage Exceeded on: " + DateUtils.convertDateFormat(timeStamp)  +"\n");
                    htmlFeatures.append("<br>- Usage Exceeded on: " + DateUtils.convertDateFormat(timeStamp)  +"<br>");
                } catch (Exception e) {
                    LorlanixLog.system.error("Error occurred while parsing feature on hold timestamp");
                }
            }
        }
        Locale locale = getSenderAccount().getLocale();

        // The day count is cast to int for the message arguments, so values beyond int range wrap.
        String textBodyMessage = L10nUtil.getMessage(L10nUtil.MsgKey.licenseFeaureOnHoldNotifierBodyText, locale, textFeatures, (int) featureOnHoldDays);
        String htmlBodyMessage = L10nUtil.getMessage(L10nUtil.MsgKey.licenseFeaureOnHoldNotifierBodyHtml, locale, htmlFeatures, (int) featureOnHoldDays);
        String subject = L10nUtil.getMessage(L10nUtil.MsgKey.licenseFeaureOnHoldNotifierSubject, locale);

        notifyAdmin(subject, textBodyMessage, htmlBodyMessage, null);
        LorlanixLog.store.info("Updating admin about all the features on Hold");
    }

    /**
     * Method to get the total number of features on hold
     *
     * @return size of featuresOnHold preset in featuremap
     */
    public int getNoOfFeaturesOnHold() {
        return featureMap.size();
    }

    /**
     * Method to clear the featureMap
     */
    public void clearFeatureMap() {
        featureMap.clear();
    }

    /**
     * Non-static inner class that just pairs the measured count with the licensed limit for one
     * feature.
     */
    private class Count {
        private long actualCount = 0l;
        private long limit = 0l;

        public long getActualCount() {
            return actualCount;
        }

        public void setActualCount(long actualCount) {
            this.actualCount = actualCount;
        }

        public long getLimit() {
            return limit;
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        public Count(long actualCount, long limit) {
            this.actualCount = actualCount;
            this.limit = limit;
        }

    }
}
