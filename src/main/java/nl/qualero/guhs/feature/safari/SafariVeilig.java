package nl.qualero.guhs.feature.safari;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Safari-regel: spelers in het park krijgen geen schade, hun honger en verzadiging zakken
 * niet, ze raken geen lucht kwijt, en wie uit de wereld valt komt terug op het plein.
 */
public final class SafariVeilig {

    private SafariVeilig() {}

    /** Per speler de hoogste honger en verzadiging sinds binnenkomst in het park. */
    private static final Map<UUID, float[]> ETEN = new HashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SafariVeilig::opSchade);
        NeoForge.EVENT_BUS.addListener(SafariVeilig::opTick);
    }

    /** Moet {@code wie} die {@code bron} tegenhouden? In het park, een speler, en geen schade
     *  die onkwetsbaarheid negeert. */
    public static boolean tegenhouden(boolean inPark, Entity wie, DamageSource bron) {
        // Non-players and damage tagged to bypass invulnerability always go through.
        return inPark && wie instanceof Player && !bron.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private static void opSchade(LivingIncomingDamageEvent event) {
        Entity e = event.getEntity();
        if (tegenhouden(Safari.in(e), e, event.getSource())) {
            event.setCanceled(true);
            // The fall distance is reset as well, so a blocked fall is not counted again at the
            // next landing.
            e.resetFallDistance();
        }
    }

    private static void opTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Every 5 ticks, which is 4 times per second at 20 ticks per second.
        if (p.tickCount % 5 != 0) return;   // een paar keer per seconde is prima

        if (Safari.in(p)) {
            FoodData eten = p.getFoodData();
            // Honger en verzadiging zakken nooit onder het hoogste niveau sinds binnenkomst.
            float[] vloer = ETEN.computeIfAbsent(p.getUUID(),
                    id -> new float[]{eten.getFoodLevel(), eten.getSaturationLevel()});
            vloer[0] = Math.max(vloer[0], eten.getFoodLevel());
            vloer[1] = Math.max(vloer[1], eten.getSaturationLevel());
            eten.setFoodLevel((int) vloer[0]);
            // Saturation is capped by the food floor. For example, a food floor of 6 with a
            // saturation floor of 10 sets saturation to 6.
            eten.setSaturation(Math.min(vloer[1], vloer[0]));   // verzadiging nooit boven het voedselniveau
            // Lucht raakt nooit op.
            p.setAirSupply(p.getMaxAirSupply());
            // Triggers within 4 blocks of the level's minimum height.
            if (p.getY() < p.level().getMinY() + 4) {
                if (p.level() instanceof ServerLevel level) {
                    // Uit de wereld gevallen: terug naar de grond boven het plein.
                    BlockPos c = nl.qualero.guhs.feature.safari.lobby.LobbyPlekken.get().plein;
                    BlockPos grond = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c);
                    p.teleportTo(grond.getX() + 0.5, grond.getY(), grond.getZ() + 0.5);
                    p.setDeltaMovement(Vec3.ZERO);
                    p.resetFallDistance();
                }
            }
        } else {
            // Outside the park the floor is forgotten, so the next visit starts from the player's
            // values at that moment.
            ETEN.remove(p.getUUID());
        }
    }
}
