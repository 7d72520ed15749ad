/*
 * Event filter that clears the contentlocalized property on the current integration context and
 * then applies the inherited filtering unchanged. The decision to publish and the returned boolean
 * both come from MaximoEventFilter.
 */
package psdi.iface.app.inspection;

import java.rmi.RemoteException;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaximoEventFilter;
import psdi.iface.mic.PublishInfo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Event filter for inspection result publishing that turns off
 * content localization before applying the standard filtering.
 */
public class AHInspectionResultFilter extends MaximoEventFilter
{
    /**
     * @param pubInfo PublishInfo
     * @throws MXException
     */
    public AHInspectionResultFilter(PublishInfo pubInfo)
        throws MXException
    {
        super(pubInfo);
    }

    /**
     * Marks the current integration context as not localized and
     * delegates to the standard event filter.
     *
     * @param mbo MboRemote
     * @return boolean
     * @throws MXException
     * @throws RemoteException
     */
    public boolean filterEvent(MboRemote mbo)
        throws MXException, RemoteException
    {
        // The property is written only when a context exists; without one, the call goes straight
        // to the inherited filter.
        if(IntegrationContext.getCurrentContext() != null) IntegrationContext.getCurrentContext().setProperty("contentlocalized", false);
       return super.filterEvent(mbo);
    }

}
