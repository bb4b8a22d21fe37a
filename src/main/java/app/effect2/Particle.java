/*
 * Tracks one particle of a preset: its position is a base offset plus an eased displacement along
 * a random velocity, its alpha fades linearly over its lifetime, and its scale grows with age. The
 * constructor copies the offset and color at the particle's index from the preset, sets the scale
 * from a ratio, and draws a velocity whose direction depends on the preset's spawn rate. Callers
 * advance the clock with updateTime, then read position, alpha and scale; updateVelocity can push
 * the velocity in x and z as the particle ages.
 */
package app.effect2;

import easing.Easing;
import easing.EasingFactory;

public class Particle {

    public static int positionSize = 3;

    public static int colorSize = 4;

    private float[] basePosition;

    private float[] color;

    private float scale;

    private long startTime;

    private long currentTime;

    private float[] velocity;

    private Easing easing;

    // lifetime in milliseconds
    private float duration;

    private Preset preset;

    private int index;

    private boolean enabled;

    public Particle(Preset preset, int index, float ratio, long startTime) {
        this.preset = preset;

        // Must run first, since it allocates the basePosition and color arrays that the two
        // setters below copy into.
        init(startTime);
        setBasePosition(this.preset.getOffset(index));
        setColor(this.preset.getColor(index));
        setScaleRatio(ratio);

        // Preset index
        this.index = index;
        // Whether this particle is enabled in the preset
        enabled = this.preset.getEnabledParticles().get(index);
    }

    /**
     * Computes the position of one coordinate based on elapsed time and velocity.
     */
    private float getCoordinate(int coordinate) {
        float time = ((float) (currentTime - startTime)) / duration;
        // Displacement is the eased age times velocity times baseSize times duration; with
        // baseSize 0.0005, a 4000 ms lifetime and a velocity of 0.5, the displacement is 1.0 times
        // the eased value.
        return basePosition[coordinate] + easing.ease(time, 0.0F, 1.0F, 1.0F) * velocity[coordinate] * preset.getBaseSize() * duration;
    }

    /**
     * Initializes particle values and randomizes velocity.
     */
    private void init(long time) {
        basePosition = new float[positionSize];
        color = new float[colorSize];
        scale = 0.0F;
        currentTime = time;
        startTime = time;

        easing = EasingFactory.forName("easeOutQuad");

        if (preset.getSpeedFactor() >= 0.0F) {
            duration = 4000.0F; // default duration
        } else {
            // A negative speedFactor sets the lifetime inversely: -0.2 gives 5000 ms.
            duration = -1000.0F / preset.getSpeedFactor();
        }

        randomizeVelocity();
    }

    /**
     * Randomizes particle velocity based on the preset spawn rate.
     */
    private void randomizeVelocity() {
        float spawnRate = preset.getSpawnRate();

        // Maps the spawn rate's magnitude to an angle of 0 to 90 degrees; for nonzero rates
        // between -1 and 1 this angle bounds the spread of directions around the y axis.
        double angleRad = Math.toRadians(Math.abs(spawnRate) * 90.0D);

        float vx;
        float vy;
        float vz;

        if (spawnRate <= -1.0F) {
            vx = 0.0F;
            vy = (float) Math.random();
            vz = 0.0F;
        } else if (spawnRate < 0.0F) {
            // With spawnRate -0.5 the angle is 45 degrees and tan is 1, so vx falls in [-1, 1], vy
            // in [|vx|, 1] and vz in [-vy, vy]; larger magnitudes narrow the spread toward +y.
            vx = (float) (Math.random() * (Math.min(1.0D, 1.0D / Math.tan(angleRad)) - Math.max(-1.0D, -1.0D / Math.tan(angleRad)))
                    + Math.max(-1.0D, -1.0D / Math.tan(angleRad)));
            vy = (float) (Math.random() * (1.0D - Math.max(0.0D, Math.abs(vx) * Math.tan(angleRad)))
                    + Math.max(0.0D, Math.abs(vx) * Math.tan(angleRad)));
            vz = (float) (Math.random() * (Math.min(1.0D, vy / Math.tan(angleRad)) - Math.max(-1.0D, vy / Math.tan(angleRad) * -1.0D))
                    + Math.max(-1.0D, vy / Math.tan(angleRad) * -1.0D));
        } else if (spawnRate >= 1.0F) {
            // Rates of 1 or more point straight down the y axis with a random speed from 0 to 1,
            // mirroring the upward case for rates of -1 or less.
            vx = 0.0F;
            vy = (float) Math.random() * -1.0F;
            vz = 0.0F;
        } else if (spawnRate > 0.0F) {
            vx = (float) (Math.random() * (Math.min(1.0D, 1.0D / Math.tan(angleRad)) - Math.max(-1.0D, -1.0D / Math.tan(angleRad)))
                    + Math.max(-1.0D, -1.0D / Math.tan(angleRad)));
            vy = (float) ((Math.random() * (1.0D - Math.max(0.0D, Math.abs(vx) * Math.tan(angleRad)))
                    + Math.max(0.0D, Math.abs(vx) * Math.tan(angleRad))) * -1.0D);
            vz = (float) (Math.random() * (Math.min(1.0D, vy / Math.tan(angleRad)) - Math.max(-1.0D, vy / Math.tan(angleRad) * -1.0D))
                    + Math.max(-1.0D, vy / Math.tan(angleRad) * -1.0D));
        } else if (spawnRate == 0.0F) {
            vx = (float) Math.random() * 2.0F - 1.0F;
            vy = (float) Math.random() * 2.0F - 1.0F;
            vz = (float) Math.random() * 2.0F - 1.0F;
        } else {
            vx = (float) Math.random() * 2.0F - 1.0F;
            vy = (float) Math.random() * 2.0F - 1.0F;
            vz = (float) Math.random() * 2.0F - 1.0F;
        }

        velocity = new float[]{vx, vy, vz};
    }

    /**
     * Gets the current alpha value based on relative time.
     */
    public final float getAlpha() {
        // Linear fade: at half the lifetime alpha is half of color[3], and it reaches zero when
        // the lifetime ends.
        return color[3] * (1.0F - ((float) (currentTime - startTime)) / duration);
    }

    /**
     * Gets the particle color as RGBA array.
     */
    public final float[] getColor() {
        return color;
    }

    /**
     * Returns the index of this particle within its preset.
     */
    public int getIndex() {
        return index;
    }

    public final float getX() { return getCoordinate(0); }
    public final float getY() { return getCoordinate(1); }
    public final float getZ() { return getCoordinate(2); }

    public float getCurrentScale() {
        // Grows by getHalf, 0.5, per second of age, so after 2000 ms the scale is doubled.
        return scale * ((((float) (currentTime - startTime)) / 1000.0F) * preset.getHalf() + 1.0F);
    }

    /**
     * Returns true while the particle's lifetime has not yet elapsed.
     */
    public boolean isFinished() {
        return currentTime - startTime < duration;
    }

    /**
     * Checks whether this particle is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies a color to the particle.
     */
    public void setColor(float[] color) {
        // Copies the first four values, so the source must have at least four.
        System.arraycopy(color, 0, this.color, 0, colorSize);
    }

    /**
     * Adds a drift effect to the velocity over time.
     */
    public final void updateVelocity(float xVel, float yAngle, int axis, float factor) {
        if (axis == 0) {
            return; // no drift applied
        }

        // Drift grows with the square of normalized age; dividing by a positive baseSize cancels
        // the baseSize factor that getCoordinate applies to velocity.
        float time = (currentTime - startTime) / duration;

        float driftX;
        float driftZ;

        if (preset.getBaseSize() > 0.0F) {
            driftX = (float) Math.pow(time, 2.0D) * preset.getDriftAmount() * factor * (0.0001F / preset.getBaseSize()) * (float) Math.abs(Math.cos(yAngle));
            driftZ = (float) Math.pow(time, 2.0D) * preset.getDriftAmount() * factor * (0.0001F / preset.getBaseSize()) * (float) Math.abs(Math.sin(yAngle));
        } else {
            driftX = (float) Math.pow(time, 2.0D) * preset.getDriftAmount() * factor * 0.0001F * (float) Math.abs(Math.cos(yAngle));
            driftZ = (float) Math.pow(time, 2.0D) * preset.getDriftAmount() * factor * 0.0001F * (float) Math.abs(Math.sin(yAngle));
        }

        // Together the branches add driftX with the sign of cos(yAngle) and driftZ with the
        // opposite sign of sin(yAngle); since velocity is changed in place, pushes from repeated
        // calls add up.
        if (Math.sin(yAngle) >= 0.0D) {
            if (Math.cos(yAngle) >= 0.0D) {
                velocity[0] += driftX;
                velocity[2] -= driftZ;
            } else {
                velocity[0] -= driftX;
                velocity[2] -= driftZ;
            }
        } else if (Math.cos(yAngle) <= 0.0D) {
            velocity[0] -= driftX;
            velocity[2] += driftZ;
        } else {
            velocity[0] += driftX;
            velocity[2] += driftZ;
        }
    }

    public void setBasePosition(float[] offset) {
        System.arraycopy(offset, 0, basePosition, 0, positionSize);
    }

    public void setScaleRatio(float ratio) {
        // Interpolates from getLowerMix at ratio 0 to the upper value at ratio 1; with a range of
        // 0.1 to 0.2, lowerMix is 0.12 and ratio 0.5 gives 0.16.
        scale = preset.getLowerMix() + (preset.getUpperValue() - preset.getLowerMix()) * ratio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public boolean updateTime(long time) {
        currentTime = time;
        return isFinished();
    }
}
