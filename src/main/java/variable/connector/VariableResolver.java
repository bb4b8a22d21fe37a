package variable.connector;

import java.util.List;

/**
 * 変数リゾルバーインターフェース
 *
 */
public interface VariableResolver {
    /**
     * 変数リゾルブメソッド
     *
     * @param variables 変数リストデータ
     * @param owner     所有者
     */
    public void resolve(List variables, String owner);
}
