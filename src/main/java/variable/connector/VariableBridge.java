/*
 * Sets named variables on the far side of a socket connector and answers that side's requests to
 * resolve unknown variables. setVariable sends a JSON request tagged with a fresh request id. It
 * then blocks in awaitReply on this object's monitor until onMessage, handling extend 100, queues
 * a PendingReply with that id and calls notifyAll, or until about 2 seconds pass.
 * setVariableResolver stores a resolver and announces it. After that, onMessage with extend 143
 * hands each owner's requested variables to the resolver on a new thread and sends the values
 * back.
 */
package variable.connector;

import app.connector.CommonHeader;
import app.connector.SocketDConnector;
import app.talbevo.ConnectorLog;
import app.talbevo.Json;
import app.device2.Logger2;
import app.memory.model.ItemVisibility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 変数コネクタクラス
 *
 */
public class VariableBridge {
    private SocketDConnector connector = null;
    private VariableResolver resolver = null;
    private String tag = "VariableConnector";

    /**
     * Replies received but not yet taken, matched to waiters by request id; every read and write
     * happens while holding this object's monitor.
     */
    private List pendingReplies = new ArrayList();

    /**
     * Static, so all instances draw ids from one shared sequence.
     */
    private static int requestCounter = 0;

    /**
     * コンストラクタ
     *
     * @param connector SocketDコネクタ
     */
    public VariableBridge(SocketDConnector connector) {
        this.connector = connector;
    }

    /**
     * Builds {"unknowns":[{"vars":[{name, params, value}], "owner":...}]}, the shape
     * parseVariablesMessage reads. Each value comes from getValueString, so it reflects whatever
     * the resolver set on the entry. Owner order follows HashMap iteration and is unspecified.
     */
    private Json buildVariablesMessage(Map map, Json json) {
        Json message = new Json();
        List list = new ArrayList();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String owner = (String) it.next();
            Json unknown = new Json();
            List vars = new ArrayList();
            Iterator ei = ((List) map.get(owner)).iterator();
            while (ei.hasNext()) {
                VariableEntry entry = (VariableEntry) ei.next();
                Json var = new Json();
                var.putString("name", entry.getName());
                var.putStringList("params", entry.getParams());
                var.putString("value", entry.getValueString());
                vars.add(var);
            }
            unknown.putObjectList("vars", vars);
            unknown.putString("owner", owner);
            list.add(unknown);
        }
        message.putObjectList("unknowns", list);
        return message;
    }

    private Map parseVariablesMessage(Json json) {
        Map result = new HashMap();
        Iterator it = json.getObjectList("unknowns").iterator();
        while (it.hasNext()) {
            Json entry = (Json) it.next();
            String owner = entry.getString("owner");
            List vars = new ArrayList();
            Iterator vi = entry.getObjectList("vars").iterator();
            while (vi.hasNext()) {
                Json var = (Json) vi.next();
                String name = var.getString("name");
                List params = var.getStringList("params");
                // Entries start as UNKNOWN, so getValueString returns an empty string for them in
                // the reply unless the resolver sets a type and a value. A missing params list
                // leaves the entry's default empty list.
                VariableEntry ve = new VariableEntry(name, VariableEntry.ValueType.UNKNOWN);
                if (params != null) {
                    ve.setParams(params);
                }
                vars.add(ve);
            }
            result.put(owner, vars);
        }
        return result;
    }

    private static synchronized int nextRequestId() {
        // Ids run from 0 to 10000 and then wrap: a call that finds 10000 returns it and leaves
        // 10001, and the next call resets the counter and returns 0.
        if (requestCounter > 10000) {
            requestCounter = 0;
        }
        return requestCounter++;
    }

    /**
     * Removes and returns the first queued reply with this id, or returns null; it returns right
     * after remove, so the iterator is never used after the list changes.
     */
    private PendingReply takeReply(int requestId) {
        Iterator it = pendingReplies.iterator();
        while (it.hasNext()) {
            PendingReply reply = (PendingReply) it.next();
            if (reply.getRequestId() == requestId) {
                pendingReplies.remove(reply);
                return reply;
            }
        }
        return null;
    }

    /**
     * このクラスへの通信が有った場合に呼び出されるメソッド
     *
     * @param header 受信データヘッダ
     * @param data   受信データ
     * @return 処理結果
     */
    public int onMessage(CommonHeader header, final byte[] data) {
        // Any other extend value is ignored and returns 0.
        switch (header.extend) {
            case 143:
                if (resolver == null) {
                    return -1;
                }
                final String json = new String(data);
                // The resolver runs on a new thread so the receiving caller is not held up; the
                // reply is sent with the id taken from return_id and echoes the request's id.
                new Thread() {
                    @Override
                    public void run() {
                        Json jsonObj = new Json(json);
                        Map unknowns = parseVariablesMessage(jsonObj);
                        Iterator ki = unknowns.keySet().iterator();
                        while (ki.hasNext()) {
                            String owner = (String) ki.next();
                            resolver.resolve((List) unknowns.get(owner), owner);
                        }
                        Json output = buildVariablesMessage(unknowns, jsonObj);
                        int resultId = jsonObj.getInt("return_id");
                        output.putInt("id", jsonObj.getInt("id"));
                        connector.sendText(
                                "HVMLANNOUNCER",
                                SocketDConnector.TYPE_CONNECT,
                                resultId,
                                output.toJsonString());
                    }
                }.start();
                break;
            case 100:
                Json jsonObj = new Json(new String(data));
                int requestId = jsonObj.getInt("request_id");
                int result = jsonObj.getInt("result");
                // Queuing and notifyAll under the monitor wake every waiter in awaitReply; each
                // waiter checks for its own id and waits again if it is not there.
                synchronized (this) {
                    pendingReplies.add(new PendingReply(requestId, result));
                    notifyAll();
                }
                break;
        }
        return 0;
    }

    /**
     * このアプリ内のアプリで使用可能なint系の変数を設定する。
     *
     * @param key   変数文字列
     * @param value 変数値(int系)
     * @return 実行結果(setVariableと同じ)
     */
    public synchronized int setIntVariable(String key, int value) {
        // Sends the decimal text; for example, 42 becomes "42".
        return setStringVariable(key, String.valueOf(value));
    }

    /**
     * このアプリ内のアプリで使用可能なString系の変数を設定する。
     *
     * @param key   変数文字列
     * @param value 変数値(Strung系)
     * @return 実行結果(setVariableと同じ)
     */
    public synchronized int setStringVariable(String key, String value) {
        // Uses an empty resource identifier, which setVariable accepts, and a default
        // ItemVisibility.
        return setVariable(key, value, "", new ItemVisibility());
    }

    /**
     * Permissionを指定し、このアプリ内のアプリで使用可能なString系の変数を設定する。
     *
     * @param key                 変数文字列
     * @param value               変数値(Strung系)
     * @param resourceIdentifier アプリ名
     * @param permission          パーミッション
     * @return 実行結果(0以上なら応答結果、-1,-2,-4は失敗)
     */
    public synchronized int setVariable(
            String key,
            String value,
            String resourceIdentifier,
            ItemVisibility permission) {

        // 引数検査
        if ((key == null) || (key.length() == 0)) {
            // Returns -2 for bad arguments, -1 when there is no connector or the send fails, -4
            // when no reply arrives in time or the reply's result is negative, and otherwise the
            // reply's result.
            Logger2.error(tag, "invalid key");
            return -2;
        }
        if ((value == null) || (value.length() == 0)) {
            Logger2.error(tag, "invalid value");
            return -2;
        }
        if (resourceIdentifier == null)  // 長さ0はOKだが、nullはダメ
        {
            Logger2.error(tag, "invalid appName");
            return -2;
        }
        if (permission == null) {
            Logger2.error(tag, "invalid permission");
            return -2;
        }

        // コネクタ未接続
        if (connector == null) {
            Logger2.error(tag, "connector is null");
            return -1;
        }

        // 要素に使えない文字列に変換
        value = value.replace("&", "&amp;");    // "&" <-> "&amp;"
        // & has already been replaced, so the & in the entities added from here on is not escaped
        // again.
        value = value.replace("<", "&lt;");            // "<" <-> "&lt;"
        value = value.replace(">", "&gt;");        // ">" <-> "&gt;"
        value = value.replace("\"", "&quot;");    // """ <-> "&quot;"
        value = value.replace("'", "&apos;");        // "'" <-> "&apos;"

        Json json = new Json();
        json.putString("name", key);
        json.putString("value", value);
        json.putString("resource_identifier", resourceIdentifier);
        json.putInt("permission", permission.getPublicFlag());
        // Drops any stale reply still queued under this id, such as one that arrived after its
        // waiter timed out, so it cannot be taken as the answer to this request.
        int requestId = nextRequestId();
        takeReply(requestId);
        json.putInt("request_id", requestId);
        // Matches the extend value that onMessage handles as a reply.
        json.putInt("return_id", 100);

        int ret = connector.sendBytes("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT, 20, json.toJsonString().getBytes());
        if (ret == -1) {
            return -1;
        } // 送信失敗

        int result = awaitReply(requestId);
        if (result < 0) {
            return -4;
        }
        return result;
    }

    /** このアプリ内のアプリで使用可能なboolean系の変数を設定する。
     * @param key 変数文字列
     * @param value 変数値(boolean系
     * @return 実行結果(setVariableと同じ) */
    public synchronized int setBooleanVariable(String key, boolean value) {
        // Sends "true" or "false".
        return setStringVariable(key, String.valueOf(value));
    }

    /** 変数リゾルバーを設定する
     *
     * @param resolver 変数リゾルバー */
    public void setVariableResolver(VariableResolver resolver) {
        ConnectorLog.logInfo(tag, "setVariableResolver called");
        // The resolver is stored before the announcement goes out, so a 143 request that arrives
        // right after finds it set.
        this.resolver = resolver;
        Json json = new Json();
        json.putInt("request_id", 143);
        connector.sendText("HVMLANNOUNCER", SocketDConnector.TYPE_CONNECT, 23, json.toJsonString());
    }

    /**
     * wait releases the monitor, so onMessage can queue replies in the meantime. Wake-ups for
     * other ids loop, and the method gives up once more than 2000 ms have passed since the first
     * check. A timeout or an interruption returns -3, and an interruption also restores the
     * thread's interrupt flag.
     */
    private int awaitReply(int requestId) {
        long startTime;
        synchronized (this) {
            startTime = System.currentTimeMillis();
            while (true) {
                PendingReply reply = takeReply(requestId);
                if (reply != null) {
                    return reply.getResult();
                }
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (System.currentTimeMillis() - startTime > 2000) {
                    break;
                }
            }
        }
        return -3;
    }

    /**
     * A reply's request id and result, queued by onMessage until its waiter takes it.
     */
    private class PendingReply {
        private int requestId;
        private int result;

        PendingReply(int requestId, int result) {
            this.requestId = requestId;
            this.result = result;
        }

        int getRequestId() {
            return requestId;
        }

        int getResult() {
            return result;
        }
    }
}
