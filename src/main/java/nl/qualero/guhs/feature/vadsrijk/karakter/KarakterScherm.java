/*
 * Builds the character-selection screen state for a server player as an NBT tag, sends it with
 * KarakterPayloads, and handles the actions the screen sends back. open fills the tag from data
 * and adds the arrival and welcome flags. data reads the active slot, whether the player may
 * switch and why not, and one entry for each of the three slots. doe maps an action name to a
 * Karakters call, then either closes the player's container or rebuilds and resends the screen so
 * the client sees the new state.
 */
package nl.qualero.guhs.feature.vadsrijk.karakter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

public final class KarakterScherm {

    private KarakterScherm() {}

    /** Toont de karakterlijst. */
    public static void open(ServerPlayer speler, boolean aankomst) {
        // The short form never sets the welcome flag.
        open(speler, aankomst, false);
    }

    /** {@code welkom} zet ook {@code aankomst} aan. */
    public static void open(ServerPlayer speler, boolean aankomst, boolean welkom) {
        CompoundTag tag = data(speler);
        // Welcome implies arrival: open(p, false, true) sends aankomst=true and welkom=true.
        tag.putBoolean("aankomst", aankomst || welkom);
        tag.putBoolean("welkom", welkom);
        KarakterPayloads.stuur(speler, tag);
    }

    // ================================================================ data

    static CompoundTag data(ServerPlayer speler) {
        CompoundTag tag = new CompoundTag();
        int actief = Karakter.slot(speler);
        tag.putInt("actief", actief);
        String niet = Karakters.waaromNiet(speler);
        // "mag" is true only when waaromNiet returns null, and "waarom" is then the empty string,
        // so the client never gets a null string.
        tag.putBoolean("mag", niet == null);
        tag.putString("waarom", niet == null ? "" : niet);

        ListTag lijst = new ListTag();
        SpelerData spelerData = Spelers.data(speler);
        // There are always exactly three entries, empty slots included, so list index i matches
        // the "slot" value i.
        for (int i = 0; i < 3; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.putString("modus", Modus.vanSlot(i).id);
            // An empty slot carries only slot, modus and leeg, with no name, level or badge.
            if (!Karakter.bestaat(speler, i)) {
                entry.putBoolean("leeg", true);
                lijst.add(entry);
                continue;
            }
            CompoundTag info = Karakter.info(speler, i);
            entry.putString("naam", info.getStringOr("naam", "?"));
            entry.putBoolean("pensioen", info.getBooleanOr("pensioen", false));
            entry.putBoolean("nieuw", info.getBooleanOr("nieuw", false));
            // Het actieve slot toont de levende data; de andere slots hun opgeslagen stand.
            if (i == actief) {
                entry.putInt("glevel", spelerData.level());
                entry.putInt("level", spelerData.klasseLevel());
                entry.putString("klasse", spelerData.klasse);
                entry.putLong("munten", spelerData.munten);
            } else {
                entry.putInt("glevel", info.getIntOr("glevel", 1));
                entry.putInt("level", info.getIntOr("level", 1));
                entry.putString("klasse", info.getStringOr("klasse", "knuffelridder"));
                entry.putLong("munten", info.getLongOr("munten", 0L));
            }
            // De badge: "p" bij pensioen, anders de modus-id als die modus een badge heeft.
            boolean rust = entry.getBooleanOr("pensioen", false);
            Modus modus = Modus.vanSlot(i);
            // Example: a retired character gets "p"; otherwise the badge is the mode id when that
            // mode's badge is non-empty, else "". The pension flag is read back from the entry
            // just written, defaulting to false.
            entry.putString("badge", (rust ? "p" : "") + (rust || modus.badge.isEmpty() ? "" : modus.id));
            lijst.add(entry);
        }
        tag.put("slots", lijst);
        return tag;
    }

    // ============================================================= acties

    /** Een speler-actie vanuit het scherm. */
    static void doe(ServerPlayer speler, String actie, CompoundTag argumenten) {
        // A missing slot argument becomes -1 and is passed to Karakters unchanged.
        int slot = argumenten.getIntOr("slot", -1);
        switch (actie) {
            case "open" -> open(speler, false);
            case "wissel" -> {
                if (Karakters.wissel(speler, slot, false)) {
                    // Only a successful switch closes the container; a refused one resends the
                    // screen.
                    speler.closeContainer();
                } else {
                    open(speler, false);
                }
            }
            case "maak" -> {
                boolean gemaakt = Karakters.maak(speler, slot, argumenten.getStringOr("naam", ""));
                // Switching is attempted only when creation succeeded and "spelen" is set; if
                // creation works but the switch fails, the screen is resent with the new slot
                // visible.
                if (gemaakt && argumenten.getBooleanOr("spelen", false)
                        && Karakters.wissel(speler, slot, false)) {
                    speler.closeContainer();
                } else {
                    open(speler, false);
                }
            }
            case "naam" -> {
                // The rename result is not checked, so the screen is resent either way.
                Karakters.hernoem(speler, slot, argumenten.getStringOr("naam", ""));
                open(speler, false);
            }
            default -> {
                // onbekende actie — negeren
            }
        }
    }
}
