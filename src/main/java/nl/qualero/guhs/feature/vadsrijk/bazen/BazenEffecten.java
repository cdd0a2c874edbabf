/*
 * Gives the boss gear its effects through two entry points: naKlap, hooked onto Schade.NA_KLAP by
 * register(), reacts after each hit that did damage, and tick() runs the passive head-slot effects
 * every ten game ticks. Both read the worn or held item's Uitrusting through gedragen and wapen.
 * Three per-player maps, keyed by UUID, hold shared state: a running hit counter for the
 * klodderknots and two game-time cooldowns. Cooldowns are stamped only when an effect actually
 * fires.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * Effecten van de Bazenbossen-uitrusting. Twee ingangen:
 *
 *  - reacties na een klap: de klodderknots, pluisboog en sporenstaf bij het raken; het
 *    wortelwambuis, de neppe snor en de rookbomlaarzen bij het geraakt worden;
 *  - de ticker: de lichtzwamhelm en het klodderkroontje.
 */
public final class BazenEffecten {
    private BazenEffecten() {}

    /** aantal klappen per speler met de klodderknots; elke vijfde roept een hulpslijmpje op */
    private static final Map<UUID, Integer> KLAPPEN = new HashMap<>();
    /** wanneer de neppe-snor weer mag — een per 15 s */
    private static final Map<UUID, Long> AFKOEL_SNOR = new HashMap<>();
    /** wanneer de rookbomlaarzen weer mogen — een per 30 s */
    private static final Map<UUID, Long> AFKOEL_LAARS = new HashMap<>();

    /** Type van de uitrusting op dit slot, mits niet verpluisd en het level van de speler het toelaat. */
    @Nullable
    static String gedragen(ServerPlayer p, EquipmentSlot slot) {
        // Returns null when the item has no roll, is verpluisd, or needs a higher level than the
        // player has. For example, a level 12 item on a level 10 player gives null.
        Uitrusting u = Rollen.van(p.getItemBySlot(slot));
        return u == null || u.verpluisd() || u.level() > Spelers.level(p) ? null : u.type();
    }

    /** Type van het wapen in de hand, mits niet verpluisd. */
    @Nullable
    static String wapen(ServerPlayer p) {
        // Unlike gedragen, this does not compare the item level with the player level.
        Uitrusting u = Spelers.wapen(p);
        return u == null || u.verpluisd() ? null : u.type();
    }

    static void register() {
        Schade.NA_KLAP.add(BazenEffecten::naKlap);
    }

    private static void naKlap(Schade.Uitkomst u) {
        var klap = u.klap();
        // A null skill id becomes an empty string, so the prefix and equals checks below never
        // dereference null.
        String skill = klap.skillId() == null ? "" : klap.skillId();
        // schade van bazen-skills en statussen, of zonder schade, triggert niets
        if (skill.startsWith("bazen_") || skill.equals("status") || u.schade() <= 0) return;

        // ═══ speler raakt een Vadsrijk-mob ═══
        if (klap.bron() instanceof ServerPlayer p && Vadsrijk.in(p)
                && klap.doel() instanceof VadsrijkMob doel && p.level() instanceof ServerLevel sl) {
            // Only one weapon branch can run per hit, because the type string matches at most one
            // of the three.
            String w = wapen(p);
            if ("baas_klodderknots".equals(w)) {
                // Counts up from 1 per player across all targets. Nothing in this class resets or
                // removes the count.
                int n = KLAPPEN.merge(p.getUUID(), 1, Integer::sum);
                // Fires on the 5th, 10th, 15th and every later multiple-of-five hit.
                if (n % 5 == 0) {
                    var slijm = BazenRegistry.HULPSLIJMPJE.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
                    if (slijm != null) {
                        slijm.snapTo(p.getX(), p.getY() + 0.5, p.getZ(), p.getYRot(), 0);
                        // Helper damage is 40% of weapon damage with a floor of 4. Weapon damage
                        // 20 gives 8, while 5 gives 2, which is raised to 4.
                        slijm.stel(p, doel, Math.max(4, Spelers.wapenSchade(p) * 0.4));
                        sl.addFreshEntity(slijm);
                        sl.playSound(null, p.blockPosition(), SoundEvents.SLIME_JUMP_SMALL,
                                SoundSource.PLAYERS, 1f, 1.6f);
                    }
                }
            } else if ("baas_pluisboog".equals(w)) {
                Statussen.geef(doel, Status.PLAKKERIG, 40, 0.35, p);
            } else if ("baas_sporenstaf".equals(w) && u.kritiek()) {
                sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, doel.getX(), doel.getY() + 1, doel.getZ(),
                        40, 1.5, .6, 1.5, .01);
                // The area is the target's box grown by 3 blocks, so the hit target is included
                // unless it is geplofd.
                for (VadsrijkMob m : sl.getEntitiesOfClass(VadsrijkMob.class,
                        doel.getBoundingBox().inflate(3),
                        m -> !m.geplofd())) {
                    // Strength scales with player level with a floor of 2. Level 10 gives 6, while
                    // level 2 gives 1.2, which is raised to 2.
                    Statussen.geef(m, Status.GESPOREN, 80, Math.max(2, Spelers.level(p) * 0.6), p);
                }
            }
        }

        // ═══ speler geraakt door een niet-speler ═══
        if (klap.doel() instanceof ServerPlayer p && Vadsrijk.in(p)
                && klap.bron() instanceof LivingEntity bron && !(bron instanceof ServerPlayer)
                && p.level() instanceof ServerLevel sl) {
            // Game time is the clock for both cooldown maps below.
            long nu = sl.getGameTime();
            // Rolled on every qualifying hit, with a 15% chance and no cooldown.
            if ("baas_wortelwambuis".equals(gedragen(p, EquipmentSlot.CHEST))
                    && p.getRandom().nextDouble() < 0.15) {
                Statussen.geef(bron, Status.VERDOOFD, 20, 1, p);
                sl.sendParticles(ParticleTypes.COMPOSTER, bron.getX(), bron.getY() + 0.3, bron.getZ(),
                        16, .4, .2, .4, .02);
            }
            // The cooldown is checked before the random roll, so no roll is drawn while the snor
            // is cooling down. A failed 12% roll does not start the cooldown.
            if ("baas_neppe_snor".equals(gedragen(p, EquipmentSlot.HEAD))
                    && nu >= AFKOEL_SNOR.getOrDefault(p.getUUID(), 0L)
                    && p.getRandom().nextDouble() < 0.12) {
                // 20 ticks × 15 = 300 ticks until the snor can fire again.
                AFKOEL_SNOR.put(p.getUUID(), nu + 20L * 15L);
                // Only mobs within 16 blocks whose current target is this player lose their
                // target.
                for (Mob m : sl.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16),
                        m -> m.getTarget() == p)) {
                    m.setTarget(null);
                }
                Statussen.geef(p, Status.SNELPOOTJES, 60, 0.3, p);
                poef(sl, p.position());
            }
            // Fires only at low vads, below 30% of the maximum. A maximum of 200 needs vads under
            // 60.
            if ("baas_rookbomlaarzen".equals(gedragen(p, EquipmentSlot.FEET))
                    && Spelers.vads(p) < Spelers.maxVads(p) * 0.3
                    && nu >= AFKOEL_LAARS.getOrDefault(p.getUUID(), 0L)) {
                // 20 ticks × 30 = 600 ticks of cooldown.
                AFKOEL_LAARS.put(p.getUUID(), nu + 20L * 30L);
                // Horizontal direction from the attacker to the player, with the vertical part
                // zeroed.
                Vec3 weg = p.position().subtract(bron.position()).multiply(1, 0, 1);
                // When the attacker is almost on the same spot, the direction is undefined, so the
                // mirrored horizontal look direction is used instead.
                weg = weg.lengthSqr() < 0.01 ? p.getLookAngle().multiply(-1, 0, -1) : weg.normalize();
                poef(sl, p.position());
                Vec3 doel = p.position().add(weg.scale(6));
                // If no landing spot about 6 blocks away is accepted, the player is pushed that
                // way instead.
                if (!p.randomTeleport(doel.x, doel.y + 1, doel.z, false)) {
                    p.setDeltaMovement(weg.x * 1.6, 0.5, weg.z * 1.6);
                    // hurtMarked makes the server send the new velocity to the client, so the push
                    // is actually felt.
                    p.hurtMarked = true;
                }
                // Marks the arrival point after a teleport, or the unchanged position after a
                // push.
                poef(sl, p.position());
                Statussen.geef(p, Status.SNELPOOTJES, 80, 0.4, p);
            }
        }
    }

    /**
     * Shared smoke burst: particles one block above the given point and a firecharge sound.
     */
    public static void poef(ServerLevel sl, Vec3 v) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, v.x, v.y + 1, v.z, 30, .6, .8, .6, .02);
        sl.sendParticles(ParticleTypes.POOF, v.x, v.y + 1, v.z, 20, .5, .6, .5, .05);
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    /**
     * Colours are packed 0xRRGGBB values.
     */
    private static final DustParticleOptions GOUD = new DustParticleOptions(0xFFD24A, 0.9f);
    private static final DustParticleOptions ROZE = new DustParticleOptions(0xFF5FC8, 0.9f);

    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Runs only on game times divisible by 10, so nu / 10 below goes up by exactly 1 per run.
        if (sl == null || sl.getGameTime() % 10 != 0) return;
        long nu = sl.getGameTime();
        for (ServerPlayer p : sl.players()) {
            var hoofd = gedragen(p, EquipmentSlot.HEAD);
            if ("baas_lichtzwamhelm".equals(hoofd)) {
                // de lichtzwamhelm houdt duisternis en blindheid weg
                p.removeEffect(MobEffects.DARKNESS);
                p.removeEffect(MobEffects.BLINDNESS);
            } else if ("baas_klodderkroontje".equals(hoofd)) {
                for (int i = 0; i < 5; i++) {
                    // Five points 72° apart on a 0.35-block circle above the head. Each run shifts
                    // the whole ring by one slot, which makes it appear to turn.
                    double h = (nu / 10.0 + i) * Math.PI * 2 / 5;
                    // Even indices are gold and odd ones pink, giving three gold and two pink
                    // points.
                    sl.sendParticles(i % 2 == 0 ? GOUD : ROZE,
                            p.getX() + Math.cos(h) * 0.35, p.getY() + p.getBbHeight() + 0.35,
                            p.getZ() + Math.sin(h) * 0.35, 1, 0, 0, 0, 0);
                }
                // om de 30 s VAHOEG voor de drager en partijleden binnen 8 blokken
                if (nu % (20 * 30) == 0) {
                    for (ServerPlayer v : Partijen.ledenInBuurt(p, 8)) {
                        Statussen.geef(v, Status.VAHOEG, 100, 0.15, p);
                    }
                    Statussen.geef(p, Status.VAHOEG, 100, 0.15, p);
                    sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, p.getX(), p.getY() + 1.5, p.getZ(),
                            30, 1.5, .6, 1.5, .2);
                }
            }
        }
    }
}
