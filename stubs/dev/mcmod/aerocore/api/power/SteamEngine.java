// Stand-in for aerocore's SteamEngine: a boiler and a reciprocating engine, efficiency from the Carnot limit.
package dev.mcmod.aerocore.api.power;

/**
 * @param boilerPa            steam pressure
 * @param exhaustK            exhaust (or condenser) temperature
 * @param boilerEfficiency    share of the fuel's heat the boiler puts into steam
 * @param fractionOfCarnot    the engine's share of the Carnot efficiency between the steam and the exhaust
 */
public record SteamEngine(double ratedW, double boilerPa, double exhaustK, double boilerEfficiency,
                          double fractionOfCarnot) {

    /** A 15 kW non-condensing mill engine on 10 bar saturated steam. */
    public static final SteamEngine MILL = new SteamEngine(15_000, 10e5, 373.15, 0.70, 0.5);

    /** Saturation temperature at the boiler pressure (Clausius-Clapeyron about 100 C). */
    public double steamK() {
        double latentPerMol = 2.257e6 * 0.018015;
        return 1 / (1 / 373.15 - 8.314462618 / latentPerMol * Math.log(boilerPa / 101325));
    }

    public double engineEfficiency() {
        return fractionOfCarnot * (1 - exhaustK / steamK());
    }

    /** Shaft work over fuel heat. */
    public double overallEfficiency() {
        return boilerEfficiency * engineEfficiency();
    }
}
