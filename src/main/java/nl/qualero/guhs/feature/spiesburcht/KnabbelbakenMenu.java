/*
 * Runs the knabbelbaken's click menu as a Praat scene that reopens after every choice. open()
 * records in OPEN which beacon position each player is looking at, then shows the favours the
 * pyramid's height allows, plus a beam toggle and a done option. The listener that init()
 * registers under SLEUTEL receives each answer and looks the position up again. It drops the
 * answer when the player has walked away or the block is gone. Otherwise antwoord() applies the
 * choice and the menu opens again, so init() must run before any answer can be handled.
 */
package nl.qualero.guhs.feature.spiesburcht;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * Het klik-menu van het knabbelbaken: gunsten aan/uit zetten en de straal tonen of verbergen,
 * in een praat-paneel dat na elke keuze opnieuw opent.
 */
public final class KnabbelbakenMenu {
    /**
     * Scene key used both by open() and by the listener in init(), so the two must stay equal.
     */
    static final String SLEUTEL = "spiesburcht_knabbelbaken";
    /**
     * Option ids share one number space with Gunst ordinals, so Gunst must keep fewer than 11
     * values for 10 and 11 to stay free.
     */
    static final int STRAAL = 10;
    static final int KLAAR = 11;

    /**
     * Player UUID to the beacon position of the menu last opened for them; an entry goes away only
     * on the cross or on KLAAR.
     */
    private static final Map<UUID, BlockPos> OPEN = new ConcurrentHashMap<>();

    private KnabbelbakenMenu() {}

    static void init() {
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {
            BlockPos pos = OPEN.get(p.getUUID());
            // A negative option is the close cross: forget the menu and do nothing else.
            if (optie < 0) { OPEN.remove(p.getUUID()); return; } // het kruisje
            // 64 is a squared distance, so answers from more than 8 blocks from the block centre,
            // or with no recorded menu, are ignored.
            if (pos == null || p.distanceToSqr(pos.getCenter()) > 64) return;
            BlockEntity e = p.level().getBlockEntity(pos);
            // If the beacon was broken or replaced since the menu opened, the answer is dropped.
            if (!(e instanceof KnabbelbakenBlockEntity baken)) return;
            if (optie == KnabbelbakenMenu.KLAAR) { Praat.sluit(p); OPEN.remove(p.getUUID()); return; }
            antwoord(p, baken, optie);
            // Reopening rebuilds the labels, so the toggled favour or beam shows its new state.
            open(p, baken); // een blijf-kiezen-paneel: na elke keuze opnieuw openen
        });
    }

    /**
     * Applies one choice; KLAAR and negative options never get here from the listener.
     */
    static void antwoord(ServerPlayer p, KnabbelbakenBlockEntity baken, int optie) {
        // The beam option flips visibility, plays a click at the beacon and shows the new state in
        // the action bar.
        if (optie == STRAAL) {
            baken.setStraalUit(!baken.straalUit());
            p.level().playSound(null, baken.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.6F, 1.2F);
            p.sendOverlayMessage(Component.translatable(baken.straalUit() ? "quest.guhs.knabbelbaken.straal_uit" : "quest.guhs.knabbelbaken.straal_aan")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Any other id inside the Gunst ordinal range toggles that favour; ids outside it do
        // nothing.
        if (optie >= 0 && optie < KnabbelbakenBlockEntity.Gunst.values().length) {
            baken.schakel(p, KnabbelbakenBlockEntity.Gunst.values()[optie]);
        }
    }

    /** Praat met de piramide: de gunsten die haar hoogte toelaat (vaste volgorde), de straal, klaar. */
    public static void open(ServerPlayer p, KnabbelbakenBlockEntity baken) {
        // Refreshing before reading levels() lets a pyramid stacked just now count at once.
        baken.refresh(); // een net gestapelde piramide zegt meteen hoeveel lagen
        int lagen = baken.levels();
        // Without a pyramid only a grey notice appears, and OPEN is left untouched.
        if (lagen == 0) {
            p.sendOverlayMessage(Component.translatable("quest.guhs.knabbelbaken.geen_piramide").withStyle(ChatFormatting.GRAY));
            return;
        }
        List<Praat.Optie> opties = new ArrayList<>();
        for (KnabbelbakenBlockEntity.Gunst g : KnabbelbakenBlockEntity.Gunst.values()) {
            // A favour needs g.levels layers: with lagen 2 a favour needing 3 is left out.
            if (g.levels > lagen) continue; // verschijnt pas als de toren hoog genoeg is
            // The option id is the ordinal, which antwoord() uses to index Gunst.values(); the key
            // ends in aan. or uit. plus the favour id, by its current state.
            opties.add(new Praat.Optie(g.ordinal(), "quest.guhs.knabbelbaken.menu."
                    + (baken.aan(g) ? "aan." : "uit.") + g.id()));
        }
        // The label offers the opposite of the current state: a hidden beam gets the show text.
        opties.add(new Praat.Optie(STRAAL, baken.straalUit() ? "quest.guhs.knabbelbaken.menu.toon" : "quest.guhs.knabbelbaken.menu.verberg"));
        opties.add(new Praat.Optie(KLAAR, "quest.guhs.knabbelbaken.menu.klaar"));
        // Stored before the scene is shown, so the listener can find the beacon for the first
        // answer.
        OPEN.put(p.getUUID(), baken.getBlockPos());
        // Layer count and range are passed along with the menu text key.
        Praat.scene(p, SLEUTEL, List.of(new Praat.Regel(null, "block.guhs.knabbelbaken", "quest.guhs.knabbelbaken.menu", lagen, baken.range())),
                opties.toArray(Praat.Optie[]::new));
    }
}
