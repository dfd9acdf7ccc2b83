// Stand-in for the pay server behind the app's cashier (part of the backend stand-in): the pay modes each app may use, and the sign URL that turns a bill into a charge for the chosen mode. It signs orders; no payment is ever made, so every charge stays unpaid.
package stubserver;

import static stubserver.BackendServer.Fail;
import static stubserver.BackendServer.body;
import static stubserver.BackendServer.err;
import static stubserver.BackendServer.isEmpty;
import static stubserver.BackendServer.query;
import static stubserver.BackendServer.random;
import static stubserver.BackendServer.want;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * GET  /payModes?appkey=K&livemode=true|false   [{type}]: the modes kept for app K (settings payModes and
 *      payModesTest); an app without a pay account: 404 info.
 * POST /paySign (the bills' signurl)  JSON {amount, display{name,contents}, order_no, payment, extras}
 *      → the charge {id, livemode, amount, order_no, payment, paid:false, credential}, its credential what the
 *      app reads for that payment (alipay, wxpay, icbc, mobao); a bill without order_no or amount, or
 *      another payment: 400 info.
 * Seed: web_news ALIPAY WXPAY ICBC MOBAO 中国银行; light_notes ALIPAY WXPAY; light_notice UNIONPAY (no mode
 * the app knows).
 */
final class PayApi implements BackendServer.Area {
    static final String MERCHANT = "camp-standin";
    static final Map<String, List<String>> modes = new LinkedHashMap<>();
    static final List<JSONObject> charges = new ArrayList<>();

    @Override
    public void seed() {
        modes.clear();
        charges.clear();
        modes.put("web_news", List.of("ALIPAY", "WXPAY", "ICBC", "MOBAO", "中国银行"));
        modes.put("light_notes", List.of("ALIPAY", "WXPAY"));
        modes.put("light_notice", List.of("UNIONPAY"));
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        switch (head) {
            case "payModes":
                want(ex.getRequestMethod(), "GET");
                return modesOf(query(ex).get("appkey"));
            case "paySign":
                want(ex.getRequestMethod(), "POST");
                return sign(body(ex));
            default:
                return null;
        }
    }

    static Object modesOf(String appKey) {
        List<String> types = modes.get(appKey);
        if (types == null) {
            throw new Fail(404, err("4040201", "应用未开通支付"));
        }
        JSONArray a = new JSONArray();
        for (String t : types) {
            a.add(new JSONObject().fluentPut("type", t));
        }
        return a;
    }

    static Object sign(JSONObject bill) {
        String orderNo = bill.getString("order_no");
        int amount = bill.getIntValue("amount");
        if (isEmpty(orderNo) || amount <= 0) {
            throw new Fail(400, err("4000201", "账单缺少订单号或金额"));
        }
        JSONObject display = bill.getJSONObject("display");
        String subject = display == null ? "" : display.getString("name");
        String yuan = String.format("%d.%02d", amount / 100, amount % 100);
        String id = "ch_" + (charges.size() + 1);
        JSONObject credential = new JSONObject(true);
        switch (String.valueOf(bill.getString("payment"))) {
            case "alipay":
                credential.put("alipay", new JSONObject().fluentPut("orderInfo", "partner=\"" + MERCHANT
                        + "\"&out_trade_no=\"" + orderNo + "\"&subject=\"" + subject + "\"&total_fee=\"" + yuan + "\""));
                break;
            case "wxpay":
                String nonce = random(8);
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                credential.fluentPut("appid", "WX_APP_ID_PLACEHOLDER").fluentPut("partnerid", MERCHANT)
                        .fluentPut("prepayid", id).fluentPut("noncestr", nonce).fluentPut("timestamp", time)
                        .fluentPut("sign", digest(MERCHANT + id + nonce + time));
                break;
            case "icbc":
                String tranData = Base64.getEncoder().encodeToString(new JSONObject(true).fluentPut("orderNo", orderNo)
                        .fluentPut("amount", yuan).fluentPut("subject", subject).toJSONString().getBytes(StandardCharsets.UTF_8));
                credential.put("icbc", new JSONObject().fluentPut("orderInfo", new JSONObject(true).fluentPut("tranData", tranData)
                        .fluentPut("merSignMsg", digest(tranData))
                        .fluentPut("merCert", Base64.getEncoder().encodeToString(MERCHANT.getBytes(StandardCharsets.UTF_8)))));
                break;
            case "mobao":
                JSONObject extras = bill.getJSONObject("extras");
                JSONObject pay = new JSONObject(true).fluentPut("apiName", "DIRECT_PAY").fluentPut("apiVersion", "1.0")
                        .fluentPut("platformID", MERCHANT).fluentPut("merchNo", MERCHANT).fluentPut("orderNo", orderNo)
                        .fluentPut("tradeDate", new SimpleDateFormat("yyyyMMdd").format(new Date())).fluentPut("amt", yuan)
                        .fluentPut("merchUrl", "").fluentPut("merchParam", extras == null ? "" : extras.toJSONString())
                        .fluentPut("tradeSummary", subject).fluentPut("signMsg", digest(MERCHANT + orderNo + yuan));
                credential.put("mobao", new JSONObject().fluentPut("orderInfo", new JSONObject().fluentPut("payElements", pay)));
                break;
            default:
                throw new Fail(400, err("4000202", "不支持的支付方式"));
        }
        JSONObject charge = new JSONObject(true).fluentPut("id", id).fluentPut("livemode", false).fluentPut("amount", amount)
                .fluentPut("order_no", orderNo).fluentPut("payment", bill.getString("payment")).fluentPut("paid", false)
                .fluentPut("credential", credential);
        charges.add(charge);
        return charge;
    }

    static String digest(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
