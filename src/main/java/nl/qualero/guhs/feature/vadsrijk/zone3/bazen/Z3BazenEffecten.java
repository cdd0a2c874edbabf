/*
 * Applies the combat effects of zone-3 boss gear through two damage hooks that register installs.
 * voorKlap scales the damage a player in the Vadsrijk deals to a mob, based on weapon and target
 * state. naKlap then fires weapon procs on that hit, and defensive procs when a wearer is hit by
 * something other than a player. Two static maps carry state between hits: per-player hit counters
 * and per-player-per-effect cooldown expiry ticks. Hits made by these effects carry a "z3item_"
 * skill id, so eigen filters them out and they cannot trigger further effects.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

public final class Z3BazenEffecten {

    private Z3BazenEffecten() {}

    /**
     * Hit counter per player UUID; the kooisleutel and touwknots branches share it, so switching
     * between those weapons keeps the running count.
     */
    private static final Map<UUID, Integer> KLAPPEN = new HashMap<>();
    /**
     * Keyed by UUID text plus the effect name, e.g. uuid + "sokken"; the value is the game tick
     * from which that effect may fire again.
     */
    private static final Map<String, Long> AFKOEL = new HashMap<>();

    /** Haakt voorKlap en naKlap in de schadeafhandeling. */
    static void register() {
        Schade.VOOR_KLAP.add(Z3BazenEffecten::voorKlap);
        Schade.NA_KLAP.add(Z3BazenEffecten::naKlap);
    }

    /** Type van het stuk in dit slot; null als het verpluisd is of het level boven dat van de speler ligt. */
    @Nullable
    static String gedragen(ServerPlayer p, EquipmentSlot slot) {
        Uitrusting u = Rollen.van(p.getItemBySlot(slot));
        // Only armour is checked against the player's level: a level 12 chest piece on a level 10
        // player yields null, so its effects stay off.
        return u != null && !u.verpluisd() && u.level() <= Spelers.level(p) ? u.type() : null;
    }

    @Nullable
    static String wapen(ServerPlayer p) {
        // Unlike gedragen, weapons and jewellery skip the level comparison and only drop out when
        // verpluisd.
        var u = Spelers.wapen(p);
        return u != null && !u.verpluisd() ? u.type() : null;
    }

    @Nullable
    static String sieraad(ServerPlayer p, Slot s) {
        var u = Rollen.van(Sieraden.get(p, s));
        return u != null && !u.verpluisd() ? u.type() : null;
    }

    /** Cooldown per speler en soort: true, en opnieuw gezet, als hij verlopen is. */
    private static boolean klaar(ServerPlayer p, String wat, long nu, int ticks) {
        var k = p.getUUID() + wat;
        // A missing key counts as 0, so the first try always passes. With nu = 1000 and ticks =
        // 400, a call at 1399 returns false and leaves the expiry at 1400.
        if (nu < AFKOEL.getOrDefault(k, 0L)) return false;
        AFKOEL.put(k, nu + ticks);
        return true;
    }

    /** Klappen van deze effecten zelf en van statussen lokken geen effecten uit. */
    private static boolean eigen(Schade.Klap k) {
        // A null skill id counts as empty, so ordinary hits are not treated as own.
        var s = k.skillId() == null ? "" : k.skillId();
        return s.startsWith("z3bazen_") || s.startsWith("z3item_") || s.equals("status");
    }

    private static double voorKlap(Schade.Klap k, double n) {
        if (eigen(k)) return n;
        if (k.bron() instanceof ServerPlayer p && Vadsrijk.in(p) && k.doel() instanceof VadsrijkMob m) {
            var w = wapen(p);
            // Only one weapon string can match, so at most one multiplier applies; e.g. 100 damage
            // on a burning mob becomes 120.
            if ("z3baas_roquefortsabel".equals(w) && Statussen.heeft(m, Status.BRANDEND)) n *= 1.2;
            if ("z3baas_paraplu".equals(w) && !p.onGround()) n *= 1.15;
            // A squared distance above 100 means the player is more than 10 blocks away.
            if ("z3baas_roofklauw".equals(w) && p.distanceToSqr(m) > 100) n *= 1.2;
            if ("z3baas_schimmelbreker".equals(w) && (Statussen.heeft(m, Status.GESPOREN)
                || Statussen.heeft(m, Status.PLAKKERIG))) n *= 1.25;
        }
        return n;
    }

    private static void naKlap(Schade.Uitkomst u) {
        var k = u.klap();
        // Zero or negative damage triggers nothing.
        if (eigen(k) || u.schade() <= 0) return;
        // Een speler raakt een mob: wapeneffecten.
        if (k.bron() instanceof ServerPlayer p && Vadsrijk.in(p)
            && k.doel() instanceof VadsrijkMob doel && p.level() instanceof ServerLevel sl) {
            var w = wapen(p);
            long nu = sl.getGameTime();
            // merge stores and returns the incremented count, so the pulse starts on the 5th,
            // 10th, 15th hit.
            if ("z3baas_kooisleutel".equals(w)
                && KLAPPEN.merge(p.getUUID(), 1, Integer::sum) % 5 == 0) {
                // elke vijfde klap: nadeelschade elke 20 ticks, tot tik 60
                var v = doel.position();
                // Pulse damage is fixed at the moment of the hit: 40 damage gives 10 per pulse.
                double per = u.schade() * 0.25;
                // Pulses fire on ticks divisible by 20 and stop early once the target has geplofd.
                // The "z3item_muisjes" id keeps them from feeding the counter or other effects.
                Z3Scenes.loop(tik -> {
                    if (tik % 20 == 0 && !doel.geplofd()) {
                        sl.sendParticles(ParticleTypes.HEART, v.x, v.y + 1.0, v.z, 2, 0.5, 0.3, 0.5, 0.0);
                        sl.sendParticles(new DustParticleOptions(0xD8C8C8, 1.2f),
                            doel.getX(), doel.getY() + 0.3, doel.getZ(), 12, 0.6, 0.2, 0.6, 0);
                        sl.playSound(null, doel.blockPosition(), SoundEvents.BAT_AMBIENT,
                            SoundSource.PLAYERS, 0.6f, 2.0f);
                        Schade.doe(new Schade.Klap(p, doel, per, k.element(),
                            Schade.Soort.WAAR, false, "z3item_muisjes"));
                    }
                    // Returning true ends the loop after tick 60.
                    return tik >= 60;
                });
            } else if ("z3baas_touwknots".equals(w)
                && KLAPPEN.merge(p.getUUID(), 1, Integer::sum) % 4 == 0) {
                // Touwknots: andere mobs in de buurt krijgen een duw richting het doel.
                for (var m : sl.getEntitiesOfClass(VadsrijkMob.class,
                        doel.getBoundingBox().inflate(4), m -> m != doel && !m.geplofd())) {
                    // Horizontal direction from the neighbour to the target; the y component is
                    // zeroed before normalising.
                    var r = doel.position().subtract(m.position()).multiply(1, 0, 1);
                    // Mobs within about 0.71 blocks of the target are skipped, which also avoids
                    // normalising a near-zero vector.
                    if (r.lengthSqr() > 0.5) {
                        r = r.normalize().scale(0.6);
                        m.setDeltaMovement(r.x, 0.2, r.z);
                        // Flags the mob so its new velocity is sent to clients.
                        m.hurtMarked = true;
                    }
                }
            } else if ("z3baas_lontstaf".equals(w) && u.kritiek()) {
                // Only critical hits ignite. Strength is 60% of the player's level with a floor of
                // 2: level 10 gives 6.
                Statussen.geef(doel, Status.BRANDEND, 60, Math.max(2, Spelers.level(p) * 0.6), p);
                sl.sendParticles(ParticleTypes.FLAME, doel.getX(), doel.getY() + 1, doel.getZ(), 15, 0.4, 0.5, 0.4, 0.03);
            } else if ("z3baas_hartwortel".equals(w)) {
                // Heals the wielder for 3% of the damage dealt on every qualifying hit.
                Schade.heal(p, p, u.schade() * 0.03);
            } else if ("z3baas_lantaarnstaf".equals(w) && u.kritiek() && klaar(p, "lantaarn", nu, 400)) {
                // kritieke klap: eigen knuffelschild
                Statussen.geef(p, Status.KNUFFELSCHILD, 80, Spelers.maxVads(p) * 0.05, p);
                sl.sendParticles(new DustParticleOptions(0xFFC870, 1.6f), p.getX(), p.getY() + 1, p.getZ(), 20, 0.5, 0.6, 0.5, 0);
            }
            // Bleumonocle: 10% kans dat het doel GESPOREN krijgt
            if ("z3baas_bleumonocle".equals(gedragen(p, EquipmentSlot.HEAD))
                && p.getRandom().nextDouble() < 0.1) {
                // Sits outside the weapon else-if chain, so it can fire on top of any weapon
                // effect.
                Statussen.geef(doel, Status.GESPOREN, 60, Math.max(2, Spelers.level(p) * 0.4), p);
            }
        }
        // De drager geraakt door iets anders dan een speler: sokkencape, kruinveren, eierwarmer.
        if (k.doel() instanceof ServerPlayer dr && Vadsrijk.in(dr)
            && dr.level() instanceof ServerLevel sl2 && !(k.bron() instanceof ServerPlayer)) {
            // Independent of the block above; it only runs for hits whose source is not a player.
            long nu = sl2.getGameTime();
            // The 12% roll is tested before klaar, so the 400-tick cooldown only starts on a
            // successful roll.
            if ("z3baas_sokkencape".equals(gedragen(dr, EquipmentSlot.CHEST))
                && dr.getRandom().nextDouble() < 0.12 && klaar(dr, "sokken", nu, 400)) {
                Schade.heal(dr, dr, Spelers.maxVads(dr) * 0.05);
                sl2.sendParticles(ParticleTypes.HEART, dr.getX(), dr.getY() + 1.8, dr.getZ(), 2, 0.3, 0.2, 0.3, 0);
            }
            // Fires when the wearer drops below 30% of max Vads, at most once per 600 ticks.
            if ("z3baas_kruinveren".equals(gedragen(dr, EquipmentSlot.CHEST))
                && Spelers.vads(dr) < Spelers.maxVads(dr) * 0.3 && klaar(dr, "veren", nu, 600)) {
                Statussen.geef(dr, Status.SNELPOOTJES, 60, 0.4, dr);
                sl2.sendParticles(ParticleTypes.CLOUD, dr.getX(), dr.getY() + 0.3, dr.getZ(), 20, 0.5, 0.2, 0.5, 0.05);
            }
            if ("z3baas_eierwarmer".equals(sieraad(dr, Slot.KETTING))
                && Spelers.vads(dr) < Spelers.maxVads(dr) * 0.25 && klaar(dr, "ei", nu, 1200)) {
                // A squared distance under 64 means within 8 blocks, which includes the wearer.
                // Each player is healed for 15% of their own max Vads.
                for (var gr : sl2.players()) if (gr.distanceToSqr(dr) < 64) {
                    Schade.heal(dr, gr, Spelers.maxVads(gr) * 0.15);
                    sl2.sendParticles(new DustParticleOptions(0xFF8AD0, 1.8f), gr.getX(), gr.getY() + 1, gr.getZ(), 25, 0.5, 0.7, 0.5, 0);
                }
                // The chime plays once, however many players were healed.
                sl2.playSound(null, dr.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5f, 1.2f);
            }
        }
    }
}
