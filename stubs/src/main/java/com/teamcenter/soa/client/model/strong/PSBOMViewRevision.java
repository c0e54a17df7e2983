// Stand-in for the Teamcenter server: replacement of the SOA strong model class PSBOMViewRevision.
package com.teamcenter.soa.client.model.strong;

/** The structure of an item revision: children lists its components (see cad.StructureManagementService). */
public class PSBOMViewRevision extends BOMView_Revision {}
