/*
 * Stand-in for the back office that a data logger names in its CONNECT command (channel 8), not the real servers: on
 * this machine it answers each UDP datagram and each TCP read with "ACK:" + the bytes it received, and serves the
 * logger's firmware files over FTP with MockFtpServer's FakeFtpServer (a real FTP server on an in-memory file
 * system: user "logger", password "secret", files in /fota). It takes free ports, which the logger names in its
 * CONNECT fields ("proto,127.0.0.1,port,user,password").
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class BackOfficeServer {
    public static final String USER = "logger", PASSWORD = "secret", FOLDER = "/fota";
    static final byte[] ACK = "ACK:".getBytes(StandardCharsets.US_ASCII);

    final UnixFakeFileSystem files = new UnixFakeFileSystem();
    final DatagramSocket udp;
    final ServerSocket tcp;
    final FakeFtpServer ftp = new FakeFtpServer();

    public BackOfficeServer() throws IOException, InterruptedException {
        InetAddress local = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(0, local);
        tcp = new ServerSocket(0, 1, local);
        serve(this::answerDatagrams);
        serve(this::answerTcp);
        files.add(new DirectoryEntry(FOLDER));
        ftp.setFileSystem(files);
        ftp.addUserAccount(new UserAccount(USER, PASSWORD, FOLDER));
        ftp.setServerControlPort(0);
        ftp.start();
        while (!ftp.isStarted()) {
            Thread.sleep(10);
        }
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int ftpPort() {
        return ftp.getServerControlPort();
    }

    /** Puts a firmware file in the FTP folder. */
    public void putFile(String name, byte[] contents) {
        FileEntry file = new FileEntry(FOLDER + "/" + name);
        file.setContents(contents);
        files.add(file);
    }

    public void stop() throws IOException {
        udp.close();
        tcp.close();
        ftp.stop();
    }

    interface Server {
        void run() throws IOException;
    }

    static void serve(Server server) {
        Thread thread = new Thread(() -> {
            try {
                server.run();
            } catch (IOException e) {
                // closed by stop()
            }
        }, "back office");
        thread.setDaemon(true);
        thread.start();
    }

    static byte[] answer(byte[] data, int length) {
        byte[] reply = Arrays.copyOf(ACK, ACK.length + length);
        System.arraycopy(data, 0, reply, ACK.length, length);
        return reply;
    }

    void answerDatagrams() throws IOException {
        byte[] buffer = new byte[65507];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            byte[] reply = answer(buffer, packet.getLength());
            udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    // One phone at a time; a new connection is taken when the last one ends.
    void answerTcp() throws IOException {
        byte[] buffer = new byte[4096];
        while (true) {
            try (Socket client = tcp.accept()) {
                for (int length; (length = client.getInputStream().read(buffer)) > 0; ) {
                    client.getOutputStream().write(answer(buffer, length));
                }
            } catch (IOException e) {
                if (tcp.isClosed()) {
                    throw e;
                }
            }
        }
    }
}
