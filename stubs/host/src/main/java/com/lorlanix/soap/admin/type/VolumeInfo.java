// Stand-in for the host server's SOAP description of a storage volume.
package com.lorlanix.soap.admin.type;

public class VolumeInfo {

    private String id;
    private String name;
    private short type;
    private String rootPath;
    private String storeManagerClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getStoreManagerClass() {
        return storeManagerClass;
    }

    public void setStoreManagerClass(String storeManagerClass) {
        this.storeManagerClass = storeManagerClass;
    }
}
