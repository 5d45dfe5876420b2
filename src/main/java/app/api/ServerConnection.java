/*
 * Performs one POST to a path under the configured server address. It reports either a success
 * flag parsed from a text reply or raw chunks pushed to a frame listener. The constructor opens
 * the connection at once and sets the stored session cookie and the account number as the
 * Authorization header. Each instance serves a single request: both send methods write the body
 * and then read the reply, and an HttpURLConnection takes no more body once its response is read.
 * The session cookie is shared through UserSettings and replaced only from a GetRandomNumber
 * reply.
 */
package app.api;

import android.content.Context;
import android.content.Intent;

import app.callback.FrameListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 网络连接
 */
public class ServerConnection {
    private HttpURLConnection connection;
    private String sessionCookie;
    private FrameListener dataSink;

    private final Context context;
    private final String action;

    public ServerConnection(Context context, String action) {
        // connect uses its parameter because the fields are not yet set. Its failures are only
        // printed; if the URL or open fails, connection stays null and both send methods return
        // false.
        connect(action);
        this.context = context;
        this.action = action;
    }

    /**
     * 从响应中取出Cookie。
     */
    private void readSetCookie() {
        String cookie = connection.getHeaderField("set-cookie");
        if (cookie != null) {
            int end = cookie.indexOf(";");
            // Keeps just the name=value pair before the first ';', so "SID=abc; Path=/" is stored
            // as "SID=abc".
            sessionCookie = end >= 0 ? cookie.substring(0, end) : cookie;
            UserSettings.setSessionId(sessionCookie);
        }
    }

    /**
     * 连接服务器
     *
     * @param action 请求动作说明
     */
    private void connect(String action) {
        try {
            String address = UserSettings.getServerAddress();
            // A null or empty stored address falls back to the built-in default.
            if (address == null || address.equals("")) address = "https://campus.example/easytong_app";
            URL url = new URL(address + "//" + action);
            connection = (HttpURLConnection) url.openConnection();
            // Headers must be set before connect(); HttpURLConnection rejects request properties
            // once connected.
            applyCookie();
            connection.setRequestProperty("Authorization", ApiHelper.getAccountNum());
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从网络服务器读出数据
     *
     * @return 字符串形式的数据
     */
    private String readResponse() {
        // Any read failure yields "", which sendRequest reports the same way as an unreachable
        // server.
        String result = "";
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader buffer = new BufferedReader(inputStreamReader);
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = buffer.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so line breaks and indentation
                // in the reply are lost.
                sb.append(line.trim());
            }
            result = sb.toString();
            buffer.close();
        } catch (Exception e) {
            e.printStackTrace();
            connection.disconnect();
        }
        return result;
    }

    /**
     * 取出本地Cookie。
     */
    private void applyCookie() {
        sessionCookie = UserSettings.getSessionId();
        if (sessionCookie != null) {
            connection.setRequestProperty("cookie", sessionCookie);
        }
    }

    /**
     * 写入数据到网络服务器
     *
     * @param req 数据
     */
    private void writeBody(String req) {
        if (connection != null) {
            try {
                OutputStream outputStream = connection.getOutputStream();
                // The body uses the platform default charset. Write errors are only printed, and
                // the following read then reports the failure.
                outputStream.write(req.getBytes());
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送Stream请求
     * @param req 请求语句
     * @return 提交结果，为false时表示接收到的数据异常
     */
    public boolean sendStream(String req) {
        if (connection == null) return false;

        try {
            writeBody(req);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int length;
            // The body has already been sent, so a missing listener still issues the request but
            // returns false.
            if (dataSink == null) {
                inputStream.close();
                return false;
            }

            while ((length = inputStream.read(buffer)) != -1) {
                // The same buffer is reused for every read, and length gives its valid bytes. A
                // listener must copy what it keeps before returning.
                dataSink.onFrame(buffer, length);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            connection.disconnect();
            return false;
        }

        return true;
    }

    /**
     * 发送通用请求
     *
     * @param req 请求语句
     * @return 提交结果，为false时表示接收到的数据异常
     */
    public boolean sendRequest(String req) {
        if (connection != null) {
            writeBody(req);
            String responseText = readResponse();
            ApiHelper.log(responseText);

            if (!responseText.equals("")) {
                // The raw reply is stored under the action name before it is parsed, even when the
                // code is not "1".
                UserSettings.saveReqResult(action, responseText);
                sessionCookie = UserSettings.getSessionId();
                // Only a GetRandomNumber reply replaces the stored session cookie from its
                // Set-Cookie header.
                if (action.equals("GetRandomNumber")) {
                    readSetCookie();
                }

                ResponseParser responseParser = new ResponseParser(action);
                responseParser.parseResponse(responseText);
                String code = responseParser.getCode();

                // Code 40004 broadcasts the easytongLogout intent, and the method still returns
                // false because the code is not "1".
                if ("40004".equals(code)) {
                    context.sendBroadcast(new Intent("easytongLogout"));
                }

                if (code != null) {
                    return code.equals("1");
                }
                return false;
            }
        }

        // Reached when there is no connection or the reply is empty. The parser's last message
        // becomes the cannot-connect text.
        ResponseParser.setLastMessage(context.getString(R.string.can_not_connect_to_server));
        return false;
    }

    /** 流数据接收回调 */
    public void setDataSink(FrameListener dataSink) {
        // Must be set before sendStream, which returns false without reading anything when this is
        // null.
        this.dataSink = dataSink;
    }
}
