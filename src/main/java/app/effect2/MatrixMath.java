/*
 * Inverts a square matrix stored row-major in a flat float array, with element (r, c) at r * size
 * + c, by Gauss-Jordan elimination with partial pivoting. invert fills matB with the identity.
 * Then, for each column, it calls swapPivotRow to move the row with the largest absolute entry
 * into the pivot position, stops on a zero pivot, and calls eliminate to scale that row and clear
 * the column in every other row. Every row operation is applied to both arrays in the same order,
 * so matA is reduced in place and matB holds the inverse when invert returns true.
 */
package app.effect2;

public abstract class MatrixMath {

    public static void eliminate(float[] matA, float[] matB, int pivotRow, int size, int cols) {
        int pivotIndex = pivotRow * size + pivotRow;
        float pivotValue = matA[pivotIndex];

        // Normalize pivot row in matA
        for (int i = pivotRow; i < cols; i++) {
            // Starts at the pivot column because earlier entries of the pivot row were already
            // zeroed by previous passes.
            matA[pivotRow * size + i] /= pivotValue;
        }

        // Normalize pivot row in matB
        for (int i = 0; i < cols; i++) {
            matB[pivotRow * size + i] /= pivotValue;
        }

        // Eliminate other rows in matrix
        for (int i = 0; i < size; i++) {
            int currentRowStart = i * size;
            // Read before the update loop, because that loop's first step sets this entry to zero;
            // with the pivot row normalized, a row holding 3 here subtracts 3 times the pivot row.
            float factor = matA[currentRowStart + pivotRow];

            if (i != pivotRow) {
                // Update matA
                for (int j = pivotRow; j < cols; j++) {
                    matA[currentRowStart + j] -= matA[pivotRow * size + j] * factor;
                }

                // Update matB
                for (int j = 0; j < cols; j++) {
                    matB[currentRowStart + j] -= matB[pivotRow * size + j] * factor;
                }
            }
        }
    }

    public static boolean invert(float[] matA, float[] matB, int rows, int cols) {
        if (!isSquare(rows, cols)) {
            return false; // Matrix is not square
        }

        // Initialize identity matrix in matB
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                matB[i * rows + j] = (i == j) ? 1.0F : 0.0F;
            }
        }

        // Perform Gauss-Jordan elimination
        for (int i = 0; i < rows; i++) {
            swapPivotRow(matA, matB, i, rows, cols);

            int pivotIndex = i * rows + i;
            // After pivoting, a zero here means the whole column from the pivot down is zero, so
            // no inverse exists; both arrays are left partly reduced.
            if (matA[pivotIndex] == 0.0F) {
                return false; // Singular matrix
            }

            eliminate(matA, matB, i, rows, cols);
        }

        return true;
    }

    public static boolean isSquare(int rows, int cols) {
        return rows == cols;
    }

    public static void swapPivotRow(float[] matA, float[] matB, int pivotRow, int size, int cols) {
        int pivotIndex = pivotRow * size + pivotRow;
        float maxVal = Math.abs(matA[pivotIndex]);
        int maxRow = pivotRow;

        // Find row with max value in pivot column
        if (pivotRow != size - 1) {
            for (int i = pivotRow + 1; i < size; i++) {
                int index = i * size + pivotRow;
                if (Math.abs(matA[index]) > maxVal) {
                    maxRow = i;
                    maxVal = Math.abs(matA[index]);
                }
            }
        }

        // Swap rows if needed
        if (maxRow != pivotRow) {
            for (int i = pivotRow; i < cols; i++) {
                int idx = pivotRow * size + i;
                int maxIdx = maxRow * size + i;

                float temp = matA[idx];
                matA[idx] = matA[maxIdx];
                matA[maxIdx] = temp;
            }

            for (int i = 0; i < cols; i++) {
                int idx = pivotRow * size + i;
                int maxIdx = maxRow * size + i;

                float temp = matB[idx];
                matB[idx] = matB[maxIdx];
                matB[maxIdx] = temp;
            }
        }
    }
}
