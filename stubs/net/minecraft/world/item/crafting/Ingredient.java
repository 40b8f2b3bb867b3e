// Stand-in for Minecraft's Ingredient: a set of acceptable items, from item ids or item tags; tests stacks against it.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    /** One value or a list of values; a value is {"item": id} or {"tag": id}. */
    public static final Codec<Ingredient> CODEC = Codec.of(Ingredient::encode, Ingredient::decode);

    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
        (buf, ing) -> {
            ItemStack[] items = ing.getItems();
            buf.writeVarInt(items.length);
            for (ItemStack s : items) ItemStack.STREAM_CODEC.encode(buf, s);
        },
        buf -> {
            List<Value> values = new ArrayList<>();
            // Only each stack's item is kept, so after a round trip getItems gives plain one-item
            // stacks; the game's codec keeps the sent stacks whole, count and components included.
            for (int n = buf.readVarInt(); n > 0; n--) values.add(new ItemValue(ItemStack.STREAM_CODEC.decode(buf).getItem()));
            return new Ingredient(values);
        });

    private sealed interface Value permits ItemValue, TagValue {
        List<Item> items();
    }

    private record ItemValue(Item item) implements Value {
        @Override public List<Item> items() { return List.of(item); }
    }

    private record TagValue(TagKey<Item> tag) implements Value {
        @Override public List<Item> items() {
            List<Item> out = new ArrayList<>();
            for (Item i : BuiltInRegistries.ITEM) if (i.isIn(tag)) out.add(i);
            return out;
        }
    }

    private final List<Value> values;

    private Ingredient(List<Value> values) { this.values = List.copyOf(values); }

    public static Ingredient of(ItemLike... items) {
        List<Value> v = new ArrayList<>();
        for (ItemLike i : items) if (i.asItem() != null) v.add(new ItemValue(i.asItem()));
        return v.isEmpty() ? EMPTY : new Ingredient(v);
    }

    /** One stack of every acceptable item. */
    public ItemStack[] getItems() {
        return values.stream().flatMap(v -> v.items().stream()).distinct().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (Value v : values) if (v.items().contains(stack.getItem())) return true;
        return false;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    private static DataResult<Object> encode(Ingredient ing) {
        List<Object> out = new ArrayList<>();
        for (Value v : ing.values) {
            Map<String, Object> m = new LinkedHashMap<>();
            switch (v) {
                case ItemValue i -> {
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(i.item());
                    if (id == null) return DataResult.error(() -> "Unregistered item " + i.item());
                    m.put("item", id.toString());
                }
                case TagValue t -> m.put("tag", t.tag().location().toString());
            }
            out.add(m);
        }
        return DataResult.success(out.size() == 1 ? out.get(0) : out);
    }

    private static DataResult<Ingredient> decode(Object o) {
        List<Value> values = new ArrayList<>();
        for (Object e : o instanceof List<?> l ? l : List.of(o)) {
            if (!(e instanceof Map<?, ?> m)) return DataResult.error(() -> "Not an ingredient: " + e);
            if (m.get("item") instanceof String id) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                if (item == null) return DataResult.error(() -> "Unknown item " + id);
                values.add(new ItemValue(item));
            } else if (m.get("tag") instanceof String id) {
                values.add(new TagValue(TagKey.create(Registries.ITEM, ResourceLocation.parse(id))));
            } else {
                return DataResult.error(() -> "An ingredient needs an item or a tag: " + e);
            }
        }
        return DataResult.success(new Ingredient(values));
    }
}
