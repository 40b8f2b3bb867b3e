/*
 * Raw stock forms; yield() returns a fixed fraction per form, from 0.20 for PLATE to 0.95 for
 * RUBBER, and its exhaustive switch needs a case for any new constant.
 */
package dev.mcmod.hdfv.manufacture;

public enum Form {
    CASTING,
    FORGING,
    BAR,
    PLATE,
    SHEET,
    WIRE,
    LAMINATE,
    RUBBER,
    TIMBER,
    TUBE;

    public double yield() {
        return switch (this) {
            case CASTING -> 0.92;
            case FORGING -> 0.75;
            case BAR -> 0.50;
            case PLATE -> 0.20;
            case SHEET -> 0.90;
            case WIRE, TIMBER -> 0.80;
            case LAMINATE -> 0.90;
            case RUBBER -> 0.95;
            case TUBE -> 0.85;
        };
    }
}
