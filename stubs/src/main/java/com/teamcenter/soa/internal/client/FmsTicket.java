// Stand-in for the Teamcenter server: the FMS tickets of the stand-in (not part of the real SOA client).
package com.teamcenter.soa.internal.client;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An FMS ticket: "TCFMS-" + base64url(kind, uid, path in volume/, file name; joined by newlines).
 * Kinds: "R" read: an ImanFile and its file; "W" write: the uid and volume path the uploaded
 * file's ImanFile gets; "T" transfer (a write ticket): the new volume path of an existing ImanFile,
 * which updateImanFileCommits makes its file; "C" cleanup (a read ticket): a former copy of an
 * ImanFile, to be deleted.
 */
public final class FmsTicket {
    private static final String PREFIX = "TCFMS-";
    public final String kind;
    public final boolean write;
    public final String uid;
    public final String path;
    public final String name;

    private FmsTicket(String kind, String uid, String path, String name) {
        this.kind = kind;
        this.write = kind.equals("W") || kind.equals("T");
        this.uid = uid;
        this.path = path;
        this.name = name;
    }

    /** @return a read ticket for an ImanFile (null when its contents are not in the volume) */
    public static String read(Store s, ModelObject imanFile) {
        File f = s.fileOf(imanFile);
        if (!f.isFile()) {
            return null;
        }
        String path = s.getVolume().toPath().relativize(f.toPath()).toString();
        return encode("R", imanFile.getUid(), path, s.property(imanFile, "original_file_name").getStringValue());
    }

    /** @return a write ticket for a new file of that name */
    public static String write(Store s, String fileName) {
        String uid = s.newUid();
        return encode("W", uid, uid + "_" + new File(fileName).getName(), new File(fileName).getName());
    }

    /** @return a transfer ticket: a new volume path for an ImanFile's contents */
    public static String transfer(Store s, ModelObject imanFile) {
        String name = s.property(imanFile, "original_file_name").getStringValue();
        name = name.isEmpty() ? s.fileOf(imanFile).getName() : new File(name).getName();
        return encode("T", imanFile.getUid(), s.newUid() + "_" + name, name);
    }

    /** @return a cleanup ticket for a former copy (path in the volume) of an ImanFile */
    public static String cleanup(ModelObject imanFile, String path) {
        return encode("C", imanFile.getUid(), path, new File(path).getName());
    }

    /** @throws IllegalArgumentException when it is no ticket of this stand-in */
    public static FmsTicket decode(String ticket) {
        try {
            String[] f = new String(Base64.getUrlDecoder().decode(ticket.substring(PREFIX.length())), StandardCharsets.UTF_8).split("\n", -1);
            if (ticket.startsWith(PREFIX) && f.length == 4) {
                return new FmsTicket(f[0], f[1], f[2], f[3]);
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new IllegalArgumentException("Not an FMS ticket: " + ticket);
    }

    /** @return the volume file this ticket names */
    public File file(Store s) {
        return new File(s.getVolume(), path);
    }

    /**
     * For a write ticket: the ImanFile of the uploaded file, created when the file is in the volume
     * and the store has no object of that uid yet. @return it, or null when nothing was uploaded
     */
    public ModelObject imanFile(Store s) {
        ModelObject mo = s.object(uid);
        if (mo == null && file(s).isFile()) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("original_file_name", name);
            props.put("file_ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            props.put("creation_date", Instant.now());
            mo = s.create(uid, "ImanFile", null, props);
            s.setFile(mo, path);
        }
        return mo;
    }

    private static String encode(String op, String uid, String path, String name) {
        String text = op + "\n" + uid + "\n" + path + "\n" + name;
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
