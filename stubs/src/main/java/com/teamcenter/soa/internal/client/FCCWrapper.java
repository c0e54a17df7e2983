// Stand-in for the Teamcenter server: replacement of the SOA FMS wrapper FCCWrapper (transfers through the local FCC).
package com.teamcenter.soa.internal.client;

/** The FMS wrapper that talks to the local File Client Cache (in the stand-in: the store's volume folder). */
public class FCCWrapper extends FMSWrapper {
}
