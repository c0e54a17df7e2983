// Stand-in for the Teamcenter server: replacement of the SOA strong model class Item.
package com.teamcenter.soa.client.model.strong;

/** An item; its revisions are ItemRevisions whose items_tag is this item. */
public class Item extends WorkspaceObject {}
