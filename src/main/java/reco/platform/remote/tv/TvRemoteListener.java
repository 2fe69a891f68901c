package reco.platform.remote.tv;

import reco.platform.remote.entity.ClientInfo;
import reco.platform.remote.entity.ConnectPool;

/**
 * 
 * Description: 监听回调接口，由TV App实现
 * 
 */
public interface TvRemoteListener {

    /**
     * Description: 智能遥控器 连接状态变化
     * 
     * @param state : 连接状态（0,1,2,3） <br/>
     *            <b>[0]</b>
     *            TvRemoteHandler.CONNECT_WAIT<br/>
     *            <b>[1]</b> TvRemoteHandler.CONNECT_SUCCESS<br/>
     *            <b>[2]</b> TvRemoteHandler.CONNECT_FAILED<br/>
     *            <b>[3]</b> TvRemoteHandler.CONNECT_ERROR
     * @param connPool : 实时连接池，包含所有连接到服务器的手机客户端信息。
     * @param connData : 最新传送数据的客户端（即TV正在与哪个手机进行连接），连接客户端中的一个。
     */
    public void onConnectStateChange(int state, ConnectPool connPool, ClientInfo connData);

    /**
     * Description: 执行服务器返回的手机遥控命令
     * 
     * @param ip 发来命令的手机IP
     * @param values 按键坐标或文字中点击某个按键的KeyCode值的集合
     */
    public void onRemoteInput(String ip, int[] values);

    /**
     * Description: 服务器返回接收到的手机发来的文字
     * <p>
     * 调用
     * {@link TvRemoteServer#sendMessageToClient(int, String, String)}发送回执
     * {@link TvRemoteServer#sendMessageToClient(String, String)}主动发送消息 <br/>
     * 
     * @param ip 发来消息的手机IP
     * @param content 手机发来的消息文本内容
     */
    public Object onRemoteRequest(String ip, String content);

    /**
     * Description: 服务器返回接收到的手机发来的文件
     * 
     * @param ip 发来文件的手机ip
     * @param content 手机发来的文件存放的TV上的目录
     */
    public Object onRemoteFile(String ip, String content);

}
