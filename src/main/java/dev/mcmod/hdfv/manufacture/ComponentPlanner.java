/*
 * Maps each Component to a single planned workpiece by picking an alloy and stock form, shaping
 * the blank, and chaining any cuts, drilling, taps and threads onto it before building. Every
 * branch starts from Shop.piece with the component's id, a quantity of 1 and its kg, so the part's
 * mass always comes from the component itself.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.hdfv.part.component.Component;

import java.util.List;

/**
 * Plans how each {@link Component} is made: the alloy, the stock form, the blank's size and the
 * cuts, drilling and threading it takes.
 */
final class ComponentPlanner {

    /**
     * Never instantiated; plan is reached statically from within the package.
     */
    private ComponentPlanner() {
    }

    /** @return one workpiece, sized to the part. */
    static List<Workpiece> plan(Component c) {
        String id = c.id();
        // The switch expression has no default, so a new Component constant stops compilation here
        // until it gets a case.
        var blank = switch (c) {
            // Sheet, wire and drawn-tube parts get a shape but no cuts, so they carry no cutting
            // operations.
            case STEEL_PLATE -> Shop.piece(id, 1, Alloy.STEEL, Form.SHEET, c.kg).size(.5, .5, .005);
            case ELECTRICAL_STEEL -> Shop.piece(id, 1, Alloy.STEEL, Form.SHEET, c.kg).size(.3, .3, .007);
            case COPPER_WIRE -> Shop.piece(id, 1, Alloy.COPPER, Form.WIRE, c.kg).size(.3, .3, .05);
            // Sand castings.
            case BED_CASTING -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).size(1.0, .3, .2).modulus(.012);
            // Every casting in this switch sets a modulus after its shape, whether it is sized as
            // a box or turned as a disc.
            case FRAME_CASTING -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).size(.4, .3, .3).modulus(.010);
            case CYLINDER_CASTING -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).size(.3, .25, .25).modulus(.012);
            // Cast discs and bushings.
            case CAST_GEAR -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).turned(.05, .25).modulus(.01);
            case CAST_PULLEY -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).turned(.08, .30).modulus(.008);
            case BRONZE_BUSHING -> Shop.piece(id, 1, Alloy.BRONZE, Form.CASTING, c.kg).turned(.06, .06).modulus(.006);
            // Forgings.
            case FORGED_SHAFT, FORGED_CRANK -> {
                // Shaft and crank share the forged steel blank; the ternary gives the shaft turned
                // dimensions and the crank box dimensions.
                var s = Shop.piece(id, 1, Alloy.STEEL, Form.FORGING, c.kg);
                yield c == Component.FORGED_SHAFT ? s.turned(.80, .05) : s.size(.40, .15, .06);
            }
            // Turned bar stock.
            case TURNED_SHAFT -> Shop.piece(id, 1, Alloy.STEEL, Form.BAR, c.kg).turned(.50, .035)
                    .cut(Process.TURN, 1.0, 0.05497787143782139, .035, 8);
            // Drawing the leadscrew from bar means turn first, then thread, in chain order.
            case LEADSCREW -> Shop.piece(id, 1, Alloy.STEEL, Form.BAR, c.kg).turned(1.0, .025)
                    .cut(Process.TURN, 1.0, 0.07853981633974483, .025, 8).thread(.025, .9, 8);
            case FASTENER_KIT -> Shop.piece(id, 1, Alloy.STEEL, Form.BAR, c.kg).turned(.12, .016)
                    .cut(Process.TURN, 1.0, 0.006031857894892403, .016, 10)
                    .thread(.012, .08, 9);
            // Drawn tube.
            case STEEL_TUBE -> Shop.piece(id, 1, Alloy.STEEL, Form.TUBE, c.kg).turned(1.0, .060);
            // Machined castings.
            case PLANED_SLIDEWAY -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).size(1.0, .15, .10).modulus(.012)
                    .cut(Process.PLANE, 1.0, .25, 1.0, 9);
            // The four taps match the four drilled holes in count and diameter but go shallower,
            // .02 against .03.
            case VALVE_BODY -> Shop.piece(id, 1, Alloy.STEEL, Form.CASTING, c.kg).size(.15, .12, .12).modulus(.008)
                    .cut(Process.TURN, 1.0, .03, .12, 9).drill(4, .012, .03, 11).tap(4, .012, .02, 10);
            case BORED_CYLINDER -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).turned(.30, .20).modulus(.012)
                    .cut(Process.TURN, 1.0, 0.11309733552923254, .12, 7);
            // Turned gear blank with milled teeth.
            case CUT_GEAR -> Shop.piece(id, 1, Alloy.STEEL, Form.FORGING, c.kg).turned(.04, .150)
                    .cut(Process.TURN, .5, .03, .150, 8).cut(Process.MILL, .5, .04, .150, 8).as(Feature.GEAR_TEETH);
            // Where a part has two cuts, their leading fractions add up to 1.0, e.g. .8 turned and
            // .2 ground.
            case BALL_BEARING -> Shop.piece(id, 1, Alloy.ALLOY_STEEL, Form.BAR, c.kg).turned(.025, .080)
                    .cut(Process.TURN, .8, .012, .080, 8).cut(Process.GRIND, .2, .012, .080, 5);
            case GROUND_SLIDEWAY -> Shop.piece(id, 1, Alloy.GREY_IRON, Form.CASTING, c.kg).size(1.0, .10, .08).modulus(.010)
                    .cut(Process.PLANE, .8, .2, 1.0, 9).cut(Process.GRIND, .2, .1, 1.0, 5);
            case SPINDLE -> Shop.piece(id, 1, Alloy.ALLOY_STEEL, Form.FORGING, c.kg).turned(.50, .080)
                    .cut(Process.TURN, .8, .12, .080, 7).cut(Process.GRIND, .2, .05, .080, 5);
            // Threading sits between turning and grinding in the chain.
            case BALL_SCREW -> Shop.piece(id, 1, Alloy.ALLOY_STEEL, Form.BAR, c.kg).turned(.60, .028)
                    .cut(Process.TURN, .8, 0.05277875658030852, .028, 7).thread(.028, .5, 7)
                    .cut(Process.GRIND, .2, 0.008796459430051421, .028, 5);
            // Laminate board with drilled through-holes.
            case CIRCUIT_BOARD -> Shop.piece(id, 1, Alloy.GFRP, Form.LAMINATE, c.kg).thickness(1.6e-3)
                    .size(.2, .15, 1.6e-3).drill(100, 1.0e-3, 1.6e-3, 10);
            // Sized as a box from bar rather than turned, then milled and ground.
            case LINEAR_GUIDE -> Shop.piece(id, 1, Alloy.ALLOY_STEEL, Form.BAR, c.kg).size(1.0, .035, .030)
                    .cut(Process.MILL, .8, .130, 1.0, 6).cut(Process.GRIND, .2, .1, 1.0, 4);
            // Same alloy, form and size as SPINDLE, with lower trailing values on both cuts.
            case PRECISION_SPINDLE -> Shop.piece(id, 1, Alloy.ALLOY_STEEL, Form.FORGING, c.kg).turned(.50, .100)
                    .cut(Process.TURN, .8, .15, .100, 5).cut(Process.GRIND, .2, .06, .100, 4);
        };
        // build is called once on the finished chain, and the result goes into an unmodifiable
        // one-element list.
        return List.of(blank.build());
    }
}
