// Stand-in for NeoForge's SimpleFluidContent: an immutable fluid and amount, as kept in an item's data component.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Wraps a private copy of a fluid stack so the content cannot change after creation, and every
 * empty stack maps to the shared EMPTY. Equality compares fluid and amount. The stream codec
 * writes the amount, then the fluid id only when the content is not empty; reading treats an
 * amount of zero or less as empty.
 */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);

    /** {id, amount}, or "empty". */
    public static final Codec<SimpleFluidContent> CODEC = Codec.of(SimpleFluidContent::encode, SimpleFluidContent::decode);

    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC = StreamCodec.of(
        (buf, c) -> {
            buf.writeVarInt(c.getAmount());
            if (!c.isEmpty()) buf.writeUtf(fluids().getKey(c.getFluid()).toString());
        },
        buf -> {
            int amount = buf.readVarInt();
            return amount <= 0 ? EMPTY : copyOf(new FluidStack(fluids().get(ResourceLocation.parse(buf.readUtf())), amount));
        });

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) { this.fluid = fluid; }

    public static SimpleFluidContent copyOf(FluidStack stack) { return stack.isEmpty() ? EMPTY : new SimpleFluidContent(stack.copy()); }

    public FluidStack copy() { return fluid.copy(); }
    public boolean isEmpty() { return fluid.isEmpty(); }
    public Fluid getFluid() { return fluid.getFluid(); }
    public int getAmount() { return fluid.getAmount(); }

    private static Registry<Fluid> fluids() { return BuiltInRegistries.registry(Registries.FLUID); }

    private static DataResult<Object> encode(SimpleFluidContent c) {
        if (c.isEmpty()) return DataResult.success("empty");
        ResourceLocation id = fluids().getKey(c.getFluid());
        if (id == null) return DataResult.error(() -> "Unregistered fluid");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id.toString());
        m.put("amount", c.getAmount());
        return DataResult.success(m);
    }

    private static DataResult<SimpleFluidContent> decode(Object o) {
        if ("empty".equals(o)) return DataResult.success(EMPTY);
        if (!(o instanceof Map<?, ?> m) || !(m.get("id") instanceof String id) || !(m.get("amount") instanceof Number n)) {
            return DataResult.error(() -> "Not fluid content: " + o);
        }
        Fluid f = fluids().get(ResourceLocation.parse(id));
        if (f == null) return DataResult.error(() -> "Unknown fluid " + id);
        return DataResult.success(copyOf(new FluidStack(f, n.intValue())));
    }

    @Override public boolean equals(Object o) {
        return o instanceof SimpleFluidContent c && c.getAmount() == getAmount() && c.getFluid() == getFluid();
    }
    @Override public int hashCode() { return getFluid().hashCode() * 31 + getAmount(); }
}
