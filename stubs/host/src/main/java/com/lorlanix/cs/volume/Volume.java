// Stand-in for the host server's storage volume: where blobs are kept (a folder, or an external
// store whose StoreManager class and properties the volume names).
package com.lorlanix.cs.volume;

public class Volume {

    public static final short TYPE_MESSAGE = 1;
    public static final short TYPE_MESSAGE_SECONDARY = 2;
    public static final short TYPE_INDEX = 10;

    public enum StoreType {
        INTERNAL(1), EXTERNAL(2);

        private final int storeType;

        StoreType(int storeType) {
            this.storeType = storeType;
        }

        public int getStoreType() {
            return storeType;
        }
    }

    private final short id;
    private final short type;
    private final String name;
    private final String rootPath;
    private final StoreType storeType;
    private final String storeManagerClass;
    private final boolean compressBlobs;

    public Volume(short id, short type, String name, String rootPath, StoreType storeType, String storeManagerClass,
            boolean compressBlobs) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.rootPath = rootPath;
        this.storeType = storeType;
        this.storeManagerClass = storeManagerClass;
        this.compressBlobs = compressBlobs;
    }

    public short getId() {
        return id;
    }

    public short getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRootPath() {
        return rootPath;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public String getStoreManagerClass() {
        return storeManagerClass;
    }

    public boolean isCompressBlobs() {
        return compressBlobs;
    }

    @Override
    public String toString() {
        return "volume " + id + " (" + name + ", " + rootPath + ")";
    }
}
