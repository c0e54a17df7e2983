// Stand-in for the Teamcenter server: replacement of the SOA strong model class BOMWindow.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;

/** An open BOM window: top_line and revision_rule (see cad.StructureManagementService). */
public class BOMWindow extends ModelObject {}
