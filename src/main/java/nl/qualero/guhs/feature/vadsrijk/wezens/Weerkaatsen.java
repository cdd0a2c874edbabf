package nl.qualero.guhs.feature.vadsrijk.wezens;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * Rekenregels voor weerkaatsen: welke skills een weerkaats mogen rollen en
 * hoeveel schade terugkomt, bij een speler als bron begrensd op een deel van
 * zijn max-vads.
 */
public final class Weerkaatsen {
    /** De skill-id waar een weerkaats onder staat. */
    public static final String SKILL = "weerkaatst";

    /** Plafond: de weerkaats als deel van de max-vads van de bron. */
    public static final double MAX_DEEL = 0.15;

    /** Skills die nooit voor een weerkaats in aanmerking komen. */
    static final java.util.Set<String> NOOIT = java.util.Set.of(
            "liedpuls", "sterrenwever", "meteoorvuur", "kettingbolt", "status",
            SKILL);

    /** Testschakelaar. */
    public static volatile boolean TEST_ALTIJD;

    /** De laatst gerolde skill per speler, als {@code skill@tik}. */
    private static final Map<UUID, String> GEROLD = new ConcurrentHashMap<>();

    private Weerkaatsen() {}

    /**
     * Mag dit schot een weerkaats rollen? Alleen met een {@code ServerPlayer} als
     * bron en een skill die niet is uitgesloten en geen vfx-echo is. Registreert de
     * rol zodat dezelfde skill op dezelfde tik maar één keer rolt.
     */
    public static boolean magRollen(LivingEntity bron, String skill, long tik) {
        // Only a player source can roll. Mobs and other entities never do.
        if (!(bron instanceof ServerPlayer p)) return false;
        if (skill == null || NOOIT.contains(skill) || skill.startsWith("vfx_")) return false;
        // The tick is part of the key, so the same skill on a later tick counts as a new roll.
        String sleutel = skill + "@" + tik;
        // put returns the previous key for this player, and an equal key means a repeat. Only the
        // last key is kept, so vuur, ijs, vuur on one tick lets vuur roll twice.
        return !sleutel.equals(GEROLD.put(p.getUUID(), sleutel));
    }

    /** De helft van de schade terug, begrensd op de vads van een speler-bron. */
    public static double terug(LivingEntity bron, double n) {
        // Example: 40 damage gives 20, capped for a player with 100 max vads at 15.
        double deel = n * 0.5;
        if (bron instanceof ServerPlayer p) {
            deel = Math.min(deel, Spelers.maxVads(p) * MAX_DEEL);
        }
        // Negative damage never comes back as a negative amount.
        return Math.max(0.0, deel);
    }

    /**
     * Is deze schade automatisch, dus geen echte skill: geen skill, een
     * uitgesloten skill of een vfx-echo.
     */
    public static boolean automatisch(String skill) {
        // This matches the exclusion rule in magRollen, minus the player check.
        return skill == null || NOOIT.contains(skill) || skill.startsWith("vfx_");
    }

    /**
     * Het gespiegelde deel van de schade, met hetzelfde MAX_DEEL-plafond op de
     * vads van een speler-bron.
     */
    public static double gespiegeld(LivingEntity bron, double n) {
        // Example: 100 damage gives 40, capped for a player with 200 max vads at 30.
        double deel = n * 0.4;
        if (bron instanceof ServerPlayer p) {
            deel = Math.min(deel, Spelers.maxVads(p) * MAX_DEEL);
        }
        return Math.max(0.0, deel);
    }

    /** Deel van de schade dat gespiegeld wordt. */
    public static final double SPIEGEL_DEEL = 0.4;

    /** Vergeet de laatste rol van deze speler. */
    public static void vergeet(UUID id) {
        // Entries otherwise stay in GEROLD for as long as the class lives.
        GEROLD.remove(id);
    }
}
