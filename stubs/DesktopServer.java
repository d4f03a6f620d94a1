// Stand-in for the desktop program's TCP side (the host ESCV exchanges tests with), for trying the
// app on this machine: listens on 127.0.0.1 and answers each connection with the JSON array of
// TestInfo built from a folder laid out like the FTP server (<course>/ESCVtest <id>/TestData.json),
// then closes. Run: java stubs/DesktopServer.java <folder> [port]   (port 60622 by default)
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DesktopServer {
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String listOfTests(File root) throws IOException {
        List<String> items = new ArrayList<>();
        File[] courses = root.listFiles(File::isDirectory);
        if (courses == null) throw new IOException("not a folder: " + root);
        Arrays.sort(courses);
        for (File course : courses) {
            File[] testDirs = course.listFiles(f -> f.isDirectory() && f.getName().startsWith("ESCVtest "));
            Arrays.sort(testDirs);
            for (File test : testDirs) {
                File data = new File(test, "TestData.json");
                if (!data.isFile()) continue;
                items.add("{\"automaticGrid\":true,\"courseName\":" + quote(course.getName())
                        + ",\"path\":" + quote(test.getAbsolutePath()) + ",\"testData\":"
                        + Files.readString(data.toPath(), StandardCharsets.UTF_8).trim() + "}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 60622;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Desktop program stand-in on 127.0.0.1:" + port + " serving " + root);
            while (true) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    out.write(listOfTests(root).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.err.println(e);
                }
            }
        }
    }
}
