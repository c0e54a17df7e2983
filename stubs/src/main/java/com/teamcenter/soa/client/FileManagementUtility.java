// Stand-in for the Teamcenter server: replacement of the SOA client's FileManagementUtility (downloads through FMS).
package com.teamcenter.soa.client;

import com.teamcenter.soa.client.model.ServiceData;
import com.teamcenter.soa.client.model.Store;
import com.teamcenter.soa.client.model.strong.ImanFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Fetches ImanFile contents from the store's volume into a local cache folder. */
public class FileManagementUtility {
    private final Connection con;
    private final File cache;

    public FileManagementUtility(Connection con) {
        this(con, null, null, null, null);
    }

    /** @param cacheDir the local cache folder (null: teamcenter_fms_cache in java.io.tmpdir) */
    public FileManagementUtility(Connection con, String clientIP, String[] fscUrls, String[] bootstrapUrls, String cacheDir) {
        this.con = con;
        this.cache = new File(cacheDir != null ? cacheDir : System.getProperty("java.io.tmpdir") + File.separator + "teamcenter_fms_cache");
    }

    /** @return the cached copies, one per ImanFile (null where a file could not be fetched) */
    public GetFileResponse getFiles(ImanFile[] imanFiles) {
        ServiceData data = new ServiceData();
        File[] files = new File[imanFiles.length];
        try (Store s = con.begin()) {
            for (int i = 0; i < imanFiles.length; i++) {
                File source = imanFiles[i] != null && s.exists(imanFiles[i]) ? s.fileOf(imanFiles[i]) : null;
                if (source == null || !source.isFile()) {
                    data.addPartialError(Store.ERROR_NOT_FOUND, "No file in the volume for " + imanFiles[i]);
                    continue;
                }
                String name = s.property(imanFiles[i], "original_file_name").getStringValue();
                File copy = new File(new File(cache, imanFiles[i].getUid()), name.isEmpty() ? source.getName() : name);
                try {
                    copy.getParentFile().mkdirs();
                    Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files[i] = copy;
                } catch (IOException e) {
                    data.addPartialError(Store.ERROR_NOT_FOUND, "Cannot fetch " + imanFiles[i] + ": " + e.getMessage());
                }
            }
        }
        return new GetFileResponse(files, data);
    }
}
