// Stand-in for the Teamcenter server: replacement of the SOA strong model class BOMView_Revision.
package com.teamcenter.soa.client.model.strong;

/** A BOM view revision, the structure of an item revision; every PSBOMViewRevision is one. */
public class BOMView_Revision extends WorkspaceObject {}
