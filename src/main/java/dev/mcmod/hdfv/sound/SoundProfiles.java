/*
 * Converts part designs into the noise specs used by the acoustics library: piston engines, tyres
 * and airflow, plus two body and tyre helpers. Piston specs are expensive to derive, so a seedless
 * base spec is cached per design, and each call copies it with the caller's seed.
 */
package dev.mcmod.hdfv.sound;

import dev.mcmod.aerocore.api.acoustics.FlowNoise;
import dev.mcmod.aerocore.api.acoustics.PistonEngineNoise;
import dev.mcmod.aerocore.api.acoustics.TyreNoise;
import dev.mcmod.hdfv.look.PistonEngineLayout;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.engine.EngineBlockDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 部件设计 → 音色规格（{@code Spec}）的换算。
 */
public final class SoundProfiles {

    private SoundProfiles() {}

    /**
     * 活塞机声规格缓存：以部件设计为键，按访问顺序淘汰，最多保留 64 项。
     */
    private static final Map<Object, PistonEngineNoise.Spec> PISTON =
            new LinkedHashMap<>(16, 0.75f, true) {
                // Access order plus this override turns the map into an LRU cache that drops its
                // least recently used design once a 65th is added.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Object, PistonEngineNoise.Spec> e) {
                    return size() > 64;
                }
            };

    /**
     * 活塞机声规格：取按部件设计缓存的基础规格，换上给定的 {@code seed}，
     * 使每台引擎保持独立的噪声实例。
     */
    public static PistonEngineNoise.Spec piston(PistonEngineDesign d, long seed) {
        PistonEngineNoise.Spec base;
        // An access-ordered LinkedHashMap reorders itself even on lookups, so every access goes
        // through this lock.
        synchronized (PISTON) {
            // Designs that are equal by equals/hashCode share one cached base spec.
            base = PISTON.computeIfAbsent(d, key -> pistonSpec(d));
        }
        return new PistonEngineNoise.Spec(
                base.cylinders(), base.openingDeg(), base.bank(), base.banks(),
                base.displacementL(), base.boreM(), base.pipeM(),
                base.mufflerHz(), base.mufflerDb(), base.intakeHz(),
                base.diesel(), base.valvesPerCylinder(),
                base.turboBlades(), base.turboTipM(), base.blowOffValve(), seed);
    }

    /** 由点火角、消声器、进气与部件拓扑得出的活塞机声规格（种子为 0）。 */
    private static PistonEngineNoise.Spec pistonSpec(PistonEngineDesign d) {
        EngineBlockDesign block = d.block();
        PistonEngineLayout layout = PistonEngineLayout.of(d);
        int n = block.cylinders();
        // Both counts are floored at 1 so that the division cyl / per below can never divide by
        // zero.
        int banks = Math.max(1, block.banks());
        int per = Math.max(1, block.cylindersPerBank());
        // 每缸上止点角 = 曲拐角 + 所在列的列夹角偏移
        double[] tdc = new double[n];
        int[] bank = new int[n];
        for (int cyl = 0; cyl < n; cyl++) {
            // For example, with 8 cylinders, 2 banks and 4 per bank, cylinder 5 gives b = 1 and c
            // = 1. Any cylinders beyond banks × per are clamped into the last bank.
            int b = Math.min(banks - 1, cyl / per);
            int c = cyl - b * per;
            tdc[cyl] =
                    Math.toDegrees(layout.throwAngle(c)) + b * block.effectiveBankAngle();
            bank[cyl] = b;
        }
        // The design's displacement is multiplied by 1000 to get the litre figure the spec and
        // pipe length use.
        double litres = d.displacement() * 1000.0;
        // 消声器：背压因子越大，衰减越多、截止频率越低
        double back = Math.clamp(d.exhaust().backPressureFactor(), 0.05, 2.0);
        // At back = 1 this gives 0 dB and 400 Hz. At back = 2 it gives about -6 dB and about 246
        // Hz. At back = 0.05 it gives 26 dB and about 3250 Hz.
        double mufflerDb = Math.clamp(-20.0 * Math.log10(back), -6.0, 26.0);
        double mufflerHz = Math.clamp(400.0 / Math.pow(back, 0.7), 150.0, 5000.0);
        // 进气亥姆霍兹共振频率：取样管截面、动力腔容积与取样管长度
        double runnerArea = Math.PI
                * Math.pow(Math.max(0.01, d.intake().runnerDiameterM()), 2) / 4.0;
        double helmholtz = 54.5901454805201 * Math.sqrt(runnerArea
                / (Math.max(1e-4, d.intake().plenumVolumeM3())
                        * Math.max(0.05, d.intake().runnerLengthM())));
        boolean diesel = d.fuelSystem().diesel();
        boolean turbo = d.turbo().fitted();
        // 排气管长随排量增长；增压时带蜗轮叶片参数，汽油增压机带泄压阀
        double[] ds = PistonEngineNoise.firingAngles(tdc);
        double boreM = block.boreM();
        // For example, a 4 L engine gets a 3.2 m pipe. The 0.05 floor keeps the square root
        // defined.
        double pipeM = 1.2 + Math.sqrt(Math.max(0.05, litres));
        double intakeHz = Math.clamp(helmholtz, 30.0, 600.0);
        int valvesPerCylinder = d.head().intakeValves() + d.head().exhaustValves();
        // Without a turbo, the blade count and tip size are zero. With one, at least one blade is
        // reported.
        int turboBlades = turbo ? Math.max(1, d.turbo().compressorBlades()) : 0;
        double turboTipM = turbo ? d.turbo().compressorTipM() : 0.0;
        boolean blowOffValve = turbo && !diesel;
        return new PistonEngineNoise.Spec(
                n, ds, bank, banks, litres, boreM, pipeM,
                mufflerHz, mufflerDb, intakeHz, diesel, valvesPerCylinder,
                turboBlades, turboTipM, blowOffValve, 0L);
    }

    /** 轮胎声规格；无法对应的花纹类型按 ROAD 处理。 */
    public static TyreNoise.Spec tyre(TyreDesign t, long seed) {
        TyreNoise.Tread tread;
        try {
            // The design's tread enum is matched to the library's enum by constant name.
            tread = TyreNoise.Tread.valueOf(t.tread().name());
        } catch (IllegalArgumentException e) {
            tread = TyreNoise.Tread.ROAD;
        }
        return new TyreNoise.Spec(tread, tyreRadius(t), t.sectionWidthM(), seed);
    }

    /** 轮胎物理半径（米）= 轮辋半径 + 侧壁高度。 */
    public static double tyreRadius(TyreDesign t) {
        // The sidewall height is section width times aspect ratio; for example, 0.205 m × 0.55
        // gives 0.11275 m.
        return t.rimDiameterIn() * TyreDesign.INCH / 2.0
                + t.sectionWidthM() * t.aspectRatio();
    }

    /**
     * 轮胎额定载荷（N），与胎面宽度成正比。
     */
    public static double ratedLoadN(TyreDesign t) {
        // For example, a 0.2 m section gives 4800 N. Widths below 0.05 m are floored, giving 1200
        // N.
        return 24000.0 * Math.max(0.05, t.sectionWidthM());
    }

    /** 气流噪声规格：以各车身模块中最大的迎风面积（×0.85）为参考面积，下限 0.2。 */
    public static FlowNoise.Spec flow(BodyDesign b, long seed) {
        double area = 0.0;
        for (BodyModuleDesign m : b.modules()) {
            // For example, a 1.8 m × 1.4 m module gives 0.85 × 2.52 = 2.142 m².
            area = Math.max(area, 0.85 * m.widthM() * m.heightM());
        }
        // A body with no modules, or only tiny ones, falls back to the 0.2 m² floor.
        return new FlowNoise.Spec(Math.max(0.2, area), 0.040, seed);
    }

    /**
     * 整车是否含开口模块（如敞开座舱）。
     */
    public static boolean open(BodyDesign b) {
        // With no modules this returns false.
        for (BodyModuleDesign m : b.modules()) {
            if (m.open()) return true;
        }
        return false;
    }
}
