/*
 * Runs an Android bound service that keeps one OkHttp WebSocket to a server speaking a JSON
 * message protocol, and forwards what the server sends to clients through an Rx subject. A client
 * binds, takes the service or the subject from LocalBinder, then calls startWebSocket with the
 * host and token. The server's auth_required is answered with that token, and auth_ok triggers a
 * state_changed subscription and a lovelace/config request. Results and changed-state events
 * become UPDATE payloads on the subject. Parse errors, server closes and failures drop the socket
 * and emit a SOCKET_DISCONNECTED payload. Command methods build call_service messages that share
 * one rising id counter.
 */
package com.client.smarthomeassistant.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.services.rest.RxPayload;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy so the static TerminateConnectionReceiver can reach
     * the running service.
     */
    private static DataSyncService mInstance;
    private WebSocket mWebSocket; // For websocket
    /**
     * Request id counter for every message except auth. It is only ever incremented, so ids keep
     * rising across reconnects: the first connection's subscribe gets 1, lovelace/config gets 2,
     * and the first service call gets 3.
     */
    private int nextNum = 1;

    private final IBinder mBinder = new LocalBinder(); // Binder given to clients

    /**
     * Sent as access_token when the server sends auth_required; startWebSocket stores it before
     * opening the socket, so it is in place for that first message.
     */
    private String mPassword;

    /**
     * A PublishSubject, so a subscriber only receives payloads emitted after it subscribes. All
     * bound clients share this one instance.
     */
    private Subject<RxPayload> mEventEmitter = PublishSubject.create();

    /**
     * Access this for the state EventEmitter
     */
    public class LocalBinder extends Binder {
        public DataSyncService getService() {
            // Return this instance so clients can call public methods
            return DataSyncService.this;
        }

        public Subject<RxPayload> getEventSubject() {
            return mEventEmitter;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Show_Debug("DataSyncService", "Binding...");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Show_Debug("DataSyncService", "UnBinding...");
        // Closes the connection as soon as the service is unbound.
        stopWebSocket();
        return super.onUnbind(intent);
    }

    public boolean isWebSocketRunning() {
        // True from startWebSocket until stopWebSocket, so it also reports true while the
        // connection is still opening.
        return mWebSocket != null;
    }

    public void startWebSocket(String hostName, String password) {
        Show_Debug("DataSyncService", "Starting Websocket.. [" + hostName + "]");

        // The password is replaced even when a socket already exists; it is used again only at the
        // next auth_required.
        mPassword = password;
        // A call with a socket already present keeps the old connection and ignores the new
        // hostName until stopWebSocket runs.
        if (mWebSocket == null) {
            Request request = new Request.Builder().url(hostName).build();
            mWebSocket = ServiceProvider.getWebSocketOkHttpClientInstance().newWebSocket(request, new EchoWebSocketListener());
        }
    }

    public void stopWebSocket() {
        Show_Debug("DataSyncService", "Closing Websocket.");
        // cancel drops the connection at once, without a close handshake. Clearing the field makes
        // isWebSocketRunning false and lets the next startWebSocket build a new socket.
        if (mWebSocket != null)
            mWebSocket.cancel();
        mWebSocket = null;
    }

    private void Notify_Disconnect() {
        // Only rst_response is set, and its Back_Result of SOCKET_DISCONNECTED is how subscribers
        // tell this apart from SOCKET_RESULT and SOCKET_EVENT payloads.
        RxPayload nPayloadDC = RxPayload.getInstance("UPDATE");
        ResultResponse resultResponse = new ResultResponse();
        resultResponse.Back_Result = MainActivity.SOCKET_DISCONNECTED;
        nPayloadDC.rst_response = resultResponse;
        mEventEmitter.onNext(nPayloadDC);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Show_Debug("DataSyncService", "onCreate");
        mInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Show_Debug("DataSyncService", "onDestroy");
        stopWebSocket();
        // Subscribers see completion, and the subject ignores any later onNext. mInstance is then
        // cleared, so the receiver does nothing.
        mEventEmitter.onComplete();
        mInstance = null;
    }

    public void sendCommand(String cmd){
        Show_Debug("Websocket", "Send Command:" + cmd);
        // Needs a socket from startWebSocket; the command methods catch whatever this throws.
        mWebSocket.send(cmd);
    }

    /**
     * Builds, for example with nextNum 3,
     * {"id":3,"type":"call_service","domain":"light","service":"turn_on","service_data":{"entity_id":"light.kitchen"}}.
     * The id is taken before sending, so a failed send still uses up a number.
     */
    public void Trogle_Button(String Domain, String Service, String entity_id){
        try {
            sendCommand(new JSONObject().put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", Domain).put("service", Service)
                    .put("service_data", new JSONObject().put("entity_id", entity_id)).toString());
        }catch (Exception e){
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The temperature is put in as a string, so it goes out as a JSON string, not a number.
     */
    public void Service_Thermostate_Temperature(String Domain, String Service, String entity_id, String temperature){
        try {
            sendCommand(new JSONObject().put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", Domain).put("service", Service)
                    .put("service_data", new JSONObject().put("entity_id", entity_id).put("temperature", temperature)).toString());
        }catch (Exception e){
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    public void Set_Light_RGB(String Domain, String Service, String entity_id, ArrayList<Integer> rgb_color){
        try {
            // Each list element becomes an array entry, so [255, 0, 0] is sent as
            // "rgb_color":[255,0,0].
            JSONArray rgb = new JSONArray(rgb_color);
            sendCommand(new JSONObject().put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", Domain).put("service", Service)
                    .put("service_data", new JSONObject().put("entity_id", entity_id).put("rgb_color", rgb)).toString());
        }catch (Exception e){
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * The brightness goes out as a JSON string, as the temperature does.
     */
    public void Service_Light_Brightness(String Domain, String Service, String entity_id, String brightness) {
        try {
            sendCommand(new JSONObject().put("id", nextNum++)
                    .put("type", "call_service")
                    .put("domain", Domain).put("service", Service)
                    .put("service_data", new JSONObject().put("entity_id", entity_id).put("brightness", brightness)).toString());
        }catch (Exception e){
            Show_Debug("Trogle_Button", "Exception:" + e.getLocalizedMessage());
        }
    }

    public void callService(String domain, String service, String entity_id) {
        Trogle_Button(domain, service, entity_id);
    }

    public void processResponse(String message) {
        try {
            JSONObject json = new JSONObject(message);
            // getString throws on a missing "type", and the catch below then drops the connection.
            switch (json.getString("type")) {
                case "auth_required":
                    // The auth reply carries no id and uses no counter value.
                    sendCommand(new JSONObject().put("type", "auth").put("access_token", mPassword).toString());
                    break;
                case "auth_ok":
                    sendCommand(new JSONObject().put("id", nextNum++)
                            .put("type", "subscribe_events")
                            .put("event_type", "state_changed").toString());
                    sendCommand(new JSONObject().put("id", nextNum++)
                            .put("type", "lovelace/config")
                            .put("force", false).toString());
                    break;
                case "result":
                    // A message that can't be inflated counts as unknown and ends the connection.
                    // An inflated result without result.view is ignored.
                    ResultResponse resultResponse = CommonUtil.inflate(message, ResultResponse.class);
                    if (resultResponse != null) {
                        if (resultResponse.result != null && resultResponse.result.view != null) {
                            resultResponse.Back_Result = MainActivity.SOCKET_RESULT;
                            RxPayload nPayload = RxPayload.getInstance("UPDATE");
                            // Exactly one of evt_response and rst_response is set, so subscribers
                            // check which one is non-null.
                            nPayload.evt_response = null;
                            nPayload.rst_response = resultResponse;
                            // Send the event data to subscribers
                            mEventEmitter.onNext(nPayload);
                        }
                    } else {
                        Show_Debug("Websocket", "Unknown json data");
                        stopWebSocket();
                        Notify_Disconnect();
                    }
                    break;
                case "event":
                    EventResponse eventResponse = CommonUtil.inflate(message, EventResponse.class);
                    if (eventResponse != null) {
                        eventResponse.Back_Result = MainActivity.SOCKET_EVENT;
                        // The event must carry event.data.newState; if it is missing, the
                        // exception ends the connection through the catch.
                        Entity entityLast = eventResponse.event.data.newState;
                        String entityID = entityLast.entityId;
                        Entity Entity_Existing = mEntities.get(entityID);
                        // Publishes when the entity is unseen or its lastUpdated changed. A second
                        // event with the same lastUpdated for an entity emits nothing and leaves
                        // the database alone.
                        if (Entity_Existing == null || !Entity_Existing.lastUpdated.equals(entityLast.lastUpdated)) {
                            RxPayload nPayload = RxPayload.getInstance("UPDATE");
                            nPayload.evt_response = eventResponse;
                            nPayload.rst_response = null;
                            // Send the event data to subscribers
                            mEventEmitter.onNext(nPayload);

                            // The database update is skipped while no manager has been set up.
                            if (MainActivity.Entities_DbMan != null) {
                                MainActivity.Entities_DbMan.updateEntity(entityID, entityLast); // Modify the existing entry
                            }
                        }
                        // Remember the latest state so unchanged events are skipped
                        mEntities.put(entityID, eventResponse.event.data.newState); // Store in hashmap
                    }
                    break;
                default:
                    // Other message types are logged and the connection stays open.
                    Show_Debug("Websocket", "Message not mapped.");
                    break;
            }
        } catch (Exception e) {
            // Any failure here, including malformed JSON or a send error, is treated like a lost
            // connection.
            Show_Debug("Websocket", "Exception:" + e.getLocalizedMessage());
            stopWebSocket();
            Notify_Disconnect();
        }
    }

    /**
     * One listener per socket; OkHttp calls it on its own thread, not the main thread.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Show_Debug("Websocket" , "OnOpen:" + response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            DataSyncService.Show_Debug("Websocket", "Got Message:" + text);
            // Payloads reach subscribers on this OkHttp thread.
            DataSyncService.this.processResponse(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are only logged.
                DataSyncService.Show_Debug("Websocket", "Got Bytes:" + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Completes the close handshake with the normal-closure code before dropping the
            // socket and telling subscribers.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            DataSyncService.Show_Debug("Websocket", "Close... Reason: " + reason);
            DataSyncService.this.stopWebSocket();
            DataSyncService.this.Notify_Disconnect();

        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            DataSyncService.Show_Debug("Websocket","Error.. Reason: " + t.getLocalizedMessage());
            // A stopped socket that fails after a new one was started leaves the new one alone.
            if (mWebSocket != null && webSocket != mWebSocket)
                return;
            DataSyncService.this.stopWebSocket();
            DataSyncService.this.Notify_Disconnect();

        }

    }
    private static void Show_Debug(String TAG, String stMessage){
        MainActivity.Show_Debug(TAG, stMessage);
    }

    /**
     * Static, so it can be built without a service reference. It does nothing while no instance
     * is running.
     */
    public static class TerminateConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Show_Debug("Websocket", "Received Cancelled Event");
            if (mInstance != null)
                mInstance.stopWebSocket();
        }
    }

    /**
     * The last newState per entity id, kept only in memory and never cleared, so it carries over
     * across reconnects. Its initializer runs at construction, before onCreate.
     */
    private HashMap<String, Entity> mEntities = new HashMap<>();
}
