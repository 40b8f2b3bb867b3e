package dev.mcmod.hdfv.recipe;

import java.util.Locale;

/**
 * The sub-assemblies and refined metals the recipe tree keys on, split by {@link Group}.
 */
public enum Intermediate {
    // ---- Sub-assemblies (Group.ASSEMBLY) ----
    ELECTRIC_MOTOR_UNIT(Group.ASSEMBLY, 33.0),
    TRANSFORMER(Group.ASSEMBLY, 31.0),
    CONTROL_BOARD(Group.ASSEMBLY, 1.4),
    SERVO_MOTOR(Group.ASSEMBLY, 35.4),
    PUMP_UNIT(Group.ASSEMBLY, 24.0),
    HYDRAULIC_CYLINDER(Group.ASSEMBLY, 25.0),
    GEAR_TRAIN(Group.ASSEMBLY, 31.0),
    HEAT_EXCHANGER(Group.ASSEMBLY, 56.0),

    // ---- Refined metals and slags (Group.METALLURGY) ----
    ALUMINA(Group.METALLURGY, 10.0),
    CHROMIUM_OXIDE(Group.METALLURGY, 10.0),
    MAGNESIA(Group.METALLURGY, 10.0),
    FERROSILICON(Group.METALLURGY, 10.0),
    FERROCHROME(Group.METALLURGY, 10.0),
    TITANIUM_SLAG(Group.METALLURGY, 10.0),
    TITANIUM_SPONGE(Group.METALLURGY, 10.0),
    MAGNESIUM_CHLORIDE(Group.METALLURGY, 39.0),
    CARBON_ANODE(Group.METALLURGY, 5.0);

    public static enum Group { ASSEMBLY, METALLURGY }

    public final Group group;
    /** Mass of one unit, in kilograms. */
    public final double kg;

    Intermediate(Group group, double kg) {
        this.group = group;
        // kg is stored exactly as given; nothing here checks that it is positive.
        this.kg = kg;
    }

    public String id() {
        // Locale.ROOT keeps the id the same under any default locale, so TRANSFORMER always
        // becomes "transformer".
        return name().toLowerCase(Locale.ROOT);
    }
}
