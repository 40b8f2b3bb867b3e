/*
 * Plans the making of vehicle structures. Each entry point (body, chassis, wing, planingHull,
 * displacementHull) reads a design, works out member masses, shell areas and seam lengths, and
 * appends to two lists the caller owns: shaped parts go to the workpiece list through Shop.piece
 * chains, and shell or joint jobs go to the work list through work. work turns a joint choice, a
 * seam length and a skin area into stock, filler, fasteners, labour and cure. Most shells take
 * their joint from joint; chassis joints follow the frame's own joint setting, and kits pick bond
 * or MIG directly. The class keeps no state, and it only ever appends to the lists.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.aero.WingStructure;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.BodyStructure;
import dev.mcmod.aerocore.api.frame.Frame;
import dev.mcmod.aerocore.api.frame.Section;
import dev.mcmod.aerocore.api.manufacture.Joining;
import dev.mcmod.aerocore.api.manufacture.Laminating;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.hdfv.look.ChassisLayout;
import dev.mcmod.hdfv.look.KitLayout;
import dev.mcmod.hdfv.part.HullDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.air.WingStructureDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.chassis.ChassisSettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisStationDesign;

import java.util.List;

/**
 * Turns structural designs into the workpieces they are built from and the welds,
 * glue lines, riveted seams, layups and cures that join them. Masses come from
 * {@code BodyStructure} for bodies, {@code WingStructure} for wings and the
 * chassis {@code Frame} members for chassis.
 *
 * <h3>Joining, by material</h3>
 * The joint follows the alloy family: composites are bonded and wood is glued,
 * both with a day's cure; titanium, stainless and nickel are TIG-welded;
 * aluminium and magnesium are riveted in semi-monocoque shells and MIG-welded
 * otherwise; other metals are spot-welded in monocoque shells and MIG-welded
 * otherwise.
 */
final class StructurePlanner {

    private StructurePlanner() {}

    /**
     * Stringer spacing round the girth. A semi-monocoque module with a 4 m girth gets 4 / 0.2 = 20
     * stringers, each running the module's full length.
     */
    static final double STRINGER_M = 0.2;

    /** Skin panel size in metres. */
    static final double PANEL_W = 1.25, PANEL_L = 2.5;

    /**
     * Fastener spacing along a seam, in metres, passed to Joining.fasteners with 2 for rivets and
     * 1 for spot welds.
     */
    static final double RIVET_PITCH = 0.025, SPOT_PITCH = 0.040;
    /** Seconds per rivet and per spot weld. */
    static final double RIVET_S = 20.0, SPOT_S = 3.0;
    /** Labour seconds per metre of bonded or glued seam, and per square metre of skin. */
    static final double BOND_S_PER_M = 120.0, GLUE_S_PER_M = 90.0, PANEL_S_PER_M2 = 600.0;
    /** Cure time of bonded and glued joints, in seconds. */
    static final double AMBIENT_CURE_S = 86_400.0;
    /** Mass of one rivet. */
    static final double RIVET_KG = 0.001;
    /**
     * Adhesive mass per metre of seam, used by both BOND and GLUE.
     */
    static final double ADHESIVE_KG_PER_M = 0.012;

    // -----------------------------------------------------------------------
    // Joining, by material
    // -----------------------------------------------------------------------

    /**
     * How an alloy is joined, derived from its family and the shell's build.
     */
    static Joint joint(BodyStructure.Build build, Alloy a) {
        // Families without a case of their own, such as STEEL, fall to the default. The build is
        // read only for aluminium, magnesium and the default.
        return switch (a.family) {
            case COMPOSITE -> Joint.BOND;
            case WOOD -> Joint.GLUE;
            case TITANIUM, STAINLESS, NICKEL -> Joint.TIG;
            case ALUMINIUM, MAGNESIUM ->
                    build == BodyStructure.Build.SEMI_MONOCOQUE ? Joint.RIVET : Joint.MIG;
            default -> build == BodyStructure.Build.MONOCOQUE ? Joint.SPOT_WELD : Joint.MIG;
        };
    }

    /**
     * One piece of joining work: the stock it needs, the filler, fasteners,
     * labour and cure time of its joint.
     */
    static StructureWork work(String key, Alloy a, Form form, double finishedKg,
                              Joint joint, double seamM, double skinM2, double thicknessM) {
        // Stock is the finished mass divided by the form's yield, so 90 kg finished at a yield of
        // 0.9 needs 100 kg of stock.
        double stock = finishedKg / form.yield();
        // Skin labour is charged for every joint, the default included. A skin area of zero, as
        // chassis joints pass, adds none.
        double filler = 0, labour = PANEL_S_PER_M2 * skinM2;
        double cure = 0;
        int fasteners = 0;
        switch (joint) {
            case RIVET -> {
                // Rivets add 1 g and 20 s each, so 100 rivets give 0.1 kg of filler and 2000 s of
                // labour.
                fasteners = Joining.fasteners(seamM, RIVET_PITCH, 2);
                filler = fasteners * RIVET_KG;
                labour += fasteners * RIVET_S;
            }
            case SPOT_WELD -> {
                fasteners = Joining.fasteners(seamM, SPOT_PITCH, 1);
                labour += fasteners * SPOT_S;
            }
            case MIG, TIG -> {
                // Filler is a fillet cross-section run along the whole seam at the alloy's
                // density. The time comes from Shop.weldS for the alloy and seam length.
                filler = Joining.metalKg(Joining.filletAreaM2(0.003), seamM, a.density);
                labour += Shop.weldS(a, seamM);
            }
            case BOND -> {
                filler = seamM * ADHESIVE_KG_PER_M;
                labour += seamM * BOND_S_PER_M;
                // Only laminates get layup labour and the day's cure. A bond on any other form is
                // charged for adhesive and seam labour alone.
                if (form == Form.LAMINATE) {
                    labour += Laminating.layupS(skinM2,
                            Math.max(1, (int) Math.round(thicknessM / 0.25e-3)), 0.25 / 600.0);
                    cure = AMBIENT_CURE_S;
                }
            }
            case GLUE -> {
                filler = seamM * ADHESIVE_KG_PER_M;
                labour += seamM * GLUE_S_PER_M;
                // Glued joints always wait the full cure, whatever the form.
                cure = AMBIENT_CURE_S;
            }
            // Any other joint gets only the skin labour, with no filler, fasteners or cure.
            default -> {}
        }
        return new StructureWork(key, a, form, finishedKg, stock, joint,
                seamM, filler, fasteners, labour, cure);
    }

    // -----------------------------------------------------------------------
    // Body: the structure BodyStructure computed
    // -----------------------------------------------------------------------

    static void body(BodyDesign d, List<Workpiece> pieces, List<StructureWork> works) {
        BodyShape shape = d.shape();
        // The masses list is read by module index, so it must follow the order of d.modules() and
        // hold at least as many entries.
        List<BodyStructure.ModuleMass> masses = BodyStructure.masses(shape, d.structure());

        for (int i = 0; i < d.modules().size(); i++) {
            BodyModuleDesign m = d.modules().get(i);
            BodyStructure.ModuleMass mm = masses.get(i);
            Alloy a = Alloy.of(m.material());
            // Keys are one-based: m1, m2 and so on.
            String n = "m" + (i + 1);

            double girth = girth(shape, i);
            double len = m.lengthM();
            // Frames are placed at each spacing step plus one, with the spacing floored at 0.05 m.
            // A 3 m module at 0.5 m spacing gets floor(6) + 1 = 7 frames.
            int frames = Math.max(1, (int) Math.floor(len / Math.max(m.frameSpacingM(), 0.05)) + 1);
            boolean composite = a.family == Alloy.Family.COMPOSITE;
            boolean wood = a.family == Alloy.Family.WOOD;

            // --- frames ------------------------------------------------------
            if (mm.framesKg() > 0) {
                // Each frame carries an equal share of the frame mass. Composite frames are
                // laminated at twice the skin, but at least 2 mm; wood frames are planed; metal
                // frames are bar at 90% yield and drilled.
                Shop.Piece frame = composite
                        ? Shop.piece(n + "_frame", frames, a, Form.LAMINATE, mm.framesKg() / frames)
                                .thickness(Math.max(2.0 * m.skinM(), 0.002))
                        : wood
                                ? Shop.piece(n + "_frame", frames, a, Form.TIMBER, mm.framesKg() / frames)
                                        .cut(Process.PLANE, 1, girth * 0.05, girth / 4, 11)
                                : Shop.piece(n + "_frame", frames, a, Form.BAR, mm.framesKg() / frames)
                                        .yield(0.90).drill(8, 0.005, 0.003, 11);
                pieces.add(frame.build());
            }

            // --- skin --------------------------------------------------------
            Joint joint = joint(m.build(), a);
            // The skin is treated as the mean girth unrolled along the module's length.
            double skinArea = girth * len;
            double stringers = m.build() == BodyStructure.Build.SEMI_MONOCOQUE
                    ? (girth / STRINGER_M) * len : 0;
            // The panel count may be fractional: 20 m² of skin over 3.125 m² panels gives 6.4
            // panels.
            double panels = skinArea / (PANEL_W * PANEL_L);
            // Worked example: girth 4 m, length 5 m, 0.5 m spacing (11 frames), semi-monocoque,
            // one 0.8 × 1.9 m door. That gives 44 + 100 + 6.4 × 3.75 (24) + 4 + 5.4 = 177.4 m of
            // seam.
            double seams = frames * girth
                    + stringers
                    + panels * 3.75               // half a panel's perimeter, edges being shared
                    + girth                       // one closing seam round the module
                    + 2.0 * m.doors() * (m.doorWidthM() + m.doorHeightM());

            // Opening mass is joined with the skin. Thickness is floored at 1 mm, so a thin
            // composite skin still counts at least one ply.
            works.add(work(n + "_skin",
                    a, composite ? Form.LAMINATE : (wood ? Form.TIMBER : Form.SHEET),
                    mm.skinKg() + mm.openingsKg(), joint, seams, skinArea,
                    Math.max(m.skinM(), 0.001)));

            // --- floor -------------------------------------------------------
            if (mm.floorKg() > 0) {
                // The floor is 0.8 of the length times the smaller of width and a third of the
                // girth. Length 5 m, width 2.5 m, girth 6 m gives 0.8 × 5 × 2 = 8 m².
                double floorArea = 0.8 * len * Math.min(m.widthM(), girth / 3.0);
                // The seam is the perimeter of a rectangle of the floor's area along the module,
                // with the length floored at 0.1 m for the division. The 8 m² example gives 2 × (5
                // + 1.6) = 13.2 m. The floor reuses the skin's joint.
                works.add(work(n + "_floor",
                        a, composite ? Form.LAMINATE : (wood ? Form.TIMBER : Form.PLATE),
                        mm.floorKg(), joint,
                        2.0 * (len + floorArea / Math.max(len, 0.1)), floorArea, 0.003));
            }
        }

        // A kit of 4 m² with 3 boxes gets 4 × 2 + 1.5 = 9.5 m of seam. Whatever the shell's build,
        // kits are only bonded when composite and MIG-welded otherwise.
        if (d.kitted() && !d.kit().none()) {
            // Seams: the perimeter of the kit's area plus half a metre per box.
            KitLayout k = KitLayout.of(d, shape);
            if (k.massKg > 0) {
                Alloy a = Alloy.of(d.kit().material());
                boolean composite = a.family == Alloy.Family.COMPOSITE;
                double seams = 4.0 * Math.sqrt(k.areaM2) + k.boxes.size() * 0.5;
                works.add(work("kit", a, composite ? Form.LAMINATE : Form.SHEET,
                        k.massKg, composite ? Joint.BOND : Joint.MIG, seams, k.areaM2, 0.003));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Chassis: the members of the layout's Frame
    // -----------------------------------------------------------------------

    static void chassis(ChassisDesign d, List<Workpiece> pieces, List<StructureWork> works) {
        ChassisSettingsDesign f = d.frame();
        ChassisLayout layout = d.analysis().layout();
        Alloy a = Alloy.of(f.material());
        Frame frame = layout.frame;

        // Mass by member: section area × length × density.
        double rails = 0, total = 0, seam = 0;
        // The per-station arrays are indexed by each member's station(), so that index must lie
        // below the number of design stations.
        double[] cross = new double[d.stations().size()];
        double[] brace = new double[d.stations().size()];
        int[] braces = new int[d.stations().size()];
        // Every member adds to the total and to the joint seam, whatever its role. Only rails,
        // crosses and braces are split out for workpieces.
        for (int m = 0; m < frame.memberCount(); m++) {
            Frame.Member member = frame.member(m);
            double kg = member.section().areaM2()
                    * frame.lengthM(m) * member.material().densityKgM3();
            total += kg;
            ChassisLayout.Member role = layout.members.get(m);
            switch (role.role()) {
                case RAIL -> rails += kg;
                case CROSS -> cross[role.station()] += kg;
                case BRACE -> { brace[role.station()] += kg; braces[role.station()]++; }
                default -> {}
            }
            // Each member contributes one section perimeter of seam, so 40 members of 0.2 m
            // outline give 8 m.
            seam += perimeter(member.section());
        }

        // A space frame becomes a single tube workpiece, counted once per member and carrying the
        // mean member mass.
        if (f.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME) {
            int n = frame.memberCount();
            pieces.add(Shop.piece("chassis_tube", n, a, Form.TUBE, total / n)
                    .yield(0.85).build());
        } else {
            // Ladder frames get two rails, each carrying half the rail mass; every other kind gets
            // one rail with all of it.
            int count = f.kind() == ChassisSettingsDesign.Kind.LADDER ? 2 : 1;
            boolean holes = f.joint() != ChassisSettingsDesign.Joint.WELDED;
            Shop.Piece rail = Shop.piece("chassis_rail", count, a, form(f.railSection()),
                    rails / count).yield(0.90).profile();
            // Riveted and bolted rails are drilled for each station.
            if (holes) rail.drill(8 * d.stations().size(), 0.012, f.railWallM(), 11);
            pieces.add(rail.build());
            for (int i = 0; i < d.stations().size(); i++) {
                ChassisStationDesign st = d.stations().get(i);
                String key = "station" + (i + 1);
                // Each station gets one cross piece holding all its cross mass. Its braces share
                // the brace mass evenly. Both take their stock form from the station's cross
                // section.
                if (cross[i] > 0) pieces.add(Shop.piece(key + "_cross", 1, a,
                        form(st.crossSection()), cross[i]).yield(0.90).profile().build());
                if (braces[i] > 0) pieces.add(Shop.piece(key + "_brace", braces[i], a,
                        form(st.crossSection()), brace[i] / braces[i]).yield(0.90).profile().build());
            }
        }

        // Weld or rivet the node plates and connections, by family.
        Joint joint = switch (f.joint()) {
            // Unlike joint, only steel and aluminium are MIG-welded here; every other family,
            // composites and wood included, is TIG-welded.
            case WELDED -> a.family == Alloy.Family.STEEL || a.family == Alloy.Family.ALUMINIUM ? Joint.MIG : Joint.TIG;
            case RIVETED, BOLTED -> Joint.RIVET;
        };
        // Node plates are taken as 8% of the frame mass, so a 200 kg frame gives 16 kg of 4 mm
        // plate. The skin area is zero, so there is no panel labour.
        works.add(work("chassis_joints", a, Form.PLATE, total * 0.08, joint, seam, 0, 0.004));
    }

    /**
     * Maps a rail section to the stock it is cut from.
     */
    static Form form(ChassisSettingsDesign.RailSection s) {
        return switch (s) {
            case BOX -> Form.PLATE;
            case CHANNEL, I_BEAM -> Form.SHEET;
            case ROUND_TUBE, RECT_TUBE -> Form.TUBE;
        };
    }

    /** Cross-section perimeter in metres, for a seam-length estimate. */
    static double perimeter(Section s) {
        double[][] o = s.outline();
        double p = 0;
        // Sums the outline's edges as a closed polygon; the modulo wraps the last vertex back to
        // the first.
        for (int i = 0; i < o.length; i++) {
            double[] u = o[i], v = o[(i + 1) % o.length];
            p += Math.hypot(v[0] - u[0], v[1] - u[1]);
        }
        // An empty or degenerate outline falls back to the perimeter of a square of the same area:
        // 0.0004 m² gives 0.08 m.
        return p > 0 ? p : 4.0 * Math.sqrt(s.areaM2());
    }

    // -----------------------------------------------------------------------
    // Wing: cap, web and skin from WingStructure
    // -----------------------------------------------------------------------

    static void wing(WingDesign w, List<Workpiece> pieces, List<StructureWork> works) {
        Wing.Planform p = w.planform().planform();
        WingStructureDesign s = w.structure();
        Alloy skin = Alloy.of(s.skinMaterial());
        Alloy box = Alloy.of(s.boxMaterial());
        // The skin is joined as a semi-monocoque, so aluminium and magnesium skins are riveted.
        Joint joint = joint(BodyStructure.Build.SEMI_MONOCOQUE, skin);
        double span = p.spanM(), chord = p.meanChordM(), area = p.areaM2();
        // Ribs are placed at each spacing step plus one, with at least 2 and the spacing floored
        // at 0.1 m. A 10 m span at 0.5 m spacing gives 21 ribs.
        int ribs = Math.max(2, (int) Math.ceil(span / Math.max(s.ribSpacingM(), 0.1)) + 1);
        double ribSeams = ribs * 2.0 * chord;
        // For span 10 m, chord 1.5 m and area 15 m², the seam is 40 + 63 + 2 × 15 / 3.125 × 3.75
        // (36) = 139 m.
        double seams = 4.0 * span + ribSeams + 2.0 * area / (PANEL_W * PANEL_L) * 3.75;

        // A NaN given mass means none is set. When a mass is given, the whole wing becomes one
        // skin-material work item, with no caps, ribs or webs.
        if (!Double.isNaN(s.massGivenKg())) {
            works.add(work("wing_structure", skin, formOf(skin), s.massGivenKg(), joint,
                    seams, 2.0 * area, Math.max(s.skinThicknessM(), 0.001)));
            return;
        }

        // The structure result is read only when no mass is given.
        WingStructure.Result r = w.structureResult();

        // Cap: four spar caps sharing the caps' mass.
        pieces.add(cap(box, r.capsKg() / 4.0, span));

        // Ribs: profiled and drilled with lightening holes.
        pieces.add(Shop.piece("rib", ribs, box,
                formOf(box) == Form.SHEET ? Form.SHEET : formOf(box), r.ribsKg() / ribs)
                        .thickness(0.003).profile().drill(3, 0.03, 0.002, 12).build());

        // The webs are joined as a semi-monocoque in the box material. Their area is 2 × span ×
        // 0.12 × chord, so span 10 m and chord 1.5 m give 3.6 m².
        works.add(work("spar_webs", box, formOf(box), r.websKg(),
                joint(BodyStructure.Build.SEMI_MONOCOQUE, box),
                2.0 * span, 2.0 * span * 0.12 * chord, Math.max(s.webThicknessM(), 0.001)));
        works.add(work("wing_skin", skin, formOf(skin), r.skinKg(), joint,
                seams, 2.0 * area, Math.max(s.skinThicknessM(), 0.001)));
    }

    /**
     * Composite caps are 6 mm laminate, wood caps are planed, and every other family is milled
     * from bar at 60% yield.
     */
    private static Workpiece cap(Alloy a, double kg, double span) {
        return switch (a.family) {
            case COMPOSITE -> Shop.piece("spar_cap", 4, a, Form.LAMINATE, kg).thickness(0.006).build();
            case WOOD -> Shop.piece("spar_cap", 4, a, Form.TIMBER, kg)
                    .cut(Process.PLANE, 1, span * 0.10, 0.05, 11).build();
            default -> Shop.piece("spar_cap", 4, a, Form.BAR, kg).yield(0.60)
                    .cut(Process.MILL, 1, span * 0.10, 0.05, 9).build();
        };
    }

    /**
     * Composites arrive laminated, wood as timber, and every other family as sheet.
     */
    private static Form formOf(Alloy a) {
        return switch (a.family) {
            case COMPOSITE -> Form.LAMINATE;
            case WOOD -> Form.TIMBER;
            default -> Form.SHEET;
        };
    }

    // -----------------------------------------------------------------------
    // Hulls: derived masses become frames and plating
    // -----------------------------------------------------------------------

    static void hull(String key, Alloy a, double kg, double lengthM, double beamM, double depthM,
                     List<Workpiece> pieces, List<StructureWork> works) {
        // A frame every half metre, rounded, with at least two: 7.3 m gives round(14.6) = 15
        // frames.
        int frames = Math.max(2, (int) Math.round(lengthM / 0.5));
        // The girth is the bottom plus both sides: beam 2.5 m and depth 1.2 m give 4.9 m, and
        // plating is 1.3 times length × girth.
        double girth = beamM + 2.0 * depthM;
        double plating = 1.3 * lengthM * girth;
        boolean composite = a.family == Alloy.Family.COMPOSITE;
        boolean wood = a.family == Alloy.Family.WOOD;

        // Frames take a sixth of the hull mass; the plating takes the other five sixths.
        double framesKg = kg / 6.0;
        pieces.add((composite
                ? Shop.piece(key + "_frame", frames, a, Form.LAMINATE, framesKg / frames).thickness(0.008)
                : wood
                        ? Shop.piece(key + "_frame", frames, a, Form.TIMBER, framesKg / frames)
                                .cut(Process.PLANE, 1, girth * 0.05, girth / 4, 11)
                        : Shop.piece(key + "_frame", frames, a, Form.BAR, framesKg / frames).yield(0.90)
        ).build());

        // Seams are four lengths, two beams, one girth per frame and half a perimeter per plating
        // panel.
        double seams = 4.0 * lengthM + 2.0 * beamM + frames * girth + plating / (PANEL_W * PANEL_L) * 3.75;
        // The joint is chosen as for a monocoque, but spot welds become MIG. Steel plating is
        // therefore MIG-welded, not spot-welded.
        works.add(work(key + "_plating", a, composite ? Form.LAMINATE : (wood ? Form.TIMBER : Form.PLATE),
                kg - framesKg, joint(BodyStructure.Build.MONOCOQUE, a) == Joint.SPOT_WELD
                        ? Joint.MIG : joint(BodyStructure.Build.MONOCOQUE, a),
                seams, plating, 0.006));
    }

    static void planingHull(PlaningHullDesign d, List<Workpiece> pieces, List<StructureWork> works) {
        // Only a derived mass names a material; any other mass spec builds the hull in GFRP.
        Alloy a = d.mass() instanceof MassSpec.Derived m ? Alloy.of(m.material()) : Alloy.GFRP;
        hull("hull", a, PartPlanner.massKg(d), d.lengthM(), d.chineBeamM(), d.depthM(), pieces, works);
    }

    static void displacementHull(HullDesign d, List<Workpiece> pieces, List<StructureWork> works) {
        // Without a derived mass the hull is steel.
        Alloy a = d.mass() instanceof MassSpec.Derived m ? Alloy.of(m.material()) : Alloy.STEEL;
        // Beam and depth start at 0.5 m, which acts as their floor.
        double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, beam = 0.5, depth = 0.5;
        for (HullDesign.Station st : d.stations()) {
            x0 = Math.min(x0, st.xM());
            x1 = Math.max(x1, st.xM());
            for (HullDesign.Point pt : st.points()) {
                // The beam is twice the largest |z|: points out to 1.4 m give a 2.8 m beam.
                beam = Math.max(beam, 2.0 * Math.abs(pt.z()));
                depth = Math.max(depth, Math.abs(pt.y()));
            }
        }
        // The length is the spread of station x positions, floored at 1 m. With no stations, x1 −
        // x0 is negative infinity and the floor gives 1 m.
        hull("hull", a, PartPlanner.massKg(d), Math.max(x1 - x0, 1.0), beam, depth, pieces, works);
    }

    /** Mean perimeter of a module's stations from the body's own profile. */
    static double girth(BodyShape shape, int module) {
        double sum = 0;
        int n = 0;
        for (BodyShape.Station st : shape.stations()) {
            if (st.module() == module) {
                sum += st.perimeterM();
                n++;
            }
        }
        // A module with no stations of its own gets a 1 m girth.
        return n > 0 ? sum / n : 1.0;
    }
}
