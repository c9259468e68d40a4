/*
 * Smooths a stream of readings with a one-dimensional Kalman filter, keeping the running estimate
 * and its error covariance between calls to filter.
 */
package kr.co.fenvalix.doorlock.service;

public class KalmanFilter {
    /**
     * These noise settings are static, so every instance shares them and each new instance resets
     * them.
     */
    private static double processNoise;
    private static double measurementVariance;
    private double previousValue;
    private double estimate;
    private double predictedCovariance;
    private double initialCovariance;
    private double kalmanGain;
    private double measurement;
    private double errorCovariance;

    private boolean firstSample = true;
    private boolean ready = true;

    public KalmanFilter() {
        processNoise = 0.125;
        measurementVariance = 0.8;
        initialCovariance = 1.0;
    }

    /**
     * Example: a first reading of 10 gives gain 0.5/1.3≈0.385, estimate 10 and covariance ≈0.308;
     * a next reading of 13 gives gain 0.433/1.233≈0.351 and estimate ≈11.05.
     */
    public double filter(double rawData) {

        if(firstSample) {
            previousValue = rawData; // initial estimate
            predictedCovariance = 0.5; // initial estimate of error covariance
            firstSample = false;
        } else {
            // jumps larger than this are ignored and the last estimate is kept
            final double maxDelta = 20.0;
            // An outlier returns the old estimate without touching the covariance, so the next
            // reading is judged against the same estimate.
            if(Math.abs(estimate - rawData) > maxDelta) {
                return estimate;
            }

            previousValue = estimate;
            predictedCovariance = errorCovariance + processNoise; // predict error covariance
        }

        measurement = rawData;
        kalmanGain = predictedCovariance / (predictedCovariance + measurementVariance);
        estimate = previousValue + kalmanGain * (measurement - previousValue); // correct with measurement

        errorCovariance = (1 - kalmanGain) * predictedCovariance; // update error covariance

        return estimate;
    }

}
