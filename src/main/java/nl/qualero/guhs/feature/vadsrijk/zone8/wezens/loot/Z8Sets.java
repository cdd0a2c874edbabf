package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Sieraden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;

/**
 * De sets van zone 8.
 *
 * <ul>
 *   <li><b>Beer</b>: 2: +16 verdediging, +94 vads. 4: +14 kracht. 6: bazenaanvallen ×1,09.</li>
 *   <li><b>Hert</b>: 2: +12 behendigheid. 4: +6 aanvalssnelheid. 6: +4 kritiek.</li>
 *   <li><b>Zwaan</b>: 2: +12 wijsheid. 4: +14 healkracht. 6: +8 elementschade.</li>
 *   <li><b>Toernooi</b>: 2: +140 vads. 4: bazenaanvallen ×1,11.</li>
 *   <li><b>Kroonwacht</b>: 2: +18 verdediging. 4: +6 cooldownreductie. 6: Na U.</li>
 * </ul>
 */
public final class Z8Sets {

    private Z8Sets() {}

    public static final String BEER = "beer";
    public static final String HERT = "hert";
    public static final String ZWAAN = "zwaan";
    public static final String TOERNOOI = "toernooi";
    public static final String KROONWACHT = "kroonwacht";

    public static final List<String> SETS =
            List.of(BEER, HERT, ZWAAN, TOERNOOI, KROONWACHT);

    /** Beer bij zes: bazenaanvallen tellen ×1,09. */
    public static final double BEER_BAZEN = 1.09;
    /** Toernooi bij vier: bazenaanvallen tellen ×1,11. */
    public static final double TOERNOOI_BAZEN = 1.11;
    /** Kroonwacht bij zes: ×1,42, met wachttijd. */
    public static final double NA_U = 1.42;
    /** Wachttijd van Na U in ticks. */
    public static final int NA_U_TICKS = 20 * 20;

    // ---- stukken ----

    /** Vanilla-slots waar een setdeel als harnas kan zitten. */
    private static final EquipmentSlot[] HARNAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
    };

    /** Virtuele slots: setdelen die in de sieradenkast liggen. */
    private static final Slot[] VIRTUEEL = {Slot.HANDSCHOENEN, Slot.CAPE, Slot.ARMBAND};

    public static List<String> stukkenVan(String set) {
        return switch (set) {
            case BEER -> Z8Loot.BEER;
            case HERT -> Z8Loot.HERT;
            case ZWAAN -> Z8Loot.ZWAAN;
            case TOERNOOI -> Z8Loot.TOERNOOI;
            // Any name other than the four above, including an unknown one, yields the kroonwacht
            // pieces.
            default -> Z8Loot.KROONWACHT;
        };
    }

    @Nullable
    public static String setVan(String basisType) {
        // Returns the first set in SETS order that contains the id. Jewels and weapons give null.
        for (String s : SETS) {
            if (stukkenVan(s).contains(basisType)) return s;
        }
        return null;
    }

    /**
     * Hoeveel stukken van een set liggen er op? Telt beide plekken waar zo'n
     * stuk mag zitten: het vanilla-rek (helm, borst, benen, voeten) voor het
     * harnas, en de sieradenkast voor handschoenen, cape en armband.
     */
    public static int stukken(LivingEntity e, String set) {
        // Non-players always count 0, so mobs never get a set bonus.
        if (!(e instanceof Player p)) return 0;
        List<String> stukken = stukkenVan(set);
        int n = 0;
        // Harnas pieces count whatever their level. Only the virtual slots below compare levels.
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            if (u == null || u.verpluisd() || !stukken.contains(u.type())) continue;
            // alleen stukken op hun eigen slot tellen mee
            if (u.basisType() != null && u.basisType().slot().vanilla == es) n++;
        }
        // Virtual slots are read only for a ServerPlayer, so for any other Player only harnas
        // pieces count. Toernooi can reach at most 4 pieces (wanten, cape, armband, laarzen); the
        // other sets can reach 6.
        if (p instanceof ServerPlayer sp) {
            for (Slot s : VIRTUEEL) {
                Uitrusting u = Rollen.van(Sieraden.get(sp, s));
                if (u == null || u.verpluisd() || !stukken.contains(u.type())) continue;
                // A virtual piece counts only if its level is at most the player's level.
                if (u.level() <= Spelers.level(sp)) n++;
            }
        }
        return n;
    }

    /** Het gezamenlijke pakket. */
    public static Stats stats(int beer, int hert, int zwaan, int toernooi, int kroon) {
        Stats s = new Stats();
        // Thresholds stack, so four beer pieces give +16 verdediging, +94 vads and +14 kracht.
        // Beer 6, Toernooi 4 and Kroonwacht 6 add no stats here; those effects live in bazenFactor
        // and naU.
        if (beer >= 2) {
            s.plus(Stat.VERDEDIGING, 16);
            s.plus(Stat.VADS, 94);
        }
        if (beer >= 4) s.plus(Stat.KRACHT, 14);
        if (hert >= 2) s.plus(Stat.BEHENDIGHEID, 12);
        if (hert >= 4) s.plus(Stat.AANVALSSNELHEID, 6);
        if (hert >= 6) s.plus(Stat.KRITIEK, 4);
        if (zwaan >= 2) s.plus(Stat.WIJSHEID, 12);
        if (zwaan >= 4) s.plus(Stat.HEALKRACHT, 14);
        if (zwaan >= 6) s.plus(Stat.ELEMENTSCHADE, 8);
        if (toernooi >= 2) s.plus(Stat.VADS, 140);
        if (kroon >= 2) s.plus(Stat.VERDEDIGING, 18);
        if (kroon >= 4) s.plus(Stat.COOLDOWNREDUCTIE, 6);
        return s;
    }

    public static Stats stats(Player p) {
        return stats(stukken(p, BEER), stukken(p, HERT), stukken(p, ZWAAN),
                stukken(p, TOERNOOI), stukken(p, KROONWACHT));
    }

    // ---- bazen (Beer 6 en Toernooi 4) ----

    /** De factor voor bazenaanvallen uit de bazensets, anders 1. */
    public static double bazenFactor(Player p) {
        double f = 1;
        // The two factors multiply: with both sets the factor is 1.09 × 1.11 ≈ 1.21.
        if (stukken(p, BEER) >= 6) f *= BEER_BAZEN;
        if (stukken(p, TOERNOOI) >= 4) f *= TOERNOOI_BAZEN;
        return f;
    }

    // ---- Na U (kroonwacht 6), met wachttijd ----

    private static final Map<UUID, Long> GEBRUIKT = new ConcurrentHashMap<>();

    /**
     * Of de kroonstoot nu afgaat; zo ja, dan begint de wachttijd opnieuw.
     */
    public static boolean naU(ServerPlayer p) {
        if (stukken(p, KROONWACHT) < 6) return false;
        long nu = p.level().getGameTime();
        Long vorig = GEBRUIKT.get(p.getUUID());
        // Because of the nu >= vorig check, a game time behind the stored tick ignores the wait
        // and lets the effect fire.
        if (vorig != null && nu - vorig < NA_U_TICKS && nu >= vorig) return false;
        // Only a call that fires stores the time. A refused call leaves the wait running from the
        // last firing.
        GEBRUIKT.put(p.getUUID(), nu);
        return true;
    }
}
