// Stand-in for the Teamcenter server: replacement of the SOA FMS file-transfer wrapper (FSC/FCC client) FMSWrapper.
package com.teamcenter.soa.internal.client;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Moves files between this machine and the volume of the store, by FMS tickets. */
public abstract class FMSWrapper {
    private final Map<String, FmsTicket> registered = new ConcurrentHashMap<>();

    /** @return the uid of the file the ticket names, the handle for the other calls */
    public String RegisterTicket(String ticket) {
        FmsTicket t = FmsTicket.decode(ticket);
        registered.put(t.uid, t);
        return t.uid;
    }

    public void UnRegisterTicket(String uid) {
        registered.remove(uid);
    }

    /** Copies the file of a registered read ticket to dir/name. @return the copy */
    public File DownLoadTransientFile(String clientId, String a, String b, String uid, String dir, String name) throws IOException {
        FmsTicket t = ticket(uid, false);
        File source = t.file(Store.get());
        if (!source.isFile()) {
            throw new IOException("FMS: the volume has no file " + source);
        }
        File target = new File(dir, name != null && !name.isEmpty() ? name : t.name);
        target.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Copies a local file into the volume under a registered write ticket and creates its ImanFile.
     * @return the volume id (uid of the store's first ImanVolume, else the volume folder)
     */
    public String uploadFileToPlm(String uid, String a, String b, String localPath) throws IOException {
        FmsTicket t = ticket(uid, true);
        try (Store s = Store.get().begin()) {
            File target = t.file(s);
            target.getParentFile().mkdirs();
            Files.copy(new File(localPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            t.imanFile(s);
            for (ModelObject volume : s.objects("ImanVolume")) {
                return volume.getUid();
            }
            return s.getVolume().getPath();
        }
    }

    private FmsTicket ticket(String uid, boolean write) {
        FmsTicket t = registered.get(uid);
        if (t == null || t.write != write) {
            throw new IllegalStateException("FMS: no " + (write ? "write" : "read") + " ticket registered for " + uid);
        }
        return t;
    }
}
