/*
 * Passes messages posted by the network threads, such as UdpClient's listener thread, to the
 * single listener in RemoteClient.remoteListener, on the thread whose looper backs this handler.
 * Connection codes become onConnectStateChange calls with RemoteClient.connectCur, and discovery
 * codes become onDeviceFound. Reply payloads go either to the listener or to a per-request
 * callback kept in RemoteClient.requestList under its request id.
 */
package reco.platform.remote.phone;

import android.os.Handler;
import android.os.Message;

import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.entity.ConnectInfo;

public class RemoteHandler extends Handler {
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAILED = 1;
    /**
     * CONNECT_ERROR, REMOTE_RECEIVE_TEXT and REMOTE_RECEIVE_FILE have no case in handleMessage, so
     * they reach default and are dropped.
     */
    public static final int CONNECT_ERROR = 2;
    public static final int UDP_NEW_DEVICE = 4;
    public static final int SCAN_NEW_DEVICE = 5;
    public static final int SCAN_FINISH = 6;
    public static final int STATE_REMOTE_USEFUL = 7;
    public static final int REMOTE_RECEIVE_DATA = 8;
    public static final int REMOTE_RECEIVE_TEXT = 9;
    public static final int REMOTE_RECEIVE_FILE = 10;
    public static final int REMOTE_ERROR = 11;

    @Override
    public void handleMessage(Message msg) {
        // With no listener registered, every message is discarded, including replies whose
        // callbacks sit in requestList, and those callbacks are never called.
        if (RemoteClient.remoteListener == null) {
            return;
        }
        switch (msg.what) {
            case CONNECT_SUCCESS:
                RemoteClient.remoteListener.onConnectStateChange(RemoteClient.connectCur, CONNECT_SUCCESS);
                break;
            case CONNECT_FAILED:
                RemoteClient.remoteListener.onConnectStateChange(RemoteClient.connectCur, CONNECT_FAILED);
                break;
            case STATE_REMOTE_USEFUL:
                RemoteClient.remoteListener.onConnectStateChange(RemoteClient.connectCur, STATE_REMOTE_USEFUL);
                break;
            case UDP_NEW_DEVICE:
                ConnectInfo connUdp = (ConnectInfo) msg.obj;
                RemoteClient.remoteListener.onDeviceFound(connUdp);
                break;
            case SCAN_NEW_DEVICE:
                ConnectInfo connNew = (ConnectInfo) msg.obj;
                RemoteClient.remoteListener.onDeviceFound(connNew);
                break;
            case SCAN_FINISH:
                RemoteClient.remoteListener.onScanFinish();
                break;
            case REMOTE_RECEIVE_DATA:
                // payload is "requestId|data"; request id 0 means an unsolicited message
                String[] params = msg.obj.toString().split("\\|");
                int requestId = Integer.parseInt(params[0]);
                switch (requestId) {
                    case RemoteProtocol.RESPONSE_GLOBAL:
                        // The listener receives the whole payload with the id prefix still on it:
                        // the id, then "|", then the text.
                        RemoteClient.remoteListener.onRemoteReceive(RemoteClient.connectCur, msg.obj.toString());
                        break;
                    default:
                        RemoteClient.RemoteCallBack remoteCallBack = RemoteClient.requestList.get(requestId);
                        // Only the text between the first and second separator is passed on, so
                        // "5|a|b" delivers "a". The entry is then removed, so each request id is
                        // answered once.
                        remoteCallBack.onSuccess(params[1]);
                        RemoteClient.requestList.remove(requestId);
                        break;
                }
                super.handleMessage(msg);
                return;
            case REMOTE_ERROR:
                String[] paramsError = msg.obj.toString().split("\\|");
                int requestIdError = Integer.parseInt(paramsError[0]);
                // Uses the same "requestId|text" layout as the data case; onFailure receives the
                // text after the id.
                RemoteClient.RemoteCallBack remoteCallBack = RemoteClient.requestList.get(requestIdError);
                remoteCallBack.onFailure(paramsError[1]);
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
