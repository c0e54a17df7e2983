// Stand-in for the Teamcenter server: replacement of the SOA interface administration._2006_03.IRM (its structures).
package com.teamcenter.services.strong.administration._2006_03;

import com.teamcenter.soa.client.model.ServiceData;

/** Structures of IRMService, version 2006_03. */
public interface IRM {
    class GetProtectionReportResponse {
        public ProtectionReport[] protectionReports;
        public ServiceData serviceData;
    }

    /** The protections of one object for one user. */
    class ProtectionReport {
        public Protection[] protections;
    }

    /** A privilege, whether the user has it, and the ACL entry (accessor, ACL name) that decided it. */
    class Protection {
        public String accessorType;
        public String accessorId;
        public String acl;
        public String privilege;
        public boolean verdict;
    }
}
