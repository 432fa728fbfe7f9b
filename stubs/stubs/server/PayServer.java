/*
 * Stand-in for the TPF pay service (TPFUrl.Host.TPF_PAY, tpfSdk_Env.cfg key "payHost"): the GET
 * paths pre_buy_request, query_order, query_order_list and confirm_order as TPFSinglePay calls
 * them. Each request must carry the sign TPFSinglePay makes with the pay key (tpf_pt_key). A
 * pre-buy request makes an order, kept here; every order stays unpaid (status 0) until a test's
 * own call marks it paid, and a paid order can be confirmed (delivered) once. Answers are JSON:
 * {"retcode":0,...} on success, another retcode and an HTTP error status otherwise.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer extends StubHttpServer {

    /** One order, as the pay service keeps it. */
    private static class Order {
        String orderId;
        String appId;
        String account;
        String itemId;
        String itemName;
        String itemCount;
        String itemPrice;
        String totalPrice;
        String cpParam;
        long created;
        /** 0 unpaid, 1 paid. */
        int status;
        /** 1 while a paid order waits for delivery, 0 once confirmed. */
        int canSend;
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong nextOrder = new AtomicLong(100001);

    private volatile String ptKey;

    public PayServer() {
    }

    /** The pay key (tpf_pt_key) that requests must be signed with. */
    public void setPtKey(String ptKey) {
        this.ptKey = ptKey;
    }

    /** Marks an order paid, waiting for delivery; false if there is no such order. */
    public boolean markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        synchronized (order) {
            order.status = 1;
            order.canSend = 1;
        }
        return true;
    }

    @Override
    protected void routes() {
        handle("/pre_buy_request", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
                if (!signed(q, "account=" + q.get("account") + "&app_id=" + q.get("app_id")
                        + "&item_id=" + q.get("item_id") + "&pay_id=" + q.get("pay_id") + "&pf_id=" + q.get("pf_id")
                        + "&pk_id=" + q.get("pk_id") + "&total_price=" + q.get("total_price") + "&")) {
                    return fail(403, 1, "sign error");
                }
                Order order = new Order();
                order.orderId = String.valueOf(nextOrder.getAndIncrement());
                order.appId = q.get("app_id");
                order.account = q.get("account");
                order.itemId = q.get("item_id");
                order.itemName = q.get("item_name");
                order.itemCount = q.get("item_count");
                order.itemPrice = q.get("item_price");
                order.totalPrice = q.get("total_price");
                order.cpParam = q.get("cp_param");
                order.created = System.currentTimeMillis();
                orders.put(order.orderId, order);
                // The channel pay's parameters for the new order, under the names the SDK's pay reads.
                JsonObject extra = new JsonObject();
                extra.addProperty("ProductId", order.itemId);
                extra.addProperty("Amount", order.totalPrice);
                extra.addProperty("BuyNum", order.itemCount);
                extra.addProperty("CpExtra", order.cpParam);
                JsonObject answer = ok("success");
                answer.addProperty("order_id", order.orderId);
                answer.addProperty("extra", extra.toString());
                return Reply.json(answer.toString());
            }
        });
        handle("/query_order", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
                if (!signed(q, "order_id=" + q.get("order_id") + "&")) {
                    return fail(403, 1, "sign error");
                }
                Order order = orders.get(String.valueOf(q.get("order_id")));
                if (order == null) {
                    return fail(404, 2, "no such order");
                }
                JsonObject answer = ok("success");
                answer.add("order", toJson(order));
                return Reply.json(answer.toString());
            }
        });
        handle("/query_order_list", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
                if (!signed(q, "app_id=" + q.get("app_id") + "&account=" + q.get("account")
                        + "&pre_hours=" + q.get("pre_hours") + "&query_status=" + q.get("query_status") + "&")) {
                    return fail(403, 1, "sign error");
                }
                long since;
                int status;
                try {
                    since = System.currentTimeMillis() - Long.parseLong(q.get("pre_hours")) * 3600000L;
                    status = Integer.parseInt(q.get("query_status"));
                } catch (NumberFormatException e) {
                    return fail(400, 3, "bad pre_hours or query_status");
                }
                // The account's orders of this app made in the last pre_hours hours, with the status asked for.
                JsonArray list = new JsonArray();
                for (Order order : orders.values()) {
                    synchronized (order) {
                        if (Objects.equals(order.account, q.get("account")) && Objects.equals(order.appId, q.get("app_id"))
                                && order.created >= since && order.status == status) {
                            list.add(toJson(order));
                        }
                    }
                }
                JsonObject answer = ok("success");
                answer.add("order", list);
                return Reply.json(answer.toString());
            }
        });
        handle("/confirm_order", new Route() {
            @Override
            public Reply answer(HttpExchange exchange, byte[] body) {
                Map<String, String> q = form(exchange.getRequestURI().getRawQuery());
                if (!signed(q, "order_id=" + q.get("order_id") + "&")) {
                    return fail(403, 1, "sign error");
                }
                Order order = orders.get(String.valueOf(q.get("order_id")));
                if (order == null) {
                    return fail(404, 2, "no such order");
                }
                synchronized (order) {
                    if (order.status != 1 || order.canSend != 1) {
                        return fail(409, 4, order.status != 1 ? "order not paid" : "order already confirmed");
                    }
                    order.canSend = 0;
                }
                return Reply.json(ok("success").toString());
            }
        });
    }

    /** The request's sign must be md5(source + md5(key) in lower case), upper-case hex, as TPFSinglePay signs. */
    private boolean signed(Map<String, String> query, String source) {
        String key = ptKey;
        return key != null && md5(source + md5(key).toLowerCase()).equals(query.get("sign"));
    }

    private static JsonObject toJson(Order order) {
        JsonObject o = new JsonObject();
        synchronized (order) {
            o.addProperty("order_id", order.orderId);
            o.addProperty("item_id", order.itemId);
            o.addProperty("item_name", order.itemName);
            o.addProperty("item_count", order.itemCount);
            o.addProperty("item_price", order.itemPrice);
            o.addProperty("total_price", order.totalPrice);
            o.addProperty("status", order.status);
            o.addProperty("can_send", order.canSend);
        }
        return o;
    }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("retcode", 0);
        o.addProperty("msg", msg);
        return o;
    }

    private static Reply fail(int status, int retcode, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("retcode", retcode);
        o.addProperty("msg", msg);
        return new Reply(status, o.toString().getBytes(StandardCharsets.UTF_8));
    }
}
