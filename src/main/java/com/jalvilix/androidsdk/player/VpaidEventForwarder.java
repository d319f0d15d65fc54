/*
 * Hands a parsed VAST ad to the VPAID view given at construction: forwardVast calls its loadAd
 * directly on the caller's thread, and reset has no state to clear.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.VastAd;

/**
 * Passes VAST document to {@link JalvilixVpaidView} for processing
 */
public class VpaidEventForwarder extends BaseComponent
{
    private JalvilixVpaidView vpaidView;


    public VpaidEventForwarder(JalvilixVpaidView vpaidView)
    {
        this.vpaidView = vpaidView;
    }


    public void forwardVast(VastAd vastAd)
    {
        vpaidView.loadAd(vastAd);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
    }
}
