// Stand-in for the Teamcenter server: replacement of the SOA strong model class DatasetType.
package com.teamcenter.soa.client.model.strong;

import com.teamcenter.soa.client.model.ModelObject;
import com.teamcenter.soa.exceptions.NotLoadedException;

/** A dataset type: datasettype_name, list_of_tools, ref_names with ref_file_extensions (e.g. *.prt). */
public class DatasetType extends ModelObject {
    public String get_datasettype_name() throws NotLoadedException {
        return getPropertyObject("datasettype_name").getStringValue();
    }

    public Tool[] get_list_of_tools() throws NotLoadedException {
        ModelObject[] tools = getPropertyObject("list_of_tools").getModelObjectArrayValue();
        Tool[] result = new Tool[tools.length];
        for (int i = 0; i < tools.length; i++) {
            result[i] = (Tool) tools[i];
        }
        return result;
    }
}
