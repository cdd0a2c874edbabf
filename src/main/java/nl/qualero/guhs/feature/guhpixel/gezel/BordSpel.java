package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import nl.qualero.guhs.feature.guhpixel.Guhpixel;
import nl.qualero.guhs.feature.guhpixel.Muntjes;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.quest.Scorebord;

/**
 * Het server-gezag van de bordspelletjes: wie tegenover wie zit (of tegen een
 * bot), de spelstand, de vaste beloning. De client toont alleen; iedere zet,
 * vraag en gok wordt hier gevalideerd.
 *
 * <p>De wachtrijen zijn per spel.
 */
public final class BordSpel {

    /** Spel-sleutels. */
    public static final String OPEENRIJ = "opeenrij";
    public static final String WIEISHET = "wieishet";

    /** Acties ({@code arg} = bot-niveau, kolom, vraag of kaart-index, al naargelang). */
    public static final int KIES_BOT = 0;
    public static final int ZOEK = 1;
    public static final int ANNULEER = 2;
    public static final int ZET = 3;
    public static final int VRAAG = 4;
    public static final int RAAD = 5;
    public static final int OPNIEUW = 6;
    public static final int SLUIT = 7;

    /** De bot "denkt" zo lang nadat de beurt hem aankomt. */
    static final int BOT_DENKT = 25;

    /** Sleutel in de opgeslagen spelerdata: overwinningen per spel. */
    private static final String WINST = "guhs_gezel_winst";

    /** Een lopende (of net afgelopen) partij. */
    static final class Partij {
        final String spel;
        /** Kant A; bij op-een-rij speelt A met steen 1. */
        final UUID a;
        /** {@code null} als de bot B speelt. */
        @Nullable final UUID b;
        final String naamA;
        final String naamB;
        /** Bot-niveau ({@code 0..2}); zonder bot niet gebruikt. */
        final int niveau;

        // Opeen-een-rij
        final OpEenRij rij = new OpEenRij();

        // Wie-is-het
        List<WieIsHet.Kaart> kaarten = List.of();
        int geheimA;
        int geheimB;
        /** Welke kaarten kant A en kant B nog open hebben. */
        BitSet openA = WieIsHet.alles();
        BitSet openB = WieIsHet.alles();

        /** Wie nu aan de beurt is: 0 = A, 1 = B. */
        int beurt;
        /** {@code -1} lopend; {@code 0}/{@code 1} kant A/B won; {@code 2} gelijk; {@code 3} opgebroken. */
        int uitslag = -1;
        /** Servertick waarop de bot B zijn beurt speelt; {@code -1} geen ingeplande beurt. */
        int botOp = -1;
        final List<Component> log = new ArrayList<>();

        Partij(String spel, UUID a, String naamA, @Nullable UUID b, String naamB, int niveau, RandomSource rnd) {
            this.spel = spel;
            this.a = a;
            this.naamA = naamA;
            this.b = b;
            this.naamB = naamB;
            this.niveau = niveau;
            // Only wieishet gets cards. For opeenrij the card list stays empty.
            if (WIEISHET.equals(spel)) {
                this.kaarten = WieIsHet.bord(rnd.nextLong());
                // The two secrets are drawn independently and may be the same card.
                this.geheimA = rnd.nextInt(kaarten.size());
                this.geheimB = rnd.nextInt(kaarten.size());
            }
        }

        boolean bot() {
            return b == null;
        }

        /** {@code 0} als {@code id} kant A is, anders kant B. */
        int kant(UUID id) {
            // Any UUID other than A counts as B. Callers only pass players of this match.
            return id.equals(a) ? 0 : 1;
        }

        void log(Component c) {
            log.add(c);
            // Only the last 6 entries are kept.
            while (log.size() > 6) {
                log.remove(0);
            }
        }
    }

    /** Per speler maximaal één partij. */
    static final Map<UUID, Partij> VAN = new HashMap<>();
    /** Per spel maximaal één iemand op de wachtrij. */
    static final Map<String, UUID> WACHT = new HashMap<>();

    private BordSpel() {
    }

    // ─────────────────────────────────────────────── openen en acties

    /** Opent een bordspelscherm; een lopend partijtje gaat voor. */
    public static void open(ServerPlayer p, String spel) {
        stuur(p, spel);
    }

    /** De partij waar {@code p} in zit, ongeacht het open scherm. */
    @Nullable
    static Partij van(ServerPlayer p) {
        return VAN.get(p.getUUID());
    }

    /** Alle acties uit {@link nl.qualero.guhs.feature.guhpixel.gezel.GezelPayloads.Doe}. */
    public static void doe(ServerPlayer p, String spel, int actie, int arg) {
        if (!OPEENRIJ.equals(spel) && !WIEISHET.equals(spel)) {
            return;
        }
        Partij partij = van(p);
        switch (actie) {
            case KIES_BOT -> {
                // A running match blocks starting a new one. A finished one is dropped by stop
                // first.
                if (partij != null && partij.uitslag < 0) {
                    return;
                }
                stop(p, false);
                // The level is clamped to 0..2, the range used for the bot name key and the
                // reward.
                begin(spel, p, null, Math.max(0, Math.min(2, arg)), p.getRandom());
            }
            case ZOEK -> {
                if (partij != null && partij.uitslag < 0) {
                    return;
                }
                stop(p, false);
                zoek(p, spel);
            }
            case ANNULEER -> {
                // Only the player who is waiting can clear the queue for this game.
                if (p.getUUID().equals(WACHT.get(spel))) {
                    WACHT.remove(spel);
                }
                stuur(p, spel);
            }
            case ZET -> {
                if (partij != null && OPEENRIJ.equals(partij.spel)) {
                    zet(partij, partij.kant(p.getUUID()), arg, p.level().getServer());
                }
            }
            case VRAAG -> {
                if (partij != null && WIEISHET.equals(partij.spel)) {
                    vraag(partij, partij.kant(p.getUUID()), arg, p.level().getServer());
                }
            }
            case RAAD -> {
                if (partij != null && WIEISHET.equals(partij.spel)) {
                    raad(partij, partij.kant(p.getUUID()), arg, p.level().getServer());
                }
            }
            case OPNIEUW -> {
                // Only a finished match is dropped. For a running match the screen is just sent
                // again.
                if (partij != null && partij.uitslag >= 0) {
                    VAN.remove(p.getUUID());
                }
                stuur(p, spel);
            }
            case SLUIT -> stop(p, true);
            default -> {
            }
        }
    }

    private static void zoek(ServerPlayer p, String spel) {
        UUID ander = WACHT.get(spel);
        // The waiting player is only taken if he is online, is someone else, is in Guhpixel and
        // has no match. Otherwise p takes over the queue slot and replaces whoever was waiting.
        ServerPlayer tegen = ander == null || ander.equals(p.getUUID())
                ? null : p.level().getServer().getPlayerList().getPlayer(ander);
        if (tegen != null && Guhpixel.in(tegen) && van(tegen) == null) {
            WACHT.remove(spel);
            // The player who waited becomes side A and moves first. The level argument is not used
            // without a bot.
            begin(spel, tegen, p, 1, p.getRandom());
            return;
        }
        WACHT.put(spel, p.getUUID());
        stuur(p, spel);
    }

    // ─────────────────────────────────────────────────── partij

    /** Start een partij en stuurt beide schermen. */
    static Partij begin(String spel, ServerPlayer a, @Nullable ServerPlayer b, int niveau, RandomSource rnd) {
        Component botNaam = Component.translatable("gui.guhs.gezel.bot." + niveau);
        Partij partij = new Partij(spel, a.getUUID(), a.getName().getString(),
                b == null ? null : b.getUUID(), b == null ? botNaam.getString() : b.getName().getString(),
                niveau, rnd);
        VAN.put(a.getUUID(), partij);
        if (b != null) {
            VAN.put(b.getUUID(), partij);
        }
        partij.log(Component.translatable("gui.guhs.gezel.log.begin", partij.naamA));
        stuurBeide(partij, a.level().getServer());
        return partij;
    }

    /** Een steen; {@code true} als de zet gespeeld is. */
    static boolean zet(Partij partij, int kant, int kolom, @Nullable MinecraftServer server) {
        if (partij.uitslag >= 0 || partij.beurt != kant) {
            return false;
        }
        // Side A plays stone 1 and side B plays stone 2. A negative result means the column was
        // refused, so the turn and outcome stay unchanged.
        if (partij.rij.laat(kolom, kant == 0 ? (byte) 1 : (byte) 2) < 0) {
            return false;
        }
        byte w = partij.rij.winnaar();
        if (w != 0) {
            // The winner is a stone value (1 or 2), which is mapped to a side (0 or 1).
            einde(partij, w == 1 ? 0 : 1, server);
        } else if (partij.rij.vol()) {
            einde(partij, 2, server);
        } else {
            partij.beurt = 1 - kant;
            // The bot only ever plays side B, so a turn is scheduled only when B is next. Without
            // a server the state still changes, but nothing is scheduled or sent.
            if (partij.bot() && partij.beurt == 1 && server != null) {
                partij.botOp = server.getTickCount() + BOT_DENKT;
            }
        }
        if (server != null) {
            stuurBeide(partij, server);
        }
        return true;
    }

    /** Een ja/nee-vraag over het bord van de ander. */
    static boolean vraag(Partij partij, int kant, int vraagNr, @Nullable MinecraftServer server) {
        if (partij.uitslag >= 0 || partij.beurt != kant
                || vraagNr < 0 || vraagNr >= WieIsHet.VRAGEN.size()) {
            return false;
        }
        WieIsHet.Vraag v = WieIsHet.VRAGEN.get(vraagNr);
        // The question is answered about the opponent's secret card: side A asks about geheimB.
        int geheim = kant == 0 ? partij.geheimB : partij.geheimA;
        boolean antwoord = v.geldt(partij.kaarten.get(geheim));
        // Only the asker's open set shrinks.
        if (kant == 0) {
            partij.openA = WieIsHet.wegstrepen(partij.kaarten, partij.openA, v, antwoord);
        } else {
            partij.openB = WieIsHet.wegstrepen(partij.kaarten, partij.openB, v, antwoord);
        }
        Component vraagTekst = vraagTekst(v);
        partij.log(Component.translatable(antwoord ? "gui.guhs.gezel.log.ja" : "gui.guhs.gezel.log.nee",
                kant == 0 ? partij.naamA : partij.naamB, vraagTekst));
        partij.beurt = 1 - kant;
        if (partij.bot() && partij.beurt == 1 && server != null) {
            partij.botOp = server.getTickCount() + BOT_DENKT;
        }
        if (server != null) {
            stuurBeide(partij, server);
        }
        return true;
    }

    /** De leesbare vraag, met het vertaalde argument als de vraag er een heeft. */
    public static net.minecraft.network.chat.Component vraagTekst(WieIsHet.Vraag v) {
        String arg = v.argSleutel();
        return arg.isEmpty() ? Component.translatable(v.sleutel())
                : Component.translatable(v.sleutel(), Component.translatable(arg));
    }

    /** Een gok op een kaart; goed laat kant {@code kant} winnen, fout de ander. */
    static boolean raad(Partij partij, int kant, int kaart, @Nullable MinecraftServer server) {
        if (partij.uitslag >= 0 || partij.beurt != kant
                || kaart < 0 || kaart >= partij.kaarten.size()) {
            return false;
        }
        int geheim = kant == 0 ? partij.geheimB : partij.geheimA;
        String wie = kant == 0 ? partij.naamA : partij.naamB;
        String naam = partij.kaarten.get(kaart).naam();
        // There is one guess. A wrong one ends the match at once and the other side wins.
        if (kaart == geheim) {
            partij.log(Component.translatable("gui.guhs.gezel.log.goed", wie, naam));
            einde(partij, kant, server);
        } else {
            partij.log(Component.translatable("gui.guhs.gezel.log.fout", wie, naam,
                    partij.kaarten.get(geheim).naam()));
            einde(partij, 1 - kant, server);
        }
        if (server != null) {
            stuurBeide(partij, server);
        }
        return true;
    }

    /** De bot B speelt zijn beurt. */
    static void botBeurt(Partij partij, MinecraftServer server) {
        RandomSource rnd = server.overworld().getRandom();
        // This is cleared before acting so the tick loop cannot fire the turn twice. zet or vraag
        // schedules the next turn if the game goes on.
        partij.botOp = -1;
        if (OPEENRIJ.equals(partij.spel)) {
            int k = partij.rij.botZet((byte) 2, partij.niveau, rnd);
            if (k >= 0) {
                zet(partij, 1, k, server);
            }
            return;
        }
        // Wie-is-het: met één open kaart raadt hij; anders vraagt hij, behalve op
        // niveau 0 met drie of minder open kaarten, waar hij in 1 op 3 gevallen gokt.
        // Zonder bruikbare vraag raadt hij willekeurig onder de open kaarten.
        int bekeken = partij.openB.cardinality();
        int vraag = WieIsHet.botVraag(partij.kaarten, partij.openB, rnd);
        boolean stel = bekeken != 1
                && vraag >= 0
                && (partij.niveau != 0 || bekeken > 3 || rnd.nextInt(3) != 0);
        if (stel) {
            vraag(partij, 1, vraag, server);
            return;
        }
        List<Integer> open = new ArrayList<>();
        for (int i = partij.openB.nextSetBit(0); i >= 0; i = partij.openB.nextSetBit(i + 1)) {
            open.add(i);
        }
        // With no open cards left it guesses card 0.
        raad(partij, 1, open.isEmpty() ? 0 : open.get(rnd.nextInt(open.size())), server);
    }

    /** Zet de uitslag van een afgelopen partij: beloning, geluid en scorebord. */
    static void einde(Partij partij, int uitslag, @Nullable MinecraftServer server) {
        partij.uitslag = uitslag;
        partij.botOp = -1;
        if (uitslag == 2) {
            partij.log(Component.translatable("gui.guhs.gezel.log.gelijk"));
        } else if (uitslag <= 1) {
            partij.log(Component.translatable("gui.guhs.gezel.log.winnaar",
                    uitslag == 0 ? partij.naamA : partij.naamB));
        }
        // Draws and runs without a server get only the log line, with no reward or sound.
        if (server == null || uitslag > 1) {
            return;
        }
        ServerPlayer winnaar = server.getPlayerList()
                .getPlayer(uitslag == 0 ? partij.a : partij.b == null ? partij.a : partij.b);
        if (winnaar != null && !(uitslag == 1 && partij.bot())) {
            // -1 marks a human opponent.
            beloon(winnaar, partij.spel, partij.bot() ? partij.niveau : -1);
        }
        for (UUID id : new UUID[]{partij.a, partij.b}) {
            ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
            if (p == null) {
                continue;
            }
            boolean won = uitslag == partij.kant(id);
            p.level().playSound(null, p.blockPosition(),
                    won ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.PLAYERS, 0.6f, won ? 1.2f : 0.7f);
        }
    }

    /**
     * De beloning van een overwinning: muntjes tot een daglimiet van 150
     * (zie {@link Muntjes#verdienDagelijks}), een eenmalige bonus, de telling van
     * overwinningen op het scorebord van dit spel ({@link Scorebord}) en een advancement.
     */
    static void beloon(ServerPlayer p, String spel, int botNiveau) {
        // A human opponent pays 25. Bot level 0, 1 or 2 pays 10, 20 or 30.
        int n = botNiveau < 0 ? 25 : 10 + 10 * botNiveau;
        // The daily cap is kept per game, under "gezel_" plus the game key.
        int betaald = Muntjes.verdienDagelijks(p, "gezel_" + spel, n, 150);
        if (betaald > 0) {
            p.sendSystemMessage(Component.translatable("gui.guhs.gezel.muntjes", betaald)
                    .withStyle(ChatFormatting.GOLD));
        }
        Muntjes.verdienEens(p, "gezel:" + spel, 50);

        CompoundTag winst = GuhQuests.saved(p).getCompoundOrEmpty(WINST);
        int totaal = winst.getIntOr(spel, 0) + 1;
        winst.putInt(spel, totaal);
        // The tag is stored back so that a newly made tag is saved as well.
        GuhQuests.saved(p).put(WINST, winst);
        Scorebord.submit(p, spel, totaal, false);
        GuhAdvancements.grant(p, "px_" + spel + "_gewonnen");
    }

    /** Het aantal overwinningen. */
    public static int gewonnen(ServerPlayer p, String spel) {
        return GuhQuests.saved(p).getCompoundOrEmpty(WINST).getIntOr(spel, 0);
    }

    // ─────────────────────────────────────────────── verlaten en klaarbij

    /** {@code p} verlaat zijn partij: opgeven, en de ander ziet zijn scherm updaten. */
    static void stop(ServerPlayer p, boolean melden) {
        // Leaving also takes the player off every queue.
        WACHT.values().removeIf(id -> id.equals(p.getUUID()));
        // Only the leaver's key is removed. The opponent keeps the same Partij, now ended, so his
        // screen shows the result.
        Partij partij = VAN.remove(p.getUUID());
        if (partij == null) {
            return;
        }
        // In a bot match the leaver is always side A, so anderId is null and nobody is notified.
        UUID anderId = partij.kant(p.getUUID()) == 0 ? partij.b : partij.a;
        // A match that has already ended keeps its outcome.
        if (partij.uitslag < 0) {
            // Een lopende partij verlaten breekt haar op (uitslag 3), zonder beloning.
            partij.uitslag = 3;
            partij.log(Component.translatable("gui.guhs.gezel.log.weg", p.getName().getString()));
        }
        if (anderId != null && melden) {
            ServerPlayer ander = p.level().getServer().getPlayerList().getPlayer(anderId);
            if (ander != null) {
                stuur(ander, partij.spel);
            }
        }
    }

    /** Per servertick: laat de bot spelen en ruim verlaten partijen en wachtrijen op. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        int nu = server.getTickCount();
        // Een partij kan op twee sleutels staan; per partij maar één bot-beurt.
        for (Partij partij : new ArrayList<>(new LinkedHashSet<>(VAN.values()))) {
            if (partij.botOp >= 0 && nu >= partij.botOp && partij.uitslag < 0) {
                botBeurt(partij, server);
            }
        }
        // Cleanup runs once every 20 ticks. Bot turns are checked every tick.
        if (nu % 20 != 0) {
            return;
        }
        // The keys are copied because entries are removed inside the loop. Removing while
        // iterating keySet directly would throw ConcurrentModificationException.
        for (UUID id : new ArrayList<>(VAN.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null || !Guhpixel.in(p)) {
                // Niet meer online of niet meer in Guhpixel: de partij is opgebroken.
                Partij partij = VAN.remove(id);
                if (partij == null || partij.uitslag >= 0) {
                    continue;
                }
                partij.uitslag = 3;
                UUID ander = id.equals(partij.a) ? partij.b : partij.a;
                ServerPlayer ap = ander == null ? null : server.getPlayerList().getPlayer(ander);
                if (ap != null) {
                    partij.log(Component.translatable("gui.guhs.gezel.log.weg",
                            id.equals(partij.a) ? partij.naamA : partij.naamB));
                    stuur(ap, partij.spel);
                }
            }
        }
        WACHT.values().removeIf(id -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            return p == null || !Guhpixel.in(p);
        });
    }

    // ─────────────────────────────────────────────────── scherm

    static void stuurBeide(Partij partij, MinecraftServer server) {
        for (UUID id : new UUID[]{partij.a, partij.b}) {
            ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
            // A player who has already left this match, or has started another one, does not get
            // this match's screen.
            if (p != null && VAN.get(id) == partij) {
                stuur(p, partij.spel);
            }
        }
    }

    static void stuur(ServerPlayer p, String spel) {
        ModNetworking.sendTo(p, new GezelPayloads.Scherm(staat(p, spel)));
    }

    /**
     * De schermdata van {@code spel} voor {@code p}: overwinningen en de eigen
     * partij. Een lopende partij gaat voor het gevraagde spel.
     */
    public static CompoundTag staat(ServerPlayer p, String spel) {
        CompoundTag t = new CompoundTag();
        Partij partij = van(p);
        // A running match overrides the game that was asked for.
        if (partij != null && !partij.spel.equals(spel)) {
            spel = partij.spel;
        }
        t.putString("Spel", spel);
        t.putInt("Gewonnen", gewonnen(p, spel));
        if (partij == null) {
            // Without a match the phase is "wacht" only if p is queued for this game.
            t.putString("Fase", p.getUUID().equals(WACHT.get(spel)) ? "wacht" : "kies");
            return t;
        }
        int kant = partij.kant(p.getUUID());
        t.putString("Fase", partij.uitslag < 0 ? "spel" : "einde");
        // Gezien uit de speler: 0 gewonnen, 1 verloren, 2 gelijk, 3 opgebroken.
        t.putInt("Uitslag", partij.uitslag < 0 ? -1
                : partij.uitslag == 2 ? 2 : partij.uitslag == 3 ? 3 : partij.uitslag == kant ? 0 : 1);
        t.putString("Tegen", kant == 0 ? partij.naamB : partij.naamA);
        t.putBoolean("Bot", partij.bot());
        t.putInt("Niveau", partij.niveau);
        t.putBoolean("Mijn", partij.beurt == kant && partij.uitslag < 0);
        ListTag log = new ListTag();
        for (Component c : partij.log) {
            log.add(ComponentSerialization.CODEC
                    .encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), c)
                    .getOrThrow());
        }
        t.put("Log", log);
        if (OPEENRIJ.equals(partij.spel)) {
            t.put("Bord", new ByteArrayTag(partij.rij.vakken()));
            t.putByte("Ik", kant == 0 ? (byte) 1 : (byte) 2);
        } else {
            // Alle kaarten; welke nog open zijn staat in de bits van "Open".
            ListTag kaarten = new ListTag();
            for (WieIsHet.Kaart k : partij.kaarten) {
                CompoundTag c = new CompoundTag();
                c.putString("N", k.naam());
                c.putInt("K", k.kleur());
                c.putInt("H", k.hoed());
                c.putBoolean("B", k.bril());
                c.putBoolean("S", k.strik());
                c.putInt("A", k.aard());
                kaarten.add(c);
            }
            t.put("Kaarten", kaarten);
            BitSet open = kant == 0 ? partij.openA : partij.openB;
            // Bit i set means card i is still open. Only the first 64 bits are sent. An empty set
            // has no words, hence 0.
            t.putLong("Open", open.isEmpty() ? 0 : open.toLongArray()[0]);
            // A player always sees his own secret, and sees the opponent's only once the match has
            // ended.
            t.putInt("Geheim", kant == 0 ? partij.geheimA : partij.geheimB);
            // Of the opponent's progress only the number of open cards is shown.
            t.putInt("AnderOpen", (kant == 0 ? partij.openB : partij.openA).cardinality());
            if (partij.uitslag >= 0) {
                t.putInt("AnderGeheim", kant == 0 ? partij.geheimB : partij.geheimA);
            }
        }
        return t;
    }
}
