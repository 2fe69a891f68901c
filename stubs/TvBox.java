// Stand-in for a TV box on the LAN (a device that these machines lack), written from the phone
// side's callers. Run: java stubs/TvBox.java ADDRESS VENDOR (VENDOR: ali, mi, adb, letv).
// It listens at ADDRESS on the vendor's ports and prints one line for each key or command it gets,
// and "connected" once a remote has logged in:
//   ali  TCP 13510: answers the login and the feed packet, then reads 24-byte key packets.
//   mi   TCP 6091: answers the 50-byte handshake, then reads 68-byte key packets.
//   adb  TCP 5555: one command line from stubs/adb per connection (shell cat /system/build.prop,
//        shell input keyevent N, install PATH, uninstall PKG), answered and closed. An installed
//        APK's package is its file name without ".apk"; uninstalling one not installed fails.
//   letv an adb box whose model holds MBX-AMLOGIC8726MX, plus UDP 9900 for LetvClient's JSON.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvBox {

    interface Session {
        void serve(Socket socket) throws IOException;
    }

    static InetAddress address;
    static String vendor;
    static final Set<String> packages = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        address = InetAddress.getByName(args[0]);
        vendor = args[1];
        switch (vendor) {
            case "ali":
                listen(13510, TvBox::ali);
                break;
            case "mi":
                listen(6091, TvBox::mi);
                break;
            case "letv":
                letvUdp();
                // fall through: a Letv box is an adb box too
            case "adb":
                listen(5555, TvBox::adb);
                break;
            default:
                throw new IllegalArgumentException("unknown vendor " + vendor);
        }
        say("TvBox " + vendor + " at " + args[0]);
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void listen(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (socket) {
                            session.serve(socket);
                        } catch (IOException e) {
                            // the phone hung up
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Ali: each packet is an 8-byte head, a 4-byte command and a 4-byte total length, then its body. */
    static void ali(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] session = {0x52, 0x45, 0x43, 0x4f, 0, 0, 0, 1};
        for (int i = 0; i < 2; i++) {
            byte[] request = readAliPacket(in);
            // the answer's first 8 bytes are the head the phone puts on every later packet
            byte[] answer = new byte[16];
            System.arraycopy(session, 0, answer, 0, 8);
            System.arraycopy(request, 8, answer, 8, 4);
            answer[15] = 16;
            out.write(answer);
            out.flush();
        }
        say("connected");
        while (true) {
            byte[] packet = readAliPacket(in);
            int code = packet[8 + 11] & 0xff;
            if (code != 0) {
                say("key " + code);
            }
        }
    }

    static byte[] readAliPacket(DataInputStream in) throws IOException {
        byte[] head = new byte[16];
        in.readFully(head);
        int length = ((head[12] & 0xff) << 24) | ((head[13] & 0xff) << 16) | ((head[14] & 0xff) << 8) | (head[15] & 0xff);
        byte[] packet = new byte[Math.max(length, 16)];
        System.arraycopy(head, 0, packet, 0, 16);
        in.readFully(packet, 16, packet.length - 16);
        return packet;
    }

    static void mi(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        in.readFully(new byte[50]);
        socket.getOutputStream().write("OK".getBytes(StandardCharsets.US_ASCII));
        say("connected");
        byte[] packet = new byte[68];
        while (true) {
            in.readFully(packet);
            say("key " + (packet[24] & 0xff));
        }
    }

    static void adb(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String command = in.readLine();
        if (command == null) {
            return;
        }
        command = command.trim();
        Matcher m;
        if ((m = Pattern.compile("shell cat /system/build.prop\\s*(\\|\\s*grep\\s+(\\S+))?").matcher(command)).matches()) {
            String model = vendor.equals("letv") ? "MBX-AMLOGIC8726MX" : "Box" + address.getHostAddress().replace('.', '-');
            String[] props = {"ro.build.type=user", "ro.product.manufacturer=" + vendor, "ro.product.model=" + model};
            for (String prop : props) {
                // A prop is kept when it merely contains the grep word as plain text, unlike grep,
                // which reads its argument as a regular expression.
                if (m.group(2) == null || prop.contains(m.group(2))) {
                    out.println(prop);
                }
            }
        } else if ((m = Pattern.compile("shell input keyevent (\\d+)").matcher(command)).matches()) {
            say("key " + m.group(1));
        } else if ((m = Pattern.compile("install (.+)").matcher(command)).matches()) {
            File apk = new File(m.group(1));
            String result = apk.isFile() ? "Success" : "Failure [INSTALL_FAILED_INVALID_URI]";
            if (apk.isFile()) {
                packages.add(apk.getName().replace(".apk", ""));
            }
            say("install " + m.group(1) + " " + result);
            out.println(result);
        } else if ((m = Pattern.compile("uninstall (\\S+)").matcher(command)).matches()) {
            say("uninstall " + m.group(1));
            out.println(packages.remove(m.group(1)) ? "Success" : "Failure [DELETE_FAILED_INTERNAL_ERROR]");
        } else {
            out.println("error: unknown command " + command);
        }
    }

    static void letvUdp() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 9900));
        Pattern action = Pattern.compile("\"CONTROL_ACTION\"\\s*:\\s*\"([^\"]*)\"");
        new Thread(() -> {
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (true) {
                try {
                    packet.setLength(buf.length);
                    socket.receive(packet);
                    Matcher m = action.matcher(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        say("key " + m.group(1));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }
}
