/*
 * Registers client-side story hooks: extra clothing textures drawn on guhs that carry a winter
 * look tag, hiding of Ozovads horses in cutscenes depending on story progress, and the handler
 * that opens one of the two board screens when the server sends their data. LOOKS is filled in the
 * static block and only read afterwards.
 */
package nl.qualero.guhs.feature.guhwinter.verhaal.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.Horse;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.guhwinter.verhaal.WinterVerhaalPayloads;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.client.CutsceneSpeler;

/**
 * Client-kant van het winterverhaal: extra kledinglagen per look-tag,
 * het verbergen van Ozovads-paarden in cutscenes en het openen van de
 * prikbordschermen.
 */
public final class WinterVerhaalClient {

    private static final List<String> PAKJE = List.of(
            "outfit_suit", "outfit_beret", "outfit_scarf", "outfit_guhwinter_roet");

    /**
     * Maps each look name to bone-name prefixes; the four pakje looks share one outfit list.
     */
    private static final Map<String, List<String>> BOTTEN = Map.of(
            "sint", List.of("outfit_ring_baard", "outfit_long_cape", "outfit_guhwinter_staf"),
            "anthony", List.of("outfit_guhwinter_camera"),
            "liek", List.of("outfit_guhwinter_neusring"),
            "pakje_0", PAKJE, "pakje_1", PAKJE, "pakje_2", PAKJE, "pakje_3", PAKJE);

    /** tag -> (textuur + welke botten die mee moeten, prefix-match). */
    private record Look(Identifier texture, Predicate<String> toont) {}

    private static final Map<String, Look> LOOKS = new HashMap<>();

    static {
        for (var e : BOTTEN.entrySet()) {
            final List<String> prefixes = e.getValue();
            // Tag "guhwinter_look_liek" gets texture guhwinter_liek.png and only draws bones whose
            // names start with "outfit_guhwinter_neusring".
            LOOKS.put("guhwinter_look_" + e.getKey(), new Look(
                    Guhs.id("textures/entity/guh_clothes/guhwinter_" + e.getKey() + ".png"),
                    bone -> prefixes.stream().anyMatch(bone::startsWith)));
        }
    }

    private WinterVerhaalClient() {}

    /** Of een paard met een Ozovads-naam verborgen moet worden, afhankelijk
     * van de stap in het sint-verhaal. */
    private static boolean ozovadsElders(final Entity e) {
        // Only horses whose custom name is a translatable component with one of the two Ozovads
        // keys can be hidden; anything else returns false.
        if (!(e instanceof Horse) || e.getCustomName() == null
                || !(e.getCustomName().getContents() instanceof TranslatableContents t)) return false;
        final boolean verstopt = t.getKey()
                .equals("guhwinter.npc.naam.ozovads_verstop");
        if (!verstopt && !t.getKey().equals("guhwinter.npc.naam.ozovads")) return false;
        // De verstopte variant is alleen in stap 1 zichtbaar, de gewone pas vanaf stap 2.
        final int stap = VerhaalSync.Client.stap("guhwinter_sint");
        // True means hidden: at step 0 both variants are hidden, at step 1 only the regular one,
        // and from step 2 only the hidden-away one.
        return verstopt ? stap != 1 : stap <= 1;
    }

    public static void init(final IEventBus modBus) {
        GuhRenderer.hook((guh, partial, frame) -> {
            if (guh.entityTags().isEmpty()) return;
            for (String tag : guh.entityTags()) {
                final Look look = LOOKS.get(tag);
                if (look != null) {
                    // One extra pass with colour 0xFFFFFFFF per matching tag, so several look tags
                    // stack their layers.
                    frame.pass(look.texture(), 0xFFFFFFFF, look.toont());
                }
            }
        });

        // Ozovads-paarden ook tijdens cutscenes verbergen.
        CutsceneSpeler.OOK_VERBORGEN.add(WinterVerhaalClient::ozovadsElders);

        WinterVerhaalPayloads.opener = p -> {
            final Minecraft mc = Minecraft.getInstance();
            // The screen change is queued on the client main thread; the "Schrijf" flag picks the
            // writing screen over the board.
            mc.execute(() -> mc.setScreen(
                    p.data().getBooleanOr("Schrijf", false)
                            ? new VoornemenScherm(p.data())
                            : new PrikbordScherm(p.data())));
        };
    }
}
