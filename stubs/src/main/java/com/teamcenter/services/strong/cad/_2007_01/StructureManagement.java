// Stand-in for the Teamcenter server: replacement of the SOA interface cad._2007_01.StructureManagement (its structures).
package com.teamcenter.services.strong.cad._2007_01;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.strong.RevisionRule;

import java.util.Map;

/** Structures of the cad StructureManagementService, version 2007_01. */
public interface StructureManagement {
    class GetRevisionRulesResponse {
        public RevisionRuleInfo[] output;
    }

    class RevisionRuleInfo {
        public RevisionRule revRule;
    }

    /** ItemRevision to VariantRule[]. */
    class GetVariantRulesResponse {
        public Map<ModelObject, Object> inputItemRevToVarRules;
    }
}
