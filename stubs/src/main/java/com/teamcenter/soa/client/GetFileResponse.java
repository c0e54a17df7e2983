// Stand-in for the Teamcenter server: replacement of the SOA client's GetFileResponse.
package com.teamcenter.soa.client;

import com.teamcenter.soa.client.model.ErrorStack;
import com.teamcenter.soa.client.model.ServiceData;

import java.io.File;

/** The files FileManagementUtility.getFiles fetched (null where it failed) and its partial errors. */
public class GetFileResponse {
    private final File[] files;
    private final ServiceData data;

    GetFileResponse(File[] files, ServiceData data) {
        this.files = files;
        this.data = data;
    }

    public File[] getFiles() {
        return files;
    }

    public int sizeOfPartialErrors() {
        return data.sizeOfPartialErrors();
    }

    public ErrorStack getPartialError(int i) {
        return data.getPartialError(i);
    }
}
