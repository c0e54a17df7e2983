// Stand-in for the Teamcenter server: replacement of the SOA service administration.IRMService (access checks).
//
// Access shape in the store (what this file reads):
//   any object     props.acl = {"ref": <AM_ACL>}            (optional)
//   AM_ACL (class) props.object_name = ACL name, and parallel arrays, one entry per index:
//                  accessor_types ("User", "Group", "Owning User", "Owning Group" or "World"),
//                  accessor_ids   (user_id for User, group name for Group, "" otherwise),
//                  privileges     (READ, WRITE, DELETE, EXPORT, ...), verdicts (true = granted).
// For each privilege, the first entry of the object's ACL that names it and matches the user
// decides; without one the default rules do: Owning User every privilege, Owning Group READ, WRITE
// and EXPORT, World READ; nothing else is granted. The user's groups are its default_group,
// login_group and the_group of its GroupMember objects.
package com.teamcenter.services.strong.administration;

import com.teamcenter.schemas.soa._2006_03.exceptions.ServiceException;
import com.teamcenter.services.strong.administration._2006_03.IRM.GetProtectionReportResponse;
import com.teamcenter.services.strong.administration._2006_03.IRM.Protection;
import com.teamcenter.services.strong.administration._2006_03.IRM.ProtectionReport;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which privileges a user has on objects of the store. */
public class IRMService {
    private static final List<String> PRIVILEGES = List.of("READ", "WRITE", "DELETE", "CHANGE_OWNER", "EXPORT", "IMPORT",
            "TRANSFER_OUT", "TRANSFER_IN");
    private static final String[][] DEFAULT_RULES = {
        {"Owning User", "", "*"}, {"Owning Group", "", "READ"}, {"Owning Group", "", "WRITE"}, {"Owning Group", "", "EXPORT"},
        {"World", "", "READ"}};

    private final Connection con;

    private IRMService(Connection con) {
        this.con = con;
    }

    public static IRMService getService(Connection con) {
        return new IRMService(con);
    }

    /**
     * @return per object, one Protection per privilege (those above and any its ACL names) for the user;
     *         an object not in the store gets an empty report and a partial error
     * @throws ServiceException when the user is not a User of the store
     */
    public GetProtectionReportResponse getExtraProtectionInfo(User user, ModelObject[] objects) throws ServiceException {
        GetProtectionReportResponse r = new GetProtectionReportResponse();
        r.serviceData = new ServiceData();
        r.protectionReports = new ProtectionReport[objects.length];
        try (Store s = con.begin()) {
            if (user == null || !s.exists(user)) {
                throw new ServiceException("IRM: no such user " + user + ".");
            }
            Set<ModelObject> groups = new HashSet<>();
            groups.add(s.property(user, "default_group").getModelObjectValue());
            groups.add(s.property(user, "login_group").getModelObjectValue());
            for (ModelObject member : s.objects("GroupMember")) {
                if (user.equals(s.property(member, "the_user").getModelObjectValue())) {
                    groups.add(s.property(member, "the_group").getModelObjectValue());
                }
            }
            groups.remove(null);
            for (int i = 0; i < objects.length; i++) {
                r.protectionReports[i] = new ProtectionReport();
                List<Protection> protections = new ArrayList<>();
                if (s.load(objects[i], r.serviceData)) {
                    ModelObject acl = s.property(objects[i], "acl").getModelObjectValue();
                    Set<String> privileges = new LinkedHashSet<>(PRIVILEGES);
                    if (acl != null) {
                        privileges.addAll(Arrays.asList(s.property(acl, "privileges").getStringArrayValue()));
                    }
                    for (String privilege : privileges) {
                        protections.add(protection(s, user, groups, objects[i], acl, privilege));
                    }
                }
                r.protectionReports[i].protections = protections.toArray(new Protection[0]);
            }
        }
        return r;
    }

    /** @return the verdict of the first matching entry of the ACL, else of the default rules, else a denial */
    private static Protection protection(Store s, User user, Set<ModelObject> groups, ModelObject object, ModelObject acl, String privilege) {
        if (acl != null) {
            String[] types = s.property(acl, "accessor_types").getStringArrayValue();
            String[] ids = s.property(acl, "accessor_ids").getStringArrayValue();
            String[] privileges = s.property(acl, "privileges").getStringArrayValue();
            String[] verdicts = s.property(acl, "verdicts").getStringArrayValue();
            for (int i = 0; i < types.length && i < privileges.length; i++) {
                String id = i < ids.length ? ids[i] : "";
                if (privileges[i].equals(privilege) && matches(s, user, groups, object, types[i], id)) {
                    return protection(types[i], id, s.property(acl, "object_name").getStringValue(), privilege,
                            i < verdicts.length && Boolean.parseBoolean(verdicts[i]));
                }
            }
        }
        for (String[] rule : DEFAULT_RULES) {
            if ((rule[2].equals("*") || rule[2].equals(privilege)) && matches(s, user, groups, object, rule[0], rule[1])) {
                return protection(rule[0], rule[1], "Default", privilege, true);
            }
        }
        return protection("World", "", "Default", privilege, false);
    }

    private static boolean matches(Store s, User user, Set<ModelObject> groups, ModelObject object, String type, String id) {
        switch (type) {
            case "User":
                return id.equals(s.property(user, "user_id").getStringValue());
            case "Group":
                return groups.stream().anyMatch(g -> id.equals(s.property(g, "name").getStringValue()));
            case "Owning User":
                return user.equals(s.property(object, "owning_user").getModelObjectValue());
            case "Owning Group":
                return groups.contains(s.property(object, "owning_group").getModelObjectValue());
            case "World":
                return true;
            default:
                return false;
        }
    }

    private static Protection protection(String type, String id, String acl, String privilege, boolean verdict) {
        Protection p = new Protection();
        p.accessorType = type;
        p.accessorId = id;
        p.acl = acl;
        p.privilege = privilege;
        p.verdict = verdict;
        return p;
    }
}
