package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.loot;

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
 * De set-bonussen van de vier Zone 6-sets en de <b>sterretje</b>-buff
 * van de volle Sterrenwacht-set.
 *
 * <p>Stukken tellen mee als ze niet verpluisd zijn: harnas-stukken op hun
 * eigen slot, handschoen/cape/armband alleen als hun level niet boven dat
 * van de speler ligt.</p>
 */
public final class Z6Sets {

    /** De vier sets. */
    public static final String DUINWANDELAAR = "duinwandelaar";
    public static final String DUINZIJDE = "duinzijde";
    public static final String KARAVAANWACHT = "karavaanwacht";
    public static final String STERRENWACHT = "sterrenwacht";
    public static final List<String> SETS =
            List.of(DUINWANDELAAR, DUINZIJDE, KARAVAANWACHT, STERRENWACHT);

    /** Bazen-factor bij vier Duinwandelaar-stukken. */
    public static final double BAZEN_4 = 1.08;
    /** Bazen-factor bij vier Karavaanwacht-stukken. */
    public static final double KARAVAAN_BAZEN_4 = 1.10;
    /** Factor van de sterretje. */
    public static final double STERRETJE = 1.4;
    /** Wachttijd van de sterretje in ticks (20 s). */
    public static final int STERRETJE_TICKS = 20 * 20;

    /** De harnas-slots (hoofd/borst/benen/voeten). */
    private static final EquipmentSlot[] HARNAS =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** De virtuele slots (handschoen/cape/armband). */
    private static final Slot[] VIRTUEEL = {Slot.HANDSCHOENEN, Slot.CAPE, Slot.ARMBAND};

    /** Laatste gebruik van de sterretje: speler-UUID → game-tick. */
    private static final Map<UUID, Long> STER = new ConcurrentHashMap<>();

    private Z6Sets() {
    }

    /** Welke stuk-namen bij een set horen. */
    public static List<String> stukkenVan(String set) {
        // Any name not matched, typos included, yields the Sterrenwacht pieces, so a new set needs
        // its own case.
        return switch (set) {
            case DUINWANDELAAR -> Z6Loot.DUINWANDELAAR;
            case DUINZIJDE -> Z6Loot.DUINZIJDE;
            case KARAVAANWACHT -> Z6Loot.KARAVAANWACHT;
            default -> Z6Loot.STERRENWACHT;
        };
    }

    /** De set waar een basistype bij hoort (null: geen set-stuk). */
    @Nullable
    public static String setVan(String basisType) {
        for (String set : SETS) {
            if (stukkenVan(set).contains(basisType)) {
                return set;
            }
        }
        return null;
    }

    /** Hoeveel niet-verpluisde stukken van één set de speler draagt. */
    public static int stukken(LivingEntity e, String set) {
        // Non-players always count 0.
        if (!(e instanceof Player p)) return 0;
        List<String> stukken = stukkenVan(set);
        int n = 0;
        for (EquipmentSlot es : HARNAS) {
            ItemStack s = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(s);
            // An armour piece counts only in the vanilla slot of its own base type, and a stack
            // without a base type is skipped. Armour pieces have no level check.
            if (u != null && !u.verpluisd() && stukken.contains(u.type())
                    && u.basisType() != null && u.basisType().slot().vanilla == es) {
                n++;
            }
        }
        // Glove, cape and armband slots are only read for a ServerPlayer, so on the client only
        // the four armour slots count.
        if (p instanceof ServerPlayer sp) {
            for (Slot s : VIRTUEEL) {
                Uitrusting u = Rollen.van(Sieraden.get(sp, s));
                // Virtual pieces count only up to the player's level, e.g. a level 61 cape at
                // player level 60 does not.
                if (u != null && !u.verpluisd() && stukken.contains(u.type())
                        && u.level() <= Spelers.level(sp)) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- De losse stats (vaste bedragen) ---------------------------------------

    /** De set-bonus-stats bij de huidige stukken. */
    public static Stats stats(Player p) {
        Stats s = new Stats();
        int dw = stukken(p, DUINWANDELAAR);
        int dz = stukken(p, DUINZIJDE);
        int kw = stukken(p, KARAVAANWACHT);
        int sw = stukken(p, STERRENWACHT);
        // Thresholds add up: six Duinwandelaar pieces give 14 defence, 80 vads and 8 speed.
        if (dw >= 2) {
            s.plus(Stat.VERDEDIGING, 14);
            s.plus(Stat.VADS, 80);
        }
        if (dw >= 6) {
            s.plus(Stat.LOOPSNELHEID, 8);
        }
        if (dz >= 2) {
            s.plus(Stat.WIJSHEID, 10);
        }
        if (dz >= 4) {
            s.plus(Stat.HEALKRACHT, 12);
        }
        if (dz >= 6) {
            s.plus(Stat.ELEMENTSCHADE, 6);
        }
        if (kw >= 2) {
            s.plus(Stat.VADS, 120);
        }
        if (sw >= 2) {
            s.plus(Stat.KRITIEK, 4);
        }
        if (sw >= 4) {
            s.plus(Stat.COOLDOWNREDUCTIE, 6);
        }
        return s;
    }

    /** De bazen-vermenigvuldiger: ×1.08 bij 4 Duinwandelaar, ×1.1 bij 4 Karavaanwacht. */
    public static double bazenFactor(Player p) {
        double f = 1.0;
        // Both factors multiply, 1.08 × 1.10 = 1.188.
        if (stukken(p, DUINWANDELAAR) >= 4) {
            f *= BAZEN_4;
        }
        if (stukken(p, KARAVAANWACHT) >= 4) {
            f *= KARAVAAN_BAZEN_4;
        }
        return f;
    }

    // ---- De sterretje ------------------------------------------------------------

    /**
     * Probeert de sterretje te gebruiken: true als de volle Sterrenwacht-set
     * gedragen wordt en de wachttijd voorbij is; start dan de wachttijd
     * opnieuw. Een teruggezette wereldtijd telt als klaar.
     */
    public static boolean sterretje(ServerPlayer p) {
        if (stukken(p, STERRENWACHT) < 6) {
            return false;
        }
        long nu = p.level().getGameTime();
        Long vorig = STER.get(p.getUUID());
        // A stored tick in the future, from world time set back, fails nu >= vorig and counts as
        // ready. With vorig 1000, tick 1399 still waits and 1400 is ready.
        if (vorig != null && nu - vorig < STERRETJE_TICKS && nu >= vorig) {
            return false; // nog in de wachttijd
        }
        // Only a successful use restarts the wait.
        STER.put(p.getUUID(), nu);
        return true;
    }

    /** Of de sterretje nu klaarstaat. */
    public static boolean sterretjeKlaar(ServerPlayer p) {
        Long vorig = STER.get(p.getUUID());
        long nu = p.level().getGameTime();
        // Same test as sterretje() without recording a use; keep both in step.
        return stukken(p, STERRENWACHT) >= 6
                && (vorig == null || (nu - vorig >= STERRETJE_TICKS) || nu < vorig);
    }
}
