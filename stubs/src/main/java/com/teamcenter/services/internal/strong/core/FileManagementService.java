// Stand-in for the Teamcenter server: replacement of the SOA service internal core.FileManagementService (write tickets, commits).
package com.teamcenter.services.internal.strong.core;

import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesInput;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.FileInfoTicket;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.FileTicketsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetFileTransferTicketsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsInput;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.RegularFileInfo;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.UpdateImanFileCommitsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.WriteTicketsInput;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.internal.client.FmsTicket;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** FMS write tickets, the commit that hands out the ImanFile of an uploaded file, and file transfers. */
public class FileManagementService {
    private final Connection con;

    private FileManagementService(Connection con) {
        this.con = con;
    }

    public static FileManagementService getService(Connection con) {
        return new FileManagementService(con);
    }

    /** @return a write ticket per file name (upload it with FMSWrapper.uploadFileToPlm, then commit) */
    public GetRegularFileWriteTicketsResponse getRegularFileTicketsForUpload(GetRegularFileWriteTicketsInput[] inputs) {
        GetRegularFileWriteTicketsResponse r = new GetRegularFileWriteTicketsResponse();
        r.serviceData = new ServiceData();
        r.writeTickets = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (GetRegularFileWriteTicketsInput in : inputs) {
                for (RegularFileInfo info : in.regularFileInfos) {
                    r.writeTickets.put(info.fileName, FmsTicket.write(s, info.fileName));
                }
            }
        }
        return r;
    }

    /** @return file name to the ImanFile of each uploaded file; a partial error for a file not uploaded */
    public CommitUploadedRegularFilesResponse commitRegularFiles(CommitUploadedRegularFilesInput[] inputs) {
        CommitUploadedRegularFilesResponse r = new CommitUploadedRegularFilesResponse();
        r.serviceData = new ServiceData();
        r.files = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (CommitUploadedRegularFilesInput in : inputs) {
                ModelObject file = FmsTicket.decode(in.fileTicket).imanFile(s);
                if (file instanceof ImanFile) {
                    file.setLoaded();
                    r.files.put(in.fileName, (ImanFile) file);
                } else {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "File " + in.fileName + " was not uploaded.");
                }
            }
        }
        return r;
    }

    /**
     * @return per ImanFile whose contents are in the volume, a read ticket of them and a transfer
     *         (write) ticket of a new copy; a partial error for the others
     */
    public GetFileTransferTicketsResponse getFileTransferTickets(ImanFile[] files) {
        GetFileTransferTicketsResponse r = new GetFileTransferTicketsResponse();
        r.serviceData = new ServiceData();
        r.readTickets = new LinkedHashMap<>();
        r.writeTickets = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (ImanFile f : files) {
                String read = s.load(f, r.serviceData) ? FmsTicket.read(s, f) : null;
                if (read != null) {
                    r.readTickets.put(f, read);
                    r.writeTickets.put(f, FmsTicket.transfer(s, f));
                } else if (f != null && s.exists(f)) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "The volume has no file for " + f + ": " + s.fileOf(f));
                }
            }
        }
        return r;
    }

    /**
     * Commits transferred copies: each update is a transfer ticket of getFileTransferTickets whose
     * file was written. Its ImanFile then uses the new copy and keeps the former one in
     * pending_cleanup. @return per committed ImanFile a cleanup ticket of the former copy and the
     * delay before cleanup (0 seconds); a partial error for each update not written
     */
    public UpdateImanFileCommitsResponse updateImanFileCommits(String[] updates) {
        UpdateImanFileCommitsResponse r = new UpdateImanFileCommitsResponse();
        r.serviceData = new ServiceData();
        r.writeTickets = new LinkedHashMap<>();
        r.delays = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (String update : updates) {
                FmsTicket t;
                try {
                    t = FmsTicket.decode(update.trim());
                } catch (IllegalArgumentException e) {
                    r.serviceData.addPartialError(Store.ERROR_INVALID, e.getMessage());
                    continue;
                }
                ModelObject file = s.object(t.uid);
                if (!t.kind.equals("T") || !(file instanceof ImanFile) || !t.file(s).isFile()) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "No transferred copy for " + update + ".");
                    continue;
                }
                String former = s.getVolume().toPath().relativize(s.fileOf(file).toPath()).toString();
                List<String> pending = new ArrayList<>(Arrays.asList(s.property(file, "pending_cleanup").getStringArrayValue()));
                pending.add(former);
                s.set(file, "pending_cleanup", pending);
                s.setFile(file, t.path);
                file.setLoaded();
                r.writeTickets.put((ImanFile) file, FmsTicket.cleanup(file, former));
                r.delays.put((ImanFile) file, BigInteger.ZERO);
            }
        }
        return r;
    }

    /** Ends the cleanup of the files: deletes the former copies still in the volume and clears pending_cleanup. */
    public ServiceData postCleanUpFileCommits(ImanFile[] files) {
        ServiceData data = new ServiceData();
        try (Store s = con.begin()) {
            for (ImanFile f : files) {
                if (s.load(f, data)) {
                    for (String former : s.property(f, "pending_cleanup").getStringArrayValue()) {
                        File copy = new File(s.getVolume(), former);
                        if (!copy.equals(s.fileOf(f)) && copy.exists() && !copy.delete()) {
                            data.addPartialError(Store.ERROR_INVALID, "Cannot delete " + copy + ".");
                        }
                    }
                    s.set(f, "pending_cleanup", new String[0]);
                }
            }
        }
        return data;
    }

    /** @return per input, a write ticket per file (in order); uploading one creates its ImanFile */
    public FileTicketsResponse getWriteTickets(WriteTicketsInput[] inputs) {
        FileTicketsResponse r = new FileTicketsResponse();
        r.serviceData = new ServiceData();
        r.tickets = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (WriteTicketsInput in : inputs) {
                FileInfoTicket[] tickets = new FileInfoTicket[in.fileInfos.length];
                for (int i = 0; i < tickets.length; i++) {
                    tickets[i] = new FileInfoTicket();
                    tickets[i].ticket = FmsTicket.write(s, in.fileInfos[i].fileName);
                }
                r.tickets.put(in, tickets);
            }
        }
        return r;
    }
}
