// Stand-in for the host server's context of shared-file URLs: the encoded id that names an item in
// a URL by its uuid and by the account (or share) that holds it.
package com.lorlanix.cs.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SharedFileServletContext {

    /**
     * An item's uuid and its container's (the owner account's id, or a share locator's id for a
     * share), whether it is a share, and the version of the form (null for none), encoded as the
     * file-system-safe base64 of those fields.
     */
    public static class EncodedId {

        private final String itemUuid;
        private final String containerUuid;
        private final boolean share;
        private final String version;

        public EncodedId(String itemUuid, String containerUuid, boolean isShare, String version) {
            this.itemUuid = itemUuid;
            this.containerUuid = containerUuid;
            this.share = isShare;
            this.version = version;
        }

        public String encode() throws ServiceException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                out.writeUTF(version == null ? "" : version);
                out.writeBoolean(share);
                out.writeUTF(containerUuid);
                out.writeUTF(itemUuid);
            } catch (IOException e) {
                throw ServiceException.FAILURE("encoding the id of item " + itemUuid, e);
            }
            return ByteUtil.encodeFSSafeBase64(buffer.toByteArray());
        }

        public static EncodedId decode(String encoded) throws ServiceException {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(ByteUtil.decodeFSSafeBase64(encoded)))) {
                String version = in.readUTF();
                boolean share = in.readBoolean();
                String containerUuid = in.readUTF();
                String itemUuid = in.readUTF();
                return new EncodedId(itemUuid, containerUuid, share, version.isEmpty() ? null : version);
            } catch (IOException | IllegalArgumentException e) {
                throw ServiceException.INVALID_REQUEST("malformed encoded id: " + encoded, e);
            }
        }

        public String getItemUuid() {
            return itemUuid;
        }

        public String getContainerUuid() {
            return containerUuid;
        }

        public boolean isShare() {
            return share;
        }

        public String getVersion() {
            return version;
        }
    }
}
