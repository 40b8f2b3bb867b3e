package dev.mcmod.hdfv.petroleum;

import dev.mcmod.aerocore.api.petroleum.Conversion;
import dev.mcmod.aerocore.api.petroleum.CrudeAssay;
import dev.mcmod.aerocore.api.petroleum.Distillation;
import dev.mcmod.aerocore.api.petroleum.Methanol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The refinery.
 * <p>
 * A <em>yield</em> converts feeds into products by mass. Any feed the products do not
 * account for is counted as {@code burnt}, as fuel.
 * <p>
 * Each yield also carries {@code gridJPerKg} of electricity.
 *
 * @see CrudeAssay
 * @see Conversion
 */
public final class Refining {

	private Refining() {
	}

	/**
	 * One crossing of the plant.
	 *
	 * @param feeds      species to mass, per unit of nominal input
	 * @param products   species to mass, per unit of nominal input
	 * @param burnt      feed the products do not account for, as fuel
	 * @param gridJPerKg electricity drawn, in joules per kilogram of feed
	 */
	public record Yield(String name, Map<String, Double> feeds,
	                    Map<String, Double> products, double burnt, double gridJPerKg) {

		/**
		 * Copies so later changes to the caller's maps cannot alter the yield; Map.copyOf also
		 * throws on null keys or values.
		 */
		public Yield {
			feeds = Map.copyOf(feeds);
			products = Map.copyOf(products);
		}

		/** Mass out (products and burnt) against mass in; zero when the yield closes. */
		public double imbalance() {
			var in = 0.0;
			var out = burnt;
			for (var v : feeds.values()) in += v;
			for (var v : products.values()) out += v;
			// Positive means more mass leaves than enters.
			return out - in;
		}

		/** Burn a product as fuel instead of delivering it. */
		public Yield flaring(String product) {
			var kg = products.get(product);
			// A product not present leaves the yield unchanged and returns the same instance.
			if (kg == null) return this;
			var kept = new LinkedHashMap<>(products);
			kept.remove(product);
			return new Yield(name, feeds, kept, burnt + kg, gridJPerKg);
		}

		/**
		 * Charge the grid for compressing a product at {@code pipelineJPerKg} per kilogram
		 * of it.
		 */
		public Yield compressing(String product, double pipelineJPerKg) {
			var kg = products.get(product);
			// The added charge is per kilogram of feed: 0.02 kg of product at 1,000,000 J/kg adds
			// 20,000 J.
			return kg == null ? this
					: new Yield(name, feeds, products, burnt, gridJPerKg + kg * pipelineJPerKg);
		}
	}

	public static final Set<String> ROUTED_ONLY = Set.of("hydrogen");

	/** Products that leave as items rather than fluid, keyed to kilograms per item. */
	public static final Map<String, Double> ITEM_KG = Map.of(
			"bitumen", 10.0, "polyethylene", 5.0, "polypropylene", 5.0, "synthetic_rubber", 5.0,
			"epoxy_resin", 4.0, "carbon_fibre", 3.0);

	/** Heating value of the heater fuel, in J/kg. */
	public static final double HEATER_FUEL_J_PER_KG = 4e7;
	public static final double HEATER_EFFICIENCY = 0.85;
	/** Share of the gas cut recovered as LPG; the rest is fuel gas. */
	public static final double LPG_OF_GAS = 0.6;
	/** Grid energy of distillation, in J per kg of crude. */
	public static final double PUMPING_J_PER_KG = 20_000;

	/** Whether this product drains to an item rather than a tank. */
	public static boolean item(String product) {
		return ITEM_KG.containsKey(product);
	}

	/** Cut points between the straight-run fractions, in degrees Celsius. */
	public record Cuts(double naphthaEndC, double keroseneEndC, double dieselEndC) {
		/** Allowed range of each cut point. */
		public static final double NAPHTHA_MIN = 150, NAPHTHA_MAX = 200;
		public static final double KEROSENE_MIN = 220, KEROSENE_MAX = 270;
		public static final double DIESEL_MIN = 320, DIESEL_MAX = 380;

		public static final Cuts NOMINAL = new Cuts(180, 240, 350);

		public Cuts {
			// Written as a negated conjunction so that NaN, which fails every comparison, is
			// rejected as well.
			if (!(naphthaEndC >= NAPHTHA_MIN && naphthaEndC <= NAPHTHA_MAX
					&& keroseneEndC >= KEROSENE_MIN && keroseneEndC <= KEROSENE_MAX
					&& dieselEndC >= DIESEL_MIN && dieselEndC <= DIESEL_MAX)) {
				throw new IllegalArgumentException(
						"Cut points: naphtha 150-200, kerosene 220-270, diesel 320-380 C");
			}
		}

		/** Flash zone temperature: ten degrees above the diesel cut. */
		public double flashC() {
			return dieselEndC + 10;
		}

	}

	/** Distillation of a crude at the assay's nominal cuts. */
	public static Yield distillation(String crude, boolean vacuum) {
		// Any crude name other than "heavy_crude_oil" uses the light sweet assay.
		var assay = crude.equals("heavy_crude_oil")
				? CrudeAssay.HEAVY_SOUR : CrudeAssay.LIGHT_SWEET;
		var gas = assay.massYield(CrudeAssay.Cut.GAS);
		var minimum = Distillation.heaterFuelShare(assay, HEATER_FUEL_J_PER_KG, HEATER_EFFICIENCY);
		// the share of the gas cut not recovered as LPG is burnt first
		var fuelGas = 0.4 * gas;
		// Fuel gas is burnt first and the heater minimum is a floor, so fromResidue is never
		// negative. With gas 0.03 and minimum 0.02, fuel gas is 0.012 and 0.008 comes off the
		// residue.
		var fuel = Math.max(fuelGas, minimum);
		var vgo = assay.massYield(CrudeAssay.Cut.VACUUM_GAS_OIL);
		var residue = assay.massYield(CrudeAssay.Cut.RESIDUE);
		// Whatever the fuel gas cannot cover is taken from the bottoms, shrinking bitumen or fuel
		// oil rather than any lighter cut.
		var fromResidue = fuel - fuelGas;
		var products = new LinkedHashMap<String, Double>();
		products.put("lpg", LPG_OF_GAS * gas);
		products.put("naphtha", assay.massYield(CrudeAssay.Cut.LIGHT_NAPHTHA)
				+ assay.massYield(CrudeAssay.Cut.HEAVY_NAPHTHA));
		products.put("kerosene", assay.massYield(CrudeAssay.Cut.KEROSENE));
		products.put("diesel", assay.massYield(CrudeAssay.Cut.DIESEL));
		if (vacuum) {
			products.put("gas_oil", vgo);
			products.put("bitumen", residue - fromResidue);
		} else {
			products.put("fuel_oil", vgo + residue - fromResidue);
		}
		return new Yield(vacuum ? "vacuum_distillation" : "distillation",
				Map.of(crude, 1.0), products, fuel, PUMPING_J_PER_KG);
	}

	/**
	 * Distillation at the given cut points; the nominal cuts give the same yield as
	 * {@link #distillation(String, boolean)}.
	 */
	public static Yield distillation(String crude, boolean vacuum, Cuts cuts) {
		// Record equality compares the three doubles exactly, so only the exact nominal cuts reuse
		// the assay's cut yields; any other value, however close, takes the boiling-curve path
		// below.
		if (cuts.equals(Cuts.NOMINAL)) return distillation(crude, vacuum);
		var assay = crude.equals("heavy_crude_oil")
				? CrudeAssay.HEAVY_SOUR : CrudeAssay.LIGHT_SWEET;
		var naphthaEnd = cuts.naphthaEndC();
		var keroseneEnd = cuts.keroseneEndC();
		var dieselEnd = cuts.dieselEndC();
		var vgoEnd = CrudeAssay.Cut.VACUUM_GAS_OIL.toC;
		var overhead = assay.massBoiledBelow(naphthaEnd);
		var gas = assay.massBoiledBelow(CrudeAssay.Cut.GAS.toC);
		// Heater fuel is sized at the flash zone temperature.
		var minimum = Distillation.heaterFuelShare(
				assay, cuts.flashC(), HEATER_FUEL_J_PER_KG, HEATER_EFFICIENCY);
		var fuel = Math.max(0.4 * gas, minimum);
		var fromResidue = fuel - 0.4 * gas;
		var products = new LinkedHashMap<String, Double>();
		// Each fraction is the difference of boiled-below masses at adjacent cut points, so the
		// products telescope to one. With the 0.4 share of gas and fromResidue counted as burnt,
		// the yield closes.
		products.put("lpg", LPG_OF_GAS * gas);
		products.put("naphtha", overhead - gas);
		products.put("kerosene", assay.massBoiledBelow(keroseneEnd) - overhead);
		products.put("diesel", assay.massBoiledBelow(dieselEnd) - assay.massBoiledBelow(keroseneEnd));
		if (vacuum) {
			products.put("gas_oil", assay.massBoiledBelow(vgoEnd) - assay.massBoiledBelow(dieselEnd));
			products.put("bitumen", 1 - assay.massBoiledBelow(vgoEnd) - fromResidue);
		} else {
			// Without the vacuum column, gas oil and residue leave together as fuel oil.
			products.put("fuel_oil", assay.massBoiledBelow(vgoEnd) - assay.massBoiledBelow(dieselEnd)
					+ (1 - assay.massBoiledBelow(vgoEnd)) - fromResidue);
		}
		return new Yield(vacuum ? "vacuum_distillation" : "distillation",
				Map.of(crude, 1.0), products, fuel, PUMPING_J_PER_KG);
	}

	/** Product of each column outlet, bottom to top; an empty entry is an outlet with nothing drawn. */
	public static List<String> distillationOutlets(boolean vacuum) {
		// Positions follow the outlets; the vacuum column draws nothing at the bottom, the
		// atmospheric column nothing at the second outlet.
		return vacuum ? List.of("", "gas_oil", "diesel", "kerosene", "naphtha", "lpg")
				: List.of("fuel_oil", "", "diesel", "kerosene", "naphtha", "lpg");
	}

	/** Fluid catalytic cracker run at the given riser outlet temperature. */
	public static Yield fcc(double riserOutletC) {
		// Exactly 530.0 returns the shared FCC constant; any other temperature builds a new yield.
		return riserOutletC == 530.0 ? FCC
				: of("fcc", Conversion.fcc(riserOutletC), FCC_INTO, "gas_oil", 80_000);
	}

	/**
	 * Reformer run to a target research octane; reformate of 98 RON or more goes to
	 * premium gasoline.
	 */
	public static Yield reformer(double researchOctane) {
		if (researchOctane == 98.0) return REFORMER;
		// 98 RON and above goes to premium gasoline, below it to gasoline.
		var into = researchOctane >= 98.0 ? "premium_gasoline" : "gasoline";
		return of("reformer", Conversion.reformer(researchOctane),
				Map.of("reformate", into, "lpg", "lpg", "hydrogen", "hydrogen"), "naphtha", 50_000);
	}

	/**
	 * Steam cracker for naphtha or, for any other feed, LPG, run at the given coil outlet
	 * temperature.
	 */
	public static Yield cracker(String feed, double coilOutletC) {
		// Any feed other than "naphtha" is cracked as LPG.
		var naphtha = feed.equals("naphtha");
		return coilOutletC == 835.0
				? (naphtha ? NAPHTHA_CRACKER : LPG_CRACKER)
				: naphtha ? of("naphtha_cracker", Conversion.steamCracking("naphtha", coilOutletC),
				NAPHTHA_CRACKER_INTO, "naphtha", 400_000)
				: of("lpg_cracker", Conversion.steamCracking("lpg", coilOutletC),
				LPG_CRACKER_INTO, "lpg", 400_000);
	}

	/**
	 * A yield from a library conversion: each conversion product is renamed through
	 * {@code into}, and any it does not name is burnt.
	 */
	private static Yield of(String name, Conversion conversion,
	                        Map<String, String> into, String feed, double gridJPerKg) {
		var products = new LinkedHashMap<String, Double>();
		var burnt = 0.0;
		for (var yield : conversion.yields().entrySet()) {
			var to = into.get(yield.getKey());
			// Conversion products missing from the map count as burnt; merge adds together
			// products that map to the same name.
			if (to == null) burnt += yield.getValue();
			else products.merge(to, yield.getValue(), Double::sum);
		}
		return new Yield(name, Map.of(feed, 1.0), products, burnt, gridJPerKg);
	}

	// Conversion products to refinery products; unlisted ones are burnt.
	private static final Map<String, String> FCC_INTO = Map.of(
			"lpg", "lpg", "gasoline", "gasoline",
			"light_cycle_oil", "diesel", "slurry", "fuel_oil");

	private static final Map<String, String> NAPHTHA_CRACKER_INTO = Map.of(
			"ethylene", "ethylene", "propylene", "propylene", "butadiene", "butadiene",
			"aromatics", "aromatics", "c4", "lpg", "fuel_oil", "fuel_oil");
	private static final Map<String, String> LPG_CRACKER_INTO = Map.of(
			"ethylene", "ethylene", "propylene", "propylene", "butadiene", "butadiene",
			"aromatics", "aromatics", "c4", "lpg");

	/**
	 * These constants call of() with the maps above, and static fields initialise in textual
	 * order, so moving them above the maps would pass a null map.
	 */
	public static final Yield REFORMER = of("reformer", Conversion.REFORMER,
			Map.of("reformate", "premium_gasoline", "lpg", "lpg", "hydrogen", "hydrogen"), "naphtha", 50_000);
	public static final Yield FCC = of("fcc", Conversion.FCC, FCC_INTO, "gas_oil", 80_000);
	public static final Yield NAPHTHA_CRACKER = of("naphtha_cracker", Conversion.NAPHTHA_CRACKER,
			NAPHTHA_CRACKER_INTO, "naphtha", 400_000);
	public static final Yield LPG_CRACKER = of("lpg_cracker", Conversion.PROPANE_CRACKER,
			LPG_CRACKER_INTO, "lpg", 400_000);
	public static final Yield LUBE = new Yield("lube",
			Map.of("gas_oil", 1.0), Map.of("lubricating_oil", 0.5, "fuel_oil", 0.45), 0.05, 100_000);
	public static final Yield POLYETHYLENE = new Yield("polyethylene",
			Map.of("ethylene", 1.0), Map.of("polyethylene", 0.98), 0.02, 1_000_000);
	public static final Yield POLYPROPYLENE = new Yield("polypropylene",
			Map.of("propylene", 1.0), Map.of("polypropylene", 0.98), 0.02, 500_000);
	/** Rubber is three parts butadiene to one of aromatics by mass. */
	public static final Yield RUBBER = new Yield("synthetic_rubber",
			Map.of("butadiene", 0.75, "aromatics", 0.25), Map.of("synthetic_rubber", 0.97), 0.03, 500_000);
	public static final Yield EPOXY = new Yield("epoxy_resin",
			Map.of("aromatics", 0.6, "propylene", 0.4), Map.of("epoxy_resin", 0.90), 0.10, 2_000_000);
	/** Carbon fibre: half the propylene becomes fibre; by far the most grid energy per kg. */
	public static final Yield CARBON_FIBRE = new Yield("carbon_fibre",
			Map.of("propylene", 1.0), Map.of("carbon_fibre", 0.5), 0.5, 25_000_000);

	/** Firing share passed to {@link Methanol#feedKgPerKg}. */
	public static final double METHANOL_FIRED = 0.45;

	/** Methanol from LPG and water, normalised to one kilogram of feed. */
	public static final Yield METHANOL = methanol();

	private static Yield methanol() {
		var fuel = Methanol.feedKgPerKg(METHANOL_FIRED);
		var water = Methanol.waterKgPerKg();
		var hydrogen = Methanol.hydrogenKgPerKg();
		// Dividing by fuel plus water makes the feeds sum to one kilogram. With fuel 0.7, water
		// 0.6 and hydrogen 0.05, methanol is 1/1.3 = 0.769 and burnt (1.3 - 1 - 0.05)/1.3 = 0.192,
		// closing the balance.
		var sum = fuel + water;
		// what is neither methanol nor hydrogen is burnt
		return new Yield("methanol", Map.of("lpg", fuel / sum, "water", water / sum),
				Map.of("methanol", 1 / sum, "hydrogen", hydrogen / sum),
				(sum - 1 - hydrogen) / sum, 400_000);
	}

	public static final List<Yield> POLYMERS =
			List.of(POLYETHYLENE, POLYPROPYLENE, RUBBER, EPOXY, CARBON_FIBRE);

	/**
	 * The distillation yields are rebuilt on every call; the other entries are shared constants.
	 */
	public static List<Yield> all() {
		return List.of(distillation("crude_oil", false), distillation("crude_oil", true),
				distillation("heavy_crude_oil", false), distillation("heavy_crude_oil", true),
				REFORMER, METHANOL, FCC, NAPHTHA_CRACKER, LPG_CRACKER, LUBE,
				POLYETHYLENE, POLYPROPYLENE, RUBBER, EPOXY, CARBON_FIBRE);
	}
}
