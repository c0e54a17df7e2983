// Stand-in for the Teamcenter server: replacement of the SOA interface internal core._2008_06.FileManagement (its structures).
package com.teamcenter.services.internal.strong.core._2008_06;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.ImanFile;

import java.math.BigInteger;
import java.util.Map;

/** Structures of the internal FileManagementService, version 2008_06. */
public interface FileManagement {
    class GetRegularFileWriteTicketsInput {
        public String clientId;
        public RegularFileInfo[] regularFileInfos;
    }

    class RegularFileInfo {
        public String fileName;
        public boolean isText;
    }

    /** Write tickets: file name to FMS ticket. */
    class GetRegularFileWriteTicketsResponse {
        public Map<String, String> writeTickets;
        public ServiceData serviceData;
    }

    class CommitUploadedRegularFilesInput {
        public String clientId;
        public String fileName;
        public String fileTicket;
    }

    /** The committed files: file name to ImanFile. */
    class CommitUploadedRegularFilesResponse {
        public Map<String, ImanFile> files;
        public ServiceData serviceData;
    }

    /** Files to upload for a dataset of a type. */
    class WriteTicketsInput {
        public String clientId;
        public String datasetTypeName;
        public int version;
        public FileInfo[] fileInfos;
    }

    class FileInfo {
        public String clientFileId;
        public String fileName;
        public String refName;
        public boolean isText;
    }

    /** Write tickets: each WriteTicketsInput to one FileInfoTicket per file, in order. */
    class FileTicketsResponse {
        public Map<WriteTicketsInput, FileInfoTicket[]> tickets;
        public ServiceData serviceData;
    }

    class FileInfoTicket {
        public String ticket;
    }

    /** Per ImanFile, a read ticket of its current copy and a write ticket of its new copy. */
    class GetFileTransferTicketsResponse {
        public Map<ImanFile, String> readTickets;
        public Map<ImanFile, String> writeTickets;
        public ServiceData serviceData;
    }

    /** Per committed ImanFile, a cleanup ticket of its former copy and the delay (seconds) before cleanup. */
    class UpdateImanFileCommitsResponse {
        public Map<ImanFile, String> writeTickets;
        public Map<ImanFile, BigInteger> delays;
        public ServiceData serviceData;
    }
}
