package com.teamcenter.ets;

/**
 * Abstract class used to initialize shared information based on the
 * Service.InitClass property. Note that this is done only at startup of Dispatcher Client.
 *
 */
public abstract class ServiceInit 
{
    /**
     * Abstract method for class to initialize the values of the shared information.
     */
    public abstract void init();
}
