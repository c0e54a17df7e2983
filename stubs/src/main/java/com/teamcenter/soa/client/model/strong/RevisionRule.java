// Stand-in for the Teamcenter server: replacement of the SOA strong model class RevisionRule.
package com.teamcenter.soa.client.model.strong;

/** A revision rule. */
public class RevisionRule extends WorkspaceObject {}
