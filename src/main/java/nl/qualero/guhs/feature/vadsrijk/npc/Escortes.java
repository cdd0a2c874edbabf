package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * Escortes — een quest-NPC loopt een tijdje met je mee.
 *
 * <p>Een kopie van de NPC volgt de speler en komt aan bij de haak ([NpcHaken])
 * van de bestemming. Raakt de speler verder dan [KWIJT] blokken van hem af, dan
 * stopt de escorte en moet je opnieuw beginnen.</p>
 *
 * <p>De guh is een kopie ([RijkGuh.kopie]) en verdwijnt zodra de escorte klaar
 * is, terwijl de bron-NPC op zijn plek blijft staan.</p>
 */
public final class Escortes {

    /** Zoveel ticks rust na aankomst, daarna verdwijnt de kopie. */
    public static final int RUST = 20 * 45;

    /** Raakt de escorte-guh zo ver van zijn leider: terug. */
    public static final double KWIJT = 64.0;

    /** Partijleden binnen deze straal van de bestemming tellen mee bij aankomst. */
    public static final double PARTY_STRAAL = 48.0;

    /** Zo dicht moet de werkplek van de inleveraar bij de bestemming liggen. */
    public static final double BIJ_BESTEMMING = 48.0;

    /** Einddoel bij inleveren: dichtbij de inleveraar zelf, niet alleen de plek. */
    public static final double BIJ_INLEVERAAR = 10.0;

    /** Een lopende (of al aangekomen) escorte. */
    public static final class Escorte {
        /** Id van de quest. */
        public final String quest;
        /**
         * Index into the quest's doelen() list; together with quest it identifies which goal this
         * escort serves.
         */
        public final int doel;
        /** De geëscorteerde NpcDef.id(). */
        public final String npc;
        /** Wie escorteert. */
        public final UUID leider;
        /** UUID van de levende kopie. */
        public final UUID kopie;
        /** De bestemming. */
        public BlockPos naar;
        /** Gametime waarop de kopie na aankomst verdwijnt; -1: loopt nog. */
        long weg = -1L;

        /** Het spelerobject dat de escorte startte; zie Escortes.leider(). */
        final net.minecraft.server.level.ServerPlayer leiderObj;

        /**
         * Keeps both the UUID and the player object, because leider() only accepts the leader
         * while the player list still holds this same object.
         */
        Escorte(String quest, int doel, String npc, net.minecraft.server.level.ServerPlayer leider, UUID kopie,
                BlockPos naar) {
            this.quest = quest;
            this.doel = doel;
            this.npc = npc;
            this.leider = leider.getUUID();
            this.leiderObj = leider;
            this.kopie = kopie;
            this.naar = naar;
        }

        /**
         * weg is set only by aankomst(), so an escort is either walking (-1) or resting until a
         * game time.
         */
        public boolean aangekomen() {
            return weg >= 0;
        }
    }

    /** Alle lopende escortes van alle spelers, ook die al aangekomen in hun rust zijn. */
    private static final List<Escorte> LIJST = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Escortes() {
    }

    /**
     * Copies carry kopie = true (set in start), so this predicate keeps every escort copy out of
     * the Dubbel heuristic.
     */
    static void init() {
        // Een escorte-kopie valt buiten de heuristiek van Dubbel.
        Dubbel.NIET_HEURISTISCH.add((Predicate<Entity>) e -> e instanceof RijkGuh g && g.kopie);
    }

    /**
     * De plek waar een escorte heen loopt: eerst de POI met die naam (met of
     * zonder "poi:"), anders de quest-plek.
     */
    @Nullable
    static BlockPos bestemming(Quest.Doel d) {
        // "poi:x" and "x" look up the same POI; the fallback always adds the prefix back for
        // QuestPlek.
        String poi = d.bron().startsWith("poi:") ? d.bron().substring("poi:".length()) : d.bron();
        BlockPos b = NpcPlekken.poi(poi);
        if (b == null) b = QuestPlek.pos(null, "poi:" + poi);
        return b;
    }

    /**
     * Begin de escorte, of pak de lopende op.
     *
     * @return de levende kopie; null als er geen kon worden gemaakt
     */
    @Nullable
    public static RijkGuh start(ServerPlayer p, RijkGuh bij, Quest q, int i) {
        Quest.Doel d = q.doelen().get(i);
        Escorte e = van(p, q.id(), i);
        ServerLevel sl = p.level();

        // Al lopend: pak hem op.
        if (e != null && kopie(sl, e) instanceof RijkGuh g) {
            if (!e.aangekomen()) {
                // Staat hij ver achter, dan haalt hij je even in.
                if (g.distanceTo(p) > 8.0F) {
                    var v = NpcVloer.vrijBij(sl, p.position(), p.position().add(1.0, 0.0, 1.0));
                    g.snapTo(v.x, v.y, v.z);
                    g.getNavigation().stop();
                }
                return g;
            }
            // A copy that has already arrived and is resting is removed without a message, so that
            // a new escort can start from this NPC.
            stop(sl, e, false); // klaar in de rust: ruim 'm op en spawn een nieuwe
        }

        NpcDef def = Npcs.van(d.doel());
        BlockPos naar = bestemming(d);
        // Returns before any entity is created, so an unknown NPC or destination leaves no stray
        // copy.
        if (def == null || naar == null) return null;

        RijkGuh g = Npcs.type(def.id()).create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;
        g.stelIn(def);
        g.kopie = true;
        g.thuis = null;
        // The copy appears where the source NPC stands and takes its yaw; the source NPC itself is
        // left untouched.
        g.snapTo(bij.getX(), bij.getY(), bij.getZ(), bij.getYRot(), 0);
        g.volg(p);
        sl.addFreshEntity(g);

        // Registered only after the copy is in the world, so LIJST never holds a UUID that was
        // never spawned.
        LIJST.add(new Escorte(q.id(), i, d.doel(), p, g.getUUID(), naar));
        return g;
    }

    /**
     * De escorte van {@code p} voor dit quest/doel, levend of al aangekomen in de rust.
     *
     * <p>Een eigen escorte (met {@code p} als leider) gaat voor; anders die van
     * een partijgenoot.</p>
     */
    @Nullable
    public static Escorte van(ServerPlayer p, String quest, int doel) {
        // The leader's own escort always wins; among party escorts the first one in list order is
        // kept.
        Escorte eigen = null, party = null;
        for (Escorte e : LIJST) {
            if (!e.quest.equals(quest) || e.doel != doel) continue;
            if (e.leider.equals(p.getUUID())) eigen = e;
            else if (party == null && zelfdeParty(p, e)) party = e;
        }
        return eigen != null ? eigen : party;
    }

    /**
     * De levende escorte-kopie van NPC {@code npc} voor een actieve, nog niet
     * voltooide escorte-quest van {@code p} — of null.
     */
    @Nullable
    public static RijkGuh kopieVan(ServerPlayer p, String npc) {
        // Returns only a walking copy; escorts that have arrived or whose goal is already done are
        // skipped.
        if (!(p.level() instanceof ServerLevel sl)) return null;
        for (Quest q : Questlog.actieve(p)) {
            for (int i = 0; i < q.doelen().size(); i++) {
                Quest.Doel d = q.doelen().get(i);
                if (d.type() != Quest.Doel.Type.ESCORTE || !d.doel().equals(npc)) continue;
                if (Questlog.doelKlaar(p, q, i)) continue;
                Escorte e = van(p, q.id(), i);
                if (e == null || e.aangekomen()) continue; // alleen de lopende
                if (kopie(sl, e) instanceof RijkGuh g) return g;
            }
        }
        return null;
    }

    /** Is dit een escorte-kopie van iemand? */
    @Nullable
    public static Escorte vanKopie(RijkGuh g) {
        for (Escorte e : LIJST) if (e.kopie.equals(g.getUUID())) return e;
        return null;
    }

    /**
     * Mag {@code p} deze escorte gebruiken? De leider altijd; een partijgenoot
     * alleen als hij de quest actief heeft en dit doel nog niet klaar is.
     */
    public static boolean hoort(ServerPlayer p, Escorte e) {
        if (e.leider.equals(p.getUUID())) return true;
        Quest q = Quests.van(e.quest);
        return q != null && zelfdeParty(p, e) && Questlog.actief(p, q.id()) && !Questlog.doelKlaar(p, q, e.doel);
    }

    /**
     * Parties are compared by identity, and a player without a party never matches anyone.
     */
    private static boolean zelfdeParty(ServerPlayer p, Escorte e) {
        Partijen.Party a = Partijen.party(p), b = Partijen.partyVan(e.leider);
        return a != null && a == b;
    }

    /**
     * A snapshot, so callers cannot change LIJST.
     */
    public static List<Escorte> alle() {
        return List.copyOf(LIJST);
    }

    @Nullable
    static RijkGuh kopie(ServerLevel sl, Escorte e) {
        // Only finds the copy in this level, and only while it is alive.
        return sl.getEntity(e.kopie) instanceof RijkGuh g && g.isAlive() ? g : null;
    }

    /** Elke tien ticks: zijn ze er nog, zijn ze aangekomen, zijn ze klaar. */
    static void tick(MinecraftServer server) {
        // Runs on ticks 4, 14, 24, …: once every ten ticks, with an offset of 4.
        if (server.getTickCount() % 10 != 4 || LIJST.isEmpty()) return;
        kijk(server);
    }

    /**
     * Eén controle van alle escortes. Loopt er iets niet meer (de kopie is weg,
     * de leider of de quest ook), dan wordt het opgeruimd.
     */
    public static void kijk(MinecraftServer server) {
        // CopyOnWriteArrayList iterates a snapshot, so stop() and remove() may change LIJST during
        // this loop.
        for (Escorte e : LIJST) {
            ServerPlayer l = leider(server, e);
            RijkGuh g = null;
            ServerLevel sl = null;
            // Every level is searched, because the copy may no longer be in the level it was
            // spawned in.
            for (ServerLevel lv : server.getAllLevels()) if ((g = kopie(lv, e)) != null) { sl = lv; break; }
            if (g == null) {
                // De kopie is in geen enkele wereld meer te vinden.
                LIJST.remove(e);
                // Only a walking escort is reported as lost; a resting one has already been
                // counted.
                if (!e.aangekomen() && l != null) terugMelding(l, e);
                continue;
            }
            if (e.aangekomen()) {
                // A resting copy is removed at the first check where game time has reached weg, so
                // up to ten ticks late.
                if (sl.getGameTime() >= e.weg) stop(sl, e, false);
                continue;
            }

            Quest q = Quests.van(e.quest);
            // Leader gone, dead or in another level, quest unknown, inactive or already done, or
            // more than KWIJT blocks apart: the escort ends, with a message only if the leader is
            // still there.
            if (l == null || l.isDeadOrDying() || l.level() != sl || q == null
                || !Questlog.actief(l, q.id()) || Questlog.doelKlaar(l, q, e.doel)
                || l.distanceTo(g) > KWIJT) {
                stop(sl, e, l != null);
                continue;
            }

            // Aankomst: bij de haak van de bestemming, of bij de inleveraar.
            if (NpcHaken.bij(g, e.naar, 8.0, 10.0) || bijInleveraar(sl, e, g, q)) aankomst(sl, e, g, q, l);
        }
    }

    /**
     * Is de escorte-guh bij de inlever-NPC, mits diens werkplek dichtbij de
     * bestemming ligt?
     */
    static boolean bijInleveraar(ServerLevel sl, Escorte e, RijkGuh g, Quest q) {
        // When the escorted NPC is itself the hand-in NPC, this path is skipped; aankomst then
        // hands in directly.
        NpcDef in = q.inleveren().equals(e.npc) ? null : Npcs.van(q.inleveren());
        // The hand-in NPC counts only if its work spot lies within BIJ_BESTEMMING blocks of the
        // destination.
        if (in == null || in.plek() == null || !in.plek().closerThan(e.naar, BIJ_BESTEMMING)) return false;
        RijkGuh echt = Npcs.levend(sl, in.id()); // zijn levende guh, of anders zijn plek
        return NpcHaken.bij(g, echt != null ? echt.blockPosition() : in.plek(), BIJ_INLEVERAAR, BIJ_INLEVERAAR);
    }

    /**
     * De leider, of null als die uitgelogd of verwijderd is, of als de spelerslijst
     * inmiddels een ander object voor zijn UUID heeft.
     */
    @Nullable
    private static ServerPlayer leider(MinecraftServer server, Escorte e) {
        // After a relog the player list holds a new object, so an escort started before it gets
        // null here and is stopped.
        ServerPlayer l = e.leiderObj;
        if (l.hasDisconnected() || l.isRemoved()) return null;
        ServerPlayer lijst = server.getPlayerList().getPlayer(e.leider);
        return lijst == null || lijst == l ? l : null;
    }

    private static void aankomst(ServerLevel sl, Escorte e, RijkGuh g, Quest q, ServerPlayer leider) {
        Quest.Doel d = q.doelen().get(e.doel);
        // De leider telt altijd; partijleden alleen als ze in dezelfde wereld,
        // levend, met de quest actief en dichtbij de bestemming zijn.
        List<ServerPlayer> wie = new ArrayList<>();
        // The leader always counts, even when he is not near the destination.
        wie.add(leider);
        for (ServerPlayer m : Partijen.leden(leider)) {
            if (m != leider && m.level() == sl && !m.isDeadOrDying()
                && Questlog.actief(m, q.id()) && !Questlog.doelKlaar(m, q, e.doel)
                && NpcHaken.bij(m, e.naar, BIJ_BESTEMMING, BIJ_BESTEMMING)) wie.add(m);
        }
        // Arriving at game time 1000 sets weg to 1000 + 900 = 1900; until then the copy rests at
        // the destination.
        g.volg(null);
        g.thuis = e.naar;
        g.rust(e.naar, RUST);
        e.weg = sl.getGameTime() + RUST;

        g.emotes.start(Emote.VAHOEG, false, GuhEmotes.Source.SELF);

        // x == d matches this exact goal object, not just any escort goal.
        for (ServerPlayer m : wie) Questlog.tel(m, Quest.Doel.Type.ESCORTE, x -> x == d, 1);
        // Is de geëscorteerde NPC zelf de inleveraar, dan meteen inleveren.
        for (ServerPlayer m : wie) {
            // Hands in only for players whose quest is now completely done.
            if (q.inleveren().equals(d.doel()) && Questlog.allesKlaar(m, q)) QuestMotor.klik(m, g);
        }
    }

    /** Ruim de escorte op en verwijder de kopie; meld het eventueel aan de leider. */
    static void stop(ServerLevel sl, Escorte e, boolean melden) {
        // Removed first, so an entry is cleared even when its copy is not in this level.
        LIJST.remove(e);
        RijkGuh g = kopie(sl, e);
        if (g != null) g.discard();
        if (melden) {
            // The message goes to whoever the player list has for this UUID now, not to the stored
            // object.
            ServerPlayer l = sl.getServer().getPlayerList().getPlayer(e.leider);
            if (l != null) terugMelding(l, e);
        }
    }

    private static void terugMelding(ServerPlayer l, Escorte e) {
        NpcDef d = Npcs.van(e.npc);
        Component naam = d == null ? Component.literal("?") : Component.translatable(d.naamKey());
        l.sendSystemMessage(Component.translatable("vadsrijk.npc.escorte.terug", naam).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Stop alle escortes van een speler die uitlogt. */
    static void uitgelogd(MinecraftServer server, UUID id) {
        // stop() removes the entry only from a level where the copy was found; the remove below
        // also clears entries whose copy is gone.
        for (Escorte e : LIJST) {
            if (!e.leider.equals(id)) continue;
            for (ServerLevel sl : server.getAllLevels()) {
                if (kopie(sl, e) != null) stop(sl, e, false);
            }
            LIJST.remove(e);
        }
    }

    /** Alle escorte-kopieën verwijderen en de lijst legen. */
    public static void wisAlles(MinecraftServer server) {
        // Copies are removed without any message to the leaders.
        for (Escorte e : LIJST) {
            for (ServerLevel sl : server.getAllLevels()) {
                RijkGuh g = kopie(sl, e);
                if (g != null) g.discard();
            }
        }
        LIJST.clear();
    }
}
