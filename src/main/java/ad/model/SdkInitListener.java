/*
 * Notified by SdkConfig each time a fetchConfig response is fully applied.
 */
package ad.model;

public interface SdkInitListener {
    public void onConfigLoaded();
}
