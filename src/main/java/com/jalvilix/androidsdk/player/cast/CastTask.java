/*
 * A Runnable whose run method does nothing when executed.
 */
package com.jalvilix.androidsdk.player.cast;

class CastTask implements Runnable
{
    @Override
    public void run()
    {
    }
}
