/*
 * Holds the oil norms for one vehicle by VIN and unit, as a fixed and a flexible OilNorm. Its
 * getters return "", a new OilNorm or an empty array in place of null, so callers can chain calls
 * without null checks.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class VehicleOilNorm implements Serializable {
    private static final long serialVersionUID = 1L;

    private String vin, unit;
    private OilNorm fix, flexible;

    public String getVin() { return vin == null ? "" : vin; }

    public String getUnit() { return unit == null ? "" : unit; }

    /**
     * Returns a new OilNorm each time fix is null, without storing it, so its amount reads 0.0 and
     * its norm list is empty.
     */
    public OilNorm getFix() { return fix == null ? new OilNorm() : fix; }

    public OilNorm getFlexible() { return flexible == null ? new OilNorm() : flexible; }

    public static class OilNorm implements Serializable {
        private static final long serialVersionUID = 1L;

        private float amount;
        private String[] oilNorm;

        public float getAmount() { return amount; }

        /**
         * Returns an empty array for null, so a loop over the result runs zero times instead of
         * failing.
         */
        public String[] getOil_norm() { return oilNorm == null ? new String[0] : oilNorm; }
    }
}
