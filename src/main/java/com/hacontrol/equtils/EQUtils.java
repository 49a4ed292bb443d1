package com.hacontrol.equtils;

/**
 * Turns the page's EQ, one gain in dB per band, into the whole numbers that the device takes.
 */
public class EQUtils {

    private static EQUtils instance;

    private EQUtils() {

    }

    public static EQUtils getInstance() {
        if (instance == null) {
            synchronized (EQUtils.class) {
                if (instance == null) {
                    instance = new EQUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Each point rounded to the nearest whole number, in the same order.
     */
    public int[] convertEQ(double[] point) {
        int[] gains = new int[point.length];
        for (int i = 0; i < point.length; i++) {
            gains[i] = (int) Math.round(point[i]);
        }
        return gains;
    }
}
