/*
 * Implements the effects of zone 2 boss gear by adding two handlers to Schade's hook lists.
 * voorKlap returns the schade value to use for a hit, raising it for schaduwloze or cancelling it
 * after a spiegelkroon reflection. naKlap reacts to an Uitkomst with extra Klap objects, statuses,
 * particles, sounds and knockback. gedragen and wapen decide which item type a player counts as
 * using. klaar gates the rarer effects through a per-player, per-effect cooldown. KLAPPEN and
 * AFKOEL are static maps shared by all players, and this class removes no entries from them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

public final class Z2BazenEffecten {

    /**
     * Running hit count per player UUID. galmklauw and boorhamer both increment this one counter,
     * so the count carries over when the player switches between them.
     */
    private static final Map<UUID, Integer> KLAPPEN = new HashMap<>();
    /**
     * Game tick at which each cooldown ends, keyed by the derived UUID that klaar builds.
     */
    private static final Map<UUID, Long> AFKOEL = new HashMap<>();

    private Z2BazenEffecten() {}

    /**
     * Until this runs, none of the effects in this class fire.
     */
    static void register() {
        Schade.VOOR_KLAP.add(Z2BazenEffecten::voorKlap);
        Schade.NA_KLAP.add(Z2BazenEffecten::naKlap);
    }

    /**
     * Returns the type only when the slot holds an Uitrusting that is not verpluisd and whose
     * level does not exceed the player's level; otherwise it returns null. For example, a level 12
     * piece worn by a level 10 player gives null, so that piece has no effect.
     */
    @Nullable static String gedragen(ServerPlayer speler, EquipmentSlot slot) {
        Uitrusting uitrusting = Rollen.van(speler.getItemBySlot(slot));
        if (uitrusting == null || uitrusting.verpluisd() || uitrusting.level() > Spelers.level(speler)) return null;
        return uitrusting.type();
    }

    /**
     * Unlike gedragen, there is no level check here; only verpluisd blocks the type.
     */
    @Nullable static String wapen(ServerPlayer speler) {
        Uitrusting uitrusting = Spelers.wapen(speler);
        return uitrusting == null || uitrusting.verpluisd() ? null : uitrusting.type();
    }

    /**
     * When nu has reached the stored end tick, this returns true and starts a new cooldown;
     * otherwise it returns false and keeps the old end. Example: with ticks 400 and a first use at
     * tick 1000, the next call passes from tick 1400 on.
     */
    private static boolean klaar(ServerPlayer speler, String wat, long nu, int ticks) {
        // A name-based UUID built from the player's UUID string plus wat gives kroon, bril and
        // laars a separate timer for each player.
        UUID id = UUID.nameUUIDFromBytes((speler.getUUID() + wat).getBytes(StandardCharsets.UTF_8));
        if (nu < AFKOEL.getOrDefault(id, 0L)) return false;
        AFKOEL.put(id, nu + ticks);
        return true;
    }

    private static double voorKlap(Schade.Klap klap, double schade) {
        String skill = klap.skillId() == null ? "" : klap.skillId();
        // Hits whose skill id starts with z2bazen_ (all Klap objects created in this class) or
        // equals status pass through unchanged.
        if (skill.startsWith("z2bazen_") || skill.equals("status")) return schade;

        if (klap.bron() instanceof ServerPlayer speler && Vadsrijk.in(speler)
                && klap.doel() instanceof VadsrijkMob mob) {
            // Adds 25% when the target has at least 99% of its maxVads. For example, with maxVads
            // 200 the target needs vads of at least 198, and 40 schade then becomes 50.
            if ("z2baas_schaduwloze".equals(wapen(speler)) && mob.vads() >= mob.maxVads() * 0.99) {
                schade *= 1.25;
            }
        }

        if (klap.doel() instanceof ServerPlayer verdediger && Vadsrijk.in(verdediger)
                && klap.bron() instanceof VadsrijkMob aanvaller) {
            // The checks run in order: helmet, then a 10% roll, then the 400-tick cooldown last,
            // so the cooldown is spent only when everything before it succeeds.
            if ("z2baas_spiegelkroon".equals(gedragen(verdediger, EquipmentSlot.HEAD))
                    && verdediger.getRandom().nextDouble() < 0.10
                    && verdediger.level() instanceof ServerLevel wereld
                    && klaar(verdediger, "kroon", wereld.getGameTime(), 20 * 20)) {
                wereld.sendParticles(ParticleTypes.END_ROD, verdediger.getX(), verdediger.getY() + 1.0, verdediger.getZ(), 20, 0.4, 0.6, 0.4, 0.1);
                wereld.playSound(null, verdediger.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.5f);
                // Sends half of the incoming schade back at the attacker as WAAR, then returns 0
                // for the original hit.
                Schade.doe(new Schade.Klap(verdediger, aanvaller, schade * 0.5, klap.element(), Schade.Soort.WAAR, false, "z2bazen_spiegelkroon"));
                return 0;
            }
        }
        return schade;
    }

    private static void naKlap(Schade.Uitkomst uitkomst) {
        Schade.Klap klap = uitkomst.klap();
        String skill = klap.skillId() == null ? "" : klap.skillId();
        // Hits with an uitkomst schade of 0 or less also trigger nothing, and they do not advance
        // KLAPPEN.
        if (skill.startsWith("z2bazen_") || skill.equals("status") || uitkomst.schade() <= 0) return;

        if (klap.bron() instanceof ServerPlayer speler && Vadsrijk.in(speler)
                && klap.doel() instanceof VadsrijkMob doel && speler.level() instanceof ServerLevel wereld) {
            String wapenId = wapen(speler);

            // On counts 5, 10, 15 and so on, every non-geplofd VadsrijkMob within 3 blocks of the
            // target's box, the target included, takes 40% of the dealt schade; 50 schade gives 20
            // to each.
            if ("z2baas_galmklauw".equals(wapenId)
                    && KLAPPEN.merge(speler.getUUID(), 1, Integer::sum) % 5 == 0) {
                wereld.sendParticles(ParticleTypes.END_ROD, doel.getX(), doel.getY() + 1.0, doel.getZ(), 20, 1.5, 0.3, 1.5, 0.05);
                wereld.playSound(null, doel.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.2f);
                for (VadsrijkMob mob : wereld.getEntitiesOfClass(VadsrijkMob.class,
                        doel.getBoundingBox().inflate(3.0), m -> !m.geplofd())) {
                    Schade.doe(new Schade.Klap(speler, mob, uitkomst.schade() * 0.4, klap.element(), Schade.Soort.WAAR, false, "z2bazen_echo"));
                }
            } else if ("z2baas_spiegelstaf".equals(wapenId) && uitkomst.kritiek()) {
                // Only on a kritiek hit: the first other non-geplofd mob within 6 blocks, in the
                // order getEntitiesOfClass returns, takes 30% of the schade.
                VadsrijkMob tweede = wereld.getEntitiesOfClass(VadsrijkMob.class,
                                doel.getBoundingBox().inflate(6.0), m -> m != doel && !m.geplofd()).stream()
                        .findFirst().orElse(null);
                if (tweede != null) {
                    // Places one particle at each tenth along the line from the target to the
                    // second mob.
                    for (double stap = 0; stap <= 1.0; stap += 0.1) {
                        wereld.sendParticles(ParticleTypes.END_ROD,
                                doel.getX() + (tweede.getX() - doel.getX()) * stap,
                                doel.getY() + 1.0 + (tweede.getY() - doel.getY()) * stap,
                                doel.getZ() + (tweede.getZ() - doel.getZ()) * stap, 1, 0, 0, 0, 0);
                    }
                    Schade.doe(new Schade.Klap(speler, tweede, uitkomst.schade() * 0.3, klap.element(), Schade.Soort.WAAR, false, "z2bazen_spiegelstraal"));
                }
            } else if ("z2baas_boorhamer".equals(wapenId)
                    && KLAPPEN.merge(speler.getUUID(), 1, Integer::sum) % 3 == 0) {
                // On every third count, BRANDEND lasts 60 ticks with a strength of 0.6 per player
                // level and a minimum of 2. Level 10 gives 6; level 2 gives 1.2, which is raised
                // to 2.
                Statussen.geef(doel, Status.BRANDEND, 60, Math.max(2, Spelers.level(speler) * 0.6), speler);
                wereld.sendParticles(ParticleTypes.FLAME, doel.getX(), doel.getY() + 1.0, doel.getZ(), 15, 0.4, 0.5, 0.4, 0.03);
            }

            // Works alongside any weapon: a 12% roll on each dealt hit, with a 400-tick cooldown,
            // gives the wearer VAHOEG.
            if ("z2baas_boorbril".equals(gedragen(speler, EquipmentSlot.HEAD))
                    && speler.getRandom().nextDouble() < 0.12
                    && klaar(speler, "bril", wereld.getGameTime(), 20 * 20)) {
                Statussen.geef(speler, Status.VAHOEG, 80, 0.15, speler);
                wereld.sendParticles(ParticleTypes.WAX_ON, speler.getX(), speler.getY() + 1.8, speler.getZ(), 10, 0.3, 0.2, 0.3, 0.1);
            }
        }

        // Only non-player living sources count here, so hits from players never trigger the mantel
        // or the boots.
        if (klap.doel() instanceof ServerPlayer verdediger && Vadsrijk.in(verdediger)
                && klap.bron() instanceof LivingEntity bron && !(bron instanceof ServerPlayer)
                && verdediger.level() instanceof ServerLevel wereld) {

            // A 15% roll with no cooldown applies Z2Baas.bevroren() to the attacker.
            if ("z2baas_ijspelsmantel".equals(gedragen(verdediger, EquipmentSlot.CHEST))
                    && verdediger.getRandom().nextDouble() < 0.15) {
                Statussen.geef(bron, Z2Baas.bevroren(), 40, 0.4, verdediger);
                wereld.sendParticles(ParticleTypes.SNOWFLAKE, bron.getX(), bron.getY() + 1.0, bron.getZ(), 20, 0.4, 0.5, 0.4, 0.03);
            }

            // Fires while the wearer is below 30% of maxVads (with maxVads 100, vads must be under
            // 30), at most once every 600 ticks.
            if ("z2baas_stoomlaarzen".equals(gedragen(verdediger, EquipmentSlot.FEET))
                    && Spelers.vads(verdediger) < Spelers.maxVads(verdediger) * 0.30
                    && klaar(verdediger, "laars", wereld.getGameTime(), 30 * 20)) {
                wereld.sendParticles(ParticleTypes.CLOUD, verdediger.getX(), verdediger.getY() + 0.5, verdediger.getZ(), 50, 1.5, 0.4, 1.5, 0.1);
                wereld.playSound(null, verdediger.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1f, 0.8f);
                for (VadsrijkMob mob : wereld.getEntitiesOfClass(VadsrijkMob.class,
                        verdediger.getBoundingBox().inflate(4.0), m -> !m.geplofd())) {
                    // Horizontal push direction from the player to the mob. A mob almost exactly
                    // on the player (squared length under 0.01) has no usable direction and is
                    // pushed along +x instead.
                    Vec3 weg = mob.position().subtract(verdediger.position()).multiply(1, 0, 1);
                    if (weg.lengthSqr() < 0.01) weg = new Vec3(1, 0, 0); else weg = weg.normalize();
                    mob.setDeltaMovement(weg.x * 1.2, 0.4, weg.z * 1.2);
                    // Set so that the changed velocity is sent to clients.
                    mob.hurtMarked = true;
                }
                Statussen.geef(verdediger, Status.SNELPOOTJES, 80, 0.4, verdediger);
            }
        }
    }
}
