package nl.qualero.guhs.feature.einde2.h1lucht;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.zij.Krachten;

/**
 * De luchtkrachten van hoofdstuk 1 (einde2_h1_lucht): de windstoot ({@link #LUCHTBAL}) en de
 * luchtsprong ({@link #LUCHTSPRONG}). Beide werken alleen in de tempel en vanaf stap 3 van de lijn.
 */
public final class H1Krachten {
    private H1Krachten() {}

    public static final String LUCHTBAL = "einde2_h1_lucht_luchtbal";
    public static final String LUCHTSPRONG = "einde2_h1_lucht_luchtsprong";

    static void registreer() {
        Krachten.registreer(new Krachten.Kracht(LUCHTBAL, Einde2Ids.Element.LUCHT, "guhs:luchtscooter", 16,
                H1Krachten::kan, H1Krachten::luchtbal));
        Krachten.registreer(new Krachten.Kracht(LUCHTSPRONG, Einde2Ids.Element.LUCHT, "minecraft:feather", 40,
                H1Krachten::kan, H1Krachten::luchtsprong));
    }

    /** Alleen in de tempel, en vanaf stap 3 van de lijn. */
    static boolean kan(ServerPlayer p, BlockPos voeten) {
        // Both the step and the place must pass.
        return E2H1Lucht.LIJN.stap(p) >= 3 && E2H1Lucht.inTempel(p, voeten);
    }

    /** De windstoot: wolken in de kijkrichting, en wezens in de weg worden weggeduwd. */
    static void luchtbal(ServerPlayer p, Vec3 plek) {
        ServerLevel level = p.level();
        Vec3 richting = p.getLookAngle();
        Vec3 oog = p.getEyePosition();
        // zes wolkjes die naar voren toe breder worden
        for (int i = 1; i <= 6; i++) {
            // Puffs every 1.2 blocks, reaching 7.2 blocks ahead, with spread from 0.075 at i = 1
            // to 0.45 at i = 6.
            Vec3 punt = oog.add(richting.scale(i * 1.2));
            level.sendParticles(ParticleTypes.CLOUD, punt.x, punt.y, punt.z,
                    3, 0.15 * i / 2, 0.15 * i / 2, 0.15 * i / 2, 0.02);
        }
        level.sendParticles(ParticleTypes.GUST, oog.x + richting.x * 2, oog.y + richting.y * 2,
                oog.z + richting.z * 2, 1, 0, 0, 0, 0);
        level.playSound(null, p, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.PLAYERS, 0.8f, 1.2f);
        // Beide krijgen de wind; alleen als geen van beide iets deed, duwt de stoot wezens weg.
        boolean iets = Luchtbal.waai(p, richting) | Ontsnapping.waai(p, richting);
        if (!iets) {
            // Box from the eyes to 6 blocks ahead, widened by 1.5 on every side.
            AABB voor = new AABB(oog, oog.add(richting.scale(6))).inflate(1.5);
            for (LivingEntity wezen : level.getEntitiesOfClass(LivingEntity.class, voor,
                    e -> !(e instanceof Player) && !(e instanceof GuhNpcEntity)
                            && !Tijdelijk.is(e)
                            && e.isAlive() && !e.isInvulnerable())) {
                // Horizontal push of 0.8 times the look direction with a fixed 0.25 upward;
                // hurtMarked makes the new motion reach the client.
                wezen.push(richting.x * 0.8, 0.25, richting.z * 0.8);
                wezen.hurtMarked = true;
            }
        }
    }

    /** De luchtsprong: hoog omhoog en een stuk in de kijkrichting, zonder opgebouwde valafstand. */
    static void luchtsprong(ServerPlayer p, Vec3 plek) {
        Vec3 richting = p.getLookAngle();
        Vec3 vlak = new Vec3(richting.x, 0, richting.z);
        // When the player looks almost straight up or down (length under 0.01), normalizing would
        // give an unstable direction, so the jump becomes purely vertical.
        vlak = vlak.lengthSqr() < 1.0E-4 ? Vec3.ZERO : vlak.normalize();
        p.setDeltaMovement(vlak.x * 0.7, 1.05, vlak.z * 0.7);
        // Without this the server does not send the changed player motion to the client.
        p.hurtMarked = true;
        // A fall already in progress is not carried into the landing after the jump.
        p.resetFallDistance();
        p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(),
                16, 0.4, 0.05, 0.4, 0.04);
        p.level().playSound(null, p, SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.6f, 1.6f);
    }
}
