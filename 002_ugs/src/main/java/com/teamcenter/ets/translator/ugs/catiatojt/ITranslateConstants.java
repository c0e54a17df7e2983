/*
 * Constants for CATIA-to-JT translation: two visualization-data priority levels, plus names of
 * preferences for on-demand priority and for the translation service, with one pair for CATIA and
 * one for CATIA V4.
 */
package com.teamcenter.ets.translator.ugs.catiatojt;

public interface ITranslateConstants {

    public static final int GENVISDATA_NONE          = 0;
    public static final int GENVISDATA_HIGH_PRIORITY = 3;

    public static final String CATIA_ON_DEMAND_GEN_VIS_DATA_PRIORITY_PREF =
      "CATIA_on_demand_generate_vis_data_priority";

    public static final String CATIA_TRANSLATION_SERVICE_NAME =
      "CATIA_translation_service_name";

    public static final String CATIA_V4_ON_DEMAND_GEN_VIS_DATA_PRIORITY_PREF =
      "CATIA_V4_on_demand_generate_vis_data_priority";

    public static final String CATIA_V4_TRANSLATION_SERVICE_NAME =
      "CATIA_V4_translation_service_name";

}
