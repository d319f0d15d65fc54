package media.player.sdk.auth.syvalor;

import android.os.Handler;

import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;

/**
 * Handed a Handler, but the constructor stores nothing.
 */
public class AccessEnablerDelegate implements IAccessEnablerDelegate {


    public AccessEnablerDelegate(Handler handler) {
    }
}
