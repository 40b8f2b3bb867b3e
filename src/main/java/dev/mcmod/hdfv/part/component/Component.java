/*
 * Catalogue of blueprint components, each constant carrying a grade letter from A to D and a mass
 * in kilograms, with ids derived from the constant names and looked up back by a linear scan.
 */
package dev.mcmod.hdfv.part.component;

import java.util.Locale;

/**
 * Базовые компоненты чертежей: класс (grade) и масса изделия, кг.
 */
public enum Component {
    STEEL_PLATE('A', 10),
    ELECTRICAL_STEEL('A', 5),
    COPPER_WIRE('A', 2),
    BED_CASTING('A', 40),
    FRAME_CASTING('A', 15),
    CYLINDER_CASTING('A', 12),
    CAST_GEAR('A', 3),
    CAST_PULLEY('A', 5),
    BRONZE_BUSHING('A', 0.5),
    FORGED_SHAFT('A', 6),
    FORGED_CRANK('A', 6),
    TURNED_SHAFT('B', 3),
    LEADSCREW('B', 3),
    FASTENER_KIT('B', 1),
    STEEL_TUBE('B', 6),
    PLANED_SLIDEWAY('B', 15),
    VALVE_BODY('B', 4),
    BORED_CYLINDER('B', 12),
    CUT_GEAR('C', 2),
    BALL_BEARING('C', 0.5),
    GROUND_SLIDEWAY('C', 10),
    SPINDLE('C', 5),
    BALL_SCREW('C', 2.5),
    CIRCUIT_BOARD('C', 0.3),
    LINEAR_GUIDE('D', 3),
    PRECISION_SPINDLE('D', 6);

    public final char grade;
    /**
     * Mass in kilograms that ComponentDesign uses as a point mass; BRONZE_BUSHING, for example,
     * weighs 0.5.
     */
    public final double kg;

    Component(char grade, double kg) {
        this.grade = grade;
        this.kg = kg;
    }

    /** Идентификатор: имя константы в нижнем регистре. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Compares the lower-case id of every constant, so "ball_bearing" finds BALL_BEARING, while
     * "BALL_BEARING", an unknown id or null returns null; callers must lower-case first.
     */
    public static Component ofId(String id) {
        for (Component c : values()) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }
}
