/*
 * Provides GLSL ES source for the orb program and helpers that set its uniforms through GLES20.
 * The vertex shader projects each position with projectionMatrix and passes the position and UV
 * on. The fragment shader samples the texture when enableTex is 1; otherwise it paints baseColor
 * with an alpha that falls off with distance from the origin. Five falloff parameters live in the
 * default SharedPreferences: saveOrbPreferences writes one of two sets and setOrbUniforms reads
 * them back. glUniform calls act on the program in use, so the program must be bound before these
 * setters run.
 */
package app.effect2;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import androidx.preference.PreferenceManager;

public abstract class OrbShaders {

    public static String getFragmentShader() {
        // d is 1.0 at a distance of orbSize/2, and the falloff p drops as d grows; with the
        // default parameters p is 0.366 at d = 0.73, where the atan term is zero, and about 0.611
        // at the center.
        return  "precision mediump float;"
                + "uniform vec3 baseColor;"
                + "uniform float orbSize;"
                + "uniform float alpha;"
                + "uniform int enableTex;"
                + "uniform float center;"
                + "uniform float alphaRate;"
                + "uniform float alphaScale;"
                + "uniform float alphaOffset;"
                + "uniform float alphaScaleAll;"
                + "uniform sampler2D texture;"
                + "varying vec3 vPosition;"
                + "varying vec2 vUv;"
                + "void main(void) {"
                + "  if(enableTex != 1) {"
                + "    float d = distance(vPosition, vec3(0.0)) / (orbSize/2.0);"
                + "    float p = (atan((center - d) * alphaRate) / 3.1415 * alphaScale + alphaOffset) * alphaScaleAll;"
                + "    gl_FragColor = vec4(baseColor, alpha * p);"
                + "  } else {"
                + "    vec4 textureColor = texture2D(texture, vUv);"
                + "    gl_FragColor = vec4(textureColor.rgb, textureColor.a * alpha);"
                + "  }"
                + "}";
    }

    public static String getVertexShader() {
        return  "precision mediump float;"
                + "uniform mat4 projectionMatrix;"
                + "attribute vec3 pv;"
                + "attribute vec2 aUv;"
                + "varying vec3 vPosition;"
                + "varying vec2 vUv;"
                + "void main() {"
                + "  vPosition = pv;"
                + "  vUv = aUv;"
                + "  gl_Position = projectionMatrix * vec4(pv, 1.0);"
                + "}";
    }

    /**
     * Looks up each location by name and reads the stored values on every call; the fallbacks
     * equal the set that saveOrbPreferences writes for any mode other than 1.
     */
    public static void setOrbUniforms(Context context, int androidProgramId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "center"),
                prefs.getFloat("orbCenter", 0.73F));

        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "alphaRate"),
                prefs.getFloat("orbRate", 1.38F));

        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "alphaScale"),
                prefs.getFloat("orbScale", 0.65F));

        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "alphaOffset"),
                prefs.getFloat("orbOffset", 0.244F));

        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "alphaScaleAll"),
                prefs.getFloat("orbScaleAll", 1.5F));
    }

    public static void setColorAndAlpha(int androidProgramId, float[] color, float alpha) {
        // Uploads one vec3 from the start of color, so color needs at least three floats.
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(androidProgramId, "baseColor"), 1, color, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "alpha"), alpha);
    }

    public static void setOrbSize(int androidProgramId, float size) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(androidProgramId, "orbSize"), size);
    }

    public static void saveOrbPreferences(Context context, int mode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        float center, rate, scale, offset, scaleAll;

        // Mode 1 picks the alternative set; every other mode value writes the default set.
        if (mode == 1) {
            center = 1.0F;
            rate = 2.0F;
            scale = 0.6F;
            offset = 0.254F;
            scaleAll = 2.1F;
        } else {
            center = 0.73F;
            rate = 1.38F;
            scale = 0.65F;
            offset = 0.244F;
            scaleAll = 1.5F;
        }

        // apply stores the values in memory at once and writes them to disk in the background.
        editor.putFloat("orbCenter", center)
                .putFloat("orbRate", rate)
                .putFloat("orbScale", scale)
                .putFloat("orbOffset", offset)
                .putFloat("orbScaleAll", scaleAll)
                .apply();
    }
}
