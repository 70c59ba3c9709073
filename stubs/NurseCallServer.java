// Stand-in for the nurse-call messaging server, which can't be had here: a small working server
// for the app's line protocol (a UTF-8 line a message, fields separated by '|'). It listens on
// 127.0.0.1, serves one app at a time (another one gets BUSY and waits for its turn), checks the
// credentials that it is sent against its accounts file and prints every line that it receives.
// Run: java stubs/NurseCallServer.java <port, 0 = any free one> <accounts file>
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class NurseCallServer {

    // accounts file lines, split on spaces:
    //   user NAME PASSWORD [locked|reset|2fa [ID:NAME,...]]
    //   message USER SERVERID responded|new TEXT...
    //   config USER KEY VALUE
    //   logo USER FILE (beside the accounts file)
    static final List<String[]> accounts = new ArrayList<>();
    static final Map<String, Integer> wrongPasswords = new HashMap<>();
    static final Semaphore turn = new Semaphore(1);
    static Path folder;

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]).toAbsolutePath();
        folder = file.getParent();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                accounts.add(line.trim().split(" +", 5));
            }
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            if (!turn.tryAcquire()) {
                out.println("BUSY");
                turn.acquire();
            }
            try {
                out.println("SESSION");
                String user = null;
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println((user == null ? "-" : user) + ": " + line);
                    String[] fields = line.split("\\|", -1);
                    if (fields[0].equals("LOGIN") && fields.length == 3) {
                        user = login(fields[1], fields[2], out);
                    } else if (fields[0].equals("VERSION")) {
                        out.println("VERSION|1");
                    }
                }
            } finally {
                turn.release();
            }
        } catch (Exception e) {
            System.out.println("connection: " + e);
        }
    }

    // answers a login; returns the user once signed in
    static synchronized String login(String name, String password, PrintWriter out) throws Exception {
        String[] account = find("user", name);
        if (account == null) {
            out.println("FAILED|3");
            return null;
        }
        if (!account[2].equals(password)) {
            int wrong = wrongPasswords.merge(name, 1, Integer::sum);
            out.println("FAILED|" + (wrong >= 3 ? 15 : 2));
            return null;
        }
        wrongPasswords.remove(name);
        String state = account.length > 3 ? account[3] : "";
        if (state.equals("locked")) {
            out.println("FAILED|7");
        } else if (state.equals("reset")) {
            out.println("RESET|" + UUID.randomUUID());
            out.println("FAILED|25");
        } else if (state.equals("2fa") && account.length > 4) {
            out.println("FLOWID|" + UUID.randomUUID() + "|" + account[4]);
            out.println("FAILED|12");
        } else if (state.equals("2fa")) {
            out.println("FAILED|24");
        } else {
            out.println("LOGGEDIN|" + (accounts.indexOf(account) + 1));
            for (String[] entry : accounts) {
                if (entry.length < 3 || !entry[1].equals(name)) {
                    continue;
                }
                switch (entry[0]) {
                    case "config" -> out.println("CONFIG|" + entry[2] + "|" + String.join(" ", List.of(entry).subList(3, entry.length)));
                    case "logo" -> out.println("LOGO|" + entry[2] + "|" + Base64.getEncoder().encodeToString(Files.readAllBytes(folder.resolve(entry[2]))));
                    case "message" -> {
                        out.println("MESSAGE|" + entry[2] + "|" + entry[4]);
                        if (entry[3].equals("responded")) {
                            out.println("RESPONDED|" + entry[2]);
                        }
                    }
                    default -> { }
                }
            }
            return name;
        }
        return null;
    }

    static String[] find(String kind, String name) {
        for (String[] entry : accounts) {
            if (entry[0].equals(kind) && entry[1].equals(name)) {
                return entry;
            }
        }
        return null;
    }
}
