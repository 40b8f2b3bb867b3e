package dev.mcmod.hdfv.neoforge;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.client.DecalUpload;
import dev.mcmod.hdfv.neoforge.paint.DecalNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BootTest {

    static <T> List<T> hdfv(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> r = BuiltInRegistries.registry(key);
        List<T> out = new ArrayList<>();
        for (T t : r) if (r.getKey(t).getNamespace().equals("hdfv")) out.add(t);
        return out;
    }

    @Test
    void everyRegistrarsHoldersAreFilled() throws Exception {
        ExampleHost.boot();
        List<DeferredHolder<?, ?>> holders = new ArrayList<>();
        for (Class<?> c : ExampleHost.modClasses()) {
            for (Field f : c.getDeclaredFields()) {
                boolean holds = Stream.of(DeferredHolder.class, Map.class, Collection.class)
                        .anyMatch(t -> t.isAssignableFrom(f.getType()));
                if (!Modifier.isStatic(f.getModifiers()) || !holds) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                Collection<?> all = v instanceof Map<?, ?> m ? m.values() : v instanceof Collection<?> col ? col : v == null ? List.of() : List.of(v);
                for (Object o : all) if (o instanceof DeferredHolder<?, ?> h) holders.add(h);
            }
        }
        assertTrue(holders.size() > 100, "holders found: " + holders.size());
        for (var h : holders) assertTrue(h.isBound(), h.toString());
        for (var key : List.of(Registries.BLOCK, Registries.ITEM, Registries.MENU, Registries.BLOCK_ENTITY_TYPE))
            assertFalse(hdfv(key).isEmpty(), key.toString());
    }

    @Test
    void theClientHasAScreenForEveryMenuAndTheRenderers() throws Exception {
        var host = ExampleHost.boot();
        for (var menu : hdfv(Registries.MENU)) assertTrue(host.mod.screens().containsKey(menu), menu.toString());
        for (var type : hdfv(Registries.ENTITY_TYPE))
            assertTrue(host.mod.renderers().entityRenderers().containsKey(type), type.toString());
        assertFalse(host.mod.renderers().blockEntityRenderers().isEmpty());
        assertFalse(host.mod.keys().mappings().isEmpty());
        assertTrue(host.mod.layers().order().size() > 1);
        assertFalse(host.mod.subscribers().isEmpty());
        assertFalse(host.jei.categories.isEmpty());
        assertFalse(host.jei.recipes.isEmpty());
    }

    @Test
    void payloadsGoBothWays() throws Exception {
        var host = ExampleHost.boot();
        DecalNetwork.list();
        host.tick(); // the server answers on its tick, the client hears it on its own
        assertNotNull(DecalUpload.pictures());
    }
}
