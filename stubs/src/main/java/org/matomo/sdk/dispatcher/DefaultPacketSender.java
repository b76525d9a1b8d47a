// Stand-in for the Matomo Android SDK, which no registry here serves: only the members the app calls.
package org.matomo.sdk.dispatcher;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends a packet by HTTP: POST of its JSON when it has one, else GET; true only for 200 or 204. */
public class DefaultPacketSender implements PacketSender {
    @Override
    public boolean send(Packet packet) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(packet.getTargetUrl()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (packet.getPostData() != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(packet.getPostData().toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            return code == 200 || code == 204;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
