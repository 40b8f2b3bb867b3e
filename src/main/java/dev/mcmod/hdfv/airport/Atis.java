package dev.mcmod.hdfv.airport;

/**
 * The weather report an airport gives out. QNH and temperature are reported in whole hectopascals and degrees Celsius,
 * the wind as the direction it blows from and its mean speed, with a gust only when it is strong enough to report. A
 * letter (A, B, C...) numbers the situation; a fresh one is issued only when wind, gusts, visibility, runway,
 * precipitation, temperature or pressure change enough.
 */
public record Atis(char letter, String runway, int windFromDeg, double windMps, double gustMps,
                   double visibilityM, boolean rain, boolean thunder, int temperatureC, int qnhHpa) {

    /** Build a report from raw values. The gust is reported only when the peak exceeds the mean by 10 kt or more. */
    public static Atis of(char letter, String runway, double windFromDeg, double windMps, double peakGustMps,
                          double visibilityM, boolean rain, boolean thunder, double temperatureK, double qnhPa) {
        // Direction goes through windFrom, so a calm wind is stored as 0, which significant()
        // treats as "no direction".
        return new Atis(letter, runway, AviationUnits.windFrom(windFromDeg, windMps), windMps,
                AviationUnits.reportedGust(windMps, peakGustMps), visibilityM,
                rain, thunder, AviationUnits.celsius(temperatureK), AviationUnits.hectopascals(qnhPa));
    }

    /** The same report with its letter replaced. */
    public Atis lettered(char l) {
        return new Atis(l, runway, windFromDeg, windMps, gustMps, visibilityM, rain, thunder, temperatureC, qnhHpa);
    }

    /** The next letter (A..Z, wrapping). */
    public static char after(char letter) {
        // Anything other than 'A'..'Y' restarts at 'A', so 'Z' wraps to 'A', as does a lowercase
        // letter.
        return letter >= 'A' && letter < 'Z' ? (char) (letter + 1) : 'A';
    }

    /** Has the situation changed enough, against {@code old}, to issue a new ATIS? */
    public static boolean significant(Atis old, Atis now) {
        // With no previous report, any report counts as a change.
        if (old == null) {
            return true;
        }
        if (!old.runway.equals(now.runway) || old.rain != now.rain || old.thunder != now.thunder) {
            return true;
        }
        // 10 × KNOT_MPS.
        double kt10 = 5.144444444444445; // 10 kt in m/s
        if (Math.abs(old.windMps - now.windMps) >= kt10) {
            return true;
        }
        // Takes the shorter way round the compass: 350 against 20 gives min(330, 30) = 30, which
        // is not a change.
        if (Math.max(old.windMps, now.windMps) >= kt10 && old.windFromDeg != 0 && now.windFromDeg != 0
                && Math.min(Math.abs(old.windFromDeg - now.windFromDeg) % 360, 360 - (Math.abs(old.windFromDeg - now.windFromDeg) % 360)) >= 60) {
            return true; // direction shifted ≥60° while actually blowing (calm direction is meaningless)
        }
        // a significant qualitative change: gusts appearing/disappearing, a big gust-magnitude change, or crossing a visibility band
        if ((old.gustMps > 0) != (now.gustMps > 0) || Math.abs(old.gustMps - now.gustMps) >= kt10) {
            return true;
        }
        if (band(old.visibilityM) != band(now.visibilityM)) {
            return true;
        }
        // Any whole-unit step in QNH or temperature issues a new letter, so a reading rounded into
        // 1013 then 1012 triggers one.
        return old.qnhHpa != now.qnhHpa || old.temperatureC != now.temperatureC;
    }

    /** Visibility band (0..4), split at 800, 1500, 3000 and 5000 metres. */
    private static int band(double visibilityM) {
        double[] b = {800, 1500, 3000, 5000};
        int i = 0;
        // A value exactly on a split goes to the upper band: 799 is band 0, 800 is band 1, 5000
        // and above is band 4.
        while (i < b.length && visibilityM >= b[i]) {
            i++;
        }
        return i;
    }

    /** The next report given the old one: {@code now} lettered {@code A} when there is none, a fresh letter when the
     *  change is {@linkplain #significant significant}, otherwise the old kept as-is. */
    public static Atis update(Atis old, Atis now) {
        if (old == null) {
            return now.lettered('A');
        }
        // Returning the old report unchanged means later reports are compared with the last issued
        // one, not the last sample, so slow drift adds up until it crosses a threshold.
        return significant(old, now) ? now.lettered(after(old.letter)) : old;
    }
}
