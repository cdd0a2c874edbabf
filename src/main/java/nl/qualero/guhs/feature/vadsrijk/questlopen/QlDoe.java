/*
 * Drives one quest step for a player in one of three ways. echt replays the real paths: NPC clicks
 * through QuestMotor, area and campfire hooks, training-dummy hits and reports. haak fires the
 * hooks and counters that count objectives, including VERSLAGEN for spawned mobs, without the
 * dialogs. dwing writes objective progress straight into Questlog. All three first pass through
 * zorgActief for objectives and turn-ins, so the quest is accepted (and levels raised) before
 * anything is counted. The static boss-type cache eenBaas is shared across all calls and players.
 */
package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.Escortes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.npc.Verhaal;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.feature.verhaal.Praat;

/** Voert quest-stappen uit voor een speler: via de echte klik- en haak-paden
 *  ({@link #echt}, {@link #haak}) of door het doel direct op klaar te zetten ({@link #dwing}). */
public final class QlDoe {

    /** Het eerste gevonden vadsrijk-baas-type, eenmaal opgezocht. */
    @Nullable
    private static EntityType<?> eenBaas;

    private QlDoe() {}

    /** Speel de stap af via de echte stroom. {@code stil} rondt gesprekken direct af. */
    public static void echt(ServerPlayer p, QlStap s, boolean stil) {
        // A step without a quest is ignored by every mode.
        Quest q = s.q();
        if (q == null) return;
        switch (s.soort()) {
            case OPENING -> {
                // Silent mode only records the same "npc:opening" marker that haak and dwing set,
                // instead of playing the opening story.
                if (stil) Spelers.data(p).gezien.add("npc:opening");
                else Verhaal.opening(p);
            }
            case NEEM -> {
                // Only status 0 is treated as not yet accepted, so replaying NEEM on a taken quest
                // does nothing.
                if (Questlog.status(p, q.id()) != 0) return;
                RijkGuh g = npc(p, q.gever());
                if (g == null) return;
                // Both conversation states are forgotten first, so the click below starts a new
                // dialog rather than continuing an earlier one.
                Praat.vergeet(p);
                QuestMotor.vergeet(p);
                QuestMotor.klik(p, g);
                // Silent mode picks choice 1, finishes the dialog and then runs the SPOEL hooks.
                if (stil) { QuestMotor.kiesVoorTest(p, 1); QuestMotor.afronden(p); spoel(p); }
            }
            case LEVER -> {
                zorgActief(p, q);
                // The turn-in NPC is only clicked once every objective counts as done; otherwise
                // the step is a no-op.
                if (!Questlog.allesKlaar(p, q)) return;
                klik(p, q.inleveren(), stil);
            }
            case DOEL -> { zorgActief(p, q); doel(p, q, s.doel(), stil); }
        }
    }

    /** Doe één doel via het echte pad dat bij het doel-type hoort. */
    private static void doel(ServerPlayer p, Quest q, int i, boolean stil) {
        // i indexes the quest's objective list, so an index outside it throws.
        Quest.Doel d = q.doelen().get(i);
        switch (d.type()) {
            case PRAAT -> klik(p, d.doel(), stil);
            case GEBIED, GEHEIM -> {
                // The 4 characters of "poi:" are stripped; an unknown point of interest leaves the
                // objective untouched.
                if (d.doel().startsWith("poi:")) {
                    BlockPos b = QlPlek.poi(d.doel().substring(4));
                    if (b != null) opPlek(p, b, stil);
                } else if (d.type() == Quest.Doel.Type.GEBIED) {
                    // Only the part before the first "|" is used as area id, so "a|b" enters area
                    // "a".
                    String g = d.doel().split("\\|")[0];
                    Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, g));
                } else {
                    // A GEHEIM target without "poi:" is handled by walking the known secret
                    // places.
                    geheim(p, q, i, d);
                }
            }
            case KAMPVUUR -> {
                // "*" means the camp square; any other name is looked up, and an unknown name
                // fires nothing.
                BlockPos b = d.doel().equals("*") ? NpcPlekken.KAMPPLEIN : NpcPlekken.KAMPVUUR.get(d.doel());
                if (b != null) Haken.KAMPVUUR.forEach(h -> h.accept(p, b));
            }
            case ESCORTE -> {
                RijkGuh g = npc(p, d.doel());
                // Skipped when the NPC cannot be found or made, or when an escort copy of it
                // already runs, so a repeat does not start a second escort.
                if (g == null || Escortes.kopieVan(p, d.doel()) != null) return;
                QuestMotor.klik(p, g);
                if (stil) { QuestMotor.afronden(p); Praat.vergeet(p); }
            }
            // de trainingspop wordt geraakt tot de telling klopt
            case POP -> {
                // Hits stop early once the objective is done: with n = 5 and the count reached
                // after 3 hits, only 3 hits are fired.
                for (int k = 0; k < d.n() && !Questlog.doelKlaar(p, q, i); k++)
                    Haken.BLOK_GERAAKT.forEach(h -> h.accept(p, NpcPlekken.TRAINING));
            }
            // Reports the player's current class as a "klasse" event.
            case KLASSE -> NpcApi.meld(p, "klasse", Spelers.data(p).klasse);
            case LEVEL -> zetLevel(p, q.klasse(), d.n());
            case MELD -> {
                String plek = d.plek();
                // een plek 'npc:<id>' betekent: praat met die NPC
                if (plek.startsWith("npc:")) { klik(p, plek.substring(4), stil); break; }
                if (!plek.isEmpty()) {
                    // Any other non-empty place is resolved in the player's level; if that gives
                    // no position, nothing happens.
                    BlockPos b = QuestPlek.pos(QlPlek.level(p), plek);
                    if (b != null) opPlek(p, b, stil);
                } else if (d.doel().startsWith("quiz:")) {
                    NpcApi.meld(p, "quiz", d.doel().substring(5));
                }
            }
        }
    }

    /** Vuur de haken die bij de stap passen, zo vaak als het doel vraagt. */
    public static void haak(ServerPlayer p, QlStap s) {
        Quest q = s.q();
        if (q == null) return;
        switch (s.soort()) {
            case OPENING -> Spelers.data(p).gezien.add("npc:opening");
            // Unlike dwing, haak accepts without first raising the player's levels.
            case NEEM -> { if (Questlog.status(p, q.id()) == 0) neemAan(p, q); }
            case LEVER -> {
                zorgActief(p, q);
                // Turning in forces each unfinished objective, completes the quest and runs its
                // finish action with the turn-in NPC, which may be a freshly created one.
                if (Questlog.actief(p, q.id())) {
                    for (int i = 0; i < q.doelen().size(); i++)
                        if (!Questlog.doelKlaar(p, q, i)) dwingDoel(p, q, i);
                    Questlog.voltooi(p, q);
                    QuestMotor.doeActie(p, q.actieKlaar(), npc(p, q.inleveren()));
                }
            }
            case DOEL -> {
                zorgActief(p, q);
                int i = s.doel();
                Quest.Doel d = q.doelen().get(i);
                // A finished objective is never counted again.
                if (Questlog.doelKlaar(p, q, i)) return;
                switch (d.type()) {
                    // The predicate matches this exact Doel object by identity, so only this
                    // objective gets the 1 added.
                    case PRAAT -> Questlog.tel(p, Quest.Doel.Type.PRAAT, x -> x == d, 1);
                    case GEBIED, GEHEIM -> {
                        // Only "poi:" targets have a place hook here; other area targets are left
                        // alone in haak.
                        if (d.doel().startsWith("poi:")) {
                            BlockPos b = QlPlek.poi(d.doel().substring(4));
                            if (b != null) plekHaken(p, b);
                        }
                    }
                    case ESCORTE -> Questlog.tel(p, Quest.Doel.Type.ESCORTE, x -> x == d, 1);
                    case MELD -> {
                        // Place hooks fire only for real places, not for "npc:" ones.
                        if (!d.plek().isEmpty() && !d.plek().startsWith("npc:")) {
                            BlockPos b = QuestPlek.pos(QlPlek.level(p), d.plek());
                            if (b != null) plekHaken(p, b);
                        }
                        // The target is split at the first colon: "a:b:c" gives kind "a" and
                        // argument "b:c"; without a colon the whole target is the kind and the
                        // argument is empty.
                        int c = d.doel().indexOf(':');
                        String soort = c < 0 ? d.doel() : d.doel().substring(0, c);
                        String wat = c < 0 ? "" : d.doel().substring(c + 1);
                        for (int k = 0; k < d.n() && !Questlog.doelKlaar(p, q, i); k++)
                            NpcApi.meld(p, soort, wat);
                    }
                    case OPVROLIJK, ELITE, BAAS -> {
                        // BAAS asks mob() for a boss type and ELITE marks the mob elite; when no
                        // mob can be made the loop below does not run.
                        VadsrijkMob mob = mob(p, d.doel(), d.type() == Quest.Doel.Type.BAAS,
                                d.type() == Quest.Doel.Type.ELITE);
                        // Kills stop after n, once the objective is done, or once the quest is no
                        // longer active.
                        for (int k = 0; mob != null && k < d.n()
                                && !Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id()); k++)
                            verslagen(p, mob);
                    }
                    // verslaan tot de telling klopt, met ruime marge voor de valkans
                    case VERZAMEL -> {
                        // Without a drop chance above 0 no mob is killed.
                        if (d.kans() > 0) {
                            // An empty source falls back to "*", the test mob.
                            VadsrijkMob mob = mob(p, d.bron().isEmpty() ? "*" : d.bron(), false, false);
                            // Allows six times the expected kills, at least 60: n = 3 and kans =
                            // 0.25 give ceil(3 / 0.25 × 6) = 72, while n = 1 and kans = 0.5 give
                            // 12, so 60.
                            int max = Math.max(60, (int) Math.ceil(d.n() / d.kans() * 6));
                            for (int k = 0; mob != null && k < max
                                    && !Questlog.doelKlaar(p, q, i) && Questlog.actief(p, q.id()); k++)
                                verslagen(p, mob);
                        }
                    }
                }
            }
        }
    }

    /** Zet de stap direct op klaar, zonder de echte haken af te wachten. */
    public static void dwing(ServerPlayer p, QlStap s) {
        Quest q = s.q();
        if (q == null) return;
        switch (s.soort()) {
            case OPENING -> Spelers.data(p).gezien.add("npc:opening");
            // Forcing acceptance also raises the levels to the quest's level, as zorgActief does.
            case NEEM -> { if (Questlog.status(p, q.id()) == 0) { zetLevel(p, q.klasse(), q.lv()); neemAan(p, q); } }
            // Turning in is forced the same way haak does it.
            case LEVER -> haak(p, s);
            case DOEL -> { zorgActief(p, q); dwingDoel(p, q, s.doel()); }
        }
    }

    /**
     * Marks one objective done by writing its progress directly; used by dwing and by haak's
     * turn-in.
     */
    static void dwingDoel(ServerPlayer p, Quest q, int i) {
        Quest.Doel d = q.doelen().get(i);
        if (Questlog.doelKlaar(p, q, i)) return;
        switch (d.type()) {
            case GEHEIM -> {
                // The known secret kinds map to their counter map names, and "teller:" names the
                // map directly; anything else counts as a plain tally.
                String s = switch (d.doel()) {
                    case "knuffel" -> "knuffels";
                    case "aanwijzing" -> "aanwijzingen";
                    case "schat" -> "schatten";
                    default -> d.doel().startsWith("teller:") ? d.doel().substring("teller:".length()) : null;
                };
                if (s != null) {
                    // vul de teller-map met nep-sleutels tot hij groot genoeg is
                    CompoundTag t = Questlog.map(p, s);
                    // Keys "questlopen_0", "questlopen_1", … are added until the map holds n
                    // entries. A map with 2 entries and n = 5 gets keys 0 to 2. The k bound of n +
                    // 64 ends the loop if keys collide.
                    for (int k = 0; t.size() < d.n() && k < d.n() + 64; k++) t.putBoolean("questlopen_" + k, true);
                    // After the direct map edit, Questlog.kijkLive is called, as zetLevel does
                    // after level changes.
                    Questlog.kijkLive(p);
                } else Questlog.tel(p, d.type(), x -> x == d, d.n());
            }
            case LEVEL -> zetLevel(p, q.klasse(), d.n());
            // Gives only the shortfall: n = 10 with 4 counted gives a stack of 6.
            case VERZAMEL -> Questlog.geef(p, new ItemStack(Questlog.item(d.doel()), d.n() - Questlog.waarde(p, q, i)));
            // Every other type gets its full target n counted at once.
            default -> Questlog.tel(p, d.type(), x -> x == d, d.n());
        }
    }

    /**
     * Levels are raised to the quest's level before accepting, so a quest above the player's level
     * can still be taken.
     */
    static void zorgActief(ServerPlayer p, Quest q) {
        if (Questlog.status(p, q.id()) == 0) { zetLevel(p, q.klasse(), q.lv()); neemAan(p, q); }
    }

    static void neemAan(ServerPlayer p, Quest q) {
        // Acceptance is recorded first, so the escort start and the acceptance action below see an
        // active quest.
        Questlog.neemAan(p, q);
        RijkGuh gever = npc(p, q.gever());
        for (int i = 0; i < q.doelen().size(); i++) { // een ESCORTE van de gever start direct
            Quest.Doel d = q.doelen().get(i);
            // Only an escort of the giver itself starts, and only when that giver is in the level;
            // a GUH created by npc() but not in the level does not qualify.
            if (d.type() == Quest.Doel.Type.ESCORTE && gever != null && gever.isAddedToLevel()
                    && gever.npcId().equals(d.doel())) Escortes.start(p, gever, q, i);
        }
        // An empty acceptance action is skipped.
        if (!q.actieAanname().isEmpty()) QuestMotor.doeActie(p, q.actieAanname(), gever);
    }

    /**
     * Same click path as NEEM, but silent mode makes no choice before finishing.
     */
    static void klik(ServerPlayer p, String npc, boolean stil) {
        RijkGuh g = npc(p, npc);
        if (g == null) return;
        Praat.vergeet(p);
        QuestMotor.vergeet(p);
        QuestMotor.klik(p, g);
        if (stil) { QuestMotor.afronden(p); spoel(p); }
    }

    /** De levende GUH met dit id, of anders een nieuw aangemaakte naast de speler. */
    @Nullable
    static RijkGuh npc(ServerPlayer p, String id) {
        // Without an NPC definition for the id, or without a level, no NPC is returned.
        NpcDef d = Npcs.van(id);
        ServerLevel sl = QlPlek.level(p);
        if (d == null || sl == null) return null;
        // A living NPC in the level is preferred over a new one.
        RijkGuh echt = Npcs.levend(sl, id);
        if (echt != null) return echt;
        // The new GUH is configured from the definition and placed one block along x from the
        // player.
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g != null) {
            g.stelIn(d);
            g.snapTo(p.getX() + 1, p.getY(), p.getZ()); // naast de speler
        }
        return g;
    }

    /** Vuur de plek-haken op {@code b}; met {@code stil} daarna ook de spoel-haken. */
    static void opPlek(ServerPlayer p, BlockPos b, boolean stil) {
        plekHaken(p, b);
        if (stil) spoel(p);
    }

    /** Zet de speler tijdelijk op {@code b}, vuurt de plek-haken en zet hem terug. */
    static void plekHaken(ServerPlayer p, BlockPos b) {
        // The position is saved so it can be restored in the finally block, even if a hook throws.
        Vec3 was = p.position();
        // The player stands at the block's centre in x and z, so checks see the player inside that
        // block.
        p.setPos(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        try {
            NpcHaken.robotPlekken(p);
            ServerLevel sl = QlPlek.level(p);
            for (BiConsumer<ServerPlayer, ServerLevel> h : QuestRobot.PLEK_HAKEN) {
                // Each hook's failure is logged and skipped, so one broken hook does not stop the
                // rest.
                try { h.accept(p, sl); }
                catch (RuntimeException ex) { QuestLoper.LOG.warn("questlopen: plek-haak at {}", b, ex); }
            }
        } finally {
            p.setPos(was.x, was.y, was.z);
        }
    }

    static void spoel(ServerPlayer p) {
        // Same per-hook isolation as in plekHaken.
        for (Consumer<ServerPlayer> s : QuestRobot.SPOEL) {
            try { s.accept(p); }
            catch (RuntimeException ex) { QuestLoper.LOG.warn("questlopen: spoel", ex); }
        }
    }

    /** Loopt de bekende geheim-plekken van dit soort af tot het doel klaar is. */
    private static void geheim(ServerPlayer p, Quest q, int i, Quest.Doel d) {
        // Only the three known kinds have candidate places; any other kind returns before the
        // walk.
        Map<String, BlockPos> kand = switch (d.doel()) {
            case "knuffel" -> NpcPlekken.KNUFFEL;
            case "aanwijzing" -> NpcPlekken.AANWIJZING;
            case "schat" -> NpcPlekken.SCHAT;
            default -> null;
        };
        String soort = switch (d.doel()) {
            case "knuffel" -> "knuffels";
            case "aanwijzing" -> "aanwijzingen";
            default -> "schatten";
        };
        if (kand == null) return;
        ServerLevel sl = QlPlek.level(p);
        for (Map.Entry<String, BlockPos> e : kand.entrySet()) {
            // The walk stops as soon as the objective is done, so not every place is visited; the
            // order follows the map's iteration.
            if (Questlog.doelKlaar(p, q, i)) break;
            NpcHaken.robotVind(p, sl, soort, e.getKey(), e.getValue());
            Praat.vergeet(p); // elke vondst is een eigen gesprek
        }
    }

    /** Maakt een echte vadsrijk-mob voor het doel (een type-id, '*' of 'gebied:...'),
     *  of {@code null} als er geen passend type is. */
    @Nullable
    static VadsrijkMob mob(ServerPlayer p, String doel, boolean baas, boolean elite) {
        BlockPos plek = null;
        Entity e;
        // "*" or an area target gives a generic mob; with "gebied:a|b" the first listed area that
        // yields a place decides where it stands.
        if (doel.equals("*") || doel.startsWith("gebied:")) {
            if (doel.startsWith("gebied:")) for (String g : doel.substring("gebied:".length()).split("\\|")) {
                if (plek == null) plek = plekIn(g, baas);
            }
            // Bosses come from the cached boss type; if there is none, e stays null and null is
            // returned below.
            e = baas ? (baasType(p) == null ? null : baasType(p).create(p.level(), EntitySpawnReason.EVENT))
                    : KernRegistry.PROEFKLODDER.get().create(p.level(), EntitySpawnReason.EVENT);
        } else {
            String eerste = doel.split("\\|")[0];
            // An id without a namespace gets "guhs:", so "x" becomes "guhs:x"; an unparsable or
            // unregistered id returns null.
            Identifier id = Identifier.tryParse(eerste.contains(":") ? eerste : "guhs:" + eerste);
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
            e = BuiltInRegistries.ENTITY_TYPE.getValue(id).create(p.level(), EntitySpawnReason.EVENT);
        }
        // Any entity that is not a VadsrijkMob is rejected.
        if (!(e instanceof VadsrijkMob vm)) return null;
        // The mob's level follows the player's level, with at least 1.
        vm.stelIn(Math.max(1, Spelers.level(p)), null, elite, Set.of());
        // Without an area place the mob stands at the centre of the player's block.
        BlockPos b = plek != null ? plek : p.blockPosition();
        vm.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
        return vm;
    }

    /** Het eerste guhs-entitytype dat een {@link VadsrijkBaas} maakt. */
    @Nullable
    private static EntityType<?> baasType(ServerPlayer p) {
        // The registry is scanned only while nothing is cached; if no boss type is found, the next
        // call scans again.
        if (eenBaas == null) for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            // Only types in the "guhs" namespace are tried.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace().equals("guhs")) continue;
            try {
                Entity e = t.create(p.level(), EntitySpawnReason.EVENT);
                if (e instanceof VadsrijkBaas) eenBaas = t;
                // Each test entity is discarded right after the check; a type whose creation
                // throws is skipped.
                if (e != null) e.discard();
                if (eenBaas != null) break;
            } catch (RuntimeException ignored) {}
        }
        return eenBaas;
    }

    /** De eerste bekende plek die echt in gebied {@code g} ligt, met wat hoogte-speling. */
    @Nullable
    private static BlockPos plekIn(String g, boolean baas) {
        List<BlockPos> kandidaten = new ArrayList<>();
        // Boss places are tried before the general area, area-target and campfire places.
        if (baas) {
            kandidaten.add(QuestPlek.BAAS.get(g));
            kandidaten.add(NpcPlekken.BAAS.get(g));
        }
        kandidaten.add(QuestPlek.GEBIED.get(g));
        kandidaten.add(NpcPlekken.GEBIED_DOEL.get(g));
        kandidaten.add(NpcPlekken.KAMPVUUR.get(g));
        for (BlockPos b : kandidaten) {
            if (b == null) continue;
            // Heights are tried in this order. If b at y = 64 is outside the area but y = 66 is
            // inside, the place 2 blocks up is returned.
            for (int dy : new int[]{0, 1, 2, 4, -2, 8}) {
                Gebieden.Gebied x = Gebieden.op(b.getX() + 0.5, b.getY() + dy, b.getZ() + 0.5);
                if (x != null && x.id().equals(g)) return b.above(dy);
            }
        }
        return null;
    }

    /** Vuurt {@link Haken#VERSLAGEN} voor deze mob namens de speler. */
    static void verslagen(ServerPlayer p, VadsrijkMob mob) {
        Haken.Verslagen v = new Haken.Verslagen(mob, Set.of(p));
        for (var h : Haken.VERSLAGEN) {
            try { h.accept(v); }
            catch (RuntimeException ex) { QuestLoper.LOG.warn("questlopen: VERSLAGEN listener", ex); }
        }
    }

    /** Zet de niveaus van de speler minstens op {@code lv} (1 tot 100); verlaagt nooit. */
    public static void zetLevel(ServerPlayer p, @Nullable String klasse, int lv) {
        // Clamped to 1–100: 150 becomes 100 and 0 becomes 1.
        lv = Math.max(1, Math.min(100, lv));
        SpelerData d = Spelers.data(p);
        // The quest's class level, the general level and the current class level are each raised
        // only when below lv.
        if (klasse != null && d.level(klasse) < lv) Spelers.zetKlasseLevel(p, klasse, lv);
        if (d.level() < lv) Spelers.zetGeneriek(p, lv);
        if (d.klasseLevel() < lv) Spelers.zetKlasseLevel(p, d.klasse, lv);
        Questlog.kijkLive(p);
    }

    /** Of het item-id naar een bestaand item verwijst. */
    static boolean bestaat(String item) {
        // Items.AIR is the result for an id that names no item.
        return Questlog.item(item) != Items.AIR;
    }
}
