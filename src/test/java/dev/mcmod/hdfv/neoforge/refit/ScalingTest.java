package dev.mcmod.hdfv.neoforge.refit;

import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;
import dev.mcmod.hdfv.refit.Refit;
import dev.mcmod.hdfv.refit.Scaling;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ScalingTest {

    @Test
    void eachFieldGrowsByItsPowerOfTheScaleAndARescaleComesBack() {
        var sedan = SampleLayouts.sedan();
        var big = Scaling.scaled(sedan, 2);
        AxleDesign a = (AxleDesign) sedan.part("front_axle").design(), b = (AxleDesign) big.part("front_axle").design();
        assertEquals(2 * a.layout().trackM(), b.layout().trackM(), 1e-9);           // by unit: m
        assertEquals(2 * a.tyre().rimDiameterIn(), b.tyre().rimDiameterIn(), 1e-9); // by unit: in
        assertEquals(2 * a.tyre().pressurePa(), b.tyre().pressurePa(), 1e-6);       // by owner and name
        assertEquals(4 * a.layout().antiRollNPerM(), b.layout().antiRollNPerM(), 1e-6); // N/m: s squared
        assertEquals(a.tyre().aspectRatio(), b.tyre().aspectRatio());               // dimensionless
        assertEquals(a.layout().maxSteerDeg(), b.layout().maxSteerDeg());           // degrees never move
        assertEquals(0, sedan.part("engine").mount().position().scale(2).subtract(big.part("engine").mount().position()).length(), 1e-9);
        assertEquals(sedan.connections(), big.connections());
        assertEquals(-1.0, Scaling.exponent(TyreDesign.class, "idleRpm"));
        assertNull(Scaling.exponent(TyreDesign.class, "name"));

        var back = Refit.rescale(Refit.rescale(sedan, 1, 1.1), 1.1, 1);
        assertEquals(a.layout().trackM(), ((AxleDesign) back.part("front_axle").design()).layout().trackM(), 1e-9);
        assertSame(sedan, Refit.rescale(sedan, 1.1, 1.1));
        assertThrows(IllegalArgumentException.class, () -> Scaling.scaled(sedan, 0));
        assertThrows(IllegalArgumentException.class, () -> Refit.rescale(sedan, 1, Double.NaN));
        assertTrue(Scaling.validated(2.0) && !Scaling.validated(2.01) && !Scaling.validated(0.49));
    }
}
