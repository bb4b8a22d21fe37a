package app.connector;

/**
 * 受信onReceiveイベントのリスナの抽象定義
 *
 */
public interface ReceiveListener {
    /**
     * 受信時のシグナル
     *
     * @param header ヘッダ部
     * @param data ボディ部
     * @return int 戻り値
     */
    int onReceive(CommonHeader header, byte[] data);
}
