// Stand-in for the host server's volume qualifiers: each registered qualifier may refuse a volume.
package com.lorlanix.cs.service.util;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.soap.admin.type.VolumeInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VolumeQualifier {

    private static final VolumeQualifier INSTANCE = new VolumeQualifier();

    private final List<Qualifier> qualifiers = new CopyOnWriteArrayList<>();

    public static VolumeQualifier getInstance() {
        return INSTANCE;
    }

    public void register(Qualifier qualifier) {
        qualifiers.add(qualifier);
    }

    /** True when every registered qualifier accepts the volume. */
    public boolean qualify(VolumeInfo volume) throws ServiceException {
        for (Qualifier qualifier : qualifiers) {
            if (!qualifier.qualify(volume)) {
                return false;
            }
        }
        return true;
    }

    public interface Qualifier {
        boolean qualify(VolumeInfo volume) throws ServiceException;
    }
}
