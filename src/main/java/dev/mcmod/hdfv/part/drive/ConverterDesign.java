/*
 * Describes a torque converter by diameter, stall torque ratio and lock-up clutch torque, and
 * derives a TorqueConverter model and pump and turbine inertias from them. check rejects
 * out-of-range inputs first and only then compares the stall ratio with typical values; read fills
 * missing fields with defaults.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.drive.TorqueConverter;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Гидротрансформатор: диаметр, коэффициент трансформации на стопе и момент
 * муфты блокировки.
 */
public record ConverterDesign(String name, double diameterM, double stallTorqueRatio,
        double lockupNm) implements EngineComponent {

    public static final String TYPE = "hdfv:converter";

    public ConverterDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public TorqueConverter converter() {
        // The capacity factor comes from TorqueConverter.stallK applied to the diameter; lockupNm
        // is not part of this model.
        return new TorqueConverter(stallTorqueRatio, TorqueConverter.stallK(diameterM));
    }

    /** Инерция насоса; растёт с пятой степенью диаметра относительно 0.26 м. */
    public double pumpInertiaKgM2() {
        // At the reference 0.26 m this gives 0.1 kg m2; at 0.30 m the factor (0.30/0.26)^5 is
        // about 2.05, giving about 0.205 kg m2.
        return 0.1 * Math.pow(diameterM / 0.26, 5);
    }

    public double turbineInertiaKgM2() {
        // Uses the same fifth-power scaling as the pump with a 0.03 base, so the turbine's inertia
        // stays at 0.3 of the pump's.
        return 0.03 * Math.pow(diameterM / 0.26, 5);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!(diameterM > 0.12) || !(diameterM < 0.6)) {
            issues.add(DesignIssue.invalid("diameterM", "The converter must be 120 to 600 mm across"));
        }
        // A ratio of exactly 1.0 is allowed but 5.0 is not, and NaN fails both halves.
        if (!(stallTorqueRatio >= 1.0) || !(stallTorqueRatio < 5.0)) {
            issues.add(DesignIssue.invalid("stallTorqueRatio",
                    "The stall torque ratio must be 1 to 5"));
        }
        Rules.nonnegative(issues, "lockupNm", lockupNm);
        // The typical-range check runs only once every hard limit passes.
        if (!issues.isEmpty()) {
            return issues;
        }
        DesignIssue.range(issues, "stallTorqueRatio", stallTorqueRatio,
                1.6, 2.8, "converters' stall torque ratios (cars 1.8-2.2, heavy duty to 2.8)");
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("diameterM", diameterM,
                "stallTorqueRatio", stallTorqueRatio, "lockupNm", lockupNm);
    }

    public static ConverterDesign read(String name, Fields f) {
        return new ConverterDesign(name, f.number("diameterM", 0.26),
                f.number("stallTorqueRatio", 2.0), f.number("lockupNm", 600));
    }
}
