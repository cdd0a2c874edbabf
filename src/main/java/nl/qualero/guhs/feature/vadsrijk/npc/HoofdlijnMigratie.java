package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Migratie 111: de voortgang van samengevoegde hoofdlijn-stappen verhuist mee
 * naar de nieuwe quest.
 *
 * <p>Per speler, bij het inloggen, één keer. Wie geen oude stand heeft en de
 * nieuwe quest niet actief heeft, wordt niet aangeraakt. Wat het oude pad al
 * betaalde (xp, munten, loot) wordt onthouden, zodat het niet dubbel wordt
 * uitgekeerd.</p>
 */
public final class HoofdlijnMigratie {

    /** Gezet = deze speler is al gemigreerd. */
    public static final String VLAG = "migratie_111_hoofdlijn";
    /** Waar de oude records bewaard blijven. */
    public static final String BEWAAR = "migratie_111";

    /** Op de nieuwe quest: deze betalingen zijn al gedaan (zie Weg). */
    public static final String AL_XP = "al_xp", AL_MUNTEN = "al_munten", AL_LOOT = "al_loot";

    /** Een verdwenen stap: zijn id, aantal doelen, en wat hij betaalde. */
    public record Weg(String id, int doelen, long xp, long munten, boolean loot) {
    }

    /** De nieuwe quest met de oude stap die erin opging. */
    public record Samen(String nieuw, Weg weg) {
    }

    /**
     * k = Weg.doelen() is how many leading goals of the new quest stand for the old step; xp,
     * munten and loot are what that step paid.
     */
    public static final List<Samen> SAMEN = List.of(
        new Samen("z5_hq03_mol", new Weg("z5_hq02_verraad", 3, 3060L, 12000L, false)),
        new Samen("z5_hq07_bewijsbord", new Weg("z5_hq06_verhoren", 2, 3250L, 14000L, false)),
        new Samen("z5_hq10_stormrand", new Weg("z5_hq09_slaaplied", 2, 3320L, 24000L, true)),
        new Samen("z6_hq02_karavaan", new Weg("z6_hq01_land", 4, 6130L, 26000L, false)),
        new Samen("z6_hq04_sultane", new Weg("z6_hq03_duinen", 6, 6300L, 27000L, false)));

    private HoofdlijnMigratie() {
    }

    static void registreer() {
        // LOW: na de listeners met normale prioriteit.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, (PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server players are migrated.
            if (e.getEntity() instanceof ServerPlayer p) migreer(p);
        });
    }

    /**
     * Migreer de hoofdlijn van deze speler.
     *
     * @return in hoeveel ketens een stand meeverhuisde
     */
    public static int migreer(ServerPlayer p) {
        CompoundTag d = Questlog.data(p);
        // Once the flag is set, later logins return 0 and change nothing.
        if (d.getBooleanOr(VLAG, false)) return 0;

        int n = 0;
        for (Samen s : SAMEN) if (een(p, s)) n++;
        // The flag is set even when nothing moved, so each player is checked only once.
        d.putBoolean(VLAG, true);
        if (n > 0) {
            p.sendSystemMessage(Component.translatable("vadsrijk.npc.migratie_111").withStyle(ChatFormatting.LIGHT_PURPLE));
            NpcMarkers.vies(p);
        }
        return n;
    }

    /** Eén keten migreren; false als er niets te doen was. */
    static boolean een(ServerPlayer p, Samen s) {
        CompoundTag q = Questlog.quests(p);
        CompoundTag oudA = q.getCompoundOrEmpty(s.weg().id());
        CompoundTag oudB = q.getCompoundOrEmpty(s.nieuw());
        // "s" is the quest status: 0 absent, 1 active, 2 done.
        int sA = oudA.getIntOr("s", 0);
        int sB = oudB.getIntOr("s", 0);
        // Geen oude stand en de nieuwe quest niet actief: niets te doen.
        if (sA == 0 && sB != 1) return false;
        Quest nieuw = Quests.van(s.nieuw());
        // An undefined new quest leaves the old entry in place.
        if (nieuw == null) return false;

        // De oude records bewaren.
        CompoundTag bewaar = Questlog.map(p, BEWAAR);
        // The copies are taken before anything below changes these records.
        if (sA != 0) bewaar.put(s.weg().id(), oudA.copy());
        if (sB != 0) bewaar.put(s.nieuw(), oudB.copy());

        int k = s.weg().doelen();
        CompoundTag t;
        if (sB == 2) {
            // De nieuwe quest is al voltooid: niets aanpassen.
            t = null;
        } else if (sB == 1) {
            // De nieuwe quest loopt: de eerste k doelen gelden als gehaald, de rest schuift op.
            t = oudB.copy();
            // New quest running: for hq03 with k = 3, v {1,0,0} becomes {n0,n1,n2,1,0,0}.
            t.putIntArray("v", samen(nieuw, k, null, oudB.getIntArray("v").orElse(new int[0])));
            t.putBoolean("gemeld", false);
            // Only an old step that was done (s 2) had paid out; a missing one adds nothing.
            korting(t, s.weg(), sA == 2);
        } else if (sA == 1) {
            // De oude stap liep: zijn voortgang gaat mee naar de eerste doelen.
            t = new CompoundTag();
            t.putInt("s", 1);
            t.putIntArray("v", samen(nieuw, k, oudA.getIntArray("v").orElse(new int[0]), new int[0]));
        } else {
            // De oude stap was voltooid: start de nieuwe met die doelen gehaald en zijn beloning verrekend.
            t = new CompoundTag();
            t.putInt("s", 1);
            t.putIntArray("v", samen(nieuw, k, null, new int[0]));
            korting(t, s.weg(), true);
        }
        if (t != null) q.put(s.nieuw(), t);
        // Every path that gets here drops the old entry, including a new quest that was already
        // done.
        q.remove(s.weg().id());
        return true;
    }

    /**
     * Een stand op de nieuwe doelen: de eerste {@code k} uit {@code eerste}
     * (null = allemaal gehaald), de rest uit {@code rest}; alles gecapt op het
     * aantal van het doel.
     */
    static int[] samen(Quest nieuw, int k, int[] eerste, int[] rest) {
        int[] v = new int[nieuw.doelen().size()];
        for (int i = 0; i < v.length; i++) {
            int n = nieuw.doelen().get(i).n();
            // Each value is capped at the goal's n; values missing from eerste or rest become 0.
            if (i < k) v[i] = eerste == null ? n : (i < eerste.length ? Math.min(n, eerste[i]) : 0);
            else v[i] = i - k < rest.length ? Math.min(n, rest[i - k]) : 0;
        }
        return v;
    }

    /** Onthoud wat het oude pad al betaalde — nooit dubbel betalen. */
    private static void korting(CompoundTag t, Weg w, boolean betaald) {
        if (!betaald) return;
        // Adds to any amounts already recorded instead of overwriting them.
        t.putLong(AL_XP, t.getLongOr(AL_XP, 0L) + w.xp());
        t.putLong(AL_MUNTEN, t.getLongOr(AL_MUNTEN, 0L) + w.munten());
        if (w.loot()) t.putBoolean(AL_LOOT, true);
    }

    /** Admin: wis de vlag en de bewaarde records, zodat de migratie opnieuw kan lopen. */
    public static void vergeet(ServerPlayer p) {
        // Only the flag and the archive are removed; quest entries that were already moved stay as
        // they are.
        Questlog.data(p).remove(VLAG);
        Questlog.data(p).remove(BEWAAR);
    }
}
