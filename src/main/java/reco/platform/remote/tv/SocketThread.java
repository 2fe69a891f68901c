/*
 * Reads one accepted phone socket in 1024-byte chunks and turns each request into a Message for
 * TvRemoteHandler. The first chunk of a request carries the header. Events are complete in that
 * chunk, while text and file bodies are gathered from the chunks that follow until dataLength
 * bytes are counted. When a request completes, its requestId is registered on the BufferSocket and
 * the message is posted, then the header state is cleared so the same socket can carry the next
 * request. Read or parse failures drop the socket from TvRemoteServer.socketList under the
 * TvRemoteServer.class lock.
 */
package reco.platform.remote.tv;

import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import reco.platform.remote.RemoteMessage;
import reco.platform.remote.RemoteProtocol;
import reco.platform.remote.util.SystemUtil;

/**
 *
 * Description: 接收Socket消息处理
 */
public class SocketThread implements Runnable {
    private static final String TAG = "SocketThread";
    private BufferSocket bs = null;
    private TvRemoteHandler handler;
    private String ip;

    BufferedReader br = null;
    DataInputStream dis = null;
    FileOutputStream fos = null;
    /**
     * Read by readByte to decide whether end of stream is an error; it stays -1 until the first
     * header is parsed.
     */
    public int connType = -1;

    public SocketThread(BufferSocket bs, TvRemoteHandler handler)
            throws UnsupportedEncodingException, IOException {
        this.bs = bs;
        this.handler = handler;
        ip = bs.socket.getInetAddress().toString();
        ip = ip.substring(1);
    }

    @Override
    public void run() {
        try {

            byte[] inputByte = null;
            byte[] headByte = null;
            byte[] dataByte = null;
            ByteArrayOutputStream textBuffer = null;

            int descLength = 0;
            int dataSize = 0;
            int dataLength = 0;
            int requestId = -1;
            boolean write = false;
            String filePath = "";

            // readByte returns null after any read error, including end of stream on non-file
            // connections, which ends the loop; len holds the byte count of the chunk it returned.
            while ((inputByte = readByte()) != null) {

                // 文件连接在文件收完后读到流结束：不再有请求
                if (len < 0 && headByte == null) {
                    break;
                }

                write = false;

                if (headByte == null) {
                    // 获取数据头前24位字节，目前存放：requestId|connType|descLength|dataLength
                    headByte = new byte[RemoteProtocol.HEAD_LENGHT];
                    for (int i = 0; i < RemoteProtocol.HEAD_LENGHT; i++) {
                        headByte[i] = inputByte[i];
                    }

                    String headStr = new String(headByte, RemoteProtocol.DATA_CHARSET);
                    String[] heads = headStr.split("\\|");
                    Log.e(TAG, "headStr---" + headStr);

                    // A non-numeric field throws NumberFormatException, which the outer catch
                    // turns into closing this socket.
                    requestId = Integer.parseInt(heads[0]);
                    connType = Integer.parseInt(heads[1]);
                    descLength = Integer.parseInt(heads[2]);
                    dataLength = Integer.parseInt(heads[3]);

                    switch (connType) {

                    // 接收到的是输入事件
                    case RemoteProtocol.DATA_TYPE_EVENT:
                        // Event bodies must fit in the same chunk after the header, so dataLength
                        // is bounded by the 1024-byte buffer minus the header length.
                        if (dataLength < 0 || dataLength > inputByte.length - RemoteProtocol.HEAD_LENGHT) {
                            throw new IOException("invalid data length: " + dataLength);
                        }
                        dataByte = new byte[dataLength];
                        for (int i = 0; i < dataLength; i++) {
                            dataByte[i] = inputByte[i + RemoteProtocol.HEAD_LENGHT];
                        }
                        write = true;

                        break;

                    // 接收到的是文字
                    case RemoteProtocol.DATA_TYPE_TEXT:
                        if (dataLength < 0) {
                            throw new IOException("invalid data length: " + dataLength);
                        }
                        // Text body bytes are taken only from later reads, not from the rest of
                        // this first chunk.
                        textBuffer = new ByteArrayOutputStream();
                        break;

                    // 接收到的是文件
                    case RemoteProtocol.DATA_TYPE_FILE:

                        if (descLength < 0 || descLength > inputByte.length - RemoteProtocol.HEAD_LENGHT) {
                            throw new IOException("invalid desc length: " + descLength);
                        }
                        byte[] descByte = new byte[descLength];

                        for (int i = 0; i < descByte.length; i++) {
                            descByte[i] = inputByte[RemoteProtocol.HEAD_LENGHT + i];
                        }

                        String fileName = new String(descByte, RemoteProtocol.DATA_CHARSET);
                        // 只保留文件名，防止写到缓存目录之外
                        fileName = new File(fileName).getName();

                        // Names of zero or one character are replaced by SystemUtil.md5 of the
                        // requestId, connType and descLength strings joined together.
                        if (fileName.length() < 2) {
                            fileName = SystemUtil.md5(heads[0] + heads[1] + heads[2]);
                        }

                        filePath = TvRemoteServer.fileDir + "/" + fileName;

                        Log.e(TAG, "fileName---" + fileName);

                        File file = new File(filePath);
                        // 同名文件已存在：保留原文件，只读过本次发来的数据
                        if (file.exists()) {
                            // With fos null, the file branch still counts incoming bytes up to
                            // dataLength, and the reply reports this existing path.
                            file = null;
                            fos = null;
                            break;
                        }

                        fos = new FileOutputStream(file);
                        break;
                    }

                } else {

                    switch (connType) {

                    // 接收到的是文字
                    case RemoteProtocol.DATA_TYPE_TEXT:
                        // Bytes past dataLength in this chunk are dropped by the break; for
                        // example, dataLength 5 and a chunk of 8 bytes keeps the first 5.
                        for (int i = 0; i < len; i++) {
                            textBuffer.write(inputByte[i]);
                            dataSize++;
                            if (dataSize == dataLength) {
                                dataByte = textBuffer.toByteArray();
                                write = true;
                                break;
                            }
                        }
                        break;

                    // 接收到的是文件
                    case RemoteProtocol.DATA_TYPE_FILE:

                        // 文件到声明的长度为止，连接不必关闭
                        if (len > 0) {
                            // count stops writing at the declared length: with dataLength 2500 and
                            // full 1024-byte reads, the third read writes min(1024, 452) = 452
                            // bytes and dataSize reaches 2500.
                            int count = Math.min(len, dataLength - dataSize);
                            if (fos != null) {
                                fos.write(inputByte, 0, count);
                                fos.flush();
                            }
                            dataSize = dataSize + count;
                        }
                        // len <= 0 means the phone closed its output before dataLength was
                        // reached; the file is finished with whatever arrived.
                        if (len <= 0 || dataSize >= dataLength) {
                            write = true;
                            if (fos != null) {
                                fos.close();
                            }
                        }
                        break;
                    }
                }

                if (write) {
                    String body = "";
                    Message msg = handler.obtainMessage();
                    switch (connType) {
                    case RemoteProtocol.DATA_TYPE_EVENT:
                        body = new String(dataByte, RemoteProtocol.DATA_CHARSET);
                        Log.e(TAG, "eventString---" + body);
                        // Each '|' field must be an integer; '24|1' gives {24, 1}.
                        String[] eventStrs = body.split("\\|");

                        int[] param = new int[eventStrs.length];
                        for (int i = 0; i < eventStrs.length; i++) {
                            param[i] = Integer.parseInt(eventStrs[i]);
                        }

                        msg.what = TvRemoteHandler.REMOTE_RECEIVE_EVENT;
                        RemoteMessage rmEvent = new RemoteMessage(ip, "");
                        rmEvent.values = param;
                        msg.obj = rmEvent;
                        break;

                    case RemoteProtocol.DATA_TYPE_TEXT:
                        body = new String(dataByte, RemoteProtocol.DATA_CHARSET);
                        Log.e(TAG, "requestString----" + body);
                        msg.what = TvRemoteHandler.REMOTE_RECEIVE_TEXT;
                        RemoteMessage rmg = new RemoteMessage(ip, body);
                        rmg.requestId = requestId;
                        msg.obj = rmg;
                        break;

                    case RemoteProtocol.DATA_TYPE_FILE:
                        Log.e(TAG, "filePath---" + filePath);
                        msg.what = TvRemoteHandler.REMOTE_RECEIVE_FILE;
                        RemoteMessage rmFile = new RemoteMessage(ip, filePath);
                        rmFile.requestId = requestId;
                        msg.obj = rmFile;

                        break;
                    }

                    // 先登记requestId，回执才能找到该Socket
                    bs.connType = connType;
                    bs.requestIdList.add(requestId);

                    handler.sendMessage(msg);

                    // Clearing headByte makes the next chunk be parsed as a new header; dataSize
                    // and requestId restart for it.
                    headByte = null;
                    dataByte = null;
                    textBuffer = null;
                    dataSize = 0;
                    requestId = -1;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // 头部错误或写文件出错：不再读此Socket，移出列表并关闭
            synchronized (TvRemoteServer.class) {
                // This lock is shared with the accept loop, interrupt() and the static
                // synchronized send methods, so the list is not changed while they iterate it.
                TvRemoteServer.socketList.remove(bs);
            }
            try {
                bs.socket.close();
            } catch (IOException ignored) {
            }
        } finally {
            // 文件中途断开时也关闭文件
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Shared between readByte and run: the byte count of the last read, or -1 at end of stream on
     * a file connection.
     */
    private int len = 0;

    /**
     * 
     * Description: 读取Socket的Input
     * 
     * @return
     */
    private byte[] readByte() {
        byte[] inputByte = null;
        try {

            inputByte = new byte[1024];
            // DataInputStream has no buffer of its own, so wrapping the socket stream anew on
            // every call loses no bytes.
            dis = new DataInputStream(bs.socket.getInputStream());
            len = dis.read(inputByte, 0, inputByte.length);
            // 手机关闭了连接；文件连接除外，手机发完文件即关闭输出，仍等待回执
            if (len < 0 && connType != RemoteProtocol.DATA_TYPE_FILE) {
                throw new EOFException("closed by " + ip);
            }

            return inputByte;
        } catch (IOException e) {

            synchronized (TvRemoteServer.class) {
                TvRemoteServer.socketList.remove(bs);
            }
            // This listener call runs on this socket thread, not through TvRemoteHandler, and
            // reports the pool entry looked up by this ip.
            TvRemoteServer.remoteListener.onConnectStateChange(TvRemoteHandler.CONNECT_ERROR, 
                    TvRemoteServer.connNow, TvRemoteServer.connNow.connPool.get(ip));
            return null;
        }
    }
}
