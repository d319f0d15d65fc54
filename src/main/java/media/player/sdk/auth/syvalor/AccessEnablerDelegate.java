package media.player.sdk.auth.syvalor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;
import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Turns each AccessEnabler callback into a message for the manager's handler. The bundle's
 * "op_code" picks the manager's handler: 0 requestor set, 1 authentication status, 2 token,
 * 3 token failure, 4 selected provider, 5 provider list, 6 navigation, 7 tracking data,
 * 8 metadata, 9 preauthorized resources.
 */
public class AccessEnablerDelegate implements IAccessEnablerDelegate {

    private final Handler handler;

    public AccessEnablerDelegate(Handler handler) {
        this.handler = handler;
    }

    /**
     * Posts the bundle with its op code; the handler runs it on its own thread, in posting order.
     */
    private void send(int opCode, Bundle data) {
        data.putInt(AbstractEventHandler.OP_CODE_PARAM, opCode);
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    public void setRequestorComplete(int status) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        send(0, data);
    }

    @Override
    public void setAuthenticationStatus(int status, String errorCode) {
        Bundle data = new Bundle();
        data.putInt("status", status);
        data.putString("err_code", errorCode);
        send(1, data);
    }

    @Override
    public void setToken(String token, String resourceId) {
        Bundle data = new Bundle();
        data.putString("token", token);
        data.putString("resource_id", resourceId);
        send(2, data);
    }

    @Override
    public void tokenRequestFailed(String resourceId, String errorCode, String errorDescription) {
        Bundle data = new Bundle();
        data.putString("resource_id", resourceId);
        data.putString("err_code", errorCode);
        data.putString("err_description", errorDescription);
        send(3, data);
    }

    /**
     * A null provider is sent without "mvpd_id".
     */
    @Override
    public void selectedProvider(Mvpd mvpd) {
        Bundle data = new Bundle();
        if (mvpd != null) {
            data.putString("mvpd_id", mvpd.getId());
            data.putString("mvpd_name", mvpd.getDisplayName());
        }
        send(4, data);
    }

    /**
     * The providers travel as serialized text under "mvpd_data", which the picker reads back. A
     * provider that cannot be serialized is left out.
     */
    @Override
    public void displayProviderDialog(ArrayList<Mvpd> mvpds) {
        ArrayList<String> serialized = new ArrayList<String>();
        if (mvpds != null) {
            for (Mvpd mvpd : mvpds) {
                try {
                    serialized.add(mvpd.serialize());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Bundle data = new Bundle();
        data.putStringArrayList("mvpd_data", serialized);
        send(5, data);
    }

    @Override
    public void navigateToUrl(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);
        send(6, data);
    }

    /**
     * An authentication report carries the user id third in its data; a non-empty one is also
     * sent as "passguid".
     */
    @Override
    public void sendTrackingData(Event event, ArrayList<String> trackingData) {
        Bundle data = new Bundle();
        int type = event == null ? -1 : event.getType();
        data.putInt("event_type", type);
        data.putStringArrayList("data", trackingData);
        if (type == Event.EVENT_AUTHN_DETECTION && trackingData != null && trackingData.size() > 2) {
            String guid = trackingData.get(2);
            if (guid != null && !guid.isEmpty()) {
                data.putString("passguid", guid);
            }
        }
        send(7, data);
    }

    @Override
    public void setMetadataStatus(MetadataKey key, MetadataStatus result) {
        Bundle data = new Bundle();
        data.putSerializable("key", key);
        data.putSerializable("result", result);
        send(8, data);
    }

    @Override
    public void preauthorizedResources(ArrayList<String> resources) {
        Bundle data = new Bundle();
        data.putStringArrayList("resources", resources);
        send(9, data);
    }
}
