// Stand-in for the Teamcenter server: replacement of the SOA strong model class Tool.
package com.teamcenter.soa.client.model.strong;

/** A tool that opens datasets of a type. */
public class Tool extends WorkspaceObject {}
