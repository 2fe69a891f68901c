/*
 * Dispatches messages posted by the server and socket threads to the static
 * TvRemoteServer.remoteListener, on the thread whose Looper this Handler was bound to at
 * construction. Text and file requests are answered through TvRemoteServer.sendMessageToClient
 * with their requestId, which matches the id SocketThread registered before posting.
 */
package reco.platform.remote.tv;

import android.os.Handler;
import android.os.Message;

import reco.platform.remote.RemoteMessage;
import reco.platform.remote.RemoteProtocol;

/**
 * 电视智能遥控器消息中心
 */
public class TvRemoteHandler extends Handler {

    // 连接状态
    public static final int CONNECT_WAIT = 0;
    public static final int CONNECT_SUCCESS = 1;
    public static final int CONNECT_FAILED = 2;
    /**
     * No case below handles CONNECT_ERROR; SocketThread.readByte calls the listener with it
     * directly.
     */
    public static final int CONNECT_ERROR = 3;

    // 遥控事件
    public static final int REMOTE_RECEIVE_EVENT = 4;
    public static final int REMOTE_RECEIVE_FILE = 5;
    public static final int REMOTE_RECEIVE_TEXT = 6;

    @Override
    public void handleMessage(Message msg) {

        RemoteMessage rmg;
        Object obj;

        switch (msg.what) {

        case CONNECT_WAIT:
            TvRemoteServer.remoteListener.onConnectStateChange(CONNECT_WAIT, TvRemoteServer.connNow, null);
            break;

        case CONNECT_SUCCESS:
            RemoteMessage sRm = (RemoteMessage) msg.obj;
            TvRemoteServer.remoteListener.onConnectStateChange(CONNECT_SUCCESS,
                    TvRemoteServer.connNow, TvRemoteServer.connNow.connPool.get(sRm.ip));
            break;

        case CONNECT_FAILED:
            TvRemoteServer.remoteListener.onConnectStateChange(CONNECT_FAILED, TvRemoteServer.connNow, null);
            break;

        case REMOTE_RECEIVE_EVENT:
            RemoteMessage rmEvent = (RemoteMessage) msg.obj;
            // Input events get no reply to the phone.
            TvRemoteServer.remoteListener.onRemoteInput(rmEvent.ip, rmEvent.values);
            break;

        case REMOTE_RECEIVE_FILE:
            RemoteMessage rmf = (RemoteMessage) msg.obj;
            obj = TvRemoteServer.remoteListener.onRemoteFile(rmf.ip, rmf.content);
            // A null listener result still sends RESPONSE_TEXT_DEFAULT, so the phone gets a reply
            // and the pending requestId is cleared.
            if(obj == null){
                obj = RemoteProtocol.RESPONSE_TEXT_DEFAULT;
            }
            TvRemoteServer.sendMessageToClient(rmf.requestId, rmf.ip, obj.toString());
            break;

        case REMOTE_RECEIVE_TEXT:

            rmg = (RemoteMessage) msg.obj;
            obj = TvRemoteServer.remoteListener.onRemoteRequest(rmg.ip, rmg.content);
            if(obj == null){
                obj = RemoteProtocol.RESPONSE_TEXT_DEFAULT;
            }
            TvRemoteServer.sendMessageToClient(rmg.requestId, rmg.ip, obj.toString());
            break;
        }
    }
}
