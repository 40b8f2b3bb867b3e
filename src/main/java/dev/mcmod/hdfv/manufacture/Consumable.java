/*
 * Lists the consumable categories that heads draw on. The nested Supply maps each item id to the
 * category it refills, with a durable flag and a regrind count, and Supply.ofId resolves an id
 * back to its constant.
 */
package dev.mcmod.hdfv.manufacture;

import java.util.Locale;

public enum Consumable {
    CUTTING_TOOLS,
    GRINDING_WHEEL,
    HONING_STONES,
    LAPPING_COMPOUND,
    SAW_BLADE,
    ELECTRODES,
    BRASS_WIRE,
    ELECTROLYTE,
    GARNET,
    ASSIST_GAS,
    RIVETS;

    public static final int EDGES = 10;

    public static final int LIFE_UNITS = 1000;

    /**
     * Lowercases with Locale.ROOT so the id is the same under any default locale.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Ids do not always match constant names (BRASS_WIRE is brass_wire_spool), so lookups by id
     * must use ofId rather than valueOf.
     */
    public enum Supply {
        HSS_TOOL_SET("hss_tool_set", CUTTING_TOOLS, true, 5),
        CERMET_TOOL_SET("cermet_tool_set", CUTTING_TOOLS, true, 3),
        GRINDING_WHEEL("grinding_wheel", Consumable.GRINDING_WHEEL, true, 0),

        HONING_STONES("honing_stones", Consumable.HONING_STONES, true, 0),

        LAPPING_COMPOUND("lapping_compound", Consumable.LAPPING_COMPOUND, false, 0),

        SAW_BLADE("saw_blade", Consumable.SAW_BLADE, true, 0),

        ELECTRODE("electrode", ELECTRODES, true, 0),

        BRASS_WIRE("brass_wire_spool", Consumable.BRASS_WIRE, true, 0),

        ELECTROLYTE("electrolyte", Consumable.ELECTROLYTE, false, 0),

        GARNET("garnet_abrasive", Consumable.GARNET, false, 0),

        OXYGEN("oxygen_cylinder", Consumable.ASSIST_GAS, true, 0),
        NITROGEN("nitrogen_cylinder", Consumable.ASSIST_GAS, true, 0),
        /**
         * ARGON refills no category, so supplies is null here and code reading it must allow for
         * that.
         */
        ARGON("argon_cylinder", null, true, 0),

        STEEL_RIVETS("steel_rivets", Consumable.RIVETS, false, 0),
        ALUMINIUM_RIVETS("aluminium_rivets", Consumable.RIVETS, false, 0),
        /**
         * Only the three tool sets carry a nonzero regrind count.
         */
        CARBON_TOOL_SET("carbon_tool_set", CUTTING_TOOLS, true, 8);

        public final String id;
        public final Consumable supplies;
        public final boolean durable;
        public final int regrinds;

        Supply(String id, Consumable supplies, boolean durable, int regrinds) {
            this.id = id;
            this.supplies = supplies;
            this.durable = durable;
            this.regrinds = regrinds;
        }

        /**
         * Linear, case-sensitive scan; an unknown or null id returns null.
         */
        public static Supply ofId(String id) {
            for (Supply s : values()) if (s.id.equals(id)) return s;
            return null;
        }
    }
}
