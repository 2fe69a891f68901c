/*
 * Holds one accepted phone connection, the request ids still awaiting a reply, and the type of its
 * latest request.
 */
package reco.platform.remote.tv;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Description: Socket缓存类
 */
public class BufferSocket {
    public Socket socket;

    public List<Integer> requestIdList = new ArrayList<Integer>();
    public int connType = -1;

}
