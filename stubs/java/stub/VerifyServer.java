// Stand-in for the purchase-verify server (see README).
package stub;

import com.ralvodex.sdk.purchase.crypto.CryptoUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;

public class VerifyServer {
    // 1 = unpaid; only tests set 0 (paid)
    public static int purchaseState = 1;

    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                answer = CryptoUtil.encrypt(answer(new String(exchange.getRequestBody().readAllBytes(), "utf-8"))).getBytes("utf-8");
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static String answer(String body) throws Exception {
        try {
            JSONObject order = new JSONObject(CryptoUtil.decrypt(new JSONObject(body).getString("sign")));
            JSONObject data = new JSONObject().put("orderId", order.getString("orderId")).put("purchaseToken", order.getString("purchaseToken"))
                    .put("purchaseState", purchaseState).put("consumptionState", 0);
            return new JSONObject().put("code", 200).put("data", data).toString();
        } catch (Exception e) {
            return new JSONObject().put("code", 400).put("msg", "can't read the order: " + e).toString();
        }
    }
}
