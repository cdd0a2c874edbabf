package nl.qualero.guhs.feature.erfenis.kaart;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.ErfenisEconomie;
import nl.qualero.guhs.feature.erfenis.ErfenisHulp;

/**
 * De handjeshulp: een speler helpt het dorp van een andere speler met een lopende bouw of een openstaande bestelling.
 *
 * <p>Per dag kan een helper elk dorp een keer helpen; hooguit {@link #BELOOND_PER_DAG} hulpen per dag worden beloond.
 */
public final class Handje {
    private Handje() {}

    /** Minuten versnelling van een lopende bouw per hulp. */
    public static final int MINUTEN = 15;

    /** Hoeveel hulpen er per dag beloond worden. */
    public static final int BELOOND_PER_DAG = 5;

    /** Het eerste burenstuk krijg je bij het tiende stempel, daarna elke {@link #ELKE} stempels een volgend. */
    public static final int EERSTE_STUK = 10;

    /**
     * Stamps between one later neighbour piece and the next.
     */
    public static final int ELKE = 25;

    /** Wat je helpt: een lopende bouw, of een openstaande bestelling bij een ander. */
    public static final int BOUW = 0;
    public static final int BESTELLING = 1;

    /** Burenstukken op volgorde van uitdelen; daarna blijft het laatste terugkomen. */
    public static final String[] BURENSTUKKEN = {"burenhulp_bloempot", "burenhulp_bankje", "burenhulp_vlaggetjes"};

    /** Zet de dagtellers terug zodra er een nieuwe dag is begonnen. */
    static void vandaag(BestelData.Speler s, long nu) {
        // Counters are reset only when the day number differs, so at most once per day, on the
        // first call that day. The stempels total is never reset here.
        long dag = Bestellingen.dag(nu);
        if (s.hulpDag != dag) {
            s.hulpDag = dag;
            s.hulpBeloond = 0;
            s.geholpen.clear();
        }
    }

    /** Het burenstuk dat bij dit aantal stempels hoort, of null. */
    @Nullable
    public static String burenstuk(int stempels) {
        // Pieces fall at 10, 35, 60, 85, ... stamps. Anything below 10 or between those steps
        // gives null.
        if (stempels < EERSTE_STUK || (stempels - EERSTE_STUK) % ELKE != 0) {
            return null;
        }
        int i = (stempels - EERSTE_STUK) / ELKE;
        // Index 3 and up is clamped to the last entry, so stamp 85 gives burenhulp_vlaggetjes
        // again, just as stamp 60 did.
        return BURENSTUKKEN[Math.min(i, BURENSTUKKEN.length - 1)];
    }

    /** Wat een hulp oplevert: guhlden, of er een stempel is gegeven, en eventueel een burenstuk. */
    public record Beloning(int guhlden, boolean stempel, @Nullable String stuk) {}

    /** Boekt een hulp en berekent de beloning, los van wereld en chat. */
    public static Beloning boek(BestelData.Speler helper, java.util.UUID dorp, int helperHoeve, long nu) {
        vandaag(helper, nu);
        // The village is marked before the daily cap is checked. Help past the fifth rewarded one
        // still counts as done, so it cannot be repeated at that village today.
        helper.geholpen.add(dorp);
        if (helper.hulpBeloond >= BELOOND_PER_DAG) {
            return new Beloning(0, false, null);
        }
        helper.hulpBeloond++;
        helper.stempels++;
        // The stamp is counted before burenstuk is asked, so the help that reaches stamp 10 hands
        // out the first piece. The guhlden depend only on the helper's own hoeve tier, not on the
        // village that was helped.
        return new Beloning(20 * Bestellingen.tier(helperHoeve), true, burenstuk(helper.stempels));
    }

    /** Mag deze helper vandaag nog helpen bij dit dorp? */
    public static boolean mag(BestelData.Speler helper, java.util.UUID dorp, long nu) {
        vandaag(helper, nu);
        return !helper.geholpen.contains(dorp);
    }

    /**
     * De helper helpt het dorp van een andere speler. {@code keuze} is {@link #BOUW} (een lopende bouw versnellen)
     * of {@link #BESTELLING} (een openstaande bestelling). Eerst wordt gekeken of er wat te doen is en pas dan
     * geboekt en beloond, zodat een vergeefse poging geen stempel oplevert.
     */
    static void help(ServerPlayer p, java.util.UUID dorp, int keuze) {
        MinecraftServer server = p.level().getServer();
        java.util.UUID helper = p.getUUID();
        // Alleen spelersdorpen kunnen geholpen worden.
        KaartDorp doel = null;
        // There is no break, so with duplicate ids the last match wins.
        for (KaartDorp d : KaartFeature.BRON.spelerDorpen(server, System.currentTimeMillis())) {
            if (d.id().equals(dorp)) {
                doel = d;
            }
        }
        if (doel == null || doel.npc()) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.alleen_spelers"));
            return;
        }
        // The village id is compared with the helper's UUID, because a player village carries its
        // owner's UUID as id.
        if (dorp.equals(helper)) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.zelf"));
            return;
        }
        BestelData data = BestelData.get(server);
        BestelData.Speler hs = data.van(helper);
        long nu = System.currentTimeMillis();
        // Checked before any work is done, so a second attempt today changes nothing in either
        // village.
        if (!mag(hs, dorp, nu)) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.al_gedaan", doel.eigenaar()));
            return;
        }

        // Eerst het werk, dan pas de beloning: geen stempel voor een vergeefse poging.
        String wat;
        if (keuze == BOUW) {
            int min = ErfenisHulp.versnel(server, dorp, MINUTEN);
            if (min <= 0) {
                p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.niks_bezig", doel.eigenaar()));
                return;
            }
            // "bouw:" is five characters long. The minutes after it are read back with
            // substring(5), both here and in meld.
            wat = "bouw:" + min;
        } else {
            BestelData.Speler os = Bestellingen.bij(server, dorp);
            if (!Bestellingen.geefHulp(os, p.getGameProfile().name())) {
                p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.geen_bestelling", doel.eigenaar()));
                return;
            }
            wat = "bestelling";
        }

        // Booked with the time read before the work, so the day used matches the one from the mag
        // check.
        Beloning bel = boek(hs, dorp, KaartFeature.BRON.hoeveLevel(server, helper), nu);
        data.setDirty();
        if (bel.guhlden() > 0) {
            ErfenisEconomie.geef(server, helper, "guhlden", bel.guhlden());
        }
        if (bel.stuk() != null) {
            ErfenisDeco.geef(server, helper, bel.stuk());
        }
        p.sendSystemMessage(wat.startsWith("bouw:")
                ? Component.translatable("erfenis.kaart.hulp.gedaan_bouw", doel.eigenaar(), wat.substring(5))
                : Component.translatable("erfenis.kaart.hulp.gedaan_bestelling", doel.eigenaar()));
        p.sendSystemMessage(bel.stempel()
                ? Component.translatable("erfenis.kaart.hulp.beloning", bel.guhlden(), hs.stempels)
                : Component.translatable("erfenis.kaart.hulp.geen_beloning", BELOOND_PER_DAG));
        if (bel.stuk() != null) {
            p.sendSystemMessage(Component.translatable("erfenis.kaart.hulp.burenstuk", hs.stempels,
                    Component.translatable("erfenis.kaart.deco." + bel.stuk())));
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.4f);

        // De eigenaar melden: meteen als hij online is, anders bij het inloggen.
        String bericht = p.getGameProfile().name() + "|" + wat;
        ServerPlayer eigenaar = server.getPlayerList().getPlayer(dorp);
        if (eigenaar != null) {
            meld(eigenaar, bericht);
        } else {
            // When the owner is offline, the message is stored under the village id, which is the
            // owner's UUID, and delivered by bijInloggen.
            data.van(dorp).berichten.add(bericht);
            data.setDirty();
        }
    }

    static void meld(ServerPlayer p, String bericht) {
        int i = bericht.indexOf('|');
        // Without a '|', the whole text is taken as the name and the bestelling message is sent.
        String naam = i < 0 ? bericht : bericht.substring(0, i);
        String wat = i < 0 ? "" : bericht.substring(i + 1);
        p.sendSystemMessage(wat.startsWith("bouw:")
                ? Component.translatable("erfenis.kaart.hulp.ontvangen_bouw", naam, wat.substring(5))
                : Component.translatable("erfenis.kaart.hulp.ontvangen_bestelling", naam));
    }

    static void bijInloggen(ServerPlayer p) {
        BestelData data = BestelData.get(p.level().getServer());
        BestelData.Speler s = data.bestaand(p.getUUID());
        // A null from bestaand means nothing was ever stored for this player.
        if (s == null || s.berichten.isEmpty()) {
            return;
        }
        for (String b : s.berichten) {
            meld(p, b);
        }
        // Cleared only after every message has been shown, then marked for saving.
        s.berichten.clear();
        data.setDirty();
    }
}
