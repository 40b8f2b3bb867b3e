// Stand-in for Minecraft's ItemStack: an item, a count, damage and typed data components; saved to tags, codecs and buffers.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;

/**
 * An item with a count, damage and components, saved through codecs, tags and buffers; unlike
 * Minecraft, damage is a field of its own here rather than the damage data component, so it never
 * appears among the stack's components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Plain-data form: {id, count, damage?, components?}; the optional codec also takes "empty". */
    public static final Codec<ItemStack> STRICT_CODEC = Codec.of(ItemStack::encode, o -> decode(o, false));
    /**
     * An empty stack is written as the string "empty" here, where Minecraft's optional codec
     * writes an empty map.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::encode, o -> decode(o, true));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
        StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
        (buf, s) -> {
            if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            write(buf, s);
        },
        buf -> {
            ItemStack s = read(buf);
            if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
            return s;
        });

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }

    public boolean is(Item i) { return getItem() == i; }
    public boolean is(TagKey<Item> tag) { return getItem().isIn(tag); }

    /**
     * Reads only the item's default; Minecraft reads the stack's max-stack-size component, so a
     * stack that sets its own size behaves differently here.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Goes only by the item; Minecraft also counts a stack with the unbreakable component as not
     * damageable.
     */
    public boolean isDamageableItem() { return getItem().canBeDepleted(); }
    public int getMaxDamage() { return getItem().getMaxDamage(); }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int d) { damage = Math.clamp(d, 0, Math.max(0, getMaxDamage())); }

    /** Wears the item; one past its durability it breaks and is used up. Creative players don't wear tools. */
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        // Unlike Minecraft, the Unbreaking enchantment never lowers the amount, the slot argument
        // is ignored, and client-side stacks are worn as well.
        if (!isDamageableItem() || user instanceof Player p && p.getAbilities().instabuild) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    /** What stays in the grid when this is used in crafting (empty for most items). */
    public ItemStack getCraftingRemainingItem() {
        Item r = getItem().getCraftingRemainingItem();
        return r == null ? EMPTY : new ItemStack(r);
    }

    /** Ticks of furnace fuel, from the vanilla fuel table. */
    public int getBurnTime(RecipeType<?> type) { return isEmpty() ? 0 : getItem().burnTime(); }

    // ---- components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /**
     * Only components set on this stack are found; in Minecraft the item's default components are
     * returned too when the stack sets none.
     */
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v == null ? fallback : v;
    }

    // NeoForge's overloads taking registered (deferred) component types.
    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) { return getOrDefault(type.get(), fallback); }
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, T value) { return set(type.get(), value); }
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }

    // ---- copies ----
    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.damage == b.damage && new LinkedHashMap<>(a.components).equals(b.components); // values by equals
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- names ----
    public Component getHoverName() {
        // A custom name given to the stack is not looked at here; Minecraft shows it ahead of the
        // item name.
        Component named = get(DataComponents.ITEM_NAME);
        return named != null ? named : getItem().getName(this);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    // ---- saving ----
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<DataComponentType<?>> componentRegistry() {
        return (Registry) BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<Object> encode(ItemStack s) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (s.isEmpty()) return DataResult.success("empty");
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.item);
        if (id == null) return DataResult.error(() -> "Unregistered item " + s.item);
        out.put("id", id.toString());
        out.put("count", s.count);
        if (s.damage > 0) out.put("damage", s.damage);
        Map<String, Object> comps = new LinkedHashMap<>();
        for (var e : s.components.entrySet()) {
            Codec codec = e.getKey().codec();
            ResourceLocation key = componentRegistry().getKey(e.getKey());
            if (codec == null || key == null) continue; // not saved
            DataResult<Object> r = codec.encodeStart(e.getValue());
            if (r.isError()) return r;
            comps.put(key.toString(), r.getOrThrow());
        }
        if (!comps.isEmpty()) out.put("components", comps);
        return DataResult.success(out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataResult<ItemStack> decode(Object o, boolean optional) {
        if (optional && (o == null || "empty".equals(o))) return DataResult.success(EMPTY);
        if (!(o instanceof Map<?, ?> m) || !(m.get("id") instanceof String id)) return DataResult.error(() -> "Not an item stack: " + o);
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) return DataResult.error(() -> "Unknown item " + id);
        ItemStack s = new ItemStack(item, m.get("count") instanceof Number n ? n.intValue() : 1);
        if (m.get("damage") instanceof Number d) s.damage = d.intValue();
        if (m.get("components") instanceof Map<?, ?> comps) {
            for (var e : comps.entrySet()) {
                DataComponentType type = componentRegistry().get(ResourceLocation.parse((String) e.getKey()));
                if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown component " + e.getKey());
                DataResult<Object> r = type.codec().parse(e.getValue());
                if (r.isError()) return DataResult.error(() -> r.message().orElse("bad component"));
                s.components.put(type, r.getOrThrow());
            }
        }
        if (!optional && s.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
        return DataResult.success(s);
    }

    /** The stack as a tag; fails for an empty stack. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return toTag(encode(this).getOrThrow());
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        return decode(fromTag(tag), true).result().orElse(EMPTY);
    }

    /** Plain maps, lists, strings and numbers to tags and back. */
    private static Tag toTag(Object o) {
        if (o instanceof Map<?, ?> m) {
            CompoundTag t = new CompoundTag();
            m.forEach((k, v) -> t.put(String.valueOf(k), toTag(v)));
            return t;
        }
        if (o instanceof List<?> l) {
            ListTag t = new ListTag();
            for (Object v : l) t.add(toTag(v));
            return t;
        }
        return switch (o) {
            case String s -> StringTag.valueOf(s);
            case Boolean b -> ByteTag.valueOf((byte) (b ? 1 : 0));
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Number n -> DoubleTag.valueOf(n.doubleValue());
            default -> throw new IllegalArgumentException("Cannot store " + o + " in a tag");
        };
    }

    private static Object fromTag(Tag t) {
        return switch (t) {
            case CompoundTag c -> {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String k : c.getAllKeys()) m.put(k, fromTag(c.get(k)));
                yield m;
            }
            case ListTag l -> {
                List<Object> out = new ArrayList<>();
                for (Tag x : l) out.add(fromTag(x));
                yield out;
            }
            case StringTag s -> s.getAsString();
            case NumericTag n -> n.getAsNumber();
            default -> t.getAsString();
        };
    }

    /**
     * Writes the item by its name string, where Minecraft sends its numeric registry id, so this
     * byte form differs from the game's.
     */
    private static void write(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (s.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(s.count);
        buf.writeUtf(Objects.requireNonNull(BuiltInRegistries.ITEM.getKey(s.item), "unregistered item").toString());
        buf.writeVarInt(s.damage);
        List<Map.Entry<DataComponentType<?>, Object>> synced = s.components.entrySet().stream()
            .filter(e -> e.getKey().streamCodec() != null && componentRegistry().getKey(e.getKey()) != null).toList();
        buf.writeVarInt(synced.size());
        for (var e : synced) {
            buf.writeUtf(componentRegistry().getKey(e.getKey()).toString());
            writeComponent(buf, e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        type.streamCodec().encode(buf, (T) value);
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
        s.damage = buf.readVarInt();
        for (int n = buf.readVarInt(); n > 0; n--) {
            DataComponentType<?> type = componentRegistry().get(ResourceLocation.parse(buf.readUtf()));
            s.components.put(type, type.streamCodec().decode(buf));
        }
        return s;
    }
}
