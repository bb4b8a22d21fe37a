/*
 * Finds high outliers in a set of numbers by repeated two-sigma trimming. setValues copies the
 * input, resets the outlier list and runs filterOutliers, and isOutlier then looks up a value by
 * its index. Only values above the limit are flagged, so low values never are.
 */
package app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SigmaFilter {
  /**
   * 外れ値リスト
   */
  private List outliers;

  private double[] values;


  /**
   * Recurses on the kept values until a pass removes nothing. For 1,1,1,1,1,10 the mean is 2.5 and
   * the deviation is about 3.35, giving a limit of about 9.2, so 10 is removed. The next pass has
   * a deviation of 0 and removes nothing more.
   */
  private void filterOutliers(List data) {
    double avg = mean(data);
    double std = stdDev(data, avg);
    // はずれ値が含まれていないデータリスト
    List filtered = new ArrayList();
    double limit = avg + (std * 2);
    for (Iterator it = data.iterator(); it.hasNext();) {
      Double t = (Double) it.next();
      if (limit < t) {
        outliers.add(t);
      } else {
        filtered.add(t);
      }
    }
    if (filtered.size() != data.size()) {
      filterOutliers(filtered);
    }
  }

  /**
   * 平均値計算
   * 
   * @param data 平均値計算を行うデータ
   * @return 平均値
   */
  public double mean(List data) {
    double m = 0;
    for (Iterator it = data.iterator(); it.hasNext();) {
      Double d = (Double) it.next();
      m += d;
    }
    return m / data.size();
  }

  /**
   * 標準偏差を計算
   * 
   * @param data 標準偏差を計算するデータ
   * @param mean 平均値
   * 
   * @return 標準偏差
   */
  public double stdDev(List data, double mean) {
    double sum = 0;
    double tmp;
    for (Iterator it = data.iterator(); it.hasNext();) {
      Double d = (Double) it.next();
      tmp = d - mean;
      sum += tmp * tmp;
    }
    // Divides by n, giving the population deviation; an empty list yields NaN.
    return Math.sqrt(sum / data.size());
  }

  /**
   * Needs at least six values. Matching is by value, so every index holding an outlier's value
   * reports true.
   */
  public boolean isOutlier(int index) {
    return 0 <= index
      && values.length > index
      && 6 <= values.length
      && outliers.contains(values[index]);
  }

  public void setValues(double[] values) {
    this.values = values.clone();

    List valueList = new ArrayList();
    for (double value : values) {
      valueList.add(value);
    }

    outliers = new ArrayList();

    filterOutliers(valueList);
  }

  public void setValues(int[] values) {
    this.values = new double[values.length];
    for (int i=0; i<values.length; i++) {
      this.values[i] = values[i];
    }

    List valueList = new ArrayList();
    for (double value : values) {
      valueList.add(value);
    }

    outliers = new ArrayList();

    filterOutliers(valueList);
  }
}
