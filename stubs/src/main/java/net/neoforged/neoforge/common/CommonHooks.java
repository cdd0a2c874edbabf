// Stand-in for NeoForge's CommonHooks: only the members that the mod calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
    /** Fires the incoming damage on the game bus; true when a handler cancelled it. The amount a handler sets goes back in the container. */
    public static boolean onEntityIncomingDamage(net.minecraft.world.entity.LivingEntity entity,
            net.neoforged.neoforge.common.damagesource.DamageContainer container) {
        net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(entity, container.getSource(), container.getNewDamage());
        NeoForge.EVENT_BUS.post(event);
        container.setNewDamage(event.getAmount());
        return event.isCanceled();
    }

    /** Fires the fall of a living entity on the game bus; the handlers may change or cancel it. */
    public static net.neoforged.neoforge.event.entity.living.LivingFallEvent onLivingFall(net.minecraft.world.entity.LivingEntity entity,
            double distance, float damageMultiplier) {
        net.neoforged.neoforge.event.entity.living.LivingFallEvent event =
                new net.neoforged.neoforge.event.entity.living.LivingFallEvent(entity, distance, damageMultiplier);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }
}
