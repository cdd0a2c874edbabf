package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.SpelBlok;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Vraag;

/**
 * Keuken: de soeplepel (RO2) en de geefmand (GU2).
 *
 *   SOEPLEPEL  de wolf noemt een klacht over de soep; kies het goede antwoord.
 *   GEEFMAND   eens per dag gewoon eten in de mand leggen en er iets voor terugkrijgen.
 */
public final class Z9Keuken {
    /**
     * Only static members; the class is never instantiated.
     */
    private Z9Keuken() {
    }

    /** de klachten van de soep — en het juiste antwoord voor elke klacht. */
    static final int[] KLACHTEN = {0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5, 5};
    /** index = antwoord-nummer. */
    static final List<String> DINGEN =
            List.of("wortel", "pompoen", "ui", "meloen", "kruiden", "blazen");
    /**
     * QUEST and QUEST_DINGEN must stay in the same order and length: in quest mode the right
     * answer for QUEST.get(i) is QUEST_DINGEN index i.
     */
    static final List<String> QUEST = List.of("heet", "koud", "weinig", "veel");
    static final List<String> QUEST_DINGEN = List.of("blazen", "stoken", "wortel", "wortel_eruit");
    /** aantal rondes zonder quest. */
    public static final int RONDES = 3;
    /** eten — ALLEEN dit mag in de mand. */
    static final List<String> ETEN = List.of("minecraft:bread", "minecraft:apple",
            "minecraft:cookie", "minecraft:carrot", "minecraft:baked_potato",
            "minecraft:pumpkin_pie", "minecraft:melon_slice", "minecraft:sweet_berries",
            "minecraft:glow_berries", "minecraft:honey_bottle", "minecraft:beetroot",
            "minecraft:potato", "guhs:kaasknabbel", "guhs:kaasknabbels");

    /**
     * Registers the soup ladle and gift basket clicks with SpelBlok.
     */
    static void init() {
        SpelBlok.KLIKS.put(SpelBlok.Soort.SOEPLEPEL, (p, pos, st) -> soep(p));
        SpelBlok.KLIKS.put(SpelBlok.Soort.GEEFMAND, (p, pos, st) -> mand(p, st));
    }

    static boolean quest(ServerPlayer p) {
        return Questlog.actief(p, "z9_ro2_lepel");
    }

    /**
     * Soep: de wolf noemt per ronde een klacht, jij kiest het antwoord.
     * Fout = een hint en nog eens; na drie fouten helpt hij en gaat het door.
     */
    public static boolean soep(ServerPlayer p) {
        if (!Z9Dag.vanaf(p, "z9_ro2_lepel")) {
            Z9Taak.balk(p, "soep.nog");
            return false;
        }
        String nee = Z9Taak.magNiet(p);
        if (nee != null) {
            Z9Taak.balk(p, Component.translatable(nee));
            return false;
        }
        ronde(p, quest(p), 0, 0);
        return true;
    }

    /** welke klacht ronde {@code i} heeft — elke ronde een ANDERE, deterministisch per dag. */
    static int klacht(int i) {
        int n = KLACHTEN.length;
        // Each round steps 7 further, modulo 12. 7 shares no factor with 12, so no index repeats
        // within 12 rounds and the three rounds always differ. Example: day value 3 gives 3, 10
        // and 5.
        return (Z9Dag.vandaag("soep", n) * 5 + i * 7) % n;
    }

    private static void ronde(ServerPlayer p, boolean quest, int i, int fout) {
        int rondes = quest ? QUEST.size() : RONDES;
        if (i >= rondes) {
            klaar(p, quest);
            return;
        }
        List<String> dingen = quest ? QUEST_DINGEN : DINGEN;
        String tekst = "vadsrijk.z9spelen." + (quest
                ? "soep.quest." + QUEST.get(i)
                : "soep.klacht." + klacht(i));
        // KLACHTEN maps a complaint index to an index in DINGEN, so every value in KLACHTEN must
        // be below DINGEN.size().
        int goed = quest ? i : KLACHTEN[klacht(i)];
        Z9Vraag.stel(p, Z9Vraag.npc("z9_wolfbed"), tekst, new Object[0],
                dingen.stream().map(d -> "vadsrijk.z9spelen.soep.ding." + d).toList(), k -> {
                    if (k == goed) {
                        Z9Taak.geluid(p, SoundEvents.BREWING_STAND_BREW,
                                0.7f, 1.2f);
                        ronde(p, quest, i + 1, fout);
                        return;
                    }
                    Z9Taak.geluid(p, SoundEvents.VILLAGER_NO,
                            0.6f, 0.8f);
                    // na de derde fout volgt hulp en de volgende ronde; anders een wisselende hint
                    if (fout + 1 >= 3) {
                        Z9Taak.zeg(p, "soep.hulp");
                        ronde(p, quest, i + 1, 0);
                    } else {
                        // Cycles through hints soep.fout.0 to soep.fout.3. Example: round 1, first
                        // mistake gives hint 1.
                        Z9Taak.zeg(p, "soep.fout." + ((fout + i) % 4));
                        ronde(p, quest, i, fout + 1);
                    }
                });
    }

    private static void klaar(ServerPlayer p, boolean quest) {
        Z9Taak.geluid(p, SoundEvents.PLAYER_BURP, 0.8f, 0.8f);
        Z9Dag.verhaal(p, "soep");
        Z9Dag.gespeeld(p, "soep");
        Z9Vraag.vertel(p, Z9Vraag.npc("z9_wolfbed"),
                List.of("vadsrijk.z9spelen." + (quest
                        ? "soep.quest.klaar"
                        : "soep.klaar." + Z9Dag.vandaag("soepklaar", 5))));
    }

    /** alleen gewoon eten uit {@link #ETEN}, zonder aangepaste componenten. */
    static boolean gewoonEten(ItemStack st) {
        // A non-empty patch means changed components, such as a custom name, so that stack is
        // refused.
        return !st.isEmpty()
                && ETEN.contains(BuiltInRegistries.ITEM.getKey(st.getItem()).toString())
                && st.getComponentsPatch().isEmpty();
    }

    /**
     * Geefmand: eens per dag leg je gewoon eten in de mand en krijg je er iets
     * uit terug — of een koekje als er niets voor je klaarligt.
     */
    public static boolean mand(ServerPlayer p, ItemStack st) {
        if (!Z9Dag.na(p, "z9_gu2_geven")) {
            Z9Taak.balk(p, "mand.nog");
            return false;
        }
        Z9SpelData d = Z9SpelData.get(p.level().getServer());
        // This check comes before the food check, so a used-up day is reported even when the item
        // is not food.
        if (Z9Dag.vandaagGedaan(p, "mand")) {
            Z9Taak.balk(p, "mand.morgen", d.mand().size());
            return false;
        }
        if (!gewoonEten(st)) {
            Z9Taak.balk(p, "mand.eten", d.mand().size());
            return false;
        }
        String wie = p.getUUID().toString();
        // The id is read before shrink(1), because a stack of one becomes empty.
        String item = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        // pak iets uit de mand, leg daarna je eigen gift erin
        String krijg = d.pak(wie);
        d.leg(wie, item);
        st.shrink(1);
        // niets gekregen of onbekend item → een koekje
        Item it = krijg == null ? Items.COOKIE
                : BuiltInRegistries.ITEM.getOptional(
                Identifier.parse(krijg)).orElse(Items.COOKIE);
        ItemStack terug = new ItemStack(it);
        Z9Taak.zeg(p, krijg == null ? "mand.koek" : "mand.geruild", terug.getHoverName());
        // With a full inventory the item is dropped at the player instead of being lost.
        if (!p.getInventory().add(terug)) {
            p.drop(terug, false);
        }
        // The day is only marked done after a completed exchange; every earlier return leaves the
        // basket usable.
        Z9Dag.zetGedaan(p, "mand");
        Z9Dag.gespeeld(p, "appelschieten");
        Z9Taak.geluid(p, SoundEvents.ITEM_PICKUP, 0.7f, 1.0f);
        return true;
    }
}
