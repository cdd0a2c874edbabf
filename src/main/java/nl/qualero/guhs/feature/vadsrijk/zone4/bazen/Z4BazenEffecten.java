/*
 * Applies the boss gear's combat effects by registering two damage callbacks and a light
 * predicate, none of which act until register has run. voorKlap scales damage before a hit lands:
 * it applies a weapon bonus when a player hits a VadsrijkMob, and a reduction when the player
 * being hit wears the matching chest piece in water. naKlap reacts after a hit and limits its
 * effect with a per-player cooldown kept in the shared AFKOEL map. The three lookup helpers return
 * a gear type only for items that are not verpluisd, and gedragen also requires the item level to
 * be at most the player's level.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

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
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Lantaarnlicht;

/**
 * Haakt de zone-4-bazenuitrusting in op de vechtlus: schadebonussen voor de Slurfstaf,
 * Oorlogsvliegerboog en Enterhaak, schadedemping door de Zeekoeienhuid in water, de
 * snelpootjes van de Kaasdoek en het licht van de Lagunelampion.
 */
public final class Z4BazenEffecten {
    private Z4BazenEffecten() {
    }

    /** Afkoeling per speler voor bazen-proc's. */
    private static final Map<String, Long> AFKOEL = new HashMap<>();

    static void register() {
        Schade.VOOR_KLAP.add((Schade.Aanpasser) Z4BazenEffecten::voorKlap);
        Schade.NA_KLAP.add((Consumer<Schade.Uitkomst>) Z4BazenEffecten::naKlap);
        // De Lagunelampion houdt een licht om de drager.
        Lantaarnlicht.DRAGERS.add((Predicate<Player>) p -> p instanceof ServerPlayer s
                && "z4baas_lagunelampion".equals(sieraad(s, Slot.OORBEL)));
    }

    @Nullable
    static String gedragen(ServerPlayer p, EquipmentSlot slot) {
        Uitrusting u = Rollen.van(p.getItemBySlot(slot));
        // Armour counts only when its level is at most the player's, so an over-level piece yields
        // null and its effect is switched off.
        return u != null && !u.verpluisd() && u.level() <= Spelers.level(p) ? u.type() : null;
    }

    @Nullable
    static String wapen(ServerPlayer p) {
        Uitrusting u = Spelers.wapen(p);
        return u != null && !u.verpluisd() ? u.type() : null;
    }

    @Nullable
    static String sieraad(ServerPlayer p, Slot s) {
        Uitrusting u = Rollen.van(Sieraden.get(p, s));
        return u != null && !u.verpluisd() ? u.type() : null;
    }

    /** Statusschade (skill "status") wordt niet opnieuw geschaald. */
    private static boolean eigen(Schade.Klap k) {
        // A null skill id is treated as empty, so only the exact id "status" is skipped.
        String s = k.skillId() == null ? "" : k.skillId();
        return s.equals("status");
    }

    private static double voorKlap(Schade.Klap k, double n) {
        if (eigen(k)) {
            return n;
        }
        // Schade uitgedeeld door een speler: wapenbonussen tegen vadsrijk-mobs.
        if (k.bron() instanceof ServerPlayer p && Vadsrijk.in(p) && k.doel() instanceof VadsrijkMob doel) {
            // Only one weapon type is read, so at most one of the three weapon bonuses applies per
            // hit; for example, the staff turns 100 damage against a mob in water into 115.
            String w = wapen(p);
            if ("z4baas_slurfstaf".equals(w) && doel.isInWater()) {
                n *= 1.15;
            }
            // The target must be both off the ground and without gravity.
            if ("z4baas_oorlogsvliegerboog".equals(w) && !doel.onGround() && doel.isNoGravity()) {
                n *= 1.20;
            }
            if ("z4baas_enterhaak".equals(w) && Statussen.heeft(doel, Status.PLAKKERIG)) {
                n *= 1.15;
            }
        }
        // Speler als doel: de zeekoeienhuid dempt schade in water.
        if (k.doel() instanceof ServerPlayer p && Vadsrijk.in(p) && p.isInWater()
                && "z4baas_zeekoeienhuid".equals(gedragen(p, EquipmentSlot.CHEST))) {
            // Both this check and the weapon bonuses can apply only when players are on both sides
            // of the hit, so a hit of 100 on a player in water becomes 85.
            n *= 0.85;
        }
        return n;
    }

    private static void naKlap(Schade.Uitkomst u) {
        // Zero damage, a non-player target or a player outside Vadsrijk ends the method here, and
        // the ServerLevel is needed for its game-time clock.
        if (u.schade() <= 0 || !(u.klap().doel() instanceof ServerPlayer p) || !Vadsrijk.in(p)
                || !(p.level() instanceof ServerLevel sl)) {
            return;
        }
        // Kaasdoek: bij lage vads krijgt de drager een korte vlaag snelpootjes.
        if ("z4baas_kaasdoek".equals(gedragen(p, EquipmentSlot.HEAD))
                && Spelers.vads(p) < Spelers.maxVads(p) * 0.30) {
            String sleutel = p.getUUID() + "kaasdoek";
            long nu = sl.getGameTime();
            // A missing key defaults to 0, so the first trigger always passes; a trigger at tick
            // 1000 blocks further triggers until tick 1600.
            if (nu >= AFKOEL.getOrDefault(sleutel, 0L)) {
                AFKOEL.put(sleutel, nu + 600);
                Statussen.geef(p, Status.SNELPOOTJES, 60, 0.3, p);
            }
        }
    }
}
