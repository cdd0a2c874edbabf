/*
 * Adds the passive effects of zone 8 boss and kerker gear to the damage pipeline. `register` hooks
 * `voorKlap` into `Schade.VOOR_KLAP`, where it scales a hit's amount, and `naKlap` into
 * `Schade.NA_KLAP`, where it reacts once the hit has landed. A per-player tick listener fills
 * `PLEK` and `STIL` so `voorKlap` can tell how long a player has stood still, and logout clears
 * both maps. Timed effects share the `AFKOEL` cooldown map through `klaar`, keyed by player UUID
 * plus effect name.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Passieve effecten van de zone 8 baas- en kerkeruitrusting (wapens, helmen en sieraden), toegepast via de
 * schade-hooks.
 */
public final class Z8BazenEffecten {

    private Z8BazenEffecten() {}

    /**
     * Cooldown expiry game time per key, which is the player UUID string joined with an effect
     * name; nothing here removes entries.
     */
    private static final Map<String, Long> AFKOEL = new ConcurrentHashMap<>();
    /**
     * Last sampled position per player, written every fifth tick.
     */
    private static final Map<UUID, Vec3> PLEK = new ConcurrentHashMap<>();
    /**
     * Grows by 5 per still sample and drops to 0 on any movement.
     */
    private static final Map<UUID, Integer> STIL = new ConcurrentHashMap<>(); // ticks stilgestaan

    /**
     * Skill id of the kandelaar's extra fire hit; both hooks skip hits carrying it, so that hit is
     * never scaled and cannot trigger another.
     */
    public static final String VLAM = "z8_kandelaarvlam"; // beschermt tegen schadelus

    public static void register() {
        Schade.VOOR_KLAP.add(Z8BazenEffecten::voorKlap);
        Schade.NA_KLAP.add(Z8BazenEffecten::naKlap);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Sampling only every fifth tick makes `STIL` advance in steps of 5.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 5 != 0 || !Vadsrijk.in(p)) return;
            Vec3 oud = PLEK.put(p.getUUID(), p.position());
            // A squared distance under 0.01 means less than 0.1 blocks moved since the last
            // sample; the first sample has no old position and counts as moving.
            boolean stil = oud != null && oud.distanceToSqr(p.position()) < 0.01;
            STIL.put(p.getUUID(), stil ? STIL.getOrDefault(p.getUUID(), 0) + 5 : 0);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            PLEK.remove(e.getEntity().getUUID()); STIL.remove(e.getEntity().getUUID()); });
    }

    /**
     * Gives the gear type in a slot only when it has rolls, is not verpluisd and its level is at
     * most the player's level, else null.
     */
    @Nullable private static String draagt(ServerPlayer p, EquipmentSlot slot) {
        Uitrusting u = Rollen.van(p.getItemBySlot(slot));
        return (u == null || u.verpluisd() || u.level() > Spelers.level(p)) ? null : u.type();
    }

    /**
     * Like `draagt` for the held weapon, but without the level check.
     */
    @Nullable private static String wapen(ServerPlayer p) {
        Uitrusting u = Spelers.wapen(p);
        return u == null || u.verpluisd() ? null : u.type();
    }

    /**
     * True if any of the given slots holds a non-verpluisd sieraad of this type.
     */
    private static boolean sieraad(ServerPlayer p, String type, Slot... slots) {
        for (Slot s : slots) {
            Uitrusting u = Rollen.van(Sieraden.get(p, s));
            if (u != null && !u.verpluisd() && type.equals(u.type())) return true;
        }
        return false;
    }

    /**
     * Cooldown gate: false while the stored expiry is ahead of `nu` by at most `ticks`, otherwise
     * stores `nu` + `ticks` and passes. With `ticks` 200, a call at 1000 stores 1200, a call at
     * 1100 is blocked, and a call at 1200 passes. An expiry more than `ticks` ahead also passes.
     */
    private static boolean klaar(String key, long nu, long ticks) {
        long tot = AFKOEL.getOrDefault(key, 0L);
        if (nu < tot && tot - nu <= ticks) return false;
        AFKOEL.put(key, nu + ticks);
        return true;
    }

    private static double voorKlap(Schade.Klap k, double n) {
        // Status ticks and the kandelaar's extra hit keep their amount.
        if (k.skillId() != null && (k.skillId().equals("status") || k.skillId().equals(VLAM))) return n;

        if (k.bron() instanceof ServerPlayer p && Vadsrijk.in(p) && k.doel() instanceof VadsrijkMob m && p.level() instanceof ServerLevel sl) {
            String w = wapen(p);
            long nu = sl.getGameTime();
            if (w != null) {
                switch (w) {
                    // Reaching 30 takes six still samples in a row, about 30 ticks without moving.
                    case "z8baas_stilstaander" -> n *= STIL.getOrDefault(p.getUUID(), 0) >= 30 ? 1.18 : 1;
                    case "z8baas_herdersstaf" -> n *= k.element() != null && k.element() != Element.GEEN ? 1.09 : 1;
                    // Bonus while the mob is below 30% of its max vads.
                    case "z8kerker_broodzaag" -> n *= m.vads() < m.maxVads() * 0.30 ? 1.20 : 1;
                    case "z8kerker_tafelboog" ->
                        // Hoogstens eens per 10s een versterkte klap.
                        n *= klaar(p.getUUID()+"tafelboog", nu, 200) ? 1.35 : 1;
                    default -> {}
                }
            }
            // Scheve Kroon: extra schade tegen bazen.
            if (m instanceof VadsrijkBaas && "z8kerker_scheve_kroon".equals(draagt(p, EquipmentSlot.HEAD))) n *= 1.07;
            // Beurtnummer-ketting: 1x per 15s een versterkte klap.
            if (sieraad(p, "z8baas_beurtnummer", Slot.KETTING) && klaar(p.getUUID()+"beurtnummer", nu, 300)) n *= 1.4;
        }
        // Reductions for a player target stack, so 100 becomes 84.64 with both.
        if (k.doel() instanceof ServerPlayer doel && Vadsrijk.in(doel)) {
            if (k.bron() instanceof VadsrijkBaas && "z8baas_ketelhoed".equals(draagt(doel, EquipmentSlot.HEAD))) n *= 0.92;
            // The cape only counts while the player's position lies in zone Z8.
            if (sieraad(doel, "z8baas_troostdekentje", Slot.CAPE) && VadsrijkZones.zoneVan(doel.getX(), doel.getY(), doel.getZ()) == VadsrijkZones.Zone.Z8)
                n *= 0.92;
        }
        return n;
    }

    private static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        // Zero damage and the kandelaar hit trigger nothing, which stops that hit from chaining.
        if (u.schade() <= 0 || VLAM.equals(k.skillId())) return;

        // On-hit uitkomsten van eigen spelerwapens.
        if (k.bron() instanceof ServerPlayer p && k.doel() instanceof VadsrijkMob m && p.level() instanceof ServerLevel sl
                && Vadsrijk.in(p) && !m.geplofd()) {
            String w = wapen(p);
            // 15% chance to burn for 60 ticks with strength 8% of the dealt damage, at least 1.
            if ("z8baas_heimweeboog".equals(w) && p.getRandom().nextDouble() < 0.15)
                Statussen.geef(m, Status.BRANDEND, 60, Math.max(1, u.schade() * 0.08), p);
            if ("z8kerker_kandelaar".equals(w) && p.getRandom().nextDouble() < 0.12) {
                sl.sendParticles(ParticleTypes.FLAME, m.getX(), m.getY() + m.getBbHeight() * 0.6, m.getZ(), 14, 0.3, 0.4, 0.3, 0.04);
                // Extra fire magic hit worth 35% of the dealt damage.
                Schade.doe(new Schade.Klap(p, m, u.schade() * 0.35, Element.VUUR,
                        Schade.Soort.MAGIE, false, VLAM));
            }
        }
        // Knabbelring: 1× per minuut onder 30% vads genezing.
        if (k.doel() instanceof ServerPlayer doel && Vadsrijk.in(doel) && doel.level() instanceof ServerLevel sl2) {
            // Example: with max 200 and vads 50, which is under 60, the ring heals 50 and then
            // waits 1200 ticks, one minute.
            double max = Spelers.maxVads(doel), nu = Spelers.data(doel).vads;
            // `nu > 0` leaves a player at zero vads unhealed, and either ring slot counts.
            if (nu > 0 && nu < max * 0.30 && sieraad(doel, "z8kerker_knabbelring", Slot.RING, Slot.RING2)
                    && klaar(doel.getUUID() + "knabbelring", sl2.getGameTime(), 1200)) {
                Schade.heal(null, doel, max * 0.25);
                sl2.sendParticles(ParticleTypes.HEART, doel.getX(), doel.getY() + 1.6, doel.getZ(), 6, 0.4, 0.3, 0.4, 0);
            }
        }
    }
}
