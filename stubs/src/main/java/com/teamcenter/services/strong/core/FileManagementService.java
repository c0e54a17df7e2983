// Stand-in for the Teamcenter server: replacement of the SOA service core.FileManagementService (public; read tickets).
package com.teamcenter.services.strong.core;

import com.teamcenter.services.strong.core._2006_03.FileManagement.FileTicketsResponse;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.ImanFile;
import com.teamcenter.soa.internal.client.FmsTicket;

import java.util.LinkedHashMap;

/** FMS read tickets for ImanFiles of the store. */
public class FileManagementService {
    private final Connection con;

    private FileManagementService(Connection con) {
        this.con = con;
    }

    public static FileManagementService getService(Connection con) {
        return new FileManagementService(con);
    }

    /** @return a read ticket per ImanFile whose contents are in the volume; a partial error for the others */
    public FileTicketsResponse getFileReadTickets(ImanFile[] files) {
        FileTicketsResponse r = new FileTicketsResponse();
        r.serviceData = new ServiceData();
        r.tickets = new LinkedHashMap<ModelObject, String>();
        try (Store s = con.begin()) {
            for (ImanFile f : files) {
                String ticket = s.load(f, r.serviceData) ? FmsTicket.read(s, f) : null;
                if (ticket != null) {
                    r.tickets.put(f, ticket);
                } else if (f != null && s.exists(f)) {
                    r.serviceData.addPartialError(Store.ERROR_NOT_FOUND, "The volume has no file for " + f + ": " + s.fileOf(f));
                }
            }
        }
        return r;
    }
}
