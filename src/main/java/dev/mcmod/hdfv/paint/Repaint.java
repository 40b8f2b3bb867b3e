package dev.mcmod.hdfv.paint;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;

/**
 * Which parameters of a part are its looks, and editing them.
 *
 * <p>Bodies and wings also carry stickers.
 */
public final class Repaint {
    private Repaint() {}

    /** Only the body and the wing carry stickers. */
    public static boolean takesStickers(PartDesign d) {
        return d instanceof BodyDesign || d instanceof WingDesign;
    }

    public static List<Sticker> stickers(PartDesign d) {
        // Parts that take no stickers yield an empty list, so callers need no type check.
        return d instanceof BodyDesign b ? b.settings().stickers()
                : d instanceof WingDesign w ? w.structure().stickers()
                : List.of();
    }

    /** The part with its stickers replaced. Only bodies and wings take stickers. */
    public static PartDesign withStickers(PartDesign d, List<Sticker> stickers) {
        // List.copyOf stores an unmodifiable copy and rejects null stickers.
        if (d instanceof BodyDesign b)
            return Designs.withPage(b, "settings", RecordEditor.with(b.settings(), "stickers", List.copyOf(stickers)));
        if (d instanceof WingDesign w)
            return Designs.withPage(w, "structure", RecordEditor.with(w.structure(), "stickers", List.copyOf(stickers)));
        // Callers are expected to check takesStickers first.
        throw new IllegalArgumentException("A " + d.type() + " carries no stickers");
    }

    /** Replace one part's design in the blueprint. */
    public static VehicleBlueprint withPart(VehicleBlueprint b, String id, PartDesign design) {
        // Part order is kept, and every entry with this id is replaced. Mount and bindings are
        // carried over unchanged.
        List<VehicleBlueprint.Entry> parts = new ArrayList<>(b.parts().size());
        boolean found = false;
        for (VehicleBlueprint.Entry e : b.parts()) {
            if (e.id().equals(id)) {
                parts.add(new VehicleBlueprint.Entry(e.id(), design, e.mount(), e.bindings()));
                found = true;
            } else parts.add(e);
        }
        if (!found) throw new IllegalArgumentException("No part " + id);
        return new VehicleBlueprint(b.name(), parts, b.connections());
    }

    /** One look parameter of a part: a page and a parameter on it. */
    public record Look(String page, String param) {}

    /** The look parameters on a body's settings page. */
    private static final List<String> BODY_LOOKS = List.of(
            "paintColor", "accentColor", "lowerColor", "paintFinish", "glassColor", "glassOpacity",
            "registrationText", "stripes", "stripeColor");

    /** The look parameters a part has; anything not named here is not paintwork. */
    public static List<Look> looks(PartDesign d) {
        List<Look> out = new ArrayList<>();
        if (d instanceof BodyDesign b) {
            for (String p : BODY_LOOKS) out.add(new Look("settings", p));
            // Module pages are numbered from 1: module1, module2 and so on, one per module.
            for (int i = 0; i < b.modules().size(); i++) out.add(new Look("module" + (i + 1), "paintColor"));
            // The kit and front pages are listed only for kitted bodies.
            if (b.kitted()) {
                out.add(new Look("kit", "paintColor"));
                out.add(new Look("front", "grilleColor"));
                out.add(new Look("front", "bumperColor"));
            }
        } else if (d instanceof WingDesign) {
            out.add(new Look("structure", "paintColor"));
            out.add(new Look("structure", "paintFinish"));
        } else if (d instanceof AxleDesign || d instanceof LandingGearDesign) {
            out.add(new Look("wheel", "rimFinish"));
            // Rim shape and colour and the tyre's side text count as looks too.
            for (String p : new String[] {"rimStyle", "rimColor", "lipDepthM"}) out.add(new Look("wheel", p));
            for (String p : new String[] {"sideText", "sideTextColor"}) out.add(new Look("tyre", p));
        }
        return out;
    }

    /** Whether the part has any look parameters. */
    public static boolean paintable(PartDesign d) {
        return !looks(d).isEmpty();
    }

    /** Set one look parameter from text through {@link Designs#set}. */
    public static PartDesign setLook(PartDesign d, String page, String param, String text) {
        // Only listed look parameters may be set, so this cannot change anything else about a
        // part.
        if (!looks(d).contains(new Look(page, param)))
            throw new IllegalArgumentException(page + "." + param + " is not a look of a " + d.type());
        return Designs.set(d, page, param, text);
    }

    /** The current value of a look. */
    public static Object look(PartDesign d, Look look) {
        return value(Designs.page(d, look.page()), look.param());
    }

    /**
     * Whether {@code a} and {@code b} differ in looks and nothing else.
     *
     * <p>Copies {@code a}'s looks and stickers onto {@code b}; if the result writes the same as
     * {@code a}, only looks differed.
     */
    public static boolean looksOnly(PartDesign a, PartDesign b) {
        // Parts of different types can never differ in looks only.
        if (!a.type().equals(b.type())) return false;
        PartDesign back = b;
        try {
            // Writing a's look values and stickers onto b means that, if only looks differed, the
            // rebuilt part matches a exactly.
            for (Look l : looks(a))
                back = Designs.withPage(back, l.page(),
                        RecordEditor.with(Designs.page(back, l.page()), l.param(), look(a, l)));
            if (takesStickers(a)) back = withStickers(back, stickers(a));
        } catch (RuntimeException e) {
            return false; // a record we cannot rebuild is one we cannot prove
        }
        // The written forms are compared rather than using equals.
        return Designs.write(back).equals(Designs.write(a));
    }

    /**
     * The same question, asked of the whole vehicle: same parts in the same order, mounts,
     * bindings and connections, and every changed design differs in looks only.
     */
    public static boolean looksOnly(VehicleBlueprint before, VehicleBlueprint next) {
        // The comparison is by position, so reordering the same parts counts as more than a look
        // change.
        if (before.parts().size() != next.parts().size() || !before.connections().equals(next.connections()))
            return false;
        for (int i = 0; i < before.parts().size(); i++) {
            VehicleBlueprint.Entry a = before.parts().get(i);
            VehicleBlueprint.Entry b = next.parts().get(i);
            if (!a.id().equals(b.id()) || !a.mount().equals(b.mount()) || !a.bindings().equals(b.bindings()))
                return false;
            // Equal designs skip the rebuild in looksOnly.
            if (!a.design().equals(b.design()) && !looksOnly(a.design(), b.design())) return false;
        }
        return true;
    }

    private static Object value(Record r, String name) {
        // Unknown names throw IllegalArgumentException, and a failing accessor is wrapped in
        // IllegalStateException.
        for (RecordComponent c : r.getClass().getRecordComponents())
            if (c.getName().equals(name)) {
                try {
                    return c.getAccessor().invoke(r);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalArgumentException("No parameter " + name);
    }

    /** Stickers in the whole blueprint. */
    public static int count(VehicleBlueprint b) {
        int n = 0;
        // Each sticker entry counts once, including one that is a pair.
        for (VehicleBlueprint.Entry e : b.parts()) n += stickers(e.design()).size();
        return n;
    }
}
