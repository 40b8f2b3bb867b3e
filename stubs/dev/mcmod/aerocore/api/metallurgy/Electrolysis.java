// Stand-in for aerocore's Electrolysis: cell energy per kilogram of product by Faraday's law, E = z F V / (η M).
package dev.mcmod.aerocore.api.metallurgy;

/** An electrolytic cell: product molar mass (kg/mol), electrons per formula unit, cell voltage, current efficiency. */
public record Electrolysis(String product, double molarMassKg, int electrons, double cellVolts, double currentEfficiency) {

    public static final double FARADAY = 96485.33212;

    /** Hall-Héroult: Al2O3 reduced in cryolite, 3 electrons per Al at 4.2 V. */
    public static final Electrolysis HALL_HEROULT = new Electrolysis("aluminium", 0.026982, 3, 4.2, 0.95);
    /** Molten MgCl2 cells, 2 electrons per Mg at 5.5 V. */
    public static final Electrolysis MAGNESIUM_CHLORIDE = new Electrolysis("magnesium", 0.024305, 2, 5.5, 0.90);
    /** NaCl + 3 H2O → NaClO3 + 3 H2, 6 electrons at 3.0 V. */
    public static final Electrolysis SODIUM_CHLORATE = new Electrolysis("sodium chlorate", 0.10644, 6, 3.0, 0.95);
    /** NaClO3 + H2O → NaClO4 + H2, 2 electrons at 6.0 V. */
    public static final Electrolysis SODIUM_PERCHLORATE = new Electrolysis("sodium perchlorate", 0.12244, 2, 6.0, 0.90);

    static final double M_AMMONIUM_PERCHLORATE = 0.11749;

    /** Electrical energy per mole of product, J. */
    public double jPerMol() {
        return electrons * FARADAY * cellVolts / currentEfficiency;
    }

    /** Electrical energy per kilogram of product, J. */
    public double jPerKg() {
        return jPerMol() / molarMassKg;
    }

    /** Ammonium perchlorate: one mole each of chlorate and perchlorate made per mole, then NaClO4 + NH4Cl →
     *  NH4ClO4 + NaCl by metathesis. */
    public static double ammoniumPerchlorateJPerKg(Electrolysis chlorate, Electrolysis perchlorate) {
        return (chlorate.jPerMol() + perchlorate.jPerMol()) / M_AMMONIUM_PERCHLORATE;
    }
}
