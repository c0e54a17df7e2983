// Stand-in for the Teamcenter server: replacement of the SOA strong model class StructureContext.
package com.teamcenter.soa.client.model.strong;

/** A structure context (a configured product structure). */
public class StructureContext extends WorkspaceObject {}
