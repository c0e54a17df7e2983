// Stand-in for the Teamcenter server: replacement of the SOA strong model class VariantRule.
package com.teamcenter.soa.client.model.strong;

/** A saved variant rule, related to an item revision. */
public class VariantRule extends WorkspaceObject {}
