/*
 * Plain mutable message record; the constructor sets only ip and content, leaving requestId 0 and
 * values null.
 */
package reco.platform.remote;

public class RemoteMessage {
    /** 请求ID */
    public int requestId;
    /** 请求内容 */
    public String content;
    public int[] values;
    public String ip;

    public RemoteMessage(
            String ip,
            String content
    ) {
        this.ip = ip;
        this.content = content;

    }
}
