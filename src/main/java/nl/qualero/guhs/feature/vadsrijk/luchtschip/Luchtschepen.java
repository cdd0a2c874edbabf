/*
 * Runs the airship lines on the server, with two ship slots (k = 0 and 1) per line. A periodic
 * tick creates or discards ship entities depending on how close players are, keeps rows of
 * departure-board entities above the piers up to date, and sends overlay messages to players who
 * stand on a pier or ride a ship. Boarding passes through phase, gate and capacity checks.
 * faseWissel stores the destination in the player's persistent data when a ship takes off and
 * lands the passengers when it touches down. The event handlers protect ships and passengers, keep
 * sneaking players aboard during a flight, and put players back on a harbour when they log out or
 * log in while on a trip. The static maps SCHEPEN (key "lineId:k") and BORDEN (key harbour id)
 * hold the shared state, and AANKOMST and PRIJS_FACTOR can be replaced or extended from outside.
 */
package nl.qualero.guhs.feature.vadsrijk.luchtschip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4Verhaal;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5Verhaal;

/**
 * Beheert de luchtschiplijnen: houdt de schepen in leven of ruimt ze op, zet de
 * vertrekborden bij de pieren en regelt in- en uitstappen, vertrek en aankomst.
 */
public final class Luchtschepen {
    /**
     * Static holder only; never instantiated.
     */
    private Luchtschepen() {}

    /** Persistente sleutel met de bestemmingshaven van een speler die onderweg is. */
    public static final String TAG_NAAR = "guhs_vr_luchtschip_naar";

    /**
     * Horizontal radius within which a ship is spawned. WEG is larger, so a ship spawned at 320
     * blocks stays until every player is more than 420 blocks away, which stops ships from
     * flickering in and out at the edge.
     */
    static final double DICHTBIJ = 320;
    static final double WEG = 420;
    /**
     * Boards are created within 56 blocks but only removed once no player is within 72 (see
     * borden).
     */
    static final double BORD_DICHTBIJ = 56;
    static final double BORD_HINT = 9;

    /** Per lijn-id: geeft een vertaalsleutel als de reis dicht is, anders null. */
    public static final Map<String, BiFunction<ServerPlayer, Boolean, String>> SLOT = new HashMap<>();

    /** Wordt aangeroepen wanneer een speler na een vlucht aankomt. */
    public static BiConsumer<ServerPlayer, Lijnen.Haven> AANKOMST = Luchtschepen::eersteAankomst;

    /** "lijn-id:k" -> uuid van het schip dat op die lijn hoort. */
    private static final Map<String, UUID> SCHEPEN = new HashMap<>();
    /**
     * Weak set, so an entity that nothing else references drops out on its own. tick also prunes
     * removed entries explicitly.
     */
    private static final Set<LuchtschipEntity> LEVEND = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Harbour id to board entity UUIDs. Index i matches line i of bordTekst, which is how borden
     * reuses the same entity for the same text line.
     */
    private static final Map<String, List<UUID>> BORDEN = new HashMap<>();

    static {
        // Each lambda returns null when the trip is open. heen is true for travel from harbour a
        // to b. kamp_z1 picks the dock to test by direction, while the other lines only gate the
        // outbound trip and always allow the return.
        SLOT.put("kamp_z1", (p, heen) ->
                WereldReizen.MAG_VLIEGEN.test(p, heen ? WereldReizen.Dok.HAVEN : WereldReizen.Dok.KAMP)
                        ? null : "vadsrijk.luchtschip.slot.kamp");
        SLOT.put("z1_z2", (p, heen) -> !heen ? null
                : QuestMotor.reisSlot(p, "kandijkom"));
        SLOT.put("z2_z3", (p, heen) -> !heen ? null : Z3Reizen.slot(p));
        SLOT.put("z3_z4", (p, heen) -> !heen ? null : Z4Verhaal.slot(p));
        SLOT.put("z4_z5", (p, heen) -> !heen ? null : Z5Verhaal.slot(p));
    }

    // -------- de tick --------

    static void tick(MinecraftServer server) {
        // Iterates over a copy because the loop removes entries from the weak set.
        for (LuchtschipEntity e : List.copyOf(LEVEND)) {
            if (e.isRemoved()) { LEVEND.remove(e); continue; }
            // Ligt het schip in een niet-tickende chunk, dan volgt het de
            // dienstregeling van buitenaf.
            if (e.level() instanceof ServerLevel el && !el.isPositionEntityTicking(e.blockPosition())) e.volgExtern();
            // Deck steering runs every second ship tick; the flag is true on every 20th tick.
            if (e.tickCount % 2 == 0) LuchtschipDek.stuur(e, e.tickCount % 20 == 0);
        }
        Loopplank.tik(server);

        ServerLevel sl = Vadsrijk.level(server);
        // Without the Vadsrijk level nothing below runs, though ships in LEVEND were already
        // steered above.
        if (sl == null) return;
        long t = sl.getGameTime();
        // Game-time based: ships are checked every 10 ticks, boards and messages every 20 ticks.
        if (t % 10 == 0) schepen(sl);
        if (t % 20 == 0) { borden(sl); meldingen(sl); }
    }

    // -------- schepen: maken, verplaatsen, opruimen --------

    /** Maakt schepen aan bij spelers in de buurt en ruimt lege schepen ver van spelers op. */
    static void schepen(ServerLevel sl) {
        List<ServerPlayer> spelers = sl.players();
        for (Lijnen.Lijn l : Lijnen.ALLE) {
            for (int k = 0; k < 2; k++) {
                String sleutel = l.id() + ":" + k;
                Dienstregeling.Stand s = Dienstregeling.stand(l, k, Tijd.nu(sl, l));
                LuchtschipEntity e = schip(sl, sleutel);
                // The ternary binds after &&, so only a non-test active line uses player
                // proximity. For a test or inactive line nodig just mirrors whether a ship exists,
                // so the spawn branch can never fire for it.
                boolean nodig = !l.test() && l.actief() ? dichtbij(spelers, s.pos(), DICHTBIJ) : e != null;
                // A ship is created only when none is found, it is needed, and Dubbel.klaar
                // accepts the scheduled position.
                if (e == null && nodig && Dubbel.klaar(sl, net.minecraft.core.BlockPos.containing(s.pos()))) {
                    e = LuchtschipRegistry.SCHIP.get().create(sl, EntitySpawnReason.EVENT);
                    if (e != null) {
                        e.zet(l.id(), k);
                        Dubbel.merk(e, "luchtschip:" + sleutel);
                        // Placed at the scheduled position and yaw, then registered in SCHEPEN
                        // (for lookup) and LEVEND (for per-tick steering).
                        e.snapTo(s.pos().x, s.pos().y, s.pos().z, s.yaw(), 0);
                        sl.addFreshEntity(e);
                        SCHEPEN.put(sleutel, e.getUUID());
                        LEVEND.add(e);
                    }
                } else if (e != null && (l.test() || !e.getPassengers().isEmpty()
                        || dichtbij(spelers, s.pos(), WEG))) {
                    // blijft: testlijn, passagiers aan boord of een speler in de buurt
                } else if (e != null) {
                    // The discarded ship leaves LEVEND on a later tick through the isRemoved
                    // check.
                    e.discard();
                    SCHEPEN.remove(sleutel);
                }
            }
        }
    }

    /**
     * Resolves the UUID in this level. It returns null if there is no mapping, the entity is not
     * loaded here, it is not a ship, or it was removed. A stale mapping is left in SCHEPEN.
     */
    @Nullable static LuchtschipEntity schip(ServerLevel sl, String sleutel) {
        UUID id = SCHEPEN.get(sleutel);
        return id != null && sl.getEntity(id) instanceof LuchtschipEntity e && !e.isRemoved() ? e : null;
    }

    /** Het schip op een lijn nu, direct: bestaat het niet, dan wordt de chunk geladen
     *  en het schip op zijn plek in de dienstregeling gezet. */
    @Nullable public static LuchtschipEntity schipNu(ServerLevel sl, Lijnen.Lijn l, int k) {
        // Unlike schepen, this skips the proximity, Dubbel.klaar and test/active checks.
        String sleutel = l.id() + ":" + k;
        LuchtschipEntity e = schip(sl, sleutel);
        if (e == null) {
            Dienstregeling.Stand s = Dienstregeling.stand(l, k, Tijd.nu(sl, l));
            // Loads the chunk at the scheduled position synchronously first, so the new entity is
            // added into a loaded chunk.
            sl.getChunk(net.minecraft.core.BlockPos.containing(s.pos()));
            e = LuchtschipRegistry.SCHIP.get().create(sl, EntitySpawnReason.EVENT);
            if (e != null) {
                e.zet(l.id(), k);
                Dubbel.merk(e, "luchtschip:" + sleutel);
                e.snapTo(s.pos().x, s.pos().y, s.pos().z, s.yaw(), 0);
                sl.addFreshEntity(e);
                SCHEPEN.put(sleutel, e.getUUID());
                LEVEND.add(e);
            }
        }
        return e;
    }

    /** Ruimt de schepen van deze lijn op; passagiers gaan eerst van boord. */
    public static void ruimOp(ServerLevel sl, Lijnen.Lijn l) {
        for (int k = 0; k < 2; k++) {
            LuchtschipEntity e = schip(sl, l.id() + ":" + k);
            if (e != null) {
                // Set before ejecting so uitgestapt returns early. It is not reset because the
                // ship is discarded right after.
                e.uitstappen = true;  // geen uitstap-afhandeling bij het opruimen
                e.ejectPassengers();
                e.discard();
            }
            // Removed even when schip found nothing, which also clears stale UUIDs.
            SCHEPEN.remove(l.id() + ":" + k);
        }
    }

    /**
     * Horizontal distance only; height is ignored. The test is strict (<), and an empty list gives
     * false.
     */
    private static boolean dichtbij(List<ServerPlayer> spelers, Vec3 pos, double r) {
        for (ServerPlayer p : spelers) {
            double dx = p.getX() - pos.x, dz = p.getZ() - pos.z;
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    // -------- vertrekborden --------

    /** Per haven met een lijn een rij bord-entiteiten boven de pier zolang er
     *  spelers in de buurt zijn. */
    static void borden(ServerLevel sl) {
        List<ServerPlayer> spelers = sl.players();
        for (Lijnen.Haven h : Lijnen.havens()) {
            Lijnen.Lijn l = Lijnen.lijnVan(h);
            if (l == null) continue;
            Vec3 voet = bordPlek(h);
            List<UUID> ids = BORDEN.get(h.id());
            // Between 56 and 72 blocks existing boards are left as they are, neither updated nor
            // removed, until someone comes closer or everyone leaves.
            boolean nodig = dichtbij(spelers, voet, BORD_DICHTBIJ);
            if (!nodig) {
                if (ids != null && !dichtbij(spelers, voet, 72)) {
                    for (UUID id : ids) {
                        Entity e = sl.getEntity(id);
                        if (e != null) e.discard();
                    }
                    BORDEN.remove(h.id());
                }
                continue;
            }
            if (!Dubbel.klaar(sl, net.minecraft.core.BlockPos.containing(voet))) continue;

            List<Component> regels = bordTekst(sl, l, h);
            List<UUID> nieuw = new ArrayList<>();
            // Reuses the entity stored at the same index if it is still a live board; otherwise a
            // new one is created.
            for (int i = 0; i < regels.size(); i++) {
                Entity e = ids != null && i < ids.size() ? sl.getEntity(ids.get(i)) : null;
                if (!(e instanceof VertrekbordEntity) || e.isRemoved()) {
                    e = LuchtschipRegistry.BORD.get().create(sl, EntitySpawnReason.EVENT);
                    // If creation fails this line is skipped this round, so nieuw ends up shorter
                    // than regels.
                    if (e == null) continue;
                    ((VertrekbordEntity) e).haven = h.id();
                    // Lines are stacked top-down. With 4 lines, i = 0 sits at voet.y + 0.6 + 0.96
                    // and i = 3 at voet.y + 0.6.
                    e.snapTo(voet.x, voet.y + 0.6 + 0.32 * (regels.size() - 1 - i), voet.z, 0, 0);
                    Dubbel.merk(e, "luchtschip_bord:" + h.id() + ":" + i);
                    sl.addFreshEntity(e);
                }
                // Every second each board entity is renamed, so the countdown stays current.
                e.setCustomName(regels.get(i));
                nieuw.add(e.getUUID());
            }
            BORDEN.put(h.id(), nieuw);
        }
    }

    /**
     * Prefers a named marker "<harbourId>_bord", 1.2 blocks above its block centre. Otherwise it
     * uses 2.1 above the pier block, moved 1.5 blocks back against the harbour's outward
     * direction.
     */
    static Vec3 bordPlek(Lijnen.Haven h) {
        net.minecraft.core.BlockPos b = Lijnen.zoek(h.id() + "_bord");
        if (b != null) return new Vec3(b.getX() + 0.5, b.getY() + 1.2, b.getZ() + 0.5);
        net.minecraft.core.BlockPos p = h.plek();
        return new Vec3(p.getX() + 0.5, p.getY() + 2.1, p.getZ() + 0.5).subtract(h.uit().scale(1.5));
    }

    /** Het bord voor deze haven: lijn, wanneer, duur en wat je doet. Met een quest-
     *  hint als de lijn een poort heeft. */
    public static List<Component> bordTekst(ServerLevel sl, Lijnen.Lijn l, Lijnen.Haven h) {
        // Builds the board text. Three lines are always present; a fourth follows only when the
        // line has a gate.
        Lijnen.Haven naar = l.ander(h);
        int over = Dienstregeling.totVertrek(l, (long) Tijd.nu(sl, l));
        boolean ligt = Dienstregeling.schipAan(l, h, Tijd.nu(sl, l)) >= 0;
        List<Component> r = new ArrayList<>();
        r.add(Component.translatable("vadsrijk.luchtschip.bord.lijn", l.letter(),
                Component.translatable(naar.naam())).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // "Now" appears only when departure is at most 40 ticks (2 s) away and a ship is at this
        // harbour. Otherwise the countdown is shown.
        r.add(over <= 40 && ligt
                ? Component.translatable("vadsrijk.luchtschip.bord.nu").withStyle(ChatFormatting.GREEN)
                : Component.translatable("vadsrijk.luchtschip.bord.over", klok(over))
                    .withStyle(ChatFormatting.WHITE));
        // The third line shows the flight duration, labelled as boarding while a ship is docked
        // here and as under way otherwise.
        r.add(Component.translatable(ligt ? "vadsrijk.luchtschip.bord.instappen"
                        : "vadsrijk.luchtschip.bord.onderweg", klok(Dienstregeling.duur(l)))
                .withStyle(ChatFormatting.GRAY));
        Poorten.Poort g = Poorten.POORTEN.get(l.id());
        // At harbour a the gate requirement is shown: the quest title, or the raw quest id if the
        // quest is unknown, plus the minimum level when it is above 0. At harbour b only a
        // "return" line appears.
        if (g != null && h == l.a()) {
            Quest q = Quests.van(g.naQuest());
            Component naam = q != null ? Component.translatable(q.titelKey())
                    : Component.literal(g.naQuest());
            r.add((g.minLevel() > 0
                    ? Component.translatable("vadsrijk.luchtschip.bord.voor_level", naam, g.minLevel())
                    : Component.translatable("vadsrijk.luchtschip.bord.voor", naam))
                    .withStyle(ChatFormatting.DARK_AQUA));
        } else if (g != null) {
            r.add(Component.translatable("vadsrijk.luchtschip.bord.terug").withStyle(ChatFormatting.DARK_AQUA));
        }
        return r;
    }

    /** Ticks als "m:ss". */
    public static String klok(int ticks) {
        // Rounds up to whole seconds. For example, 1 tick gives 1 s ("0:01") and 1201 ticks gives
        // 61 s ("1:01"). Negative input ends at 0 ("0:00"), and minutes are not capped, so 72000
        // ticks gives "60:00".
        int s = Math.max(0, (ticks + 19) / 20);
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    // -------- meldingen: pier, boord, slot --------

    static void meldingen(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            // Players in a running scene get no overlay at all, neither aboard nor on a pier.
            if (RijkScenes.bezig(p)) continue;   // een scène loopt: geen overlay eroverheen

            if (p.getVehicle() instanceof LuchtschipEntity e) {
                Lijnen.Lijn l = e.lijn();
                Dienstregeling.Stand s = e.stand();
                if (l != null && s != null) {
                    Lijnen.Haven naar = s.naar(l);
                    // Aboard, the overlay shows the destination and the remaining time of the
                    // current phase, in different wording and colour for flying and waiting.
                    p.sendOverlayMessage(s.fase().vliegt()
                            ? Component.translatable("vadsrijk.luchtschip.aan_boord.vlucht",
                                    Component.translatable(naar.naam()), klok((int) s.rest()))
                                .withStyle(ChatFormatting.AQUA)
                            : Component.translatable("vadsrijk.luchtschip.aan_boord.wacht",
                                    Component.translatable(naar.naam()), klok((int) s.rest()))
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                continue;
            }
            // Los op een pier: de stand van de lijn.
            for (Lijnen.Haven h : Lijnen.havens()) {
                net.minecraft.core.BlockPos b = h.plek();
                // The first harbour whose pier centre is within 9 blocks (3D) is used. The break
                // stops the search there even if that harbour has no line.
                if (p.distanceToSqr(b.getX() + 0.5, b.getY(), b.getZ() + 0.5) < 9 * 9) {
                    Lijnen.Lijn l = Lijnen.lijnVan(h);
                    if (l != null) {
                        int over = Dienstregeling.totVertrek(l, (long) Tijd.nu(sl, l));
                        String dicht = Poorten.dicht(p, l, h == l.a());
                        p.sendOverlayMessage(dicht == null
                                ? Component.translatable("vadsrijk.luchtschip.pier.open", l.letter(),
                                        Component.translatable(l.ander(h).naam()), klok(over))
                                    .withStyle(ChatFormatting.GREEN)
                                : Component.translatable("vadsrijk.luchtschip.pier.dicht", l.letter(),
                                        Component.translatable(l.ander(h).naam()), klok(over),
                                        Poorten.kort(p, l)).withStyle(ChatFormatting.GOLD));
                    }
                    break;
                }
            }
        }
    }

    // -------- instappen --------

    /** Instappen met de gewone poortcontrole. */
    public static boolean instappen(ServerPlayer p, LuchtschipEntity e) {
        return instappen(p, e, false);
    }

    /** {@code dev}: sla de poortcontrole over. */
    public static boolean instappen(ServerPlayer p, LuchtschipEntity e, boolean dev) {
        Lijnen.Lijn l = e.lijn();
        Dienstregeling.Stand s = e.stand();
        // Fails silently without a line or stand, or for spectators. Every later refusal tells the
        // player why.
        if (l == null || s == null || p.isSpectator()) return false;
        if (p.getVehicle() == e) {
            p.sendOverlayMessage(Component.translatable(
                    s.fase().vliegt() ? "vadsrijk.luchtschip.al_aan_boord.vlucht"
                                      : "vadsrijk.luchtschip.al_aan_boord", klok((int) s.rest()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }
        if (s.fase().vliegt()) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.luchtschip.vliegt_al")
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        Lijnen.Haven van = s.van(l), naar = s.naar(l);
        // The trip counts as outbound when the ship's current departure harbour is a. This
        // direction is what the gate check uses.
        boolean heen = van == l.a();
        // dev passes null, which reads as "open".
        String slot = dev ? null : Poorten.dicht(p, l, heen);
        if (slot != null) {
            Poorten.meld(p, l, slot);
            return false;
        }
        // Capacity is the number of deck positions in PLEKKEN.
        if (e.getPassengers().size() >= LuchtschipEntity.PLEKKEN.length) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.luchtschip.vol").withStyle(ChatFormatting.GOLD));
            return false;
        }
        // Eerst van een ander rijdier af.
        if (p.isPassenger()) p.stopRiding();
        if (!p.startRiding(e, true, true)) return false;
        // Only after mounting succeeds is the player given a free deck position.
        e.zetDek(p, e.vrijePlek(p));
        p.addTag("guhs_luchtschip");
        p.level().playSound(null, e.blockPosition(),
                SoundEvents.WOOD_STEP, SoundSource.PLAYERS, 1.0f, 0.9f);
        p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.welkom",
                Component.translatable(naar.naam()), klok((int) s.rest())).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // -------- vertrek en aankomst --------

    /** Bij vertrek krijgen de passagiers hun bestemming mee; bij aankomst gaan ze van boord. */
    static void faseWissel(LuchtschipEntity e, Lijnen.Lijn l, Dienstregeling.Fase oud, Dienstregeling.Fase nieuw) {
        // Only ground-to-air and air-to-ground transitions do anything; phase changes within the
        // same state are ignored.
        if (!(e.level() instanceof ServerLevel sl)) return;
        if (!oud.vliegt() && nieuw.vliegt()) {
            // VLIEGT_AB heads to b; every other flying phase heads to a. The bell pitch (0.7 on
            // departure, 1.1 on arrival) tells the two apart.
            Lijnen.Haven naar = nieuw == Dienstregeling.Fase.VLIEGT_AB ? l.b() : l.a();
            sl.playSound(null, e.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0f, 0.7f);
            for (Entity q : e.getPassengers()) {
                if (q instanceof ServerPlayer p) {
                    // Stores the destination so opInloggen can still land the player if they are
                    // found with it later.
                    p.getPersistentData().putString(TAG_NAAR, naar.id());
                    p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.vertrek",
                            Component.translatable(naar.naam()), klok(Dienstregeling.duur(l)))
                            .withStyle(ChatFormatting.AQUA));
                }
            }
        } else if (oud.vliegt() && !nieuw.vliegt()) {
            // LIGT_B lands at b; every other docked phase lands at a.
            Lijnen.Haven naar = nieuw == Dienstregeling.Fase.LIGT_B ? l.b() : l.a();
            sl.playSound(null, e.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0f, 1.1f);
            land(sl, e, naar);
        }
    }

    /** Alle passagiers gaan van boord en worden veilig op de haven gezet. */
    static void land(ServerLevel sl, LuchtschipEntity e, Lijnen.Haven naar) {
        // Copied first because ejecting empties the passenger list.
        List<Entity> weg = List.copyOf(e.getPassengers());
        // The flag makes uitgestapt ignore these dismounts. finally resets it so later voluntary
        // dismounts are handled again, even if ejecting throws.
        e.uitstappen = true;
        try {
            e.ejectPassengers();
        } finally {
            e.uitstappen = false;
        }
        for (Entity q : weg) {
            if (q instanceof ServerPlayer p) zetNeer(sl, p, naar, true);
            else {
                Vec3 v = WereldReizen.veiligeLanding(sl, naar.plek());
                q.teleportTo(v.x, v.y, v.z);
            }
        }
    }

    /** Zet de speler neer op de haven. {@code compleet}: de reis is af, met titel en
     *  aankomst-hook. */
    static void zetNeer(ServerLevel sl, ServerPlayer p, Lijnen.Haven h, boolean compleet) {
        Vec3 v = WereldReizen.veiligeLanding(sl, h.plek());
        // Faces the player opposite to the harbour's direction.
        float yaw = h.richting() + 180f;
        p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, yaw, 0, TeleportTransition.DO_NOTHING));
        // Fall distance and motion are cleared after the teleport, so the drop does no fall
        // damage.
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        // Clearing the tag stops opInloggen from landing the player a second time.
        p.getPersistentData().remove(TAG_NAAR);
        // When compleet is false the player is only put down, with no title and no AANKOMST hook.
        if (compleet) {
            RijkScenes.titel(p, Component.translatable(h.naam()),
                    Component.translatable("vadsrijk.luchtschip.aangekomen"), 70, 0x9AD5FF);
            AANKOMST.accept(p, h);
        }
    }

    /** Eerste aankomst in zone 2 start de quest daar; in zone 3 wordt de aankomst
     *  onthouden. */
    static void eersteAankomst(ServerPlayer p, Lijnen.Haven h) {
        if (h.zone().equals("z2")) {
            Quest q = Quests.van("z2_hq01_splinterpieken");
            // The quest is taken only if it exists and Questlog reports it as available.
            if (q != null && Questlog.beschikbaar(p, q)) Questlog.neemAan(p, q);
        } else if (h.zone().equals("z3") && Spelers.data(p).gezien.add("vr_z3_aankomst")) {
            Spelers.opgeslagen(p);
        }
    }

    /** Een speler stapt zelf uit: aan de pier terug op de pier, onderweg naar de
     *  bestemming of met langzaam vallen los. */
    static void uitgestapt(LuchtschipEntity e, Entity q) {
        // Skips non-players, dismounts caused by land/ruimOp/logout (the uitstappen flag) and
        // client-side levels.
        if (!(q instanceof ServerPlayer p) || e.uitstappen || !(e.level() instanceof ServerLevel sl)) return;
        Lijnen.Lijn l = e.lijn();
        Dienstregeling.Stand s = e.stand();
        if (l == null || s == null || !p.isAlive() || p.isRemoved()) {
            // For a dead or removed player the pending destination is dropped. With only a missing
            // line or stand, the tag is kept.
            if (p.isRemoved() || !p.isAlive()) p.getPersistentData().remove(TAG_NAAR);
            return;
        }
        if (!s.fase().vliegt()) {
            // Aan de pier: een tik later terug op de vertrekhaven, als hij nog dichtbij is.
            Later.na(1, () -> {
                if (!p.isRemoved() && p.level() == sl && p.distanceToSqr(e) < 64)
                    zetNeer(sl, p, s.van(l), false);
            });
            return;
        }
        Lijnen.Haven naar = s.naar(l);
        // Onderweg: dicht bij het schip gaat de reis door naar de bestemming,
        // anders valt de speler langzaam naar beneden.
        Later.na(1, () -> {
            if (p.isRemoved() || p.level() != sl) return;
            // In flight, a player still within 10 blocks who is not in creative or spectator mode
            // completes the trip. Anyone else falls free.
            if (p.position().distanceToSqr(e.position()) < 10 * 10
                    && !p.getAbilities().instabuild && !p.isSpectator()) {
                zetNeer(sl, p, naar, true);
            } else {
                p.getPersistentData().remove(TAG_NAAR);
                // Slow falling lasts 400 ticks (20 s), without particles or icon. Players who are
                // already flying don't get it.
                if (!p.getAbilities().flying)
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false));
            }
        });
    }

    // -------- klikken op bord en pier --------

    /** Klik op een vertrekbord: meldt of de lijn open is en wanneer hij vertrekt. */
    static void bordKlik(ServerPlayer p, String havenId) {
        Lijnen.Haven h = Lijnen.haven(havenId);
        Lijnen.Lijn l = h == null ? null : Lijnen.lijnVan(h);
        if (l == null || !(p.level() instanceof ServerLevel sl)) return;
        // Gate direction follows the clicked harbour: harbour a means the outbound trip.
        String dicht = Poorten.dicht(p, l, h == l.a());
        if (dicht != null) {
            Poorten.meld(p, l, dicht);
            return;
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.mag",
                l.letter(), Component.translatable(l.ander(h).naam()),
                klok(Dienstregeling.totVertrek(l, (long) Tijd.nu(sl, l))))
                .withStyle(ChatFormatting.GREEN));
    }

    /** Rechtsklik op een blok: eerst de loopplank, anders bij een pier melden als de
     *  lijn dicht is. */
    static void pierKlik(PlayerInteractEvent.RightClickBlock event) {
        // The gangplank gets the click first. If it handles it the event is cancelled and nothing
        // else runs.
        if (event.getEntity() instanceof ServerPlayer q && event.getHand() == InteractionHand.MAIN_HAND
                && Loopplank.klik(q, event.getPos())) { event.setCanceled(true); return; }
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getHand() != InteractionHand.MAIN_HAND
                || p.isPassenger()
                || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return;
        var k = event.getPos();
        for (Lijnen.Haven h : Lijnen.havens()) {
            var b = h.plek();
            int dx = k.getX() - b.getX(), dz = k.getZ() - b.getZ();
            // A pier counts within 4 blocks vertically and 7 horizontally (49 = 7²). The first
            // match ends the search, and a message appears only when the line is closed. The event
            // itself is not cancelled.
            if (Math.abs(k.getY() - b.getY()) > 4 || dx * dx + dz * dz > 49) continue;
            Lijnen.Lijn l = Lijnen.lijnVan(h);
            String dicht = l == null ? null : Poorten.dicht(p, l, h == l.a());
            if (dicht != null) Poorten.meld(p, l, dicht);
            return;
        }
    }

    /**
     * Hitting any ship part or the ship itself never damages it. It acts as a boarding attempt
     * unless the player already rides that ship. Hitting a board acts as a click on it.
     */
    static void opAanval(net.neoforged.neoforge.event.entity.player.AttackEntityEvent event) {
        Entity doel = event.getTarget();
        LuchtschipEntity schip = doel instanceof SchipDeel d
                ? d.getParent()
                : doel instanceof LuchtschipEntity e ? e : null;
        if (schip != null) {
            event.setCanceled(true);

            if (event.getEntity() instanceof ServerPlayer p && p.getVehicle() != schip) {
                instappen(p, schip);
            }
        } else if (doel instanceof VertrekbordEntity bord) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer p && bord.haven != null)
                bordKlik(p, bord.haven);
        }
    }

    /**
     * Only cancels a dismount when a living player sneaks off a flying ship outside the flagged
     * eject paths. Creative and spectator players may step off, and uitgestapt then handles them.
     */
    static void opMount(EntityMountEvent event) {
        if (!event.isDismounting() || event.getLevel().isClientSide()) return;
        if (!(event.getEntityBeingMounted() instanceof LuchtschipEntity e)
                || e.uitstappen || e.isRemoved() || !e.vliegt()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p)
                || !p.isAlive() || p.isRemoved() || !p.isShiftKeyDown()
                || p.getAbilities().instabuild || p.isSpectator()) return;
        event.setCanceled(true);
        p.sendOverlayMessage(Component.translatable("vadsrijk.luchtschip.blijf")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Passengers take no damage, except from damage types tagged as bypassing invulnerability.
     */
    static void opSchade(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && p.getVehicle() instanceof LuchtschipEntity
                && !event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    /**
     * A dead player's destination is dropped, so logging in later doesn't land them.
     */
    static void opDood(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            p.getPersistentData().remove(TAG_NAAR);
        }
    }

    // -------- spelerslevenscyclus --------

    /** Vergeet de spelerstoestand van loopplank, dek en poorten. */
    static void vergeet(ServerPlayer p) {
        Loopplank.vergeet(p);
        LuchtschipDek.vergeet(p);
        Poorten.vergeet(p);
    }

    static void opUitloggen(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only players riding a ship are handled; the rest are left alone.
        if (!(p.getVehicle() instanceof LuchtschipEntity e)) return;
        if (!(p.level() instanceof ServerLevel sl)) return;
        Lijnen.Lijn l = e.lijn();
        Dienstregeling.Stand s = e.stand();
        // Flagged so uitgestapt does not also schedule a landing for this dismount.
        e.uitstappen = true;
        try {
            p.stopRiding();
        } finally {
            e.uitstappen = false;
        }
        if (l != null && s != null) {
            // In flight the player is placed at the destination and gets the AANKOMST hook but no
            // title. While docked they go back to the departure harbour.
            Lijnen.Haven h = s.fase().vliegt() ? s.naar(l) : s.van(l);
            Vec3 v = WereldReizen.veiligeLanding(sl, h.plek());
            p.snapTo(v.x, v.y, v.z, h.richting() + 180f, 0);
            if (s.fase().vliegt()) AANKOMST.accept(p, h);
        }
        // Always cleared here, so opInloggen only acts when the tag was not cleared at logout.
        p.getPersistentData().remove(TAG_NAAR);
    }

    static void opInloggen(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // An absent key reads as empty, which means no pending trip.
        String naar = p.getPersistentData().getStringOr(TAG_NAAR, "");
        if (naar.isEmpty()) return;
        // Removed before any checks, so there is at most one landing attempt per login.
        p.getPersistentData().remove(TAG_NAAR);
        Lijnen.Haven h = Lijnen.haven(naar);
        if (h == null || !(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl) || p.isPassenger()) return;
        // The landing runs 5 ticks after login and only if the player is still in the same level.
        // It gives the full arrival plus a "landed after all" message.
        Later.na(5, () -> {
            if (!p.isRemoved() && p.level() == sl) {
                zetNeer(sl, p, h, true);
                p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.alsnog_geland",
                        Component.translatable(h.naam())).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        });
    }

    // -------- luxe ritten --------

    /** Factoren waarmee de basisprijs van een luxe rit wordt vermenigvuldigd. */
    public static final List<ToDoubleFunction<ServerPlayer>> PRIJS_FACTOR =
            new CopyOnWriteArrayList<>();

    /**
     * Multiplies all factors, starts at 400, rounds and clamps at 0. For example, factors 0.75 and
     * 1.1 give 400 × 0.825 = 330. With no factors the price is 400.
     */
    public static long luxePrijs(ServerPlayer p) {
        double f = 1;
        for (var x : PRIJS_FACTOR) f *= x.applyAsDouble(p);
        return Math.max(0, Math.round(400.0 * f));
    }

    /** De eerste luxe rit naar een bestemming is gratis, daarna kost hij munten.
     *  Testritten en creative-spelers betalen niet. */
    public static boolean luxe(ServerPlayer p, String naar, boolean test) {
        // Test rides and creative players ride free without touching the flag.
        if (test || p.getAbilities().instabuild) return true;
        String vlag = "vr_ls_luxe_" + naar;
        // The first ride per destination is free, recorded through a gezien flag. It returns false
        // only when the coins can't be taken.
        if (Spelers.data(p).gezien.add(vlag)) {
            Spelers.opgeslagen(p);
            p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.luxe.gratis")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        long prijs = luxePrijs(p);
        if (!Spelers.neemMunten(p, prijs)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.luxe.te_duur", prijs)
                    .withStyle(ChatFormatting.GOLD));
            return false;
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.luchtschip.luxe.betaald", prijs)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // -------- status --------

    /** Eén regel per lijn: pad, reis, en elk schip waar het is. */
    static List<MutableComponent> status(ServerLevel sl) {
        List<MutableComponent> r = new ArrayList<>();
        for (Lijnen.Lijn l : Lijnen.ALLE) {
            // The same time value is used for the line summary and both ships, so the line stays
            // consistent.
            double t = Tijd.nu(sl, l);
            StringBuilder b = new StringBuilder();
            // Path length from pad(l, true) is rounded to whole blocks. Each ship shows its
            // scheduled phase and block position, with "(er)" when the entity is loaded.
            b.append(l.letter()).append(" ").append(l.id()).append(": ")
                    .append(Math.round(Dienstregeling.pad(l, true).lengte())).append(" bl, ")
                    .append(klok(Dienstregeling.duur(l))).append(" vlucht, vertrek over ")
                    .append(klok(Dienstregeling.totVertrek(l, (long) t)));
            for (int k = 0; k < 2; k++) {
                Dienstregeling.Stand s = Dienstregeling.stand(l, k, t);
                b.append(" | schip ").append(k).append(" ").append(s.fase())
                        .append(" @").append(net.minecraft.core.BlockPos.containing(s.pos()).toShortString())
                        .append(schip(sl, l.id() + ":" + k) != null ? " (er)" : "");
            }
            r.add(Component.literal(b.toString()));
        }
        return r;
    }
}
