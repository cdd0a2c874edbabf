/*
 * Base for an NPC role bound to one story line. The NpcRole entry points talk and antwoord read
 * the player's current step on the line and hand it to the subclass hooks praat and the
 * four-argument antwoord. The protected helpers forward to the quest, dialog, guide and
 * advancement code. verder and lever only advance from the expected step, so a repeated click
 * cannot skip a step. The line is the only state a role holds.
 */
package nl.qualero.guhs.feature.wereld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De rol van een NPC in een {@link Verhaallijn}: bij een klik en bij een antwoord krijgt de rol de
 * stap waar de speler op de lijn staat, en hij heeft de hulpjes om te praten, te hinten, de lijn
 * verder te zetten en eenmalig iets te geven.
 */
public abstract class QuestRol implements NpcRole {
    /**
     * Shared by all players; per-player progress is read from it with stap and changed with verder
     * and eenmalig.
     */
    private final Verhaallijn lijn;

    protected QuestRol(Verhaallijn lijn) {
        this.lijn = lijn;
    }

    /** De lijn van deze rol. */
    protected Verhaallijn lijn() {
        return lijn;
    }

    /** Wat de NPC doet als de speler hem aanklikt, bij stap {@code stap} van de lijn. */
    protected abstract void praat(GuhNpcEntity npc, ServerPlayer p, int stap);

    /** De speler koos antwoord {@code optie} op een {@link #scherm}, bij stap {@code stap}. */
    protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
    }

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer speler) {
        // The step is read anew on every click, so praat always sees the player's current
        // progress.
        praat(npc, speler, lijn.stap(speler));
    }

    @Override
    public void antwoord(GuhNpcEntity npc, ServerPlayer player, int optie) {
        // Reaches the protected overload with the step at the moment of answering, which may
        // differ from the step when the screen was opened.
        antwoord(npc, player, lijn.stap(player), optie);
    }

    /** De NPC zegt iets tegen de speler. */
    protected void zeg(ServerPlayer p, GuhNpcEntity npc, String key, Object... args) {
        GuhQuests.say(p, npc, key, args);
    }

    /** Een gespreksscherm van de NPC met antwoordkeuzes; het antwoord komt in {@link #antwoord}. */
    protected void scherm(ServerPlayer p, GuhNpcEntity npc, String key, Praat.Optie... opties) {
        // Opens with no format arguments; the chosen option comes back through the NpcRole
        // antwoord above.
        Praat.open(p, npc, null, key, new Object[0], opties);
    }

    /** Een korte hint boven de hotbar. */
    protected void hint(ServerPlayer p, String key, Object... args) {
        GuhQuests.hint(p, key, args);
    }

    /** Zet de speler een stap verder, alleen als hij nu bij {@code stap} is. */
    protected boolean verder(ServerPlayer p, int stap) {
        return lijn.verder(p, stap);
    }

    /** Geeft de spullen één keer per {@code sleutel} op deze lijn; false als ze al gegeven waren. */
    protected boolean geefEenmalig(ServerPlayer p, String sleutel, ItemStack... stapels) {
        // The key is checked and claimed through the line before anything is given, so a given key
        // hands out its items at most once per player.
        if (!lijn.eenmalig(p, sleutel)) return false;
        for (ItemStack s : stapels) {
            // Each stack is copied because inventory add can use up the stack it is given; leaving
            // the caller's stacks untouched lets the same arguments be reused. What does not fit
            // is dropped at the player.
            ItemStack kopie = s.copy();
            if (!p.getInventory().add(kopie)) p.drop(kopie, false);
        }
        return true;
    }

    /** Geeft de speler de stap {@code id} van de gids, met zijn melding. */
    protected void zichtbaar(ServerPlayer p, String id) {
        GidsFeature.grant(p, id);
    }

    /** Geeft de speler de verborgen advancement {@code id}, zonder melding in de gids. */
    protected void verborgen(ServerPlayer p, String id) {
        GuhAdvancements.grant(p, id);
    }

    /**
     * De speler levert {@code n} van {@code item} in bij stap {@code stap}: heeft hij genoeg, dan gaan
     * ze weg en gaat de lijn verder (true); anders zegt de NPC {@code tekortKey} met wat hij heeft en
     * wat er moet.
     */
    protected boolean lever(ServerPlayer p, GuhNpcEntity npc, int stap, Item item, int n, String tekortKey) {
        // At the wrong step nothing is counted, said or taken.
        if (lijn.stap(p) != stap) return false;
        int heeft = GuhQuests.count(p, item);
        // With n = 5 and three items held, the NPC says tekortKey with 3 and 5, and the items
        // stay.
        if (heeft < n) {
            zeg(p, npc, tekortKey, heeft, n);
            return false;
        }
        // Items are taken before advancing. verder is then given the step that was just confirmed,
        // so it advances.
        GuhQuests.take(p, item, n);
        return verder(p, stap);
    }
}
