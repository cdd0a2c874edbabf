/*
 * Decides whether a click on a creature is handled here and what it says, returning true when it
 * is. Creatures that belong to the finale procession answer only their own player, with a line
 * chosen by which session slot they fill. Other residents stay silent during the finale, except
 * bikinibodem guhs at step 10, and after the story Meneer Krabguh can sell burgers. Other
 * residents with a line count in NA cycle through numbered lines, using per-player counters in
 * BEURT that vergeet clears.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.EigenWezen;
import nl.qualero.guhs.feature.einde2.sponsguh.MeneerKrabguhEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Klikken op de stoet en de bewoners van de bikinibodem rond de d2-finale;
 * na het verhaal spreken de bewoners hun eigen "na"-regels.
 */
final class D2fKlik {

    private D2fKlik() {
    }

    static final String G = "gui.guhs.einde2_sp_d2_finale.";

    /**
     * Each sale takes 3 from the main-hand stack, unless the player is in creative mode.
     */
    static final int PRIJS = 3; // kaasknabbels per burger

    /** Plekken waarvan de bewoners hier niet praten. */
    static final Set<String> ZIJ = Set.of(
            "bikinibodem/sandy", "bikinibodem/zeemeerman",
            "bikinibodem/mosselguh", "bikinibodem/octo",
            "bikinibodem/spookkapitein");

    /** Aantal eigen na-regels per cast; daarna begint het rijtje opnieuw. */
    static final Map<Cast, Integer> NA = Map.ofEntries(
            Map.entry(Cast.MENEER_KRABGUH, 2),
            Map.entry(Cast.SPONSGUH, 2),
            Map.entry(Cast.PATGUH, 2),
            Map.entry(Cast.PAREL_GUH, 2),
            Map.entry(Cast.OCTO_MIKA, 2),
            Map.entry(Cast.OCTOLIAM, 1),
            Map.entry(Cast.PLANKMIKA, 2),
            Map.entry(Cast.JUF_PUFGUH, 1),
            Map.entry(Cast.BIKINIBODEM_GUH, 2),
            Map.entry(Cast.CYCLOOP_MIKA, 1),
            Map.entry(Cast.DAVID_HASSELGUH, 1),
            Map.entry(Cast.LOOPGRAAFMONSTER, 1),
            Map.entry(Cast.GERRIT, 1));

    /**
     * Maps "playerUUID/castId" to that player's click count for that cast; it grows until vergeet
     * removes the player's entries.
     */
    private static final Map<String, Integer> BEURT = new ConcurrentHashMap<>();

    /** Geeft true als de klik hier afgehandeld is. */
    static boolean klik(SponsguhWezen w, ServerPlayer p) {
        // Creatures that have an owner are left to the code that spawned them.
        if (w instanceof EigenWezen ew && ew.heeftEigenaar()) {
            return false; // eigen spel-spawns
        }
        if (w.entityTags().contains("guhs_einde2_sp_d2_finale")) {
            // When eigenaar is not this player, or is null, the click is not handled here.
            if (!p.getUUID().equals(Zicht.eigenaar(w))) {
                return false; // de stoet is voor z'n eigen speler
            }
            D2fStoet.Sessie s = D2fStoet.als(p);
            String key;
            // Uses identity comparison against the session slots; a tagged creature that matches
            // no slot, such as a freed follower, gets "klik.vrij".
            if (s != null && w == s.sponsguh) {
                key = "klik.sponsguh";
            } else if (s != null && w == s.patguh) {
                key = "klik.patguh";
            } else if (s != null && w == s.plankmika) {
                key = "klik.plankmika";
            } else if (s != null && Arrays.asList(s.emmers).contains(w)) {
                key = "klik.emmer";
            } else {
                key = "klik.vrij";
            }
            praat(w, p, G + key);
            return true;
        }
        // Defaults to "", so creatures without a place tag fall through to false.
        String plek = w.getPersistentData().getStringOr("guhs_plek", "");
        if (!plek.isEmpty() && !ZIJ.contains(plek) && Bewoners.isBewoner(w)) {
            // Tijdens de finale (stap 9..11) praten hier alleen de
            // bikinibodem-guhs in stap 10.
            int stap = SpVerhaal.KROON_LIJN.stap(p);
            // During finale steps 9 to 11, with the recipe done and the story not yet done, only
            // bikinibodem guhs at step 10 answer; every other resident returns false.
            if (SpVerhaal.receptKlaar(p) && !SpVerhaal.klaar(p) && stap >= 9 && stap <= 11) {
                if (w.cast() == Cast.BIKINIBODEM_GUH && plek.startsWith("bikinibodem/") && stap == 10) {
                    praat(w, p, G + "klik.bewoner");
                    return true;
                }
                return false;
            }
            // Before the story is done, residents are not handled here.
            if (!SpVerhaal.klaar(p)) {
                return false;
            }
            // Meneer Krabguh verkoopt burgers voor kaasknabbels, tenzij hij bevroren is.
            if (w.cast() == Cast.MENEER_KRABGUH && !(w instanceof MeneerKrabguhEntity k && k.isBevroren())) {
                // verkoop returns false only when the main hand holds no kaasknabbels; the click
                // then falls through to the after-story lines.
                if (verkoop(w, p)) {
                    return true;
                }
            }
            Integer n = NA.get(w.cast());
            if (n == null) {
                return false; // geen na-regels voor deze cast
            }
            String beurtKey = p.getUUID() + "/" + w.cast().id();
            int i = BEURT.merge(beurtKey, 1, Integer::sum);
            praat(w, p, G + "na." + w.cast().id() + "." + (1 + (i - 1) % n));
            return true;
        }
        return false;
    }

    private static boolean verkoop(SponsguhWezen w, ServerPlayer p) {
        ItemStack hand = p.getItemInHand(InteractionHand.MAIN_HAND);
        if (!hand.is(ModItems.KAAS_KNABBELS.get())) {
            return false;
        }
        w.getLookControl().setLookAt(p);
        // With fewer than 3 in hand, the too-few message is shown and the click still counts as
        // handled, so no other line is spoken.
        if (hand.getCount() < PRIJS && !p.getAbilities().instabuild) {
            w.zetAnimatie("praat");
            p.sendSystemMessage(Component.translatable(G + "na.krabguh.te_weinig")
                    .withStyle(ChatFormatting.WHITE));
            return true;
        }
        if (!p.getAbilities().instabuild) {
            hand.shrink(PRIJS);
        }
        Minigames.give(p, new ItemStack(E2SponsguhFeature.KNABBELBURGER.get()));
        w.zetAnimatie("lach");
        w.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.3f);
        p.sendSystemMessage(Component.translatable(G + "na.krabguh.verkocht")
                .withStyle(ChatFormatting.WHITE));
        return true;
    }

    private static void praat(SponsguhWezen w, ServerPlayer p, String key) {
        w.getLookControl().setLookAt(p);
        // GERRIT plays "njeg" instead of the usual talk animation.
        w.zetAnimatie(w.cast() == Cast.GERRIT ? "njeg" : "praat");
        GuhQuests.say(p, w, key);
    }

    static void vergeet(UUID speler) {
        String pre = speler + "/";
        // Removes every rotation counter of this player by matching the "uuid/" prefix.
        BEURT.keySet().removeIf(k -> k.startsWith(pre));
    }
}
