// Stand-in for the OA document service of the app's backend (the real one can't be had): each CH_SSO user's
// documents, kept in memory and answered as the XML the app parses.
package stubserver;

/*
 * The OA password is the user's sign-in password: a documentList call with another `oapass` answers 400
 * {"code":"-1"}. Documents of 20150001: /oa/doc/1 关于2024年度预算编制的通知 (unread, one attachment 预算表.xls, full
 * text /files/oa/1/正文.doc, two history entries), /oa/doc/2 办公区域调整的通知 (read). A documentDetail call marks the
 * document read. oa_fileDownload and oa_detailFiledownload answer the named file's bytes.
 */

import static stubserver.BackendServer.Fail;
import static stubserver.BackendServer.err;
import static stubserver.BackendServer.query;
import static stubserver.BackendServer.users;
import static stubserver.BackendServer.want;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DocumentApi implements BackendServer.Area {
    final List<Doc> docs = new ArrayList<>();

    static final class Doc {
        String owner, url, title, time, sender, summary, text, attachment;
        boolean read;
        List<String[]> history = new ArrayList<>();
    }

    @Override
    public void seed() {
        docs.clear();
        Doc d = doc("20150001", "/oa/doc/1", "关于2024年度预算编制的通知", "2024-01-08 09:30", "财务部 王小明", false);
        d.summary = "请各部门于1月20日前提交年度预算。";
        d.text = "/files/oa/1/正文.doc";
        d.attachment = "预算表.xls";
        d.history.add(new String[] {"王小明 拟稿", "2024-01-08 09:00"});
        d.history.add(new String[] {"周八 审核", "2024-01-08 09:20"});
        doc("20150001", "/oa/doc/2", "办公区域调整的通知", "2024-01-05 14:00", "行政部 周八", true).summary = "三楼东区调整为会议区。";
    }

    Doc doc(String owner, String url, String title, String time, String sender, boolean read) {
        Doc d = new Doc();
        d.owner = owner;
        d.url = url;
        d.title = title;
        d.time = time;
        d.sender = sender;
        d.read = read;
        docs.add(d);
        return d;
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        Map<String, String> q = query(ex);
        switch (head) {
            case "documentList":
                want(ex.getRequestMethod(), "GET");
                return list(q.get("ssoAccount"), q.get("oapass"));
            case "documentDetail":
                want(ex.getRequestMethod(), "GET");
                return detail(find(q.get("ssoAccount"), q.get("detailUrl")));
            case "oa_fileDownload":
                // the OA server's file download, shared with the approval centre's OA documents (ApprovalApi)
                want(ex.getRequestMethod(), "GET");
                for (Doc d : docs) {
                    if (d.owner.equals(q.get("ssoAccount")) && d.url.equals(q.get("detailUrl"))
                            && d.attachment != null && d.attachment.equals(q.get("fileUrl"))) {
                        return file(d.title + " 附件 " + d.attachment);
                    }
                }
                return null;
            case "oa_detailFiledownload":
                want(ex.getRequestMethod(), "GET");
                for (Doc x : docs) {
                    if (x.owner.equals(q.get("ssoAccount")) && x.text != null && x.text.equals(q.get("oaUrl"))) {
                        return file(x.title + " 正文");
                    }
                }
                return null;
            default:
                return null;
        }
    }

    Object list(String account, String password) {
        BackendServer.User user = null;
        for (BackendServer.User u : users) {
            if (u.identity.equals("CH_SSO") && u.account.equals(account)) {
                user = u;
            }
        }
        if (user == null || !user.password.equals(password)) {
            throw new Fail(400, err("-1", "OA密码错误"));
        }
        StringBuilder xml = new StringBuilder();
        int n = 0;
        for (Doc d : docs) {
            if (d.owner.equals(account)) {
                n++;
                xml.append("<item><name>").append(d.title).append("</name><time>").append(d.time)
                        .append("</time><ljurl>").append(d.url).append("</ljurl><readflag>")
                        .append(d.read ? "已读" : "未读").append("</readflag><fqperson>").append(d.sender)
                        .append("</fqperson></item>");
            }
        }
        return xml("<root><list size=\"" + n + "\">" + xml + "</list></root>");
    }

    Object detail(Doc d) {
        d.read = true;
        StringBuilder xml = new StringBuilder("<root><baseinfo><title>").append(d.title).append("</title><summary>")
                .append(d.summary).append("</summary></baseinfo><content><content>")
                .append(d.text == null ? "" : d.text).append("</content></content>");
        xml.append("<attachments size=\"").append(d.attachment == null ? 0 : 1).append("\">");
        if (d.attachment != null) {
            xml.append("<attachment><name>").append(d.attachment).append("</name><url>").append(d.attachment)
                    .append("</url></attachment>");
        }
        xml.append("</attachments><historylist>");
        for (String[] h : d.history) {
            xml.append("<history><content>").append(h[0]).append("</content><time>").append(h[1]).append("</time></history>");
        }
        return xml(xml.append("</historylist></root>").toString());
    }

    Doc find(String account, String url) {
        for (Doc d : docs) {
            if (d.owner.equals(account) && d.url.equals(url)) {
                return d;
            }
        }
        throw new Fail(404, err("4040009", "公文不存在"));
    }

    static BackendServer.Reply xml(String body) {
        return new BackendServer.Reply(200, "text/xml;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static BackendServer.Reply file(String content) {
        return new BackendServer.Reply(200, "application/octet-stream", content.getBytes(StandardCharsets.UTF_8));
    }
}
