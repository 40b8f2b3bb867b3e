package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.CrankKinematics;
import dev.mcmod.aerocore.api.engine.DieselMap;
import dev.mcmod.aerocore.api.engine.Dyno;
import dev.mcmod.aerocore.api.engine.EngineCycle;
import dev.mcmod.aerocore.api.engine.EngineMap;
import dev.mcmod.aerocore.api.engine.EngineOil;
import dev.mcmod.aerocore.api.engine.EngineRuntime;
import dev.mcmod.aerocore.api.engine.Friction;
import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.engine.PistonGeometry;
import dev.mcmod.aerocore.api.engine.Turbocharger;
import dev.mcmod.aerocore.api.engine.ValveFlow;
import dev.mcmod.aerocore.api.engine.ValveLift;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.Json;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

public record PistonEngineDesign(
	String name,
	EngineBlockDesign block,
	CylinderHeadDesign head,
	PistonDesign piston,
	ConnectingRodDesign rod,
	CrankshaftDesign crank,
	ValveDesign valves,
	CamshaftDesign camshaft,
	SparkPlugDesign sparkPlug,
	FuelInjectorDesign injector,
	ValvetrainDesign valvetrain,
	FuelSystemDesign fuelSystem,
	IgnitionDesign ignition,
	LubricationDesign lubrication,
	CoolingDesign cooling,
	IntakeDesign intake,
	ExhaustDesign exhaust,
	TurbochargerDesign turbo
) implements PartDesign {

	public static final String TYPE = "hdfv:piston_engine";

	/** Seat margin passed to the valve fit check, in m. */
	public static final double SEAT_MARGIN = 0.0015;

	/** Bridge between valve seats passed to the valve fit check, in m. */
	public static final double VALVE_BRIDGE = 0.003;

	/** Mean piston speed at the rev limit, in m/s, above which the design is extrapolated. */
	public static final double PISTON_SPEED_LIMIT = 25.0;

	/** Peak cylinder pressure of a diesel, in Pa. */
	public static final double PEAK_PRESSURE_LIMIT_PA = 1.8e7;

	/** Combustion efficiency of a diesel. */
	public static final double DIESEL_COMBUSTION_EFFICIENCY = 0.985;

	/** Crank angle over which a diesel injects, in degrees. */
	public static final double INJECTION_WINDOW_DEG = 35;

	/** Cylinder pressure the diesel injectors spray against, in Pa. */
	public static final double DIESEL_CYLINDER_PA = 6e6;

	/** Spark engine combustion efficiency used in the cylinder spec. */
	public static final double COMBUSTION_EFFICIENCY = 0.97;

	/** Design without a turbocharger. */
	public PistonEngineDesign(String name, EngineBlockDesign block, CylinderHeadDesign head,
							  PistonDesign piston, ConnectingRodDesign rod, CrankshaftDesign crank,
							  ValveDesign valves, CamshaftDesign camshaft, SparkPlugDesign sparkPlug,
							  FuelInjectorDesign injector, ValvetrainDesign valvetrain,
							  FuelSystemDesign fuelSystem, IgnitionDesign ignition,
							  LubricationDesign lubrication, CoolingDesign cooling,
							  IntakeDesign intake, ExhaustDesign exhaust) {
		this(name, block, head, piston, rod, crank, valves, camshaft, sparkPlug, injector,
			valvetrain, fuelSystem, ignition, lubrication, cooling, intake, exhaust,
			TurbochargerDesign.none());
	}

	public PistonEngineDesign {
		Objects.requireNonNull(name, "name");
		// Every component must be present. A missing turbo is expressed by
		// TurbochargerDesign.none(), not by null.
		for (Object part : new Object[] {block, head, piston, rod, crank, valves, camshaft, sparkPlug,
			injector, valvetrain, fuelSystem, ignition, lubrication, cooling, intake, exhaust, turbo}) {
			Objects.requireNonNull(part, "component");
		}
	}

	@Override
	public String type() {
		return TYPE;
	}

	/** The seventeen components, keyed by the names used in issue paths and JSON. */
	public Map<String, EngineComponent> components() {
		Map<String, EngineComponent> m = new LinkedHashMap<>();
		m.put("block", block);
		m.put("head", head);
		m.put("piston", piston);
		m.put("rod", rod);
		m.put("crank", crank);
		m.put("valves", valves);
		m.put("camshaft", camshaft);
		m.put("sparkPlug", sparkPlug);
		m.put("injector", injector);
		m.put("valvetrain", valvetrain);
		m.put("fuelSystem", fuelSystem);
		m.put("ignition", ignition);
		m.put("lubrication", lubrication);
		m.put("cooling", cooling);
		m.put("intake", intake);
		m.put("exhaust", exhaust);
		m.put("turbo", turbo);
		return m;
	}

	public double bore() {
		return block.boreM();
	}

	public double stroke() {
		return crank.strokeM();
	}

	public double pistonArea() {
		return Math.PI * bore() * bore() / 4;
	}

	/** Swept volume of one cylinder in m³. */
	public double cylinderDisplacement() {
		return pistonArea() * stroke();
	}

	/** Total displacement in m³. */
	public double displacement() {
		return cylinderDisplacement() * block.cylinders();
	}

	/** Crown face to gasket face distance at top centre in m. */
	public double deckClearance() {
		return PistonGeometry.deckClearance(block.deckHeightM(), stroke(), rod.lengthM(),
			piston.compressionHeightM());
	}

	/** Combustion chamber volume at top centre in m³. */
	public double clearanceVolume() {
		return PistonGeometry.clearanceVolume(head.chamberVolumeM3(), bore(), head.gasketThicknessM(),
			deckClearance(), piston.crownVolumeM3());
	}

	public double compressionRatio() {
		return PistonGeometry.compressionRatio(cylinderDisplacement(), clearanceVolume());
	}

	public boolean diesel() {
		return fuelSystem.diesel();
	}

	public int plugsPerCylinder() {
		// A diesel is counted as one plug per cylinder, the glow plug, for mass.
		return diesel() ? 1 : head.sparkPlugs();
	}

	public Set<String> acceptedFluids() {
		return fuelSystem.acceptedFluids();
	}

	/**
	 * Checks each component, then how the components fit together. Invalid issues stop
	 * {@link #compile()}; range issues mark extrapolation.
	 */
	@Override
	public List<DesignIssue> check() {
		List<DesignIssue> issues = new ArrayList<>();
		for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
			for (DesignIssue i : e.getValue().check()) {
				issues.add(i.under(e.getKey()));
			}
		}
		if (!diesel() && head.sparkPlugs() == 0) {
			issues.add(DesignIssue.invalid("head.sparkPlugs",
				"A spark-ignition engine needs a spark plug"));
		}
		if (diesel() && head.sparkPlugs() > 0) {
			issues.add(DesignIssue.invalid("head.sparkPlugs",
				"A diesel fires by compression: no spark plugs (the plug component is its glow plugs)"));
		}
		// Once any component or plug issue is invalid, the fit and volume checks below are
		// skipped. Their inputs may be meaningless.
		if (issues.stream().anyMatch(issue -> issue.kind() == DesignIssue.Kind.INVALID)) {
			return issues;  // geometry is undefined below; nothing further can pass
		}
		// Fit: the piston seals against the bore and the rod ends meet their pins.
		double bore = bore();
		double clearance = bore - piston.diameterM();
		// Written as !(x > 0) so that a NaN clearance is also rejected.
		if (!(clearance > 0)) {
			issues.add(DesignIssue.invalid("piston.diameterM",
				"The piston is not smaller than the bore"));
		} else if (clearance > 5e-4) {
			issues.add(DesignIssue.invalid("piston.diameterM",
				"The piston is more than 0.5 mm smaller than the bore: it would rock and blow by"));
		} else {
			DesignIssue.range(issues, "pistonClearanceM", clearance, 2e-5, 1.5e-4,
				"running clearances of aluminium pistons");
		}
		double bigEnd = rod.bigEndBoreM() - crank.pinDiameterM();
		if (bigEnd < 0 || bigEnd > 2e-4) {
			issues.add(DesignIssue.invalid("rod.bigEndBoreM",
				"The rod's big end does not fit the crankpin (0-0.2 mm bearing clearance)"));
		}
		double smallEnd = rod.smallEndBoreM() - piston.pinDiameterM();
		if (smallEnd < 0 || smallEnd > 1e-4) {
			issues.add(DesignIssue.invalid("rod.smallEndBoreM",
				"The rod's small end does not fit the piston pin"));
		}
		// In a vee, two rods share each crankpin. The 1e-9 m allowance lets rods exactly as wide
		// as the pin pass despite rounding.
		int rodsPerPin = block.layout() == EngineBlockDesign.Layout.VEE ? 2 : 1;
		if (rodsPerPin * rod.bigEndWidthM() > crank.pinWidthM() + 1e-9) {
			issues.add(DesignIssue.invalid("rod.bigEndWidthM",
				"The rods are wider than the crankpin"));
		}

		// Volumes: the piston must not hit the head, and the compression ratio must make sense.
		if (deckClearance() < -head.gasketThicknessM()) {
			issues.add(DesignIssue.invalid("block.deckHeightM",
				"The piston rises past the gasket into the head"));
		}
		if (!(clearanceVolume() > 0)) {
			issues.add(DesignIssue.invalid("piston.crownVolumeM3",
				"No clearance volume left: the piston hits the head"));
		} else if (diesel()) {
			DesignIssue.range(issues, "compressionRatio", compressionRatio(), 14, 24,
				"direct-injection diesels; below about 14 they will not light cold");
		} else {
			DesignIssue.range(issues, "compressionRatio", compressionRatio(), 6, 14,
				"spark-ignition engines; knock and burn correlations fitted near 9-12");
		}

		// Valve train fit and feasibility.
		if (!valvesFit()) {
			issues.add(DesignIssue.invalid("valves",
				"The valve heads do not fit in the bore"));
		}
		if (diesel() && piston.crownPressureLimit() < PEAK_PRESSURE_LIMIT_PA) {
			issues.add(DesignIssue.invalid("piston.crownThicknessM",
				"The crown is too thin for a diesel's 180 bar peak pressure"));
		}
		if (sparkPlug.threadDiameterM() > bore / 4) {
			issues.add(DesignIssue.invalid("sparkPlug.threadDiameterM",
				"The plug is too large for the bore"));
		}
		DesignIssue.range(issues, "intakeLiftOverDiameter",
			camshaft.intakeLiftM() / valves.intakeHeadM(), 0.15, 0.35,
			"lift beyond a third of the valve diameter flows no more (port limited)");
		DesignIssue.range(issues, "exhaustLiftOverDiameter",
			camshaft.exhaustLiftM() / valves.exhaustHeadM(), 0.15, 0.35,
			"lift beyond a third of the valve diameter flows no more (port limited)");

		// Fuel system must be able to serve the rest of the engine.
		if (fuelSystem.delivery() == FuelSystemDesign.Delivery.DIRECT_INJECTION
			&& injector.kind() != FuelInjectorDesign.Kind.DIRECT) {
			issues.add(DesignIssue.invalid("injector.kind",
				"Direct injection needs direct injectors"));
		}
		if (fuelSystem.delivery() == FuelSystemDesign.Delivery.PORT_INJECTION
			&& injector.kind() != FuelInjectorDesign.Kind.PORT) {
			issues.add(DesignIssue.invalid("injector.kind",
				"Port injection needs port injectors"));
		}
		if (intake.throttleBodies() > block.cylinders()) {
			issues.add(DesignIssue.invalid("intake.throttleBodies",
				"More throttle bodies than cylinders"));
		}

		// Ranges outside which the design is extrapolated.
		DesignIssue.range(issues, "meanPistonSpeedAtRevLimit",
			2 * stroke() * ignition.revLimitRpm() / 60, 0, PISTON_SPEED_LIMIT,
			"production and racing engines");
		DesignIssue.range(issues, "rodRatio", rod.lengthM() / stroke(), 1.4, 2.2,
			"production engines");
		return issues;
	}

	/** Whether the intake and exhaust valve heads fit in the bore. */
	public boolean valvesFit() {
		return PistonGeometry.valvesFit(bore(), head.intakeValves(), valves.intakeHeadM(),
			head.exhaustValves(), valves.exhaustHeadM(), head.valveAngleDeg(),
			SEAT_MARGIN, VALVE_BRIDGE);
	}

	/** Total engine mass in kg, summed over all components. */
	public double totalMassKg() {
		int n = block.cylinders();
		// OHV has one camshaft. SOHC has one per bank and DOHC two per bank, so a two-bank DOHC
		// engine has 4.
		int camshafts = head.layout() == CylinderHeadDesign.Layout.OHV ? 1
			: block.banks() * (head.layout() == CylinderHeadDesign.Layout.DOHC ? 2 : 1);
		int valvesPerCylinder = head.intakeValves() + head.exhaustValves();
		return block.massKg()
			+ head.massFor(block)
			+ n * (piston.massKg() + rod.massKg())
			+ crank.massFor(block)
			+ n * (head.intakeValves() * valves.intakeValveMassKg()
			+ head.exhaustValves() * valves.exhaustValveMassKg())
			+ camshafts * camshaft.massFor(block, head.layout() == CylinderHeadDesign.Layout.DOHC
				? Math.max(head.intakeValves(), head.exhaustValves()) : valvesPerCylinder)
			+ n * plugsPerCylinder() * sparkPlug.massKg()
			+ (fuelSystem.delivery() == FuelSystemDesign.Delivery.CARBURETTOR ? 0
			: n * fuelSystem.injectorsPerCylinder() * injector.massKg())
			+ valvetrain.massFor(n * valvesPerCylinder)
			+ fuelSystem.massKg()
			+ ignition.massKg()
			+ lubrication.massKg()
			+ cooling.massKg()
			+ intake.massFor(n)
			+ exhaust.massKg()
			+ turbo.massKg();
	}

	/** Reciprocating mass per cylinder: piston plus small-end share of the rod. */
	public double reciprocatingMass() {
		return piston.massKg() + rod.reciprocatingFraction() * rod.massKg();
	}

	/** Effective moment of inertia about the crankshaft centreline in kg*m². */
	public double crankInertia() {
		return PistonGeometry.crankSystemInertia(crank.rotatingInertia(block), block.cylinders(),
			rod.massKg(), rod.reciprocatingFraction(), reciprocatingMass(), stroke() / 2);
	}

	public Fuel fuel() {
		return fuelSystem.fuelModel();
	}

	/** Cylinder description for gas exchange at the given phases. */
	public EngineCycle.Spec cylinderSpec(double lambda, double intakePhaseDeg, double exhaustPhaseDeg) {
		CrankKinematics k = new CrankKinematics(bore(), stroke(), rod.lengthM(), clearanceVolume());
		ValveLift in = camshaft.intakeLift(intakePhaseDeg);
		ValveLift ex = camshaft.exhaustLift(exhaustPhaseDeg);
		double headFactor = head.chamberAreaFactor(bore());
		boolean ci = diesel();
		return new EngineCycle.Spec(
			k,
			head.intakeValves(), valves.intakeHeadM(),
			head.intakeThroatRatio() * valves.intakeHeadM(), valves.intakeStemM(),
			head.portFlowCoefficient(), in,
			head.exhaustValves(), valves.exhaustHeadM(),
			head.exhaustThroatRatio() * valves.exhaustHeadM(), valves.exhaustStemM(),
			head.portFlowCoefficient(), ex,
			intake.runnerLengthM(), intake.runnerDiameterM(),
			fuel(), lambda,
			ci ? DIESEL_COMBUSTION_EFFICIENCY : COMBUSTION_EFFICIENCY,
			fuelSystem.delivery() == FuelSystemDesign.Delivery.DIRECT_INJECTION,
			ci ? bore() / 2 : head.flameTravel(bore()),
			cooling.wallTemperatureK(),
			headFactor,
			1,
			ci ? new EngineCycle.CompressionIgnition(PEAK_PRESSURE_LIMIT_PA) : null);
	}

	public Friction.Engine frictionModel() {
		int camshafts = head.layout() == CylinderHeadDesign.Layout.OHV ? 1
			: block.banks() * (head.layout() == CylinderHeadDesign.Layout.DOHC ? 2 : 1);
		return new Friction.Engine(
			bore(), stroke(), block.cylinders(), compressionRatio(),
			block.mainBearings(), crank.mainDiameterM(), crank.mainWidthM(),
			crank.pinDiameterM(), rod.bigEndWidthM(),
			camshafts * camshaft.bearingsPerShaft(),
			block.cylinders() * (head.intakeValves() + head.exhaustValves()),
			Math.max(camshaft.intakeLiftM(), camshaft.exhaustLiftM()),
			valvetrain.friction(head.layout()), valvetrain.rollerFollowers(),
			piston.ringTensionRatio(), block.linerRoughness());
	}

	/** Commanded lambda at a manifold pressure ratio: part-load lambda up to 0.7, blending to
	 *  full-load lambda at 1.0. */
	public double targetLambda(double pressureRatio) {
		// The blend runs over manifold ratios 0.7 to 1.0. For example, 0.85 gives f = 0.5, halfway
		// between part-load and full-load lambda.
		double f = Math.clamp((pressureRatio - 0.7) / 0.3, 0.0, 1.0);
		return fuelSystem.partLoadLambda() + f * (fuelSystem.fullLoadLambda() - fuelSystem.partLoadLambda());
	}

	/** Fuel the injectors can meter in one cycle at the given speed, in kg; unlimited for a
	 *  carburettor. */
	public double injectorLimit(double rpm, double manifoldPa) {
		if (fuelSystem.delivery() == FuelSystemDesign.Delivery.CARBURETTOR) {
			return Double.POSITIVE_INFINITY;
		}
		if (diesel()) {
			// A diesel injects only within its injection window, against cylinder pressure.
			double window = INJECTION_WINDOW_DEG / (6 * Math.max(rpm, 1));  // s the crank takes to turn through the window
			return fuelSystem.injectorsPerCylinder()
				* injector.flowM3PerS(Math.max(0, fuelSystem.fuelPressurePa() - DIESEL_CYLINDER_PA))
				* fuel().liquidDensityKgPerM3() * window;
		}
		// Direct injectors spray against 2 MPa of cylinder pressure. Port injectors spray against
		// none.
		double dp = fuelSystem.delivery() == FuelSystemDesign.Delivery.DIRECT_INJECTION
			? fuelSystem.fuelPressurePa() - 2e6 : fuelSystem.fuelPressurePa();
		// One four-stroke cycle takes 120 / rpm seconds, for example 0.02 s at 6000 rpm.
		double cycle = 120 / rpm;
		return fuelSystem.injectorsPerCylinder() * injector.flowM3PerS(dp) * fuel().liquidDensityKgPerM3()
			* FuelInjectorDesign.MAX_DUTY * cycle;
	}

	public Map<String, Object> parameters() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
			m.put(e.getKey(), e.getValue().toJson());
		}
		return m;
	}

	/** Reads a design from its fields; the turbo is optional. */
	public static PartDesign read(Fields f) {
		return new PistonEngineDesign(f.string("name", "engine"),
			component(f, "block", EngineBlockDesign::read),
			component(f, "head", CylinderHeadDesign::read),
			component(f, "piston", PistonDesign::read),
			component(f, "rod", ConnectingRodDesign::read),
			component(f, "crank", CrankshaftDesign::read),
			component(f, "valves", ValveDesign::read),
			component(f, "camshaft", CamshaftDesign::read),
			component(f, "sparkPlug", SparkPlugDesign::read),
			component(f, "injector", FuelInjectorDesign::read),
			component(f, "valvetrain", ValvetrainDesign::read),
			component(f, "fuelSystem", FuelSystemDesign::read),
			component(f, "ignition", IgnitionDesign::read),
			component(f, "lubrication", LubricationDesign::read),
			component(f, "cooling", CoolingDesign::read),
			component(f, "intake", IntakeDesign::read),
			component(f, "exhaust", ExhaustDesign::read),
			f.has("turbo") ? component(f, "turbo", TurbochargerDesign::read) : TurbochargerDesign.none());
	}

	/** Reads one component; its values sit under "parameters" when that child exists. */
	private static <T> T component(Fields f, String key, BiFunction<String, Fields, T> reader) {
		Fields c = f.child(key);
		// A component's name defaults to its key. Its values are read either from a nested
		// "parameters" child or from the component object itself.
		return reader.apply(c.string("name", key), c.has("parameters") ? c.child("parameters") : c);
	}

	@Override
	public Part compile() {
		List<DesignIssue> issues = check();
		DesignException.throwIfInvalid(issues);
		// check() has already thrown on invalid issues. Only extrapolation issues are kept with
		// the compiled part.
		return new Compiled(this, issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
	}

	/** Spark-engine map speeds: 40 points from 500 rpm to 8% past the rev limit. */
	public double[] mapSpeeds() {
		var top = ignition.revLimitRpm() * 1.08;
		var low = 500;
		var n = 40;
		var rpms = new double[n];
		for (var i = 0; i < n; i++) {
			// For example, a rev limit of 7000 rpm gives a top of 7560 rpm and steps of about 181
			// rpm.
			rpms[i] = low + (top - low) * i / (n - 1);
		}
		return rpms;
	}

	/** Fixed induction calibration: boost grid extended only on turbo builds. */
	public static final double[] MAP_PRESSURES = {0.12, 0.2, 0.3, 0.42, 0.56, 0.7, 0.85, 1.0};

	/** Air the performance tables are built and scaled against. */
	public static final double AMBIENT_PA = 101_325.0;
	public static final double AMBIENT_K = 298.15;

	/** Intake heat soak above compressor-outlet temperature (K). */
	public static final double INTAKE_HEATING_K = 10;

	/** Turbine-inlet temperature assumed for spark-engine turbo matching in the map build (K). */
	public static final double SI_EXHAUST_K = 1100;

	/** Turbine-inlet temperature assumed for a diesel before its air flow is known (K). */
	public static final double DIESEL_EXHAUST_K = 850.0;

	/** Volumetric efficiency assumed when guessing air flow for turbo matching. */
	public static final double GUESS_VOLUMETRIC_EFFICIENCY = 0.9;

	/** Diesel map load grid as equivalence ratio; the top rung is raised per build
	 *  ({@link #dieselLoads()}). */
	public static final double[] DIESEL_LOADS = {0.09, 0.15, 0.22, 0.3, 0.42, 0.55, 0.68, 0.8};

	/** Equivalence ratio for idle air flow, cranking and the governor floor. */
	public static final double DIESEL_IDLE_PHI = 0.06;

	/** Internal state slots. */
	public static final int STATE_MANIFOLD = 0;
	public static final int STATE_TEMPERATURE = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_BOOST = 3;

	/** Shown value slots. */
	public static final int SHOWN_LOAD = 0;
	public static final int SHOWN_RUNNING = 1;
	public static final int SHOWN_BOOST = 2;

	/** Spark-engine map pressure ratios, with four boost steps up to the rated boost on turbo builds. */
	public double[] mapPressures() {
		if (!turbo.fitted()) {
			return MAP_PRESSURES.clone();
		}
		double[] out = Arrays.copyOf(MAP_PRESSURES, MAP_PRESSURES.length + 4);
		for (int k = 1; k <= 4; k++) {
			// For example, a rated boost of 1.8 appends 1.2, 1.4, 1.6 and 1.8 after the unboosted
			// 1.0.
			out[MAP_PRESSURES.length + k - 1] = 1.0 + (turbo.maxBoostRatio() - 1.0) * k / 4.0;
		}
		return out;
	}

	/** Diesel map speeds: 16 points from 600 rpm to 5% past the rev limit. */
	public double[] dieselSpeeds() {
		var top = ignition.revLimitRpm() * 1.05;
		var low = 600;
		var n = 16;
		var rpms = new double[n];
		for (var i = 0; i < n; i++) {
			rpms[i] = low + (top - low) * i / (n - 1);
		}
		return rpms;
	}

	/** Diesel boost grid: 1 without a turbo, otherwise four even steps up to the rated boost. */
	public double[] dieselBoosts() {
		if (!turbo.fitted()) {
			return new double[] {1};
		}
		var b = turbo.maxBoostRatio();
		// For example, a rated boost of 2.5 gives 1, 1.5, 2 and 2.5.
		return new double[] {1, 1 + (b - 1) / 3, 1 + 2 * (b - 1) / 3, b};
	}

	/** Diesel grid loads: the fixed ladder with its top rung raised to full-load phi, capped at 1. */
	public double[] dieselLoads() {
		var out = DIESEL_LOADS.clone();
		// The top rung never drops below 0.8 and never exceeds 1. For example, full-load lambda
		// 1.4 gives phi 0.714, so the rung stays at 0.8. Lambda 1.1 gives 0.909, which raises it.
		out[out.length - 1] = Math.min(1, Math.max(out[out.length - 1], fullLoadPhi()));
		return out;
	}

	/** Full-load equivalence ratio: the inverse of the full-load lambda. */
	public double fullLoadPhi() {
		return 1 / fuelSystem.fullLoadLambda();
	}

	/** Charge air temperature after the compressor; ambient without a turbo or without boost. */
	public double chargeTemperature(double ambientK, double ratio) {
		// Without a turbo, or at a ratio of 1 or below, the charge is at ambient temperature.
		return !turbo.fitted() || ratio <= 1 ? ambientK : turbo.model().chargeK(ratio, ambientK, ambientK);
	}

	/** Turbine inlet pressure in Pa: the turbine must supply the compressor's power while
	 *  passing the air plus fuel flow. */
	public double turbineInletPa(double outletPa, double airKgPerS, double ratio,
								 double exhaustK, double fuelPerAir) {
		if (!turbo.fitted()) {
			return outletPa;
		}
		Turbocharger t = turbo.model();
		// Compressor power is always evaluated from the map's ambient temperature, whatever the
		// caller's intake temperature.
		var power = t.compressorPowerW(airKgPerS, ratio, AMBIENT_K);
		// The turbine passes the air plus the fuel burned in it, while supplying the compressor's
		// power at the given ratio.
		return t.match(power, airKgPerS * (1 + fuelPerAir), exhaustK, outletPa).turbineInletPa();
	}

	/** Mass-flow seed for turbine matching, before any cycle has run. */
	public double guessAirKgPerS(double rpm, double intakePa, double intakeK) {
		// Air flow is VE × displacement × cycles per second × density, with ρ = p / (RT). For
		// example, 2 L at 6000 rpm in the map air gives about 0.107 kg/s.
		return GUESS_VOLUMETRIC_EFFICIENCY * displacement() * rpm / 120
			* intakePa / (287.05 * intakeK);
	}

	/**
	 * Precomputed engine performance: a spark {@link EngineMap} or a {@link DieselMap}, the
	 * map speeds, the maximum boost ratio at each of them and the full-load phi.
	 */
	public record Performance(
		EngineMap spark, DieselMap diesel,
		double[] rpms, double[] maxBoost, double fullLoadPhi
	) {
		public boolean isDiesel() {
			return diesel != null;
		}

		/** Maximum boost ratio at the given speed, linearly interpolated. */
		public double maxBoost(double rpm) {
			// This assumes rpms ascend. Outside the mapped speeds the end values are held.
			if (rpm <= rpms[0]) {
				return maxBoost[0];
			}
			for (var i = 1; i < rpms.length; i++) {
				if (rpm <= rpms[i]) {
					return maxBoost[i - 1] + (maxBoost[i] - maxBoost[i - 1])
						* (rpm - rpms[i - 1]) / (rpms[i] - rpms[i - 1]);
				}
			}
			return maxBoost[maxBoost.length - 1];
		}

		/** Interpolated quantity at maximum boost and full load for the given speed. */
		public double fullLoad(double rpm, ToDoubleFunction<EngineMap.Point> q) {
			var b = maxBoost(rpm);
			// A diesel map is read at the full-load phi. A spark map has no separate load axis at
			// maximum boost.
			return diesel != null ? diesel.value(rpm, b, fullLoadPhi, q) : spark.value(rpm, b, q);
		}
	}

	/** Builds the performance tables without the cache. */
	public Performance buildPerformance() {
		return diesel() ? buildDiesel() : buildSpark();
	}

	private Performance buildSpark() {
		var fuelPerAirFull = 1 / (fuelSystem.fullLoadLambda() * fuel().stoichiometricAirFuel());
		var engine = new EngineMap.Engine() {
			@Override
			public EngineCycle.Spec spec(double lambda, double intakePhaseDeg, double exhaustPhaseDeg) {
				return cylinderSpec(lambda, intakePhaseDeg, exhaustPhaseDeg);
			}

			@Override
			public double exhaustPressure(double ambientPa, double manifoldPa, double rpm) {
				var outlet = exhaust.backPressure(ambientPa, manifoldPa, 2 * stroke() * rpm / 60);
				if (!turbo.fitted()) {
					return outlet;
				}
				var ratio = manifoldPa / ambientPa;
				// 308.15 K matches the calibration temperature passed to EngineMap.build below.
				var chargeK = intakeTemperature(308.15, ratio);
				return turbineInletPa(outlet,
					guessAirKgPerS(rpm, manifoldPa, chargeK),
					ratio, SI_EXHAUST_K, 1 / (targetLambda(ratio) * fuel().stoichiometricAirFuel()));
			}

			@Override
			public double fuelLimitKg(double rpm, double manifoldPa) {
				return injectorLimit(rpm, manifoldPa);
			}

			@Override
			public double lambda(double pressureRatio) {
				return targetLambda(pressureRatio);
			}

			// Boosted charge leaves the compressor hot; unboosted air stays at the calibration temperature.
			@Override
			public double intakeTemperature(double calibrationK, double pressureRatio) {
				// Unboosted air keeps the calibration temperature. Boosted air is taken from the
				// compressor outlet plus intake heat soak.
				return pressureRatio <= 1 ? calibrationK
					: chargeTemperature(AMBIENT_K, pressureRatio) + INTAKE_HEATING_K;
			}
		};
		var controlled = new Dyno.SparkControl(ignition.knockControl(),
			ignition.maxAdvanceDeg(), 1);
		var m = EngineMap.build(engine, new EngineMap.Calibration(
			mapSpeeds(), mapPressures(), controlled,
			AMBIENT_PA, 308.15,
			valvetrain.intakePhaseRangeDeg(), valvetrain.exhaustPhaseRangeDeg(),
			2.5));
		var boost = new double[m.rpms().length];
		var n = block.cylinders();
		for (var i = 0; i < boost.length; i++) {
			var rpm = m.rpms()[i];
			boost[i] = !turbo.fitted() ? 1 : turbo.model().maxBoost(
				r -> n * rpm / 120 * m.value(rpm, r, EngineMap.Point::airKg),
				r -> m.value(rpm, r, EngineMap.Point::exhaustTemperatureK),
				fuelPerAirFull, AMBIENT_PA, AMBIENT_K);
		}
		return new Performance(m, null, m.rpms(), boost, 1);
	}

	private Performance buildDiesel() {
		var phi = fullLoadPhi();
		var fuelPerAir = phi / fuel().stoichiometricAirFuel();
		var engine = new DieselMap.Engine() {
			@Override
			public EngineCycle.Spec spec(double lambda) {
				return cylinderSpec(lambda, 0, 0);
			}

			@Override
			public double intakeTemperature(double ambientK, double boostRatio) {
				return chargeTemperature(ambientK, boostRatio) + INTAKE_HEATING_K;
			}

			@Override
			public double exhaustPressure(double ambientPa, double intakePa, double rpm,
										  double airKgPerS, double exhaustK) {
				var outlet = exhaust.backPressure(ambientPa, intakePa, 2 * stroke() * rpm / 60);
				if (!turbo.fitted()) {
					return outlet;
				}
				var ratio = intakePa / ambientPa;
				// Before any cycle has run the map supplies no air flow. A guessed flow and a
				// fixed turbine-inlet temperature seed the match, and NaN is caught the same way.
				if (!(airKgPerS > 0)) {
					airKgPerS = guessAirKgPerS(rpm, intakePa, intakeTemperature(AMBIENT_K, ratio));
					exhaustK = DIESEL_EXHAUST_K;
				}
				return turbineInletPa(outlet, airKgPerS, ratio, exhaustK, fuelPerAir);
			}

			@Override
			public double fuelLimitKg(double rpm) {
				// The diesel branch of injectorLimit does not use the manifold pressure.
				return injectorLimit(rpm, AMBIENT_PA);
			}
		};
		var n = block.cylinders();
		var m = DieselMap.build(engine, new DieselMap.Calibration(
			dieselSpeeds(), dieselBoosts(), dieselLoads(),
			ignition.maxAdvanceDeg(), AMBIENT_PA, AMBIENT_K, n));
		var boost = new double[m.rpms().length];
		for (var i = 0; i < boost.length; i++) {
			var rpm = m.rpms()[i];
			boost[i] = !turbo.fitted() ? 1 : turbo.model().maxBoost(
				r -> n * rpm / 120 * m.value(rpm, r, phi, EngineMap.Point::airKg),
				r -> m.value(rpm, r, phi, EngineMap.Point::exhaustTemperatureK),
				fuelPerAir, AMBIENT_PA, AMBIENT_K);
		}
		return new Performance(null, m, m.rpms(), boost, phi);
	}

	/** The spark-engine map of this design, built without the cache, or {@code null} for a diesel. */
	public EngineMap buildMap() {
		return diesel() ? null : buildSpark().spark();
	}

	/** The cached performance tables for this design, keyed by its JSON. */
	public Performance performance() {
		// Designs with equal JSON share one set of tables. The key covers every component
		// parameter and the turbo.
		var key = Json.write(toJson());
		var m = PERFORMANCE.get(key);
		if (m == null) {
			m = buildPerformance();
			PERFORMANCE.put(key, m);
		}
		return m;
	}

	/** Convenience form of {@link #performance()} for spark designs. */
	public EngineMap map() {
		return performance().spark();
	}

	private static final class Compiled implements Part {

	private final PistonEngineDesign design;
	private final List<DesignIssue> issues;
	private final MassProperties mass;
	private final double inertia;
	private final double displacement;
	private final double plenumVolume;
	/** Throttle blade angle when closed. */
	private final double closedAngle = Math.toRadians(5);
	private final Friction.Engine friction;
	private final EngineOil oil;
	private final double heatCapacity;
	private final Set<String> fluids;
	private volatile Performance performance;

	Compiled(PistonEngineDesign design, List<DesignIssue> issues) {
		this.design = design;
		this.issues = issues;
		double m = design.totalMassKg();
		var b = design.block();
		// Envelope: a box around block and head, padded for casting detail.
		double length = b.length() + 0.2;
		// A vee is as wide as both banks splayed at half the bank angle each side, plus the bore
		// and padding.
		double width = b.layout() == EngineBlockDesign.Layout.INLINE
			? b.boreM() + 0.25
			: 2 * (b.deckHeightM() + design.head().castingHeight())
			* Math.sin(Math.toRadians(b.effectiveBankAngle()) / 2) + b.boreM() + 0.1;
		double height = b.deckHeightM() + design.head().castingHeight() + 0.15;
		mass = MassProperties.of(m, Vec3d.ZERO,
			InertiaTensor.box(m, new Vec3d(length, height, width)));
		inertia = design.crankInertia();
		displacement = design.displacement();
		// Intake plenum: designer volume plus the runner columns.
		plenumVolume = design.intake().plenumVolumeM3()
			+ b.cylinders() * Math.PI * Math.pow(design.intake().runnerDiameterM(), 2) / 4
			* design.intake().runnerLengthM();
		friction = design.frictionModel();
		oil = design.lubrication().oil();
		// Lumped heat capacity: cast metal plus coolant plus oil.
		double metal = 0;
		metal += b.massKg() * b.material().specificHeatJPerKgK();
		metal += design.head().massFor(b) * design.head().material().specificHeatJPerKgK();
		// The rest of the mass is taken at 500 J/(kg·K), as iron and steel.
		metal += (m - b.massKg() - design.head().massFor(b)) * 500;  // iron and steel
		heatCapacity = metal
			+ design.cooling().coolantVolumeM3() * CoolingDesign.COOLANT_DENSITY * CoolingDesign.COOLANT_SPECIFIC_HEAT
			+ design.lubrication().oilVolumeM3() * LubricationDesign.OIL_DENSITY * LubricationDesign.OIL_SPECIFIC_HEAT;
		fluids = design.acceptedFluids();
	}

	@Override
	public PartDesign design() {
		return design;
	}

	@Override
	public MassProperties mass() {
		return mass;
	}

	/** The engine has no collision shape of its own. */
	@Override
	public List<CollisionSphere> collision() {
		return List.of();
	}

	@Override
	public List<DesignIssue> issues() {
		return issues;
	}

	@Override
	public List<Part.Rotor> rotors() {
		// The crankshaft spins about X.
		return List.of(new Part.Rotor(Vec3d.X, inertia, true));
	}

	// ---- controls ----

	@Override
	public List<String> inputs() {
		return List.of("throttle", "ignition", "starter");
	}

	// ---- state ----

	@Override
	public int internalStates() {
		return 4;  // manifold ratio, casting temperature, running flag, boost ratio
	}

	@Override
	public double[] initialInternals() {
		// Initial state: manifold at ambient, temperature 0 (replaced by air temperature on the
		// first step), stopped, and no boost.
		return new double[] {1, 0, 0, 1};
	}

	@Override
	public int shownValues() {
		return 3;  // load, running, boost ratio
	}

	@Override
	public void warmUp() {
		// Build or fetch the shared tables before the first step needs them.
		performance();
	}

	/**
	 * Double-checked lazy load. The field is volatile, so the tables are fetched once per part and
	 * then read without locking.
	 */
	Performance performance() {
		var m = performance;
		if (m == null) {
			synchronized (this) {
				if (performance == null) {
					performance = design.performance();
				}
				m = performance;
			}
		}
		return m;
	}

	@Override
	public void loads(PartStep step) {
		var perf = performance();
		var dt = step.dt();

		FluidState air = step.environment().point(step.point(Vec3d.ZERO)).air();
		// Local air temperature and pressure; map values scale with density against the map's air.
		var airT = air.speedOfSoundMps() * air.speedOfSoundMps() / 401.87;
		// Ideal gas law p = ρRT. For example, ρ = 1.184 kg/m³ at 298.15 K gives about 101,330 Pa,
		// the map's own air.
		var ambient = air.densityKgPerM3() * 287.05 * airT;
		// This is (p / p0) × (T0 / T), which is the local density over the map's density. It is
		// exactly 1 at AMBIENT_PA and AMBIENT_K, and every per-cycle map quantity is multiplied by
		// it.
		var densityScale = ambient / AMBIENT_PA * AMBIENT_K / airT;

		var omega = step.rotorSpeed(0);
		// rad/s to rpm is ω × 30 / π. Reverse rotation reads as 0 rpm.
		var rpm = Math.max(0, omega * 30 / Math.PI);
		var throttle = Math.clamp(step.input("throttle", 0), 0, 1);
		var ignitionOn = step.input("ignition", 1);

		var topBoost = design.turbo().fitted() ? design.turbo().maxBoostRatio() : 1;
		// The clamps keep the stored ratios inside the range the maps cover: manifold 0.02 to 0.2
		// above rated boost, and boost 1 to rated.
		var ratio = Math.clamp(step.internal(STATE_MANIFOLD), 0.02, topBoost + 0.2);
		var boost = Math.clamp(step.internal(STATE_BOOST), 1, topBoost);
		var temperature = step.internal(STATE_TEMPERATURE);
		// The first step starts from the initial temperature 0. This check replaces it, and NaN,
		// with the local air temperature.
		if (!(temperature > 0)) {
			temperature = airT;
		}
		var running = step.internal(STATE_RUNNING) > 0.5;

		var ign = design.ignition();
		var fed = step.fuelSupply() >= 0.5;
		// Hysteresis: the engine starts at 400 rpm and stops below 300 rpm. With the ignition off
		// or a fuel supply below 0.5 it stops at any speed.
		if (ignitionOn < 0.5 || !fed) {
			running = false;
		} else if (!running && rpm >= 400) {
			running = true;
		} else if (running && rpm < 300) {
			running = false;
		}
		// With no starter input the value is -1, which counts as pressed. The engine then cranks
		// on its own whenever the ignition is on and it is not running.
		var starter = step.input("starter", -1);  // unset input cranks automatically
		var cranking = ignitionOn >= 0.5 && !running && (starter < 0 || starter >= 0.5);
		// Fuel is cut above the rev limit, and on overrun: throttle under 2 % while more than 600
		// rpm above idle.
		var fuelCut = !running || rpm > ign.revLimitRpm()
			|| throttle < 0.02 && rpm > ign.idleRpm() + 600;

		var n = design.block().cylinders();
		// In a four-stroke each cylinder draws once per two revolutions. For example, 4 cylinders
		// at 3000 rpm give 100 events per second.
		var cycles = n * rpm / 120;  // intake events per second

		// Intake: the filter and throttle restrict the flow into the plenum.
		var fullArea = design.intake().throttleArea();
		var rho = air.densityKgPerM3();
		var airR = 287.05;
		var scaleTorque = EngineRuntime.torqueFromMep(1, displacement);
		var viscosity = oil.frictionScaling(temperature - 273.15);

		double manifold;
		DoubleUnaryOperator imepAt;
		double fuelPerCycle;
		double wallPerCycle;
		double target;
		double load;
		if (perf.isDiesel()) {
			var d = perf.diesel();
			var phiFull = perf.fullLoadPhi();
			// Unthrottled: the manifold sits at boost pressure less the filter drop.
			var flow = cycles * d.value(rpm, Math.max(1, ratio), DIESEL_IDLE_PHI, EngineMap.Point::airKg)
				* densityScale * Math.min(1, ratio);
			// The diesel is unthrottled, so the ratio is set directly each step rather than
			// integrated. It is floored at 0.5.
			ratio = Math.max(0.5, (boost * ambient - EngineRuntime.filterDrop(design.intake().filterLoss(), flow, rho, fullArea)) / ambient);
			manifold = ratio;
			// The throttle meters phi up to full load; the governor adds fuel below idle speed.
			var governor = Math.clamp(
				0.06 + 0.8 * (ign.idleRpm() - rpm) / ign.idleRpm(), 0, phiFull);
			var phi = fuelCut ? 0.0 : Math.max(throttle * phiFull, governor);
			var scale = densityScale * Math.min(1, manifold);
			// The lambdas capture the manifold ratio and fuel of this step. The torque slope is
			// then taken only with respect to crank speed.
			imepAt = w -> {
				var r = Math.max(0, w * 30 / Math.PI);
				// With no fuel, only the pumping loss at idle phi remains, as a negative IMEP.
				return phi > 0 ? dieselImep(d, r, manifold, phi) * scale
					: -d.value(r, Math.max(1, manifold), DIESEL_IDLE_PHI, EngineMap.Point::pumpingMepPa);
			};
			// Cranking gets an idle dose.
			var fed0 = phi > 0 ? phi : cranking ? DIESEL_IDLE_PHI : 0.0;
			fuelPerCycle = fed0 > 0 ? dieselPerFuel(d, rpm, manifold, fed0, EngineMap.Point::fuelKg) * scale : 0;
			wallPerCycle = phi > 0 ? dieselPerFuel(d, rpm, manifold, phi, EngineMap.Point::wallHeatJ) * scale : 0;
			// The diesel boost target scales with the fraction of full-load fuel. The spark target
			// ramps with throttle between 30 % and 90 %.
			target = running ? 1 + (perf.maxBoost(rpm) - 1) * Math.clamp(phi / phiFull, 0, 1) : 1;
			load = phi / phiFull;
		} else {
			var m = perf.spark();
			// Idle bypass holds idle speed with the throttle closed.
			var bypass = running ? Math.clamp(0.04 + 0.4 * (ign.idleRpm() - rpm) / ign.idleRpm(), 0, 0.12) : 0.04;
			var opening = Math.max(throttle, bypass);
			var angle = closedAngle + opening * (Math.PI / 2 - closedAngle);
			var throttleArea = 0.8 * design.intake().throttleBodies()
				* ValveFlow.throttleArea(design.intake().throttleDiameterM(), closedAngle, angle);
			// The filter drop uses the flow at the previous step's manifold ratio, because the new
			// ratio is not known yet.
			var previousFlow = cycles * m.value(rpm, ratio, EngineMap.Point::airKg) * densityScale;
			var filterDrop = EngineRuntime.filterDrop(design.intake().filterLoss(), previousFlow, rho, fullArea);
			// Upstream pressure never falls below half the local ambient, whatever the filter
			// drop.
			var upstream = Math.max(0.5 * ambient,
				boost * ambient - filterDrop);
			// Plenum capacity is V / (RT), in kg of air per Pa of manifold pressure.
			var capacity = plenumVolume / (airR * airT);
			ratio = EngineRuntime.manifoldRatio(ratio, dt, capacity, ambient, upstream,
				throttleArea, airT, airR, 1.4,
				x -> cycles * m.value(rpm, x, EngineMap.Point::airKg) * densityScale);
			manifold = ratio;

			imepAt = w -> {
				var r = Math.max(0, w * 30 / Math.PI);
				return fuelCut ? -m.value(r, manifold, EngineMap.Point::pumpingMepPa)
					: m.value(r, manifold, EngineMap.Point::netImepPa) * densityScale;
			};
			// Fuel keeps flowing while cranking.
			fuelPerCycle = fuelCut && !cranking ? 0
				: m.value(rpm, ratio, EngineMap.Point::fuelKg) * densityScale;
			wallPerCycle = fuelCut ? 0 : m.value(rpm, ratio, EngineMap.Point::wallHeatJ) * densityScale;
			// Boost is 1 up to 30 % throttle, and reaches the speed's maximum boost at 90 %.
			target = running ? 1 + (perf.maxBoost(rpm) - 1) * Math.clamp((throttle - 0.3) / 0.6, 0, 1) : 1;
			load = manifold;
		}
		if (design.turbo().fitted()) {
			// Spool: boost relaxes toward its target with the turbo's lag.
			boost += (target - boost) * (1 - Math.exp(-dt / design.turbo().lagSeconds(rpm)));
		}

		// Net torque at a crank speed: indicated work less friction, plus the starter.
		var motoring = fuelCut;
		DoubleUnaryOperator torqueAt = w -> {
			var r = Math.max(0, w * 30 / Math.PI);
			var imep = imepAt.applyAsDouble(w);
			// Friction is evaluated at no less than 50 rpm, so it has a finite value at rest.
			var fmep = Friction.fmep(friction, Math.max(r, 50), manifold * ambient, ambient, viscosity).totalPa();
			// Friction fades in from standstill.
			var spin = Math.tanh(w / 2);
			// When motoring, the pumping loss fades with speed along with friction. Otherwise only
			// friction fades, and the indicated work applies in full.
			var t = motoring ? (imep - fmep) * scaleTorque * spin
				: (imep - fmep * spin) * scaleTorque;
			if (cranking) {
				// Full starter torque up to 300 rpm, fading out by 500 rpm.
				t += design.ignition().starterTorqueNm()
					* Math.clamp((500 - r) / 200.0, 0, 1);
			}
			return t;
		};
		var torque = torqueAt.applyAsDouble(omega);
		// This is a central difference step of at least 1 rad/s, or 0.1 % of the speed if that is
		// larger. The slope is the derivative of torque with speed, passed with the torque.
		var dw = Math.max(1, 0.001 * Math.abs(omega));
		var slope = (torqueAt.applyAsDouble(omega + dw)
			- torqueAt.applyAsDouble(omega - dw)) / (2 * dw);
		step.rotorTorque(0, torque, slope, false);

		var fuelFlow = cycles * fuelPerCycle;  // kg/s
		step.burn(fluids, fuelFlow);

		var wallHeat = cycles * wallPerCycle;
		var frictionPower = Math.abs(Friction.fmep(friction, Math.max(rpm, 50),
			ratio * ambient, ambient, viscosity).totalPa() * scaleTorque * omega);
		var airspeed = step.velocity(Vec3d.ZERO).subtract(air.velocity()).length();
		var conductivity = 0.0263 * Math.pow(airT / 300.0, 0.8);
		var rejected = design.cooling().rejection(temperature, airT,
			air.densityKgPerM3(), air.dynamicViscosityPaS(), conductivity, airspeed);
		// Explicit Euler step of the lumped casting temperature. The heat in is wall heat plus
		// friction work, and the heat out is what the cooling rejects.
		var nextT = temperature + dt * (wallHeat + frictionPower - rejected) / heatCapacity;

		step.setInternal(STATE_MANIFOLD, ratio);
		step.setInternal(STATE_TEMPERATURE, nextT);
		step.setInternal(STATE_RUNNING, running ? 1 : 0);
		step.setInternal(STATE_BOOST, boost);

		// Shown: load (quantised), running, boost ratio.
		step.show(SHOWN_LOAD, running && !fuelCut ? Exhaust.round(Math.clamp(load, 0, 3), 0.05) : 0);
		step.show(SHOWN_RUNNING, running ? 1 : 0);
		step.show(SHOWN_BOOST, Exhaust.round(boost, 0.05));
		step.diagnostic("rpm", rpm);
		step.diagnostic("throttle", throttle);
		step.diagnostic("manifoldKpa", ratio * ambient / 1000);
		if (design.turbo().fitted()) {
			step.diagnostic("boostKpa", (boost - 1) * ambient / 1000);
		}
		step.diagnostic("torqueNm", torque);
		step.diagnostic("powerW", torque * omega);
		// Fuel burned while cranking is passed to burn above, but this reading shows 0 until the
		// engine runs.
		step.diagnostic("fuelKgPerS", running ? fuelFlow : 0);
		step.diagnostic("engineC", nextT - 273.15);
		step.diagnostic("running", running ? 1 : 0);
		// The knock flag is interpolated between map points, and anything above 0.5 counts as
		// knocking.
		step.diagnostic("knocking", !fuelCut && !perf.isDiesel()
			&& perf.spark().value(rpm, ratio, p -> p.knocking() ? 1 : 0) > 0.5 ? 1 : 0);
	}
	}

	/**
	 * Diesel net IMEP. At or above the lowest mapped load it comes straight from the map; below
	 * it, the lowest load's IMEP is scaled by the fuel fraction and the rest is pumping loss.
	 */
	static double dieselImep(DieselMap d, double rpm, double boost, double phi) {
		var lo = d.loads()[0];
		var b = Math.max(1, boost);
		if (phi >= lo) {
			return d.value(rpm, b, phi, EngineMap.Point::netImepPa);
		}
		// Below the lowest mapped load, the cylinder holds the charge of the lowest load but only
		// f of its fuel. The unfuelled share costs pumping work. For example, phi 0.045 against a
		// lowest load of 0.09 gives f = 0.5.
		var f = phi / lo;  // the charge describes lo; metered fuel is f of it
		return f * d.value(rpm, b, lo, EngineMap.Point::netImepPa)
			- (1 - f) * d.value(rpm, b, lo, EngineMap.Point::pumpingMepPa);
	}

	/** Per-cycle diesel map quantity; below the lowest mapped load it scales linearly with phi. */
	static double dieselPerFuel(DieselMap d, double rpm, double boost, double phi,
								ToDoubleFunction<EngineMap.Point> q) {
		var lo = d.loads()[0];
		var b = Math.max(1, boost);
		// Below the lowest mapped load the quantity scales linearly with phi, from zero at phi 0.
		return phi >= lo ? d.value(rpm, b, phi, q) : phi / lo * d.value(rpm, b, lo, q);
	}

	/**
	 * Process-wide performance tables keyed by the design JSON, so equal designs share one
	 * {@link Performance}. Least recently used tables are dropped past 32 entries.
	 */
	private static final Map<String, Performance> PERFORMANCE =
		Collections.synchronizedMap(new LinkedHashMap<String, Performance>(8, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Performance> eldest) {
				// The map is in access order, so get moves an entry to the end. The eldest entry
				// is the least recently used one.
				return size() > 32;
			}
		});
}
