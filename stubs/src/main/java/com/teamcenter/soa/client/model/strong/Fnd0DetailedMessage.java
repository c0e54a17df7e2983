// Stand-in for the Teamcenter server: replacement of the SOA strong model class Fnd0DetailedMessage.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;

/** A message of an Fnd0ObjectStatus: fnd0Detail, fnd0Message. */
public class Fnd0DetailedMessage extends ModelObject {}
