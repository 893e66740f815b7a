/*
 * Stand-in for the SDK server (sign-in, billing, config, reports, notices), which is not part of
 * this project. It runs on this machine on OkHttp's MockWebServer, decodes the requests of
 * ApiClient in the project's own protocol (Base64 of [device id, sign, AES text] or of the plain
 * array, and the baseInfo/clientNum handshake), keeps accounts, orders and every request in
 * memory, and answers with AES-encrypted arrays whose slot 0 is "0" on success.
 * Its /socket path is the app's WebSocket; push() sends it the messages a test queues.
 * start() points ApiClient at it through the system property "gamesdk.server".
 * Every order stays unpaid unless a test calls markPaid.
 * Files put in `files` are served at /files/<name>, whole or by Range (206 + Content-Range).
 * It also serves the web pages, messages, real-name check and uploads of the SDK's own pages.
 */
package com.melrolor.stub;

import com.melrolor.group.network.crypto.Crypto;
import com.melrolor.group.util.AppUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;

public class SdkServer extends Dispatcher {

    /** An account: user id, name (or source:openid), password as sent. */
    public static class Account {
        public final String userId;
        public final String name;
        public String password;
        public String phone = "";
        public String idcardStatus = "0";
        /** phone_status of the login reply: "1" or "2" asks the app to bind a phone. */
        public String phoneStatus = "0";

        Account(String userId, String name, String password) {
            this.userId = userId;
            this.name = name;
            this.password = password;
        }
    }

    /** An order made from a pay request; unpaid until markPaid. */
    public static class Order {
        public final String orderId;
        public final JSONArray request;
        public volatile boolean paid;

        Order(String orderId, JSONArray request) {
            this.orderId = orderId;
            this.request = request;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger ids = new AtomicInteger(10000);
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Every decoded request: [common parameters, request array, ...]. */
    public final List<JSONArray> requests = new CopyOnWriteArrayList<>();
    /** Notices to hand out, one per notice request: [msg, title, type]. */
    public final Queue<String[]> notices = new ConcurrentLinkedQueue<>();
    /** Notices handed out after login with the badge count: [id, title, body, type, url]. */
    public final List<String[]> loginNotices = new CopyOnWriteArrayList<>();
    public volatile int badge;
    /** Messages for the app's socket, sent once it is connected. */
    private final Queue<String> pushes = new ConcurrentLinkedQueue<>();
    private WebSocket socket;
    /** The dynamic config: [account section, settings section]. Settings slots NetworkCache reads:
     *  2 float menu ("2" hides it), 3 "1" menu icons from assets, 4 socket ("2" off),
     *  5 phone prompt when the account has none ("1" after login, "3" always). */
    public volatile JSONArray config = new JSONArray().put(new JSONArray()).put(new JSONArray());
    /** The update answer: force_update, download_url, update_content, version. */
    public volatile String[] update = {"0", "", "", ""};
    /** Files served at /files/<name>; the Range header of every file request, in order. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** While true file bodies are sent at 1 KB per 100 ms. */
    public volatile boolean slow;
    /** While false every request fails with 503, as a server that is down. */
    public volatile boolean up = true;
    /** The account centre's messages: [id, title, body, read "0"/"1"]; reading one sets badge. */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    /** Files uploaded with "at" (feedback), their contents. */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public String start() throws IOException {
        server.setDispatcher(this);
        server.start();
        String url = baseUrl();
        System.setProperty("gamesdk.server", url);
        return url;
    }

    public void stop() throws IOException {
        System.clearProperty("gamesdk.server");
        server.shutdown();
    }

    public String baseUrl() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void markPaid(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** Sends a message over the app's socket now, or when it connects. */
    public synchronized void push(String message) {
        pushes.add(message);
        opened(socket);
    }

    private synchronized void opened(WebSocket webSocket) {
        socket = webSocket;
        while (socket != null && !pushes.isEmpty()) {
            socket.send(pushes.poll());
        }
    }

    /** The request arrays (the array after the common parameters) sent with this code. */
    public List<JSONArray> received(String code) {
        List<JSONArray> list = new ArrayList<>();
        for (JSONArray request : requests) {
            JSONArray params = request.optJSONArray(1);
            if (params != null && code.equals(params.optString(0))) {
                list.add(params);
            }
        }
        return list;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!up) {
            return new MockResponse().setResponseCode(503);
        }
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            if (path.startsWith("/Xieshang/")) {
                return handshake(path, request.getBody().readUtf8());
            }
            if (path.equals("/game")) {
                return html(GAME_PAGE);
            }
            if (path.startsWith("/files/")) {
                return file(files.get(path.substring(7)), request.getHeader("Range"));
            }
            if (path.equals("/socket")) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        opened(webSocket);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(1000, null);
                    }
                });
            }
            if (!path.startsWith("/x")) {
                return new MockResponse().setResponseCode(404);
            }
            if (path.equals("/xat")) {
                return upload(request.getBody().readUtf8());
            }
            String data = "GET".equals(request.getMethod())
                    ? url.queryParameter("data") : request.getBody().readUtf8();
            JSONArray all = decode(data);
            requests.add(all);
            return handle(path.substring(2), all.getJSONArray(1), all);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    /** Base64 of [device id, sign, AES text] (encrypted) or of [common, params...] (raw). */
    static JSONArray decode(String data) throws JSONException {
        JSONArray outer = new JSONArray(new String(Base64.getDecoder().decode(data.trim()),
                StandardCharsets.UTF_8));
        if (outer.opt(0) instanceof JSONArray) {
            return outer;
        }
        return new JSONArray(Crypto.decrypt(outer.getString(2)));
    }

    private MockResponse handshake(String path, String body) throws JSONException {
        JSONArray outer = new JSONArray(new String(Base64.getDecoder().decode(body.trim()),
                StandardCharsets.UTF_8));
        String key = outer.getString(0);
        String iv = outer.getString(1);
        JSONArray plain = new JSONArray(Crypto.decrypt(key, iv, outer.getString(2)));
        JSONArray reply = path.endsWith("baseInfo")
                ? new JSONArray().put("s" + ids.incrementAndGet()).put(Crypto.randomString(16)).put("")
                : new JSONArray().put("0").put("c" + plain.optString(0));
        return new MockResponse().setBody(Crypto.encrypt(key, iv, reply.toString()));
    }

    private MockResponse handle(String code, JSONArray p, JSONArray all) throws Exception {
        switch (code) {
            case "ac":
                JSONArray config = new JSONArray().put("0");
                for (int i = 0; i < this.config.length(); i++) {
                    config.put(this.config.get(i));
                }
                return reply(config);
            case "ad":
                return reply(ok(update));
            case "ae":
                return loginAccount(p);
            case "af":
                return loginThirdParty(p);
            case "ea":
                return payPage(p);
            case "ai":
                Account user = accounts.get(p.optString(1));
                if (user == null) {
                    return error("-1", "账号不存在");
                }
                // [account, server id, -, phone, VIP]
                return reply(new JSONArray().put("0").put(new JSONArray().put(user.name).put("s1").put("")
                        .put(user.phone).put("0")));
            case "ak":
                JSONArray list = new JSONArray();
                for (String[] n : loginNotices) {
                    list.put(new JSONArray(Arrays.asList(n)));
                }
                return reply(new JSONArray().put("0").put("").put(badge).put("0").put(list));
            case "ay":
                Account reset = accounts.get(p.optString(1));
                if (reset == null || !reset.phone.equals(p.optString(2))) {
                    return error("-1", "账号与手机号不符");
                }
                reset.password = p.optString(3);
                return reply(ok());
            case "cc":
                Order order = orders.get(p.optString(1));
                if (order == null) {
                    return error("-1", "订单不存在");
                }
                return reply(ok(order.orderId).put(new JSONArray().put(order.paid ? "1" : "0")
                        .put(order.request.optInt(7))));
            case "bf":
            case "be":
                String[] notice = notices.poll();
                return reply(ok(notice == null ? new String[]{"", "", "0"} : notice));
            case "da":
                // real name [da, user id, name, id number] -> ["0", age]
                String id = p.optString(3);
                if (!id.matches("\\d{17}[\\dXx]")) {
                    return error("-1", "身份证号有误");
                }
                return reply(ok(String.valueOf(java.time.Year.now().getValue() - Integer.parseInt(id.substring(6, 10)))));
            case "db":
                JSONArray inbox = new JSONArray();
                for (String[] m : messages) {
                    inbox.put(new JSONArray(Arrays.asList(m)));
                }
                return reply(new JSONArray().put("0").put(inbox));
            case "dc":
                // message read [dc, user id, message id]
                int unread = 0;
                for (String[] m : messages) {
                    m[3] = m[0].equals(p.optString(2)) ? "1" : m[3];
                    unread += "0".equals(m[3]) ? 1 : 0;
                }
                badge = unread;
                return reply(ok());
            case "aj":
            case "am":
            case "an":
            case "eb":
            case "dd":
            case "de":
            case "df":
                return html(page(code, p));
            default:
                // Reports (install, role data, ad reports, analytics uploads "ta" and launch
                // reports "td"...): kept in requests, answered "0".
                return reply(new JSONArray().put("0"));
        }
    }

    private MockResponse file(byte[] data, String range) {
        if (data == null) {
            return new MockResponse().setResponseCode(404);
        }
        long start = 0;
        long end = data.length - 1;
        int code = 200;
        if (range != null) {
            ranges.add(range);
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Long.parseLong(bounds[0]);
            end = Math.min(end, Long.parseLong(bounds[1]));
            if (start > end) {
                return new MockResponse().setResponseCode(416);
            }
            code = 206;
        }
        MockResponse response = new MockResponse().setResponseCode(code)
                .setBody(new Buffer().write(data, (int) start, (int) (end - start + 1)));
        if (range != null) {
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        return slow ? response.throttleBody(1024, 100, TimeUnit.MILLISECONDS) : response;
    }

    private MockResponse loginAccount(JSONArray p) {
        String name = p.optString(1);
        String password = p.optString(2);
        Account account = accounts.get(name);
        if ("0".equals(p.optString(3))) {
            if (account != null) {
                return error("-1", "用户名已存在");
            }
            account = new Account(String.valueOf(ids.incrementAndGet()), name, password);
            accounts.put(name, account);
            return reply(loginReply(account, true));
        }
        if (account == null) {
            return error("-1", "账号不存在");
        }
        if (!account.password.equals(password)) {
            return error("-1", "密码错误");
        }
        return reply(loginReply(account, false));
    }

    private MockResponse loginThirdParty(JSONArray p) {
        String name = p.optString(2) + ":" + p.optString(1);
        Account account = accounts.get(name);
        boolean register = account == null;
        if (register) {
            account = new Account(String.valueOf(ids.incrementAndGet()), name, "");
            accounts.put(name, account);
        }
        return reply(loginReply(account, register));
    }

    /** ["0", user_id, verifysign, verifytime, is_register, idcard_age, idcard_status,
     *  idcard_force_verify, source, game_url, unionid, phone_status] */
    private JSONArray loginReply(Account account, boolean register) {
        String time = AppUtils.timestamp();
        return new JSONArray().put("0").put(account.userId)
                .put(AppUtils.getStringMd5(account.userId + time)).put(time).put(register)
                .put("18").put(account.idcardStatus).put("0").put("KD")
                .put(baseUrl() + "/game?user_id=" + account.userId).put("")
                .put(account.phoneStatus);
    }

    /** The pay page of a new order: [ea, trade_id, user_id, role_id, role_level, game_server,
     *  body, total_fee, notify_url, nonce_str, attach, sign]. */
    private MockResponse payPage(JSONArray p) {
        String orderId = "O" + ids.incrementAndGet();
        orders.put(orderId, new Order(orderId, p));
        return html("<html><body><h3>订单 " + orderId + "</h3><p>" + p.optString(6) + "</p><p>金额 "
                + p.optString(7) + " 分</p><p>未支付</p><script>GZPay.saveOrder('" + orderId + "')</script>"
                + "<button onclick=\"GZPay.alipay('" + orderId + "')\">支付宝</button>"
                + "<button onclick=\"GZPay.wxpay('{}')\">微信</button>"
                + "<a href='alipays://platformapi/startapp?order=" + orderId + "'>支付宝客户端</a>"
                + "<a href='https://help.pay.example/" + orderId + "'>支付帮助</a></body></html>");
    }

    /** Web pages: customer service, VIP, red packet, gifts, more games, phone binding, sharing. */
    private String page(String code, JSONArray p) {
        String title = new String[]{"客服中心", "会员特权", "红包", "礼包", "更多游戏", "绑定手机", "分享游戏"}
                [Arrays.asList("aj", "am", "an", "eb", "dd", "de", "df").indexOf(code)];
        String share = "<button onclick='GZShare.share(2, JSON.stringify([\"\",\"\",\"\",\"好玩的游戏\",\""
                + baseUrl() + "/download\"]))'>复制链接</button><button onclick='GZShare.close()'>关闭</button>";
        String bind = "<input id='phone'/><button onclick='GZBind.bindSuccess(phone.value)'>绑定</button>";
        return "<html><body><h3>" + title + "</h3><p>" + p + "</p>"
                + (code.equals("de") ? bind : code.equals("an") || code.equals("df") ? share : "") + "</body></html>";
    }

    /** A multipart upload [data = the request, file]: kept, answered with the file's address. */
    private MockResponse upload(String body) throws JSONException {
        Matcher m = Pattern.compile("name=\"(\\w+)\"[^\\r]*\\r\\n(?:[^\\r]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            if (m.group(1).equals("data")) {
                requests.add(decode(m.group(2)));
            } else {
                uploads.add(m.group(2));
            }
        }
        return reply(ok(baseUrl() + "/upload/" + uploads.size()));
    }

    static JSONArray ok(String... values) {
        JSONArray array = new JSONArray().put("0");
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    static MockResponse reply(JSONArray array) {
        return new MockResponse().setBody(Crypto.encrypt(array.toString()));
    }

    static MockResponse error(String code, String message) {
        return reply(new JSONArray().put(code).put(message));
    }

    static MockResponse html(String page) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
    }

    private static final String GAME_PAGE = "<html><body><h3>Game</h3>"
            + "<button onclick='JSModel.pay(JSON.stringify({trade_id:\"t1\",total_fee:\"600\",body:\"60 gems\"}))'>pay</button>"
            + "<button onclick='JSModel.toast(\"hello\")'>toast</button>"
            + "</body></html>";
}
