// Stand-in for the Teamcenter server: replacement of the SOA strong model class ImanVolume.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;

/** A volume, the place where ImanFile contents are stored. */
public class ImanVolume extends ModelObject {}
