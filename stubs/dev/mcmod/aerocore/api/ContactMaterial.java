// Stand-in for aerocore's ContactMaterial: what a body touching the world strikes or scrapes, by its bulk properties.
package dev.mcmod.aerocore.api;

/** Density, stiffness (Young's modulus), sliding friction and restitution of a contact material. */
public record ContactMaterial(String name, double densityKgM3, double youngsPa, double friction, double restitution) {
    public static final ContactMaterial STEEL = new ContactMaterial("steel", 7850, 200e9, 0.5, 0.6);
    public static final ContactMaterial ROCK = new ContactMaterial("rock", 2700, 50e9, 0.6, 0.5);
    public static final ContactMaterial WOOD = new ContactMaterial("wood", 600, 11e9, 0.4, 0.4);
    public static final ContactMaterial SOIL = new ContactMaterial("soil", 1500, 0.05e9, 0.6, 0.1);
    public static final ContactMaterial SAND = new ContactMaterial("sand", 1600, 0.03e9, 0.5, 0.05);
    public static final ContactMaterial GLASS = new ContactMaterial("glass", 2500, 70e9, 0.4, 0.6);
    public static final ContactMaterial WATER = new ContactMaterial("water", 1000, 2.2e9, 0.01, 0.0);
}
