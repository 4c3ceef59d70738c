/*
 * Lets a volume qualify only while the license allows object store support; the volume details are
 * not examined.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.service.util.VolumeQualifier;
import com.lorlanix.soap.admin.type.VolumeInfo;

public class VolumeLicenseQualifier implements VolumeQualifier.Qualifier {
    @Override
    public boolean qualify(VolumeInfo volInfo) throws ServiceException {
        try {
            LicenseAdaptor.getInstance().getLicense().check(Feature.OBJECT_STORE_SUPPORT_ENABLED);
            return true;
        } catch (LicenseException e) {
            LorlanixLog.store.warn("License is not valid or feature " + Feature.OBJECT_STORE_SUPPORT_ENABLED + " is disabled");
            return false;
        }
    }
}
