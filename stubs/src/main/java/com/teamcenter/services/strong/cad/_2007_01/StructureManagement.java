// Stand-in for the Teamcenter server: replacement of the SOA interface cad._2007_01.StructureManagement (its structures).
package com.teamcenter.services.strong.cad._2007_01;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.strong.BOMLine;
import com.teamcenter.soa.client.model.strong.BOMWindow;
import com.teamcenter.soa.client.model.strong.Item;
import com.teamcenter.soa.client.model.strong.ItemRevision;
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

    /** A window on the structure of itemRev (else the latest revision of item). */
    class CreateBOMWindowsInfo {
        public Item item;
        public ItemRevision itemRev;
        public RevisionRuleConfigInfo revRuleConfigInfo;
    }

    class RevisionRuleConfigInfo {
        public RevisionRule revRule;
    }

    class CreateBOMWindowsResponse {
        public CreateBOMWindowsOutput[] output;
        public ServiceData serviceData;
    }

    /** The window and its top line. */
    class CreateBOMWindowsOutput {
        public BOMWindow bomWindow;
        public BOMLine bomLine;
    }

    /** Components to put under parent (an ItemRevision); precise: as revisions, else as items. */
    class CreateOrUpdateRelativeStructureInfo {
        public ModelObject parent;
        public boolean precise;
        public RelativeStructureChildInfo[] childInfo;
    }

    class RelativeStructureChildInfo {
        public ModelObject child;
    }

    class CreateOrUpdateRelativeStructurePref {
    }

    class CreateOrUpdateRelativeStructureResponse {
        public ServiceData serviceData;
    }
}
