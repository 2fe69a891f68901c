/*
 * Small helpers for the protocol: a counter shared by all threads that hands out request IDs in a
 * fixed range, and an MD5 digest rendered as lowercase hex.
 */
package reco.platform.remote.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemUtil {

    /** 请求ID上限，保证协议头不超过24个字符 */
    private static final int ID_LIMIT = 1000000;
    private static final AtomicInteger nextId = new AtomicInteger();

    /**
     * 生成请求ID：每次调用都不同，在1到999999之间循环，0留给主动推送的消息
     */
    public static int buildId() {
        // floorMod by 999999 gives 0 to 999998 even after the counter overflows to negative
        // values, and +1 shifts that to 1 to 999999: counter 0 gives 1, counter 999998 gives
        // 999999, and counter 999999 wraps back to 1.
        return Math.floorMod(nextId.getAndIncrement(), ID_LIMIT - 1) + 1;
    }

    /**
     * 小写十六进制MD5
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads with leading zeros, so a digest
            // that starts with zero bytes still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
