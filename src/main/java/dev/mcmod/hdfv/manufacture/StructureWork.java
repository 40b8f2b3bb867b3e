package dev.mcmod.hdfv.manufacture;

/**
 * One stretch of joining on a part.
 *
 * @param key        what is being joined, for labelling
 * @param alloy      the material being joined
 * @param form       the form the material arrives in
 * @param finishedKg finished mass of the joined material
 * @param stockKg    stock mass needed, after the form's yield
 * @param joint      how it is joined
 * @param seamM      length of joint to make
 * @param fillerKg   filler material: weld wire, rivets, adhesive
 * @param fasteners  rivets or spot welds to place; zero for continuous joints
 * @param laborS     labour seconds for this work
 * @param cureS      waiting time after the work for curing
 */
public record StructureWork(
        String key, Alloy alloy, Form form, double finishedKg, double stockKg, Joint joint,
        double seamM, double fillerKg, int fasteners, double laborS, double cureS) {
}
