/*
 * Assembles a wing part from six components: two sections, a planform, a structure box and two
 * control-surface slots. check() first gathers each component's own issues and stops if any is
 * invalid. It then tests how the surfaces fit together and, when both section thicknesses are
 * usable, compares the box loads analysis with the box material's yield. compile() rejects invalid
 * designs, then builds a WingPart from the planform, the section airfoils, the active surfaces, a
 * fixed strip count and the box mass estimate. The structure mass comes from the analysis unless
 * the structure gives its own figure.
 */
package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.aero.WingStructure;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.WingPart;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A wing: a section at the root and at the tip, a planform, the structural box and two
 * control surfaces (the trailing edge and the aileron). {@link #check()} validates the design,
 * {@link #compile()} builds the part, {@link #structureResult()} gives the loads analysis and
 * {@link #mass()} the mass estimate. */
public record WingDesign(String name, SectionDesign rootSection, SectionDesign tipSection,
        PlanformDesign planform, WingStructureDesign structure,
        WingSurfaceDesign trailingEdge, WingSurfaceDesign aileron) implements PartDesign {

    public static final String TYPE = "hdfv:wing";

    /** Strips per half-span used when compiling the part. */
    public static final int STRIPS = 8;

    public WingDesign {
        // Every component is required; a null one fails with the same "component" message,
        // whichever it is.
        Objects.requireNonNull(name, "name");
        for (Object o : new Object[]{rootSection, tipSection, planform, structure,
                trailingEdge, aileron}) {
            Objects.requireNonNull(o, "component");
        }
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Map<String, EngineComponent> components() {
        // Insertion order is kept, so issues and parameters come out in this order, and the keys
        // match the field names read() uses.
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("rootSection", rootSection);
        m.put("tipSection", tipSection);
        m.put("planform", planform);
        m.put("structure", structure);
        m.put("trailingEdge", trailingEdge);
        m.put("aileron", aileron);
        return m;
    }

    /** The wing's active control surfaces. */
    public List<Wing.ControlSurface> surfaces() {
        List<Wing.ControlSurface> out = new ArrayList<>();
        for (WingSurfaceDesign s : List.of(trailingEdge, aileron)) {
            // Inactive slots, such as a none() surface, add nothing, so the list holds zero, one
            // or two surfaces.
            if (s.active()) {
                out.add(s.surface());
            }
        }
        return out;
    }

    /** This planform with this wing's sections and surfaces, split into the given strips per
     * half-span. */
    public Wing wing(int stripsPerHalf) {
        // Unlike compile(), which always uses STRIPS, the caller chooses the strip count here.
        return new Wing(planform.planform(), rootSection.airfoil(), tipSection.airfoil(),
                surfaces(), stripsPerHalf);
    }

    /** The loads analysis of this box under this planform's design lift. */
    public WingStructure.Result structureResult() {
        // A section thickness may be NaN if its geometry fails; check() only calls this after
        // testing both for a positive value.
        return WingStructure.analyze(planform.planform(), rootSection.thicknessRatio(),
                tipSection.thicknessRatio(), structure.box(), structure.materials(),
                structure.designLiftN());
    }

    /** The structure's mass: the given figure if there is one, else the analysis's derivation. */
    public double totalMassKg() {
        // NaN means no figure was given, and only then does the analysis run.
        return Double.isNaN(structure.massGivenKg())
                ? structureResult().massKg() : structure.massGivenKg();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = Components.issues(components());
        // Any invalid component ends the check here, so the cross-checks and the structure
        // analysis below never run on broken parts.
        if (Components.invalid(issues)) {
            return issues;
        }
        // Spans overlap when each starts before the other ends. The comparisons are strict, so a
        // flap ending at 0.55 and an aileron starting at 0.55 are allowed to touch.
        if (trailingEdge.active() && aileron.active()
                && trailingEdge.fromSpan() < aileron.toSpan()
                && aileron.fromSpan() < trailingEdge.toSpan()) {
            issues.add(DesignIssue.invalid("aileron.fromSpan",
                    "The ailerons overlap the trailing-edge surface"));
        }
        // The aileron slot may hold only AILERON or NONE roles.
        if (aileron.active() && aileron.role() != WingSurfaceDesign.Role.AILERON
                && aileron.role() != WingSurfaceDesign.Role.NONE) {
            issues.add(DesignIssue.invalid("aileron.role", "The aileron page holds ailerons (or none)"));
        }
        if (trailingEdge.role() == WingSurfaceDesign.Role.AILERON) {
            issues.add(DesignIssue.invalid("trailingEdge.role", "Ailerons go on the aileron page"));
        }
        // A one-sided planform, such as a fin, cannot carry active ailerons.
        if (aileron.active() && !planform.mirrored()) {
            issues.add(DesignIssue.invalid("aileron.role",
                    "A half wing has no other side for its ailerons to work against"));
        }
        double tRoot = rootSection.thicknessRatio();
        double tTip = tipSection.thicknessRatio();
        // The positive test also rejects NaN, so the analysis is skipped when either section fails
        // to build.
        if (tRoot > 0.0 && tTip > 0.0) {
            WingStructure.Result r = structureResult();
            double yield = structure.boxMaterial().yieldPa();
            // Above yield is an error; otherwise the ratio is only range-checked, so 300 MPa
            // against a 400 MPa yield gives 0.75.
            if (r.capStressPa() > yield) {
                issues.add(DesignIssue.invalid("structure.capThicknessM",
                        "The spar caps would yield at the design load ("
                                + Math.round(r.capStressPa() / 1e6) + " MPa)"));
            } else {
                DesignIssue.range(issues, "capStressOverYield", r.capStressPa() / yield,
                        0.0, 1.0, "ultimate loads kept within yield");
            }
            // Web shear raises only an error and has no soft band below its limit.
            if (r.webShearPa() > 0.58 * yield) { // shear yield taken as about yield / √3
                issues.add(DesignIssue.invalid("structure.webThicknessM",
                        "The spar webs would yield in shear at the design load ("
                                + Math.round(r.webShearPa() / 1e6) + " MPa)"));
            }
            // A 0.6 m tip deflection on a 6 m half-span gives 0.1, which is inside the 0.15 band.
            DesignIssue.range(issues, "tipDeflectionOverSpan", r.tipDeflectionM() / planform.planform().semiSpanM(),
                    0.0, 0.15, "wings bending at most about a tenth of their half span at ultimate load");
        }
        return issues;
    }

    @Override
    public Part compile() {
        // check() runs again, so no part is built from an invalid design, and the remaining issues
        // go to Components.extrapolations.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        return new WingPart(this, planform.planform(), rootSection.airfoil(),
                tipSection.airfoil(), surfaces(), STRIPS, mass(), Components.extrapolations(issues));
    }

    /** The wing's mass as a box of the mean chord, the mean section thickness and the span,
     * centred at the mean-chord station along the span. */
    public MassProperties mass() {
        Wing.Planform p = planform.planform();
        double half = p.semiSpanM();
        double l = p.taper();
        double mac = p.meanChordM();
        // Spanwise centroid of a trapezoidal half-wing: with half = 5 and taper 0.5, 5 × 2 / 4.5 =
        // 2.22 m, and with taper 1 it is half the semi-span.
        double y = half * (1.0 + 2.0 * l) / (3.0 * (1.0 + l));
        double sweep = Math.tan(Math.toRadians(p.sweepDeg()));
        double dihedral = Math.tan(Math.toRadians(p.dihedralDeg()));
        // A zero or missing thickness is floored to 0.01 m in the box size below.
        double thick = 0.5 * (rootSection.thicknessRatio() + tipSection.thicknessRatio()) * mac;
        // The centre sits aft by the sweep offset at that station plus 0.15 of the mean chord, and
        // rises with dihedral. Only a one-sided wing is offset sideways, because a mirrored wing's
        // mass is centred on the plane of symmetry.
        Vec3d centre = new Vec3d(-y * sweep - 0.15 * mac, y * dihedral, p.mirrored() ? 0.0 : y);
        // A mirrored box spans both halves.
        double spanSize = p.mirrored() ? 2.0 * half : half;
        return Components.box(totalMassKg(), centre,
                new Vec3d(mac, Math.max(thick, 0.01), spanSize));
    }

    public Map<String, Object> parameters() {
        return Components.parameters(components());
    }

    public static PartDesign read(Fields f) {
        // Each component is read from its own named sub-object by that component's read method;
        // the name defaults to "wing".
        return new WingDesign(f.string("name", "wing"),
                Components.read(f, "rootSection", SectionDesign::read),
                Components.read(f, "tipSection", SectionDesign::read),
                Components.read(f, "planform", PlanformDesign::read),
                Components.read(f, "structure", WingStructureDesign::read),
                Components.read(f, "trailingEdge", WingSurfaceDesign::read),
                Components.read(f, "aileron", WingSurfaceDesign::read));
    }
}
