/*
 * Produces a growing sequence of long values. Each next() call multiplies base by factor raised to
 * the current count, then advances the count. When jitter is non-zero it shifts the value up or
 * down by a random share of itself, and it caps the result at max. The setters return the instance
 * so calls can be chained, and reset() restarts the sequence.
 */
package app.counter;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 基準値に係数の累乗を掛け、ジッタを加えた値を最大値で制限して返すカウンタ。
 */
public class JitteredGrowthCounter {

    private int count;

    private long base = 100l;
    private long max = 10000l;
    private int factor = 2;
    private double jitter;

    /**
     * 回数をリセットします。
     * 
     */
    public void reset() {
        count = 0;
    }

    /**
     * 基準値を設定します。
     * 
     * @param base
     *          基準値。デフォルトは{@code 100}
     * 
     * @return このインスタンス
     */
    public JitteredGrowthCounter setBase(long base) {
        this.base = base;
        return this;
    }

    /**
     * 最大値を設定します。
     * 
     * @param max
     *          最大値、デフォルトは {@code 10000}
     */
    public JitteredGrowthCounter setMax(long max) {
        this.max = max;
        return this;
    }

    /**
     * ジッタ係数を設定します。
     * 
     * @param jitter
     *          ジッタ係数。デフォルトは {@code 0}。
     *          {@link #next()}メソッドの結果のぶれ方の最大幅を意味する。 
     *
     */
    public JitteredGrowthCounter setJitter(double jitter) {
        this.jitter = jitter;
        return this;
    }

    /**
     * 基準値 × 係数^回数 にジッタを加え、最大値で制限した値を返し、回数を進めます。
     */
    public long next() {
        // With the default base 100 and factor 2, successive calls yield 100, 200, 400 and so on.
        // BigInteger keeps factor^count from overflowing before the cap. The post-increment makes
        // the first call use exponent 0.
        BigInteger num = BigInteger.valueOf(base).multiply(BigInteger.valueOf(factor).pow(count++));
        if (jitter != 0) {
            double d = Math.random();
            BigInteger jitts =
                    BigDecimal.valueOf(d)
                        .multiply(BigDecimal.valueOf(jitter))
                        .multiply(new BigDecimal(num)).toBigInteger();
            // The same random d picks the direction: an even floor(d*10) subtracts and an odd one
            // adds. For example, d=0.37 gives 3, so the jitter is added.
            if ((((int) Math.floor(d * 10)) & 0x01) == 0) {
                num = num.subtract(jitts);
            } else {
                num = num.add(jitts);
            }
        }
        // The cap is applied after jitter, so a raw 12800 is returned as 10000 under the default
        // max.
        return num.min(BigInteger.valueOf(max)).longValue();
    }

    public int getCount() {
        return count;
    }

}
