/*
 * Reads two scheduling settings from preferences: a scheduler priority limited to a range bounded
 * by two constants, and a provider and service pair split from one preference value and held in
 * fields for the two getters.
 */
package com.teamcenter.ets.translator.ugs.catiatojt;

import com.teamcenter.ets.soa.SoaHelper;

public class CommonUtils implements ITranslateConstants {
    private String m_scProvider;
    private String m_scService;

    /**
    * Returns scheduler priority based upon
    * preference value.
    *
    * @return   int - scheduler priority
    */
    public int getSchedulerPriority(String scheduler_priority_pref)
    {
        // Any failure, such as a missing preference, an empty value array or non-numeric text,
        // leaves this default in place.
        int schedulerPriority = GENVISDATA_NONE;

        try
        {
            String schedulerPriorityPref =
                    SoaHelper.getPreference(scheduler_priority_pref)[0];
            
            schedulerPriority = Integer.parseInt(schedulerPriorityPref);
        }
        catch (Exception e)
        {
        }

        // If priority is not within range, reset to default.
        if (   (schedulerPriority < GENVISDATA_NONE)
            || (schedulerPriority > GENVISDATA_HIGH_PRIORITY))
        {
            // An out-of-range value falls back to the default instead of being clamped to the
            // nearest bound.
            schedulerPriority = GENVISDATA_NONE;
        }
        return schedulerPriority;
    }

    /**
     * Set Provider and Service for Scheduling
     */
    public void setProviderAndService(String translation_service_pref) {

        try
        {
            String translation_service = SoaHelper.getPreference(translation_service_pref)[0];

            // The value is split at the first dot, so "A.B.C" gives provider A and service B.C;
            // with no dot or a leading dot neither field changes, and "A." sets only the provider.
            int delidx = translation_service.indexOf('.');

            if (delidx > 0)
            {
                m_scProvider = translation_service.substring(0, delidx);

                if ((delidx + 1) < translation_service.length())
                {
                    m_scService = translation_service.substring(delidx + 1);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while reading the preference clears both fields, so both getters then
            // return null.
            m_scProvider = null;
            m_scService  = null;
        }
    }

	/**
     * @return the m_scProvider
     */
    public String getProvider() {
        return m_scProvider;
    }

    /**
     * @return the m_scService
     */
    public String getService() {
        return m_scService;
    }    
}
