package obnovia;

/**
 * Common contract, so callers work the same whether or not servo support exists.
 */
public abstract class ObnoViaHandler {

    /**
     * 動作状態を取得
     */
    public abstract int getPose();

    /**
     * リスナーを登録
     *
     * @param listener コールバック
     */
    public abstract int registerListener(final ServoCallback listener);

    /**
     * リスナーを解除
     *
     * @param listener コールバック
     */
    public abstract void unregisterListener(final ServoCallback listener);

}
