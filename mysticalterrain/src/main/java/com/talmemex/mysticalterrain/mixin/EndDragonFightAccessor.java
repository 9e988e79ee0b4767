/*
 * Mixin adds this interface to the fight class class_2881, so a fight object cast to it can read
 * its origin, portal location and boss bar, read or set its killed flag, and call its
 * dragon-creation and exit-portal methods.
 */
package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_1510;
import net.minecraft.class_2338;
import net.minecraft.class_2881;
import net.minecraft.class_3213;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_2881.class)
public interface EndDragonFightAccessor {
    @Accessor("field_44877")
    class_2338 mysticalterrain$origin();

    @Accessor("field_13115")
    boolean mysticalterrain$dragonKilled();

    @Accessor("field_13115")
    void mysticalterrain$setDragonKilled(boolean dragonKilled);

    @Accessor("field_13117")
    class_2338 mysticalterrain$portalLocation();

    /**
     * EndDragonFightMixin cancels this same method_12523 at its head, so this call returns null
     * unless DragonRitual allows spawning.
     */
    @Invoker("method_12523")
    class_1510 mysticalterrain$createNewDragon();

    @Invoker("method_12518")
    void mysticalterrain$spawnExitPortal(boolean previouslyKilled);

    /** The fight's own boss bar. */
    @Accessor("field_13119")
    class_3213 mysticalterrain$dragonEvent();
}
