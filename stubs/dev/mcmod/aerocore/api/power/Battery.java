// Stand-in for aerocore's Battery: a bank of cells, its energy, charge and discharge efficiencies and power.
package dev.mcmod.aerocore.api.power;

/**
 * @param cellVolts      nominal cell voltage
 * @param cellAh         cell capacity
 * @param maxCRate       the highest charge or discharge current, in capacities per hour
 */
public record Battery(String chemistry, int cells, double cellVolts, double cellAh, double chargeEfficiency,
                      double dischargeEfficiency, double maxCRate) {

    /** Edison nickel-iron cells of 300 Ah: sturdy, slow (C/5) and lossy to charge. */
    public static Battery nickelIron(int cells) {
        return new Battery("nickel-iron", cells, 1.2, 300, 0.75, 0.85, 0.2);
    }

    public double capacityJ() {
        return cells * cellVolts * cellAh * 3600;
    }

    public double maxPowerW() {
        return cells * cellVolts * cellAh * maxCRate;
    }
}
