// Stand-in for the servers the web and light apps' pages talk to (part of the backend stand-in): the apps' page, which calls each member of the app's JavaScript bridge and shows what came back, and the page's own endpoints for notes, uploads, files and packages.
package stubserver;

import static stubserver.BackendServer.Fail;
import static stubserver.BackendServer.apps;
import static stubserver.BackendServer.arg;
import static stubserver.BackendServer.attachment;
import static stubserver.BackendServer.err;
import static stubserver.BackendServer.now;
import static stubserver.BackendServer.query;
import static stubserver.BackendServer.readBody;
import static stubserver.BackendServer.want;
import static stubserver.BackendServer.zip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Endpoints (the page names them; none is a key of the app's settings):
 *   GET  /lightNotes                 {"notes":[{id,text,time}]}            (Native.networkRequest GET)
 *   POST /lightNotes                 form text=… or JSON {text} → the note and the count (networkRequest POST)
 *   POST /lightUploads               body "params&fileName=N|<bytes>" (Native.uploadFile) → {fileName,size,owner}
 *   GET  /lightUploads               {"uploads":[{fileName,size,owner}]}
 *   POST /lightFiles                 JSON {Id,EntityId,FileName,PostFile(base64)} (spm/Fca uploadfiles)
 *   GET  /lightFiles?id=KEY          {FileKey,FileName,FileData(base64)} (spm/Fca downloadfiles); 404 info when absent
 *   GET  /lightPackages/APPKEY.zip   a light app's package (Native.downloadApp, then unZipApp)
 * The page also calls the light apps' Crypt bridge, whose upload and card service are in SmmpApi.
 */
final class WebAppApi implements BackendServer.Area {
    static final List<JSONObject> notes = new ArrayList<>();
    static final List<JSONObject> uploads = new ArrayList<>();
    static final Map<String, JSONObject> lightFiles = new LinkedHashMap<>();

    @Override
    public void seed() {
        notes.clear();
        uploads.clear();
        lightFiles.clear();
        notes.add(new JSONObject(true).fluentPut("id", 1).fluentPut("text", "欢迎使用便签").fluentPut("time", "2024-01-02 09:00:00"));
    }

    @Override
    public Object route(String head, String[] seg, HttpExchange ex) {
        String method = ex.getRequestMethod();
        switch (head) {
            case "lightNotes":
                return method.equals("GET") ? new JSONObject().fluentPut("notes", notes) : addNote(ex);
            case "lightUploads":
                return method.equals("GET") ? new JSONObject().fluentPut("uploads", uploads) : upload(readBody(ex));
            case "lightFiles":
                return method.equals("GET") ? fileOf(query(ex).get("id")) : storeFile(JSON.parseObject(new String(readBody(ex), StandardCharsets.UTF_8)));
            case "lightPackages":
                want(method, "GET");
                return lightPackage(arg(seg, 1));
            default:
                return null;
        }
    }

    static Object addNote(HttpExchange ex) {
        want(ex.getRequestMethod(), "POST");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        String text = type.startsWith("application/x-www-form-urlencoded") ? form(body).get("text")
                : JSON.parseObject(body).getString("text");
        if (text == null || text.isEmpty()) {
            throw new Fail(400, err("4000101", "便签内容不能为空"));
        }
        JSONObject note = new JSONObject(true).fluentPut("id", notes.size() + 1).fluentPut("text", text).fluentPut("time", now());
        notes.add(note);
        return new JSONObject(true).fluentPut("note", note).fluentPut("count", notes.size());
    }

    /** The bridge's upload body: the form parameters, "|", then the file's bytes. */
    static Object upload(byte[] body) {
        int bar = 0;
        while (bar < body.length && body[bar] != '|') {
            bar++;
        }
        if (bar == body.length) {
            throw new Fail(400, err("4000102", "上传内容格式错误"));
        }
        Map<String, String> params = form(new String(body, 0, bar, StandardCharsets.UTF_8));
        JSONObject u = new JSONObject(true).fluentPut("fileName", params.get("fileName"))
                .fluentPut("size", body.length - bar - 1).fluentPut("owner", params.getOrDefault("owner", ""));
        uploads.add(u);
        return u;
    }

    static Object storeFile(JSONObject b) {
        String id = b.getString("Id");
        byte[] data = b.getBytes("PostFile");
        if (id == null || data == null || data.length == 0) {
            throw new Fail(400, err("4000103", "缺少文件"));
        }
        lightFiles.put(id, new JSONObject(true).fluentPut("FileKey", id).fluentPut("EntityId", b.getString("EntityId"))
                .fluentPut("FileName", b.getString("FileName")).fluentPut("FileData", data));
        return new JSONObject(true).fluentPut("code", 200).fluentPut("FileKey", id);
    }

    static Object fileOf(String id) {
        JSONObject f = id == null ? null : lightFiles.get(id);
        if (f == null) {
            throw new Fail(404, err("4040101", "文件不存在"));
        }
        return f;
    }

    static Object lightPackage(String file) {
        for (BackendServer.App a : apps) {
            if (a.type.equals("LIGHT") && file.equals(a.appKey + ".zip")) {
                return attachment("application/zip", file, zip(a.appKey + "/index.html", page(a.name)));
            }
        }
        throw new Fail(404, err("4040002", "应用不存在"));
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : body.split("&")) {
            String[] kv = p.split("=", 2);
            if (!kv[0].isEmpty()) {
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    /** The page of a web or light app: each bridge call a button, what comes back shown under them. */
    static byte[] page(String title) {
        String appKey = "";
        for (BackendServer.App a : apps) {
            if (a.name.equals(title)) {
                appKey = a.appKey;
            }
        }
        return PAGE.replace("{{TITLE}}", title).replace("{{APP}}", appKey).replace("{{BASE}}", BackendServer.BASE)
                .getBytes(StandardCharsets.UTF_8);
    }

    static final String PAGE = """
            <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            <title>{{TITLE}}</title><style>button{display:block;width:100%;margin:2px 0}</style></head>
            <body><h1>{{TITLE}}</h1><div id="calls"></div><pre id="out"></pre>
            <script>
            var BASE = '{{BASE}}', APP = '{{APP}}', N = window.Native, picked = '', fileKey = '';
            function show(name, r) {
              var out = document.getElementById('out');
              out.textContent = name + ': ' + (typeof r == 'string' ? r : JSON.stringify(r)) + '\\n' + out.textContent;
            }
            function commonCallback(r) {
              if (r.result && r.result.photoName) picked = r.result.photoName;
              show(r.isSuccess === true || r.isSuccess === 'true' ? r.successKey : r.failKey, r);
            }
            function boradcastCallback(r) { show('broadcast', r); }
            function payCallback(code) { show('payCallback', code); }
            function uploadFilesCallBack(r) { fileKey = JSON.parse(r).FileKey || fileKey; show('uploadFilesCallBack', r); }
            function downloadFilesCallBack(r) { show('downloadFilesCallBack', r); }
            function getFileSizeCallBack(r) { show('getFileSizeCallBack', r); }
            function onBackpressed() { show('onBackpressed', 'back'); }
            function uploadFileCallback(r) { show('uploadFileCallback', r); }
            function getCardCountBack(r) { show('getCardCountBack', r); }
            var calls = {
              '提示与窗口': function () {
                N.showMsg('你好，' + document.title, 'middle', 2000); N.log('page', 'shown');
                return [N.openWindow('com.syvovio.camp.touchc.personal.AboutActivity', 0, APP),
                        N.startService('com.syvovio.camp.product.mail.MailService', APP)];
              },
              '关闭': function () { return N.closeWindow(); },
              '文件': function () {
                return [N.writeFile('note.txt', '买牛奶', 'fileSaved', 'fileFailed'), N.readFile('note.txt'),
                        N.deleteFile('note.txt'), N.getSDPath(), N.getStorePath(), N.getAppPath(), N.getDownloadPath()];
              },
              '键值': function () {
                return [N.putSharedValue(APP, 'color', 'yellow'), N.getSharedValue(APP, 'color'), N.containsSharedValue(APP, 'color'),
                        N.removeSharedValue(APP, 'color'), N.clearSharedCache(APP)];
              },
              '数据库': function () {
                var r = N.openDataBase('notes.db');
                N.execSql('notes.db', 'create table if not exists note (id integer primary key, text text)', 'created', 'sqlFailed');
                N.execSql('notes.db', "insert into note (text) values ('开会')", 'inserted', 'sqlFailed');
                N.execSql('notes.db', 'select id, text from note', 'selected', 'sqlFailed');
                return r;
              },
              '关闭数据库': function () { return N.closeDataBase('notes.db'); },
              '设备与截图': function () { N.getDeviceInfo('device', 'deviceFailed'); N.screenShot('shot', 'shotFailed'); },
              '联系人': function () { N.getConnecter('张三', 'contact', 'contactFailed'); N.getConnecterList('contacts', 'contactsFailed'); },
              '电话短信': function () {
                N.makePhoneCall('10086'); N.sendShortMsg('10086;10010', '明天开会', 'smsSent', 'smsFailed');
                N.vibrator(300); N.notify('便签提醒', document.title, '明天开会');
              },
              '分享': function () {
                return [N.share('text/plain', '', '明天开会'),
                        N.share(document.title, '明天开会', '', BASE + '/web/' + APP, 'shared', 'shareFailed')];
              },
              '网络': function () {
                N.isNetWorkAvailable('online', 'offline');
                N.networkRequest(20000, 'POST', 'text=买牛奶', 'utf-8', '{}', 'application/x-www-form-urlencoded',
                                 BASE + '/lightNotes', 'noteSaved', 'noteFailed');
                N.networkRequest(20000, 'GET', '', 'utf-8', '{}', 'application/json', BASE + '/lightNotes', 'notes', 'notesFailed');
                return N.getNetWorkType();
              },
              '上传': function () {
                N.uploadFile(BASE + '/lightUploads', picked.replace('file://', ''), 'owner=' + APP, 'uploaded', 'uploadFailed');
              },
              '下载解压': function () {
                return N.downloadApp(BASE + '/lightPackages/' + APP + '.zip', APP + '.zip', 'downloaded', 'downloadFailed');
              },
              '解压': function () { N.unZipApp(APP + '.zip', N.getAppPath() + '/' + APP, 'unzipped', 'unzipFailed'); },
              '播放': function () { N.mediaPlaye(picked, 'image', 'played', 'playFailed'); },
              '选图': function () { N.choosePicture(false, false, 'picked', 'pickFailed'); },
              '多图': function () { N.fileChooser(1, 3, 'pictures', 'picturesFailed'); },
              '选文件': function () { N.fileChooser(2, 1, 'file', 'fileFailed'); },
              '压缩': function () { N.compressPicture(picked.replace('file://', ''), 80, 80, 'compressed', 'compressFailed'); },
              '扫码': function () { N.scanCode('scanned', 'scanFailed'); },
              '生成码': function () { return [N.createCode(APP, 2, APP, 200, 200), N.createCode('20150001', 1, APP, 300, 80)]; },
              '语音': function () { N.speechRecognizer('heard', 'hearFailed'); },
              '朗读': function () { N.speechSynthesizer('明天开会', 'spoken', 'speakFailed'); },
              '加密': function () {
                var e = N.encrypt(1, '明天开会', APP);
                return [e, N.decrypt(1, e, APP), N.encrypt(4, '明天开会', ''), window.Crypt && Crypt.decrypt(Crypt.encrypt('明天开会'))];
              },
              '广播': function () { N.registerBroadcast(APP + '.NOTE'); return N.broadcast(APP + '.NOTE', '明天开会'); },
              '取消广播': function () { N.unregisterBroadcast(APP + '.NOTE'); },
              '用户': function () {
                return [N.getUserInfo(APP), N.setCustomInfo(APP, '{"title":"' + document.title + '","color":"yellow"}'),
                        N.moneyDecrypt('MMRRZZ.00', '11')];
              },
              '支付': function () {
                PayUtil.toCHPay(APP, JSON.stringify({amount: 100, order_no: 'N' + Date.now(), signurl: BASE + '/paySign',
                                display: {name: document.title, contents: [{name: '会员', count: 1}]}}));
              },
              '附件': function () {
                var f = window.spm || window.Fca;
                if (!f) return 'no spm';
                f.registerBack(); f.uploadfiles(picked, BASE + '/lightFiles', APP);
                f.getFileSize(picked);
              },
              '取附件': function () { (window.spm || window.Fca).downloadfiles(fileKey, 'note.jpg', BASE + '/lightFiles'); },
              '表单上传': function () {
                if (!window.Crypt) return 'no Crypt';
                var u = JSON.parse(N.getUserInfo(APP)).userInfo;
                Crypt.doPostUpload(BASE + '/smmpUploads', u.userId, u.token, JSON.stringify({title: document.title}), picked);
              },
              '卡数': function () { if (window.Crypt) Crypt.getCardCount('张三', '110101199001011234'); },
              '后退': function () { if (window.Crypt) { Crypt.log('page', 'back'); Crypt.toast('返回上一页'); Crypt.goBack(); } }
            };
            Object.keys(calls).forEach(function (name) {
              var b = document.createElement('button');
              b.textContent = name;
              b.onclick = function () { var r = calls[name](); if (r !== undefined) show(name, r); };
              document.getElementById('calls').appendChild(b);
            });
            </script></body></html>
            """;
}
