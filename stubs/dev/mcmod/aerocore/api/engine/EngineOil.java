// Stand-in for aerocore's EngineOil: SAE grades with their viscosity against temperature (Walther's equation).
package dev.mcmod.aerocore.api.engine;

import java.util.List;

/** @param cst40 / cst100 kinematic viscosity at 40 and 100 C, mm^2/s */
public record EngineOil(String grade, double cst40, double cst100) {

    public static final List<EngineOil> GRADES = List.of(
            new EngineOil("0W-20", 44, 8.5),
            new EngineOil("5W-20", 48, 8.8),
            new EngineOil("5W-30", 64, 11.0),
            new EngineOil("5W-40", 86, 14.0),
            new EngineOil("10W-30", 72, 11.0),
            new EngineOil("10W-40", 95, 14.5),
            new EngineOil("15W-40", 108, 14.8),
            new EngineOil("20W-50", 155, 18.5),
            new EngineOil("SAE 30", 100, 11.0));

    /** The grade of a name, either case; throws IllegalArgumentException for an unknown one. */
    public static EngineOil grade(String name) {
        for (EngineOil o : GRADES) if (o.grade.equalsIgnoreCase(name)) return o;
        throw new IllegalArgumentException("Unknown oil grade " + name);
    }

    /** Kinematic viscosity at a temperature, mm^2/s: log log (nu + 0.7) linear in log T. */
    public double viscosityCst(double celsius) {
        double t1 = Math.log10(313.15), t2 = Math.log10(373.15);
        double y1 = Math.log10(Math.log10(cst40 + 0.7)), y2 = Math.log10(Math.log10(cst100 + 0.7));
        double slope = (y2 - y1) / (t2 - t1);
        double y = y1 + slope * (Math.log10(Math.max(200, celsius + 273.15)) - t1);
        return Math.pow(10, Math.pow(10, y)) - 0.7;
    }

    /** Hydrodynamic friction against its value in this oil at 90 C: the root of the viscosity ratio. */
    public double frictionScaling(double celsius) {
        return Math.sqrt(viscosityCst(celsius) / viscosityCst(90));
    }
}
