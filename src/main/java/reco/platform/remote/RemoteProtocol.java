package reco.platform.remote;

public class RemoteProtocol {

    public static final int PORT_BEGIN = 7000;

    /**
     * Both ports start at -1, which is not a valid port, until they are assigned.
     */
    public static int portServer = -1;
    public static int portClient = -1;

    /** UDP 客户端标记 */
    public static final String UDP_MARK_CLIENT = "UdpClient";

    /** UDP 服务端标记 */
    public static final String UDP_MARK_SERVER = "UdpServer";

    /** UDP 连接检测标记 */
    public static final String UDP_CONNECT_CHECK = "UdpConnect";

    /** TCP连接数据编码 */
    public static final String DATA_CHARSET = "UTF-8";

    /**
     * Separates the head fields and the joined input values. error() also places it between
     * requestId and the error text.
     */
    public static final String DATA_SEPARATOR = "|";

    /** TCP通道HEAD长度 */
    public static final int HEAD_LENGHT = 24;

    /** 操作成功响应码 */
    public static final int RESPONSE_GLOBAL = 0;

    /** 数据类型：输入事件 */
    public static final int DATA_TYPE_EVENT = 0;

    /** 数据类型：文本数据 */
    public static final int DATA_TYPE_TEXT = 1;

    /** 数据类型：文件数据 */
    public static final int DATA_TYPE_FILE = 2;

    /** 输入：硬件按键 */
    public static final int INPUT_KEY = 0;

    /** 输入：触摸屏 */
    public static final int INPUT_TOUCH = 1;

    /** 操作成功响应消息 */
    public static final String RESPONSE_TEXT_DEFAULT = "success";

    /**
     * 构建请求ID为0、无描述的协议头。
     *
     * @param datatype   数据类型：0 输入事件，1 文本，2 文件
     * @param byteLength 数据字节长度
     * @return 协议头
     */
    public static String buildHead(int datatype, int byteLength) {
        return buildFileHead(0, datatype, byteLength, "");
    }

    /**
     * 构建无描述的协议头。
     *
     * @param requestId
     * @param datatype
     * @param byteLength
     * @return
     */
    public static String buildHead(int requestId, int datatype, int byteLength) {
        return buildFileHead(requestId, datatype, byteLength, "");
    }

    /**
     * 数据组装
     * <p>
     * 请求ID|类型|描述字节长度|数据长度|，以"0"补足24个字符，之后追加描述（如文件名）
     *
     * @param requestId
     * @param datatype
     * @param byteLength
     * @param desc
     * @return
     */
    public static String buildFileHead(int requestId, int datatype, int byteLength, String desc) {

        // Example: requestId 5, type 1, desc "" and length 12 give "5|1|0|12". A "|" and 15 zeros
        // follow, making 24 chars in all.
        String temp = requestId + DATA_SEPARATOR + datatype + DATA_SEPARATOR + desc.getBytes().length + DATA_SEPARATOR + byteLength;

        StringBuffer headStr = new StringBuffer(temp + DATA_SEPARATOR);
        // Pads only while temp is shorter than HEAD_LENGHT. At 24 chars or more no zeros are added
        // and the head grows past 24.
        for (int i = 0; i < HEAD_LENGHT - temp.length() - 1; i++) {
            headStr.append("0");
        }
        // Desc follows the padding, and its byte count in the third field marks where it ends.
        headStr.append(desc);
        return headStr.toString();
    }

}
