// Stand-in for the Teamcenter server: replacement of the SOA FMS wrapper FSCWrapper (transfers through an FSC).
package com.teamcenter.soa.internal.client;

/** The FMS wrapper that talks to a File Server Cache (in the stand-in: the store's volume folder). */
public class FSCWrapper extends FMSWrapper {
    /**
     * @param assignedFscs  FSC URLs, or null
     * @param bootstrapUrls FMS bootstrap URLs (preference Fms_BootStrap_Urls)
     * @throws IllegalArgumentException when neither names an FSC
     */
    public FSCWrapper(String clientIP, String[] assignedFscs, String[] bootstrapUrls, String cacheDir) {
        if ((assignedFscs == null || assignedFscs.length == 0) && (bootstrapUrls == null || bootstrapUrls.length == 0)) {
            throw new IllegalArgumentException("FMS: no FSC; neither assigned FSCs nor the preference Fms_BootStrap_Urls are given.");
        }
    }
}
