// Stand-in for the Teamcenter server: replacement of the SOA service cad.StructureManagementService (revision and variant rules).
package com.teamcenter.services.strong.cad;

import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetRevisionRulesResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.GetVariantRulesResponse;
import com.teamcenter.services.strong.cad._2007_01.StructureManagement.RevisionRuleInfo;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.ItemRevision;
import com.teamcenter.soa.client.model.strong.RevisionRule;
import com.teamcenter.soa.client.model.strong.VariantRule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Revision rules and saved variant rules of the store. */
public class StructureManagementService {
    private final Connection con;

    private StructureManagementService(Connection con) {
        this.con = con;
    }

    public static StructureManagementService getService(Connection con) {
        return new StructureManagementService(con);
    }

    /** @return every RevisionRule of the store */
    public GetRevisionRulesResponse getRevisionRules() {
        GetRevisionRulesResponse r = new GetRevisionRulesResponse();
        List<RevisionRuleInfo> rules = new ArrayList<>();
        try (Store s = con.begin()) {
            for (ModelObject mo : s.objects("RevisionRule")) {
                if (mo instanceof RevisionRule) {
                    RevisionRuleInfo info = new RevisionRuleInfo();
                    info.revRule = (RevisionRule) mo;
                    rules.add(info);
                }
            }
        }
        r.output = rules.toArray(new RevisionRuleInfo[0]);
        return r;
    }

    /** @return per item revision, the VariantRules related to it (by any relation) */
    public GetVariantRulesResponse getVariantRules(ItemRevision[] revisions) {
        GetVariantRulesResponse r = new GetVariantRulesResponse();
        r.inputItemRevToVarRules = new LinkedHashMap<>();
        try (Store s = con.begin()) {
            for (ItemRevision rev : revisions) {
                List<VariantRule> rules = new ArrayList<>();
                for (ModelObject rel : rev == null ? new ArrayList<ModelObject>() : s.relations(rev, null)) {
                    ModelObject other = s.property(rel, "secondary_object").getModelObjectValue();
                    if (other instanceof VariantRule) {
                        rules.add((VariantRule) other);
                    }
                }
                r.inputItemRevToVarRules.put(rev, rules.toArray(new VariantRule[0]));
            }
        }
        return r;
    }
}
