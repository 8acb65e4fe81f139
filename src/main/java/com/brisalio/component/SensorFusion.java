package com.brisalio.component;

/**
 * Helpers for combining the device's motion sensors.
 */
public final class SensorFusion {
    /** Below this angular speed (rad/s) the rotation axis cannot be told and is left unnormalized. */
    private static final float EPSILON = 1e-9f;

    private SensorFusion() {
    }

    /**
     * Integrates the gyroscope's angular speeds over one time step into the rotation made during
     * that step, as a unit quaternion in rotation-vector form (x, y, z sin(θ/2) terms, then
     * cos(θ/2)), ready for {@code SensorManager.getRotationMatrixFromVector}.
     *
     * @param gyro angular speeds around x, y and z in rad/s (further values are ignored)
     * @param outRotationVector receives the four components
     * @param dtSeconds length of the step in seconds
     */
    public static void getRotationVectorFromGyro(float[] gyro, float[] outRotationVector, float dtSeconds) {
        float axisX = gyro[0];
        float axisY = gyro[1];
        float axisZ = gyro[2];

        float omegaMagnitude = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // Below EPSILON the raw speeds are kept as the axis, which avoids dividing by a zero or
        // near-zero magnitude. The sine of the tiny half angle then keeps the first three
        // components near zero.
        if (omegaMagnitude > EPSILON) {
            axisX /= omegaMagnitude;
            axisY /= omegaMagnitude;
            axisZ /= omegaMagnitude;
        }

        // The angle turned in this step is the speed times the time; the quaternion holds half of it.
        float thetaOverTwo = omegaMagnitude * dtSeconds / 2.0f;
        float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
        float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
        outRotationVector[0] = sinThetaOverTwo * axisX;
        outRotationVector[1] = sinThetaOverTwo * axisY;
        outRotationVector[2] = sinThetaOverTwo * axisZ;
        outRotationVector[3] = cosThetaOverTwo;
    }
}
