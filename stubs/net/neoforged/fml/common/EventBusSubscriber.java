// Stand-in for FML's @EventBusSubscriber: the class's static @SubscribeEvent methods go on the named bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which to subscribe. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    String modid() default "";

    Bus bus() default Bus.GAME;

    /** MOD: the mod's own bus (loading, registration); GAME: NeoForge.EVENT_BUS. */
    enum Bus { GAME, MOD }
}
