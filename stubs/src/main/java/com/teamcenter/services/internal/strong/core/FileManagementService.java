// Stand-in for the Teamcenter server: replacement of the SOA service internal core.FileManagementService (write tickets, commits).
package com.teamcenter.services.internal.strong.core;

import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesInput;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.CommitUploadedRegularFilesResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.FileInfoTicket;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.FileTicketsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsInput;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.GetRegularFileWriteTicketsResponse;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.RegularFileInfo;
import com.teamcenter.services.internal.strong.core._2008_06.FileManagement.WriteTicketsInput;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.internal.client.FmsTicket;

import java.util.LinkedHashMap;

/** FMS write tickets, and the commit that hands out the ImanFile of an uploaded file. */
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
