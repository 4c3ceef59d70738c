// Stand-in for the host server's volume manager: the volumes in memory and in the volume table,
// with the current primary and secondary message volumes. It starts with a primary (1, "message1")
// and a secondary (2, "hsm1") folder under LC lorlanix_store_dir.
package com.lorlanix.cs.volume;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.db.DbPool;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VolumeManager {

    private static VolumeManager instance;

    private final Map<Short, Volume> volumes = new TreeMap<>();
    private short currentMessageVolumeId = 1;
    private short currentSecondaryMessageVolumeId = 2;

    public static synchronized VolumeManager getInstance() {
        if (instance == null) {
            instance = new VolumeManager();
            try {
                String root = LC.lorlanix_store_dir.value();
                instance.create(new Volume((short) 1, Volume.TYPE_MESSAGE, "message1",
                        new File(root, "message1").getPath(), Volume.StoreType.INTERNAL, null, false));
                instance.create(new Volume((short) 2, Volume.TYPE_MESSAGE_SECONDARY, "hsm1",
                        new File(root, "hsm1").getPath(), Volume.StoreType.INTERNAL, null, false));
            } catch (ServiceException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Adds the volume, under its own id, to memory and to the volume table. */
    public synchronized Volume create(Volume volume) throws ServiceException {
        if (volumes.containsKey(volume.getId())) {
            throw ServiceException.INVALID_REQUEST("volume " + volume.getId() + " exists", null);
        }
        if (volume.getRootPath() != null && volume.getStoreType() == Volume.StoreType.INTERNAL) {
            new File(volume.getRootPath()).mkdirs();
        }
        DbPool.DbConnection conn = DbPool.getConnection();
        try {
            PreparedStatement stmt = conn.prepareStatement("INSERT INTO lorlanix.volume (id, type, name, path) VALUES (?, ?, ?, ?)");
            stmt.setString(1, Short.toString(volume.getId()));
            stmt.setShort(2, volume.getType());
            stmt.setString(3, volume.getName());
            stmt.setString(4, volume.getRootPath());
            stmt.executeUpdate();
            DbPool.closeStatement(stmt);
            conn.commit();
        } catch (SQLException e) {
            throw ServiceException.FAILURE("creating " + volume, e);
        } finally {
            DbPool.quietClose(conn);
        }
        volumes.put(volume.getId(), volume);
        return volume;
    }

    public synchronized Volume getVolume(short id) throws ServiceException {
        Volume volume = volumes.get(id);
        if (volume == null) {
            throw ServiceException.INVALID_REQUEST("no such volume: " + id, null);
        }
        return volume;
    }

    public synchronized List<Volume> getAllVolumes() {
        return new ArrayList<>(volumes.values());
    }

    public synchronized Volume getCurrentMessageVolume() {
        return volumes.get(currentMessageVolumeId);
    }

    public synchronized Volume getCurrentSecondaryMessageVolume() {
        return volumes.get(currentSecondaryMessageVolumeId);
    }

    public synchronized void setCurrentVolume(short type, short id) throws ServiceException {
        getVolume(id);
        if (type == Volume.TYPE_MESSAGE_SECONDARY) {
            currentSecondaryMessageVolumeId = id;
        } else {
            currentMessageVolumeId = id;
        }
    }
}
