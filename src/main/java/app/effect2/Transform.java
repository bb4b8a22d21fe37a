package app.effect2;

import android.opengl.Matrix;

/**
 * Model matrix of a layer turned by the given angles in radians about the x, y and z axes.
 */
class Transform {

    private final float[] matrix = new float[16];

    Transform(float angleX, float angleY, float angleZ) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(angleX), 1.0F, 0.0F, 0.0F);
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(angleY), 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(angleZ), 0.0F, 0.0F, 1.0F);
    }

    float[] getMatrix() {
        return matrix;
    }
}
