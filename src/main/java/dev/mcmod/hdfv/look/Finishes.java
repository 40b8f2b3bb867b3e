package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.mesh.Finish;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mod's surface finishes: what each quad's material looks like, as aerocore
 * {@link Finish}es with ids {@code hdfv:<name>}. Finishes are compared by identity,
 * so every caller takes them from here; a detail model's material named
 * {@code <name>} is looked up in {@link #ALL} by the id {@code hdfv:<name>}.
 * <p>
 * Each finish gives how metallic the surface is (0 dielectric .. 1 bare metal) and
 * how rough (0 mirror .. 1 fully diffuse).
 */
public final class Finishes {
    private Finishes() {}

    // ==== bare metals ========================================================

    /** Rolled aluminium sheet: a riveted airframe or a silver tank. */
    public static final Finish ALUMINIUM_SKIN = of("aluminium_skin", 1.0, 0.35);
    /** Turned or ground steel: shafts, bolts, bright machined faces. */
    public static final Finish MACHINED_STEEL = of("machined_steel", 1.0, 0.25);
    /** Steel brushed along one way: tank shells, trim, brackets. */
    public static final Finish BRUSHED_STEEL = of("brushed_steel", 1.0, 0.4);
    /** Dark, scaled forged or structural steel: cranks, frames, rails. */
    public static final Finish FORGED_STEEL = of("forged_steel", 0.9, 0.6);
    /** Sand-cast aluminium or magnesium: blocks, cases, end caps. */
    public static final Finish CAST_ALUMINIUM = of("cast_aluminium", 0.9, 0.65);
    /** Grey cast iron: heavy, dull and coarse. */
    public static final Finish CAST_IRON = of("cast_iron", 0.8, 0.8);
    /** Titanium, with its faint straw sheen. */
    public static final Finish TITANIUM = of("titanium", 1.0, 0.35);
    /** Stainless steel: cleats, clamps, rudder stocks, exhausts. */
    public static final Finish STAINLESS = of("stainless", 1.0, 0.3);
    /** Nickel superalloy of hot sections, heat-tinted as it runs. */
    public static final Finish INCONEL = of("inconel", 0.9, 0.45);
    /** Single-crystal turbine blades: smooth, coated superalloy. */
    public static final Finish SINGLE_CRYSTAL = of("single_crystal", 0.95, 0.2);
    /** Polished bronze: a ship's screw. */
    public static final Finish BRONZE = of("bronze", 1.0, 0.25);
    /** Brass: caps, fittings, instrument bezels. */
    public static final Finish BRASS = of("brass", 1.0, 0.3);
    /** Chrome plate: a mirror. */
    public static final Finish CHROME = of("chrome", 1.0, 0.05);

    // ==== paint ==============================================================

    /** Ordinary solid paint. */
    public static final Finish PAINT = of("paint", 0.0, 0.45);
    /** Solid paint under a deep clear coat. */
    public static final Finish PAINT_GLOSS = of("paint_gloss", 0.0, 0.15);
    /** Paint with metal flake in it. */
    public static final Finish PAINT_METALLIC = of("paint_metallic", 0.6, 0.25);
    /** Pearl paint: mica flake that shifts with the light. */
    public static final Finish PAINT_PEARL = of("paint_pearl", 0.35, 0.2);
    /** Flat paint, without sheen. */
    public static final Finish PAINT_MATTE = of("paint_matte", 0.0, 0.85);
    /** Antifouling paint below a hull's waterline. */
    public static final Finish ANTIFOULING = of("antifouling", 0.0, 0.9);
    /** Non-skid deck paint, gritted. */
    public static final Finish NONSKID = of("nonskid", 0.0, 0.95);

    // ==== composites, rubber and plastics ===================================

    /** Carbon fibre weave under resin. */
    public static final Finish CARBON_WEAVE = of("carbon_weave", 0.1, 0.2);
    /** Glass-reinforced plastic: gelcoated fibreglass. */
    public static final Finish GFRP = of("gfrp", 0.0, 0.3);
    /** Tyres, seals, hoses and rub rails. */
    public static final Finish RUBBER = of("rubber", 0.0, 0.9);
    /** Moulded plastic: bumpers, grilles, housings. */
    public static final Finish PLASTIC = of("plastic", 0.0, 0.6);
    /** The soft-touch plastic of dashboards and interior trim. */
    public static final Finish DASH_PLASTIC = of("dash_plastic", 0.0, 0.75);
    /** Fired ceramic: spark plug insulators, coatings. */
    public static final Finish CERAMIC = of("ceramic", 0.0, 0.3);
    /** Graphite and carbon seals: dark and dull. */
    public static final Finish GRAPHITE = of("graphite", 0.2, 0.7);
    /** Solid rocket propellant: a rubbery grain. */
    public static final Finish PROPELLANT = of("propellant", 0.0, 0.85);

    // ==== glass and lamps ===================================================

    /** Window glass. */
    public static final Finish GLASS = of("glass", 0.0, 0.05);
    /** A control tower's tinted, slanted glazing. */
    public static final Finish TOWER_GLASS = of("tower_glass", 0.1, 0.05);
    /** A clear lamp lens: head, nav and work lights. */
    public static final Finish LAMP_CLEAR = of("lamp_clear", 0.0, 0.1);
    /** A red lamp lens: tail, stop and beacon lights. */
    public static final Finish LAMP_RED = of("lamp_red", 0.0, 0.1);

    // ==== interiors and buildings ===========================================

    /** Seat leather. */
    public static final Finish LEATHER = of("leather", 0.0, 0.55);
    /** Woven seat cloth, headlining, windsock cloth. */
    public static final Finish FABRIC = of("fabric", 0.0, 0.95);
    /** Floor carpet. */
    public static final Finish CARPET = of("carpet", 0.0, 1.0);
    /** Oiled teak: a boat's sole, a crate's boards. */
    public static final Finish TEAK = of("teak", 0.0, 0.6);
    /** Concrete cast against boards, their grain left in it. */
    public static final Finish BOARD_FORMED_CONCRETE = of("board_formed_concrete", 0.0, 0.95);

    // ==== markings and effects ==============================================

    /** Painted letters and numbers: plates, tyre walls, registrations. */
    public static final Finish GLYPHS = of("glyphs", 0.0, 0.5);
    /** The blurred disc of a turning propeller or rotor. */
    public static final Finish FX_PROP_BLUR = of("fx_prop_blur", 0.0, 1.0);
    /** A flame or exhaust plume. */
    public static final Finish FX_FLAME = of("fx_flame", 0.0, 1.0);

    /** Every finish above, in the order declared. Decal finishes are not listed. */
    public static final List<Finish> ALL = List.of(
        ALUMINIUM_SKIN, MACHINED_STEEL, BRUSHED_STEEL, FORGED_STEEL, CAST_ALUMINIUM, CAST_IRON,
        TITANIUM, STAINLESS, INCONEL, SINGLE_CRYSTAL, BRONZE, BRASS, CHROME,
        PAINT, PAINT_GLOSS, PAINT_METALLIC, PAINT_PEARL, PAINT_MATTE, ANTIFOULING, NONSKID,
        CARBON_WEAVE, GFRP, RUBBER, PLASTIC, DASH_PLASTIC, CERAMIC, GRAPHITE, PROPELLANT,
        GLASS, TOWER_GLASS, LAMP_CLEAR, LAMP_RED,
        LEATHER, FABRIC, CARPET, TEAK, BOARD_FORMED_CONCRETE,
        GLYPHS, FX_PROP_BLUR, FX_FLAME);

    /** The sticker finishes made so far, by picture. */
    private static final Map<String, Finish> DECALS = new ConcurrentHashMap<>();

    /**
     * The finish of a sticker's picture, with id {@code hdfv:decal/<image>}: the same
     * finish every time for the same picture, so it compares by identity. Its look
     * (the picture itself) is defined on the client once the picture is known.
     *
     * @param image the picture's SHA-256, as a {@link Sticker} names it
     */
    public static Finish decal(String image) {
        return DECALS.computeIfAbsent(image, i -> of("decal/" + i, 0.0, 0.4));
    }

    private static Finish of(String name, double metallic, double roughness) {
        return new Finish("hdfv:" + name, metallic, roughness);
    }
}
