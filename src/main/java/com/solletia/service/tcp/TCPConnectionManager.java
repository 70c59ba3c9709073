/*
 * Manages a single socket to the messaging server. Outgoing lines go through one single-thread
 * executor, which also opens the socket on first use; a separate reader thread per socket handles
 * incoming lines. A login opens the socket, reports any greeting already received, then sends the
 * stored user name and password. Replies update the login state, the database and local
 * broadcasts, and report results to the one registered callback.
 */
package com.solletia.service.tcp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.ContactMethod;
import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// one connection to the messaging server: a text line a message, fields separated by '|'
public class TCPConnectionManager {

    private static final String TAG = "TCPConnectionManager";

    public interface TCPConnectionManagerCallback {
        void gotSessionCreated();

        void loggedInSuccessfully();

        void loginFailed(int error);

        void serverBusy();
    }

    private static TCPConnectionManager tcpManager;

    // opening and writing run here, off the UI thread, in order
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    /**
     * Touched only on the writer thread, where open sets it and the senders use it.
     */
    private PrintWriter out;
    // SESSION or BUSY, as the server said on connecting
    private volatile String session;
    /**
     * Volatile because the UI sets it while the writer and reader threads call it; its methods
     * therefore run on those background threads, not the main thread.
     */
    private volatile TCPConnectionManagerCallback callback;

    public static synchronized TCPConnectionManager getTcpManager() {
        if (tcpManager == null) {
            tcpManager = new TCPConnectionManager();
        }
        return tcpManager;
    }

    public void setCallback(TCPConnectionManagerCallback callback) {
        this.callback = callback;
    }

    public void sendMsg_login() {
        writer.execute(() -> {
            if (open()) {
                // Reports a SESSION or BUSY greeting already received on this socket; a greeting
                // that arrives later is reported by handleLine.
                reportSession();
                DbUtil dbUtil = DbUtil.getDbUtil();
                out.println("LOGIN|" + dbUtil.getStringConfig("userNameA") + "|" + dbUtil.getStringConfig("passwordA"));
            }
        });
    }

    public void sendMsg_deviceInfo() {
        send("DEVICEINFO|" + DbUtil.getDbUtil().getStringConfig("CloudIDFirebase"));
    }

    public void sendMsg_versionRequest() {
        send("VERSION");
    }

    public void sendMsg_preAlertResponse() {
        send("PREALERT");
    }

    public void disconnect() {
        writer.execute(() -> {
            // Clearing the field before closing lets the reader, when its readLine fails, see that
            // the close was requested and skip loginFailed. The next send opens a new socket.
            Socket current = socket;
            socket = null;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException e) {
                    Log.e(TAG, "close " + e.getMessage());
                }
            }
        });
    }

    private void send(String line) {
        writer.execute(() -> {
            if (open()) {
                out.println(line);
            }
        });
    }

    // the socket is opened on first use; a refused connection fails the login
    private boolean open() {
        // A non-null socket is taken as usable; a dropped connection is noticed only when the
        // reader clears the field.
        if (socket != null) {
            return true;
        }
        SharedPreferences sharedPref = AppContext.getInstance().getAppTypeSharedPreferences();
        try {
            // A port string that is not an integer throws NumberFormatException, which is handled
            // below like a refused connection.
            Socket newSocket = new Socket(sharedPref.getString("serverIp", ""),
                    Integer.parseInt(sharedPref.getString("serverPort", "")));
            out = new PrintWriter(new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));
            // The session is reset before the socket is published, so a greeting from an earlier
            // connection is not reported for this one.
            session = null;
            socket = newSocket;
            new Thread(() -> read(newSocket, in)).start();
            return true;
        } catch (IOException | NumberFormatException e) {
            Log.e(TAG, "cannot connect " + e.getMessage());
            if (callback != null) {
                // Error 0 marks a local connection failure; error codes from the server arrive
                // with FAILED.
                callback.loginFailed(0);
            }
            return false;
        }
    }

    private void reportSession() {
        if (callback != null && session != null) {
            if (session.equals("BUSY")) {
                callback.serverBusy();
            } else {
                callback.gotSessionCreated();
            }
        }
    }

    private void read(Socket readSocket, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                handleLine(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "connection lost " + e.getMessage());
        }
        // a drop that disconnect() did not ask for
        if (socket == readSocket) {
            socket = null;
            if (callback != null) {
                callback.loginFailed(0);
            }
        }
    }

    private void handleLine(String line) throws IOException {
        Log.d(TAG, "received " + line);
        // Limit 3 keeps any '|' in the last field, so MESSAGE|42|a|b gives server id 42 and text
        // a|b.
        String[] fields = line.split("\\|", 3);
        DbUtil dbUtil = DbUtil.getDbUtil();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AppContext.getAppContext());
        switch (fields[0]) {
            case "SESSION":
            case "BUSY":
                session = fields[0];
                reportSession();
                break;
            case "LOGGEDIN":
                dbUtil.setConfig("localID", Long.parseLong(fields[1]));
                ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN);
                sendMsg_deviceInfo();
                if (callback != null) {
                    callback.loggedInSuccessfully();
                }
                break;
            case "FAILED":
                if (callback != null) {
                    callback.loginFailed(Integer.parseInt(fields[1]));
                }
                break;
            case "FLOWID":
                ArrayList<ContactMethod> contactMethods = new ArrayList<>();
                // Each item is id:name; limit 2 keeps any ':' inside the name, so 7:Mail:work
                // gives id 7 and name Mail:work.
                for (String contactMethod : fields[2].split(",")) {
                    String[] idName = contactMethod.split(":", 2);
                    contactMethods.add(new ContactMethod(idName[0], idName[1]));
                }
                broadcastManager.sendBroadcast(new Intent("com.solletia.FLOW_ID").putExtra("flowId", fields[1])
                        .putParcelableArrayListExtra("contactMethods", contactMethods));
                break;
            case "RESET":
                broadcastManager.sendBroadcast(new Intent("com.solletia.PASSWORD_RESET_REQUIRED").putExtra("flowId", fields[1]));
                break;
            case "VERSION":
                broadcastManager.sendBroadcast(new Intent("com.solletia.VERSION_REQUEST_RESPONSE"));
                break;
            case "CONFIG":
                dbUtil.setConfig(fields[1], fields[2]);
                break;
            case "LOGO":
                // The decoded bytes are written to a file of that name in app storage. The name is
                // then saved as customerLogo, which the watermark task loads by default.
                try (FileOutputStream file = new FileOutputStream(new File(AppContext.getAppContext().getFilesDir(), fields[1]))) {
                    file.write(Base64.decode(fields[2], Base64.DEFAULT));
                }
                dbUtil.setConfig("customerLogo", fields[1]);
                broadcastManager.sendBroadcast(new Intent("com.solletia.IMAGE_DOWNLOADED").putExtra("ImageName", fields[1]));
                break;
            case "MESSAGE":
                // Device id 0 and the arrival time are filled in here; the message goes to folder
                // 0, not responded, with no audio or image.
                dbUtil.addMessage(new Message(0, Long.parseLong(fields[1]), fields[2], System.currentTimeMillis(), 0, false, null, null));
                break;
            case "RESPONDED":
                dbUtil.setMessageResponded(Long.parseLong(fields[1]));
                broadcastManager.sendBroadcast(new Intent("com.solletia.MESSAGE_RESPONDED")
                        .putExtra("SERVER_MESSAGE_ID", Long.parseLong(fields[1])));
                break;
            default:
                break;
        }
    }
}
