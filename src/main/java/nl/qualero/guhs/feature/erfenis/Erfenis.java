/*
 * Runs the server side of per-player plots in a separate dimension: it moves players in and out,
 * catches up timed building work, writes changes into the world, handles action packets from the
 * client and blocks damage, griefing and block edits inside that dimension. Client actions reach
 * actie, which handles opening, travel and return itself and sends everything else through acties.
 * Those other actions run between two bijwerken calls, so timers are current before and after the
 * change. tick runs once per second: it updates bases with due work, syncs the players standing on
 * them and rescues anyone who has fallen. State shared across calls lives in ErfenisData and in
 * the static maps openStraks and LOOP_OPHALEN. When nobody is watching a plot, world stamping is
 * deferred through the moetStempelen flag.
 */
package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.erfenis.kaart.Bestellingen;
import nl.qualero.guhs.feature.erfenis.kaart.KaartData;
import nl.qualero.guhs.feature.erfenis.kaart.KaartNieuws;
import nl.qualero.guhs.feature.erfenis.koppeling.Dorpsbeloningen;
import nl.qualero.guhs.feature.erfenis.koppeling.LeverkistPlafond;
import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;
import nl.qualero.guhs.feature.erfenis.sherlock.Sherlock;
import nl.qualero.guhs.feature.erfenis.sherlock.Vergrootglas;
import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;

/**
 * Erfenis: per speler een eigen plot in de erfenis-dimensie, met een
 * dorpje dat in echte tijd groeit.
 */
public final class Erfenis {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Erfenis() {
    }

    // == plot, stempel en welkom ===============================================

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        // Null when the plot dimension is not loaded; every caller here returns early on null.
        return server.getLevel(Plot.DIM);
    }

    public static boolean in(@Nullable Entity e) {
        // Null-safe: a null entity is simply not inside. The dimension key is compared by identity
        // with Plot.DIM.
        return e != null && e.level().dimension() == Plot.DIM;
    }

    @Nullable
    public static Base onder(ServerPlayer p) {
        // Outside the plot dimension there is never a base underfoot, even if the X/Z cell would
        // match one.
        if (!in(p)) {
            return null;
        }
        // Looks the base up by the Plot.cel values of the player's block X and Z; a null from
        // opCel (no base in that cell) is passed through.
        return ErfenisData.get(p.level().getServer())
                .opCel(Plot.cel(p.getBlockX()), Plot.cel(p.getBlockZ()));
    }

    public static boolean bezocht(MinecraftServer server, Base b) {
        // True as soon as one online player inside the dimension stands in the cell pair (b.cx,
        // b.cz); kijkers uses the same test to collect all such players.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (in(p) && Plot.cel(p.getBlockX()) == b.cx && Plot.cel(p.getBlockZ()) == b.cz) {
                return true;
            }
        }
        return false;
    }

    public static void stempel(MinecraftServer server, Base b) {
        ServerLevel level = level(server);
        if (level == null) {
            return;
        }
        // Writes the whole plot at its origin and then marks the save data dirty, so the result is
        // persisted with the world.
        Stempel.stempel(level, Plot.oorsprong(b.cx, b.cz), b);
        ErfenisData.get(server).setDirty();
    }

    /** Werk één gebouw in de wereld bij, of stempel de hele plot als die nog gestempeld moet worden. */
    static void stempelGebouw(MinecraftServer server, Base b, Gebouw g) {
        ServerLevel level = level(server);
        if (level == null) {
            return;
        }
        // A pending full stamp also covers g, so it replaces the single-building update rather
        // than running alongside it.
        if (b.moetStempelen) {
            stempel(server, b);
        } else {
            Stempel.gebouw(level, Plot.oorsprong(b.cx, b.cz), b, g);
        }
    }

    /** Teleporteer de speler naar de plot en meld de eerste aankomst. */
    public static boolean gaNaar(ServerPlayer p, Base b) {
        MinecraftServer server = p.level().getServer();
        ServerLevel level = level(server);
        if (level == null) {
            return false;
        }
        ErfenisData data = ErfenisData.get(server);
        // The return point is only stored when entering from outside. Jumping from one plot to
        // another keeps the first recorded spot, so terug() still leaves the dimension.
        if (!in(p)) {
            // bewaar waar de speler vandaan kwam, zodat terug() daar uitkomt
            data.zetTerug(p.getUUID(), new ErfenisData.Terug(
                    p.level().dimension().identifier().toString(),
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        }
        // Timers are caught up before arrival, with meld false so no queued error messages are
        // sent here. A pending full stamp is then done before the arrival spot is chosen, because
        // the fallback in veiligeAankomst reads the world heightmap.
        bijwerken(server, b, false);
        if (b.moetStempelen) {
            stempel(server, b);
        }
        BlockPos a = veiligeAankomst(level, b);
        // The player always arrives facing yaw 180 and pitch 20, whatever direction they had
        // before.
        p.teleport(new TeleportTransition(level, Vec3.atBottomCenterOf(a),
                Vec3.ZERO, 180f, 20f, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
        level.playSound(null, a, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        p.sendSystemMessage(Component.translatable(
                eigen(p, b) ? "erfenis.welkom.eigen" : "erfenis.welkom.ander", b.naam));
        // The aangekomen flag makes the arrival moment fire once per base, and only for its owner,
        // not for visitors.
        if (eigen(p, b) && !b.aangekomen) {
            b.aangekomen = true;
            data.setDirty();
            ErfenisMomenten.melding(server, p.getUUID(), "aangekomen");
        }
        return true;
    }

    /**
     * Spring terug naar waar de speler vóór de plot vandaan kwam; zonder
     * bewaarde plek valt het terug op het respawnpunt.
     */
    public static void terug(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ErfenisData data = ErfenisData.get(server);
        ErfenisData.Terug t = data.terug(p.getUUID());
        TeleportTransition tr = null;
        // The stored dimension is kept as text. An unparseable id, an unloaded level, or a stored
        // spot that lies in the plot dimension itself leaves tr null, which falls back to the
        // respawn position.
        if (t != null) {
            Identifier id = Identifier.tryParse(t.dim());
            ServerLevel level = id == null ? null : server.getLevel(
                    ResourceKey.create(Registries.DIMENSION, id));
            if (level != null && level.dimension() != Plot.DIM) {
                tr = new TeleportTransition(level, new Vec3(t.x(), t.y(), t.z()),
                        Vec3.ZERO, t.yaw(), t.pitch(), TeleportTransition.DO_NOTHING);
            }
        }
        if (tr == null) {
            tr = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        }
        // Clearing the spot means the next entry from outside records a fresh one instead of
        // reusing this one.
        data.zetTerug(p.getUUID(), null); // gebruikt: de volgende keer opnieuw vastleggen
        p.teleport(tr);
        p.resetFallDistance();
    }

    /** Creatief, al in de erfenis, of met een gekochte makelaarsbrief. */
    public static boolean magErfenis(ServerPlayer p) {
        // Any one of the three is enough; the purchase lookup is only reached when the cheaper
        // checks fail.
        return p.isCreative() || in(p)
                || Makelaarsbrief.gekocht(p.level().getServer(), p.getUUID());
    }

    /**
     * De eigen erfenis van deze speler, aangemaakt als hij nog niet bestond;
     * een nieuwe erfenis komt in het kaartnieuws.
     */
    public static Base eigenBase(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ErfenisData data = ErfenisData.get(server);
        // Checked before vanSpeler, because after that call a base for this player exists, so
        // "new" could no longer be detected.
        boolean nieuw = data.van(p.getUUID()) == null;
        long nu = System.currentTimeMillis();
        Base b = data.vanSpeler(p.getUUID(), p.getGameProfile().name(), nu);
        if (nieuw) {
            // Only a newly created base is announced on the map news, with its name as the single
            // argument.
            KaartData.get(server).meld(new KaartNieuws(
                    "erfenis.kaart.nieuws.speler_erfenis", List.of(b.naam), nu));
        }
        return b;
    }

    static boolean eigen(ServerPlayer p, Base b) {
        // NPC bases never count as owned, even when eigenaar matches the player's UUID.
        return !b.npc && p.getUUID().equals(b.eigenaar);
    }

    // == bijwerken en spiegelen ================================================

    /**
     * Werk alle bouwwerk bij tot nu. Levert true als er iets veranderde
     * dat naar de kijkers moet.
     */
    public static boolean bijwerken(MinecraftServer server, Base b, boolean meld) {
        // NPC bases never progress, so this always reports no change for them.
        if (b.npc) {
            return false;
        }
        ErfenisData data = ErfenisData.get(server);
        long nu = System.currentTimeMillis();
        // In fast mode every timer whose end lies in the future is rewritten to end now, and the
        // rest are left as is. b.bijwerken then completes all of them in this same call; for
        // example, a timer ending an hour from now gets eind = nu.
        if (data.snel) {
            // snelle modus: alle lopende timers eindigen nu
            b.bouwen.replaceAll(x -> x.eind() > nu
                    ? new Base.Bouw(x.soort(), x.ref(), x.naar(), x.start(), nu) : x);
        }
        // dev-vadskracht telt bij de echte voorraad op
        if (b.eigenaar != null) {
            // Negative availability is clamped before the dev bonus is added: with available -5
            // and devVk 100, vk becomes 100. Bases without an owner keep their current vk.
            b.vk = Math.max(0, ErfenisVadskracht.huidig().beschikbaar(server, b.eigenaar)) + data.devVk;
        }
        // The resident count is captured before b.bijwerken so that a change in residents alone
        // still counts as a change.
        int oudeBewoners = b.bewoners;
        b.bijwerken(nu);
        // Computed before klaar and momenten are cleared below; otherwise every call would report
        // no change.
        boolean veranderd = !b.klaar.isEmpty() || !b.momenten.isEmpty() || b.bewoners != oudeBewoners;
        boolean bezocht = bezocht(server, b);
        ServerLevel level = level(server);
        // Completed entries of soort 0 point to a building; entries of soort 1 are handed to
        // Stempel.plukje. When nobody is on the plot, only moetStempelen is set, and the next
        // visit (gaNaar or tick) stamps the whole plot at once. If the level is missing, the loop
        // stops and klaar is still cleared below.
        for (Base.Bouw k : b.klaar) {
            if (level == null) {
                break;
            }
            Gebouw g = k.soort() == 0 ? b.gebouw(k.ref()) : null;
            if (!bezocht) {
                // niemand kijkt: stempel de plot bij het volgende bezoek in één keer
                b.moetStempelen = true;
            } else if (k.soort() == 1) {
                // While a full stamp is pending, plukje is skipped because the full stamp covers
                // it.
                if (!b.moetStempelen) {
                    Stempel.plukje(level, Plot.oorsprong(b.cx, b.cz), b, k.ref());
                }
            } else if (g != null) {
                stempelGebouw(server, b, g);
            }
            // A completed HOEVE always produces a map news entry with name and level, whether or
            // not anyone is watching.
            if (g != null && g.type == GebouwType.HOEVE) {
                KaartData.get(server).meld(new KaartNieuws(
                        "erfenis.kaart.nieuws.speler_stadhuis", List.of(b.naam, Integer.toString(g.level)), nu));
            }
        }
        // Clearing the lists ensures that the next call only reports what finishes after this one.
        b.klaar.clear();
        meldKnus(b);
        if (b.eigenaar != null) {
            // Moments go to the owner's UUID even when the owner is offline. Error messages, by
            // contrast, need meld true and an online owner.
            for (String m : List.copyOf(b.momenten)) {
                ErfenisMomenten.melding(server, b.eigenaar, m);
            }
            ServerPlayer eigenaar = server.getPlayerList().getPlayer(b.eigenaar);
            if (meld && eigenaar != null) {
                for (Base.Fout f : b.meldingen) {
                    melding(eigenaar, f.key(), true, f.args());
                }
            }
        }
        // Both lists are cleared in every case, so messages from a silent update (meld false) are
        // dropped rather than kept for later.
        b.momenten.clear();
        b.meldingen.clear();
        // Only a reported change marks the data dirty; the vk refresh above on its own does not.
        if (veranderd) {
            data.setDirty();
        }
        return veranderd;
    }

    /** Meld een veranderde knusheid en elke nieuw bereikte mijlpaal. */
    static void meldKnus(Base b) {
        // A moment is added on every change of comfort, up or down. Milestones are only checked
        // when the previous record is beaten, and each milestone m with record < m <= k is
        // reported once. For example, with record 12, k 27 and milestones 15 and 25, both are
        // reported; dropping to 20 and climbing back to 27 reports neither again.
        int k = b.knusheid();
        if (k != b.knusGemeld) {
            b.knusGemeld = k;
            b.momenten.add("knusheid:" + k);
        }
        if (k > b.knusRecord) {
            for (int m : Knusheid.MIJLPALEN) {
                if (b.knusRecord < m && k >= m) {
                    b.meldingen.add(new Base.Fout("erfenis.knus.mijlpaal." + m, Integer.toString(m)));
                }
            }
            b.knusRecord = k;
        }
    }

    private static boolean teDoen(Base b, long nu) {
        // A base has due work if any timer has ended by now, or if a move-in time is set (greater
        // than 0) and has passed.
        for (Base.Bouw x : b.bouwen) {
            if (x.eind() <= nu) {
                return true;
            }
        }
        return b.volgendeIntrek > 0 && b.volgendeIntrek <= nu;
    }

    // == tick en sync ==========================================================

    private static final Random RNG = new Random();

    /** Per speler: tot wanneer het ophalen door over een gebouw te lopen wacht. */
    private static final Map<UUID, Long> LOOP_OPHALEN = new HashMap<>();

    static void tick(ServerTickEvent.Post event) {
        // The deferred overview openings are checked on every tick. Everything below runs once per
        // second.
        MinecraftServer server = event.getServer();
        // uitgestelde overzichts-openingen
        if (!openStraks.isEmpty()) {
            // Due entries are removed through the iterator while the map is being walked. The
            // overview only opens if the player is still online and still in the dimension;
            // otherwise the entry is just dropped.
            Iterator<Map.Entry<UUID, Integer>> it = openStraks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                if (server.getTickCount() >= e.getValue()) {
                    it.remove();
                    ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                    if (p != null && in(p)) openOverzicht(p);
                }
            }
        }
        // The offset 7 picks one tick out of every 20.
        if (server.getTickCount() % 20 != 7) { // één keer per seconde
            return;
        }
        if (level(server) == null) {
            return;
        }
        ErfenisData data = ErfenisData.get(server);
        long nu = System.currentTimeMillis();
        // Because 600 is a multiple of 20, every tick with tickCount % 600 == 7 also passes the
        // once-per-second check above, so the refresh always falls on a working tick.
        boolean opfrissen = server.getTickCount() % 600 == 7; // elke 30 seconden
        // Iterates a copy of the base collection rather than the live one.
        for (Base b : new ArrayList<>(data.alleBases())) {
            if (b.npc) {
                continue;
            }
            boolean bezocht = bezocht(server, b);
            // bijwerken only runs for bases with due work, in fast mode, or while someone is on
            // the plot; other bases are left untouched until work falls due.
            boolean veranderd = teDoen(b, nu) || data.snel || bezocht;
            // This reads as (veranderd && bijwerken(...)) || (bezocht && opfrissen).
            // Short-circuiting skips bijwerken when nothing is due, and visited plots are
            // re-synced every 30 seconds even without changes.
            if (veranderd && bijwerken(server, b, true) || bezocht && opfrissen) {
                syncKijkers(server, b);
            }
        }
        Guhpension.tick(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!in(p)) {
                continue;
            }
            Base b = onder(p);
            // Catches up a deferred full stamp as soon as any player, owner or not, stands on the
            // plot.
            if (b != null && b.moetStempelen) {
                stempel(server, b);
            }
            // Walk-over collecting only happens on the player's own plot.
            if (b != null && eigen(p, b)) {
                loopOphalen(server, p, b);
            }
            // Dropping below y 40 counts as a fall. The player goes back to the arrival spot of
            // the plot underfoot, or else of their own plot; with neither, they leave the
            // dimension through terug.
            if (p.getY() < 40) {
                // gevallen: terug naar een veilige plek op de plot
                Base thuis = b != null ? b : data.van(p.getUUID());
                if (thuis != null) {
                    p.teleport(new TeleportTransition(p.level(),
                            Vec3.atBottomCenterOf(veiligeAankomst(p.level(), thuis)), Vec3.ZERO,
                            180f, 20f, TeleportTransition.DO_NOTHING));
                    p.resetFallDistance();
                } else {
                    terug(p);
                }
            }
        }
    }

    /** Haal de opbrengst op van het eigen gebouw waar de speler over of naast loopt. */
    private static void loopOphalen(MinecraftServer server, ServerPlayer p, Base b) {
        long nu = System.currentTimeMillis();
        // LOOP_OPHALEN holds a per-player time before which walking does not collect. It is set to
        // 4 seconds after each collection attempt.
        if (LOOP_OPHALEN.getOrDefault(p.getUUID(), 0L) > nu) {
            return;
        }
        BlockPos o = Plot.oorsprong(b.cx, b.cz);
        // Player position is made relative to the plot origin. A building's footprint is widened
        // by one tile on every side: with g.x 10 and width 3 it covers 10..12, and the player is
        // accepted on tx 9..13.
        int tx = p.getBlockX() - o.getX();
        int tz = p.getBlockZ() - o.getZ();
        for (Gebouw g : b.gebouwen) {
            // Only producing buildings that have been built (level above 0) are considered.
            if (!g.type.maakt() || g.level <= 0
                    || tx < g.x - 1 || tx > g.x + g.b()
                    || tz < g.z - 1 || tz > g.z + g.d()) {
                continue;
            }
            // The first building the player is on or beside ends the search, even when it has
            // nothing ready. The cooldown starts only when at least one unit was ready.
            if (g.klaar() >= 1) {
                Object r = haalOp(server, b, g.id, nu);
                // An Object[] result means something was collected or sent home. A "full" error is
                // shown on the overlay; other errors are silently ignored.
                if (r instanceof Object[] uit) {
                    p.sendOverlayMessage(Component.translatable("erfenis.ok.opgehaald_lopen",
                            ophaalRegel(castGoed((Map<?, ?>) uit[0]), castGoed((Map<?, ?>) uit[1])),
                            Component.translatable(g.type.naamKey())));
                    geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP);
                    ErfenisData.get(server).setDirty();
                    syncKijkers(server, b);
                } else if (r instanceof Base.Fout f && "erfenis.fout.vol".equals(f.key())) {
                    p.sendOverlayMessage(Component.translatable(f.key()));
                }
                LOOP_OPHALEN.put(p.getUUID(), nu + 4000);
            }
            return;
        }
    }

    /** Goederen als tekst: "5 x, 3 y". */
    static Component ophaalTekst(Map<?, ?> m) {
        // Each entry becomes "count translated-name", joined by ", ". An empty map yields an empty
        // component, and keys must be Goed or the cast fails.
        MutableComponent t = Component.empty();
        boolean eerste = true;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (!eerste) {
                t.append(", ");
            }
            eerste = false;
            t.append(e.getValue() + " ").append(Component.translatable(((Goed) e.getKey()).naamKey()));
        }
        return t;
    }

    /**
     * Zoekt in steeds grotere ringen rond het aankomstpunt de dichtstbijzijnde
     * vrije plek, eerst met ruimte eromheen, daarna zonder.
     */
    static BlockPos veiligeAankomst(ServerLevel level, Base b) {
        // Searches rings of growing Chebyshev radius from 0 to 40 around the arrival tile, first
        // asking for a free 3x3 area (ruim 1) and then for a single free tile (ruim 0). Within a
        // ring, cells are visited with dx and then dz ascending. The first free tile without
        // decoration wins, returned one block above the origin height.
        BlockPos a = Plot.aankomst(b.cx, b.cz);
        BlockPos o = Plot.oorsprong(b.cx, b.cz);
        int tx0 = a.getX() - o.getX();
        int tz0 = a.getZ() - o.getZ();
        for (int ruim = 1; ruim >= 0; ruim--) {
            for (int r = 0; r <= 40; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Skips cells inside the ring so that each radius only tests its outer
                        // border; radius 0 tests just the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                            continue;
                        }
                        int tx = tx0 + dx;
                        int tz = tz0 + dz;
                        if (b.vrij(tx - ruim, tz - ruim, 1 + 2 * ruim, 1 + 2 * ruim, -1)
                                && b.decoOp(tx, tz) == null) {
                            return o.offset(tx, 1, tz);
                        }
                    }
                }
            }
        }
        // geen vrije plek: bovenop het hoogste blok, of anders het aankomstpunt zelf
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, a);
        // The higher of the heightmap top and the arrival point is used, so the player never lands
        // below the arrival point.
        return top.getY() > a.getY() ? top : a;
    }

    /** Spelers die nu op deze plot staan. */
    static List<ServerPlayer> kijkers(MinecraftServer server, Base b) {
        // Uses the same cell test as bezocht, collecting every match instead of stopping at the
        // first.
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (in(p) && Plot.cel(p.getBlockX()) == b.cx && Plot.cel(p.getBlockZ()) == b.cz) {
                l.add(p);
            }
        }
        return l;
    }

    public static void syncKijkers(MinecraftServer server, Base b) {
        for (ServerPlayer p : kijkers(server, b)) {
            // open is false, so the screen updates for viewers who already have it open without
            // opening it for anyone.
            sync(p, b, false);
        }
    }

    public static void openOverzicht(ServerPlayer p) {
        // Goes through the same path as a client request with soort 0.
        actie(p, ErfenisPayloads.Actie.simpel(0));
    }

    /** Spelers met de tick waarop hun overzicht alsnog opengaat. */
    private static final Map<UUID, Integer> openStraks = new HashMap<>();

    /** Open het overzicht pas een paar ticks later, na de aankomst-teleport. */
    public static void openOverzichtStraks(ServerPlayer p) {
        // The entry is due 25 server ticks from now; tick() fires it on the first tick that
        // reaches or passes that count.
        openStraks.put(p.getUUID(), p.level().getServer().getTickCount() + 25);
    }

    public static void sync(ServerPlayer p, Base b, boolean open) {
        // The tag is built from b after Afwerking.spiegel has run. The two owner-based values are
        // added only for owned non-NPC bases.
        Afwerking.spiegel(p.level().getServer(), b);
        CompoundTag t = b.save(true);
        if (!b.npc && b.eigenaar != null) {
            t.putBoolean("ZaakKlaar", Sherlock.zaakKlaar(p.level().getServer(), b.eigenaar));
            t.putInt("Decobonnen", Dorpsbeloningen.decobonnen(p.level().getServer(), b.eigenaar));
        }
        // Along with the tag, the payload carries the current time in milliseconds, whether the
        // receiver owns the plot, the open flag and fast mode.
        PacketDistributor.sendToPlayer(p, new ErfenisPayloads.Sync(t, System.currentTimeMillis(),
                eigen(p, b), open, ErfenisData.get(p.level().getServer()).snel), new CustomPacketPayload[0]);
    }

    static void melding(ServerPlayer p, String key, boolean goed, String... args) {
        // List.of rejects null elements, so no entry in args may be null.
        PacketDistributor.sendToPlayer(p, new ErfenisPayloads.Melding(key, List.of(args), goed),
                new CustomPacketPayload[0]);
    }

    private static void fout(ServerPlayer p, Base.Fout f) {
        // Errors are sent as the same message payload, marked as not good.
        melding(p, f.key(), false, f.args());
    }

    // == acties ================================================================

    static void actie(ServerPlayer p, ErfenisPayloads.Actie a) {
        MinecraftServer server = p.level().getServer();
        // Every action is ignored while the plot dimension is not loaded.
        if (level(server) == null) {
            return;
        }
        ErfenisData data = ErfenisData.get(server);
        switch (a.soort()) {
            case 0 -> { // open
                // Open request. On a plot, the base is updated without messages and then synced
                // with open set. In the dimension but not on a plot, an error is sent. Outside
                // without permission, a message is sent. Otherwise a Vraag payload goes to the
                // client.
                Base b = onder(p);
                if (b != null) {
                    bijwerken(server, b, false);
                    sync(p, b, true);
                } else if (in(p)) {
                    melding(p, "erfenis.fout.geen_plot", false);
                } else if (!magErfenis(p)) {
                    melding(p, "erfenis.cmd.nog_geen_erfenis", false);
                } else {
                    PacketDistributor.sendToPlayer(p, new ErfenisPayloads.Vraag(),
                            new CustomPacketPayload[0]);
                }
            }
            case 7 -> { // naar de eigen erfenis
                // Travel requires permission. The player's own base is created on first use, and
                // id 1 also opens the overview once the teleport has settled.
                if (!magErfenis(p)) {
                    melding(p, "erfenis.cmd.nog_geen_erfenis", false);
                    return;
                }
                gaNaar(p, eigenBase(p));
                if (a.id() == 1) {
                    // ook het overzicht openen, maar pas na de aankomst
                    openOverzichtStraks(p);
                }
            }
            case 8 -> { // terug naar waar je vandaan kwam
                // Returning only does something while the player is in the dimension.
                if (in(p)) terug(p);
            }
            default -> {
                // Every other action needs the player's own plot. A non-owner gets an error plus a
                // fresh sync, so the client view returns to the real state.
                Base b = onder(p);
                if (b == null) {
                    return;
                }
                if (!eigen(p, b)) {
                    melding(p, "erfenis.fout.niet_eigen", false);
                    sync(p, b, false);
                    return;
                }
                // bijwerken runs before the action so timers are current, and again after it so
                // work the action finishes right away (duration 0 in fast mode) is completed,
                // stamped and reported in the same request.
                bijwerken(server, b, true);
                long nu = System.currentTimeMillis();
                // Fast mode passes a duration of 0 to Base; otherwise -1 is passed and the
                // duration is left to Base.
                long duur = data.snel ? 0L : -1L;
                Base.Fout f = acties(server, p, b, a, nu, duur);
                if (f != null) {
                    fout(p, f);
                }
                meldKnus(b);
                bijwerken(server, b, true);
                data.setDirty();
                syncKijkers(server, b);
            }
        }
    }

    @Nullable
    private static Base.Fout acties(MinecraftServer server, ServerPlayer p, Base b,
            ErfenisPayloads.Actie a, long nu, long duur) {
        // Returns the error to show, or null on success and for ignored requests such as unknown
        // types or ids.
        ServerLevel level = level(server);
        BlockPos o = Plot.oorsprong(b.cx, b.cz);
        switch (a.soort()) {
            case 1 -> {
                // An unknown building type name is ignored without an error.
                GebouwType t = GebouwType.van(a.tekst());
                if (t == null) {
                    return null;
                }
                Base.Fout f = b.plaats(t, a.x(), a.z(), a.rot(), nu, duur);
                if (f == null) {
                    // On success the code takes the last building in the list as the new one, so
                    // it relies on plaats appending it. The building is stamped, then decoration
                    // is handled around its footprint.
                    Gebouw nieuw = b.gebouwen.get(b.gebouwen.size() - 1);
                    stempelGebouw(server, b, nieuw);
                    DecoActies.rand(server, b, nieuw.x, nieuw.z,
                            nieuw.b(), nieuw.d());
                    geluid(p, SoundEvents.WOOD_PLACE);
                }
                return f;
            }
            case 3 -> {
                Gebouw g = b.gebouw(a.id());
                if (g == null) {
                    return null;
                }
                // The old position is saved first because verplaats updates g.x and g.z. The
                // pre-move hook and the clearing use the old spot, and stamping uses the new one.
                // Clearing is skipped while a full stamp is pending.
                int ox = g.x;
                int oz = g.z;
                Base.Fout f = b.verplaats(a.id(), a.x(), a.z());
                if (f == null) {
                    Afwerking.voorVerhuizing(level, b, g, o.offset(ox, 0, oz), g.b(), g.d());
                    if (!b.moetStempelen) {
                        Stempel.wis(level, o, b, ox, oz, g.b(), g.d());
                    }
                    stempelGebouw(server, b, g); // op de nieuwe plek zetten
                    DecoActies.rand(server, b, g.x, g.z, g.b(), g.d());
                    geluid(p, SoundEvents.WOOD_PLACE);
                }
                return f;
            }
            case 4 -> {
                Gebouw g = b.gebouw(a.id());
                if (g == null) {
                    return null;
                }
                // The old width and depth are saved before draai because g.b() and g.d() can
                // change with the rotation. Clearing uses the old footprint, and the border covers
                // the larger of the two in each direction.
                int ow = g.b();
                int oh = g.d();
                Base.Fout f = b.draai(a.id());
                if (f == null) {
                    Afwerking.voorVerhuizing(level, b, g, o.offset(g.x, 0, g.z), ow, oh);
                    if (!b.moetStempelen) {
                        Stempel.wis(level, o, b, g.x, g.z, ow, oh); // oude stand leeg, daarna de nieuwe stempelen
                    }
                    stempelGebouw(server, b, g);
                    DecoActies.rand(server, b, g.x, g.z,
                            Math.max(ow, g.b()), Math.max(oh, g.d())); // rand rond zowel de oude als de nieuwe stand
                }
                return f;
            }
            case 5 -> {
                Base.Fout f = b.verbeter(a.id(), nu, duur);
                if (f == null) {
                    // The upgrade succeeded, so the building looked up by id is stamped in its new
                    // state.
                    stempelGebouw(server, b, b.gebouw(a.id()));
                    geluid(p, SoundEvents.ANVIL_USE);
                }
                return f;
            }
            case 6 -> {
                Object r = haalOp(server, b, a.id(), nu);
                if (r instanceof Base.Fout f) {
                    return f;
                }
                // haalOp returns either a Fout or an Object[] {collected, sent home}, so once the
                // Fout case has returned, this cast holds.
                Object[] uit = (Object[]) r; // opgehaald + naar huis gestuurd
                melding(p, "erfenis.ok.opgehaald", true,
                        ErfenisPayloads.Melding.tekst(ophaalRegel(castGoed((Map<?, ?>) uit[0]),
                                castGoed((Map<?, ?>) uit[1])), p.registryAccess()));
                geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP);
                return null;
            }
            case 9 -> {
                Base.Fout f = b.opruimen(a.x(), nu, duur);
                if (f == null) {
                    geluid(p, SoundEvents.AZALEA_LEAVES_BREAK);
                }
                return f;
            }
            case 10 -> {
                Base.Fout f = b.kavelKopen(a.x());
                if (f == null) {
                    // A bought parcel is stamped right away only when someone is watching and no
                    // full stamp is pending.
                    if (!b.moetStempelen && bezocht(server, b)) {
                        Stempel.kavel(level, o, b, a.x());
                    }
                    melding(p, "erfenis.ok.kavel", true, Integer.toString(b.kavelsGekocht()));
                    geluid(p, SoundEvents.PLAYER_LEVELUP);
                }
                return f;
            }
            case 11 -> {
                Base.Fout f = b.verf(a.id(), a.x());
                if (f == null) {
                    // A negative id applies the paint to all buildings, and each is restamped;
                    // otherwise only the building with that id is.
                    for (Gebouw g : b.gebouwen) { // negatief id: alle gebouwen
                        if (a.id() >= 0 && g.id != a.id()) {
                            continue;
                        }
                        stempelGebouw(server, b, g);
                    }
                    geluid(p, SoundEvents.DYE_USE);
                }
                return f;
            }
            case 12 -> {
                // Choice and colour changes touch no world blocks here; the resync in actie
                // carries the result to viewers.
                return b.kies(a.id(), a.x());
            }
            case 13 -> {
                return b.kleur(a.id(), a.x());
            }
            case 14 -> {
                List<String> l = new ArrayList<>();
                // The text is a comma-separated list; blank parts are dropped and the rest
                // trimmed. For example "a, ,b" becomes [a, b].
                for (String s : a.tekst().split(",")) {
                    if (!s.isBlank()) {
                        l.add(s.trim());
                    }
                }
                return b.selectie(a.id(), l);
            }
            case 15 -> {
                // Goed.van may give null; stuurNaarHuis turns that into the "weg" error.
                return naarHuis(server, p, b, Goed.van(a.tekst()), a.x(), nu);
            }
            case 16 -> {
                return loket(p, b, a.tekst(), a.x());
            }
            case 17 -> { // detectivebureau openen
                Gebouw g = b.gebouw(a.id());
                if (g == null || g.type != GebouwType.DETECTIVEBUREAU || g.level <= 0) return new Base.Fout("erfenis.fout.weg");
                Sherlock.openBureau(p);
                return null;
            }
            case 18 -> { // marktplein: bestellingen openen
                Gebouw g = b.gebouw(a.id());
                if (g == null || g.type != GebouwType.MARKTPLEIN || g.level <= 0) return new Base.Fout("erfenis.fout.weg");
                Bestellingen.open(p);
                return null;
            }
            case 19 -> { // Guhpension: x = handeling, tekst = uuid, id = extra waarde
                Base.Fout f = null;
                UUID id = null;
                // Empty text means no UUID. A malformed UUID ends the action at once with no error
                // and without reopening the overview.
                try { id = a.tekst().isEmpty() ? null : UUID.fromString(a.tekst()); }
                catch (IllegalArgumentException e) { return null; }
                switch (a.x()) {
                    case 1 -> f = id == null ? null : Guhpension.stuur(p, b, id);
                    case 2 -> f = id == null ? null : Guhpension.haal(p, b, id);
                    case 3 -> f = id == null ? null : Guhpension.helpt(b, id, a.id());
                    default -> {}
                }
                if (f == null && a.x() == 1) melding(p, "erfenis.ok.loge", true);
                // On every other path the pension overview is sent again, including after an
                // error, so the client always sees the current state.
                Guhpension.open(p, b); // altijd het actuele overzicht terug, ook na een fout
                return f;
            }
            case 20 -> { // alles ophalen
                // Goes through every producing building with at least one unit ready, adding what
                // was collected and what was sent home into two totals. A "full" result is
                // remembered, and other errors are skipped.
                Map<Goed, Integer> som = new LinkedHashMap<>();
                Map<Goed, Integer> weg = new LinkedHashMap<>();
                boolean vol = false;
                for (Gebouw g : b.gebouwen) {
                    if (!g.type.maakt() || g.klaar() < 1) {
                        continue;
                    }
                    Object r = haalOp(server, b, g.id, nu);
                    if (r instanceof Object[] uit) {
                        castGoed((Map<?, ?>) uit[0]).forEach((k, v) -> som.merge(k, v, Integer::sum));
                        castGoed((Map<?, ?>) uit[1]).forEach((k, v) -> weg.merge(k, v, Integer::sum));
                    } else if (r instanceof Base.Fout f && "erfenis.fout.vol".equals(f.key())) {
                        vol = true;
                    }
                }
                // With nothing collected and nothing sent, the error is "full" if any building
                // reported it, else "nothing". After a partial success, the full error is still
                // returned after the success message.
                if (som.isEmpty() && weg.isEmpty()) {
                    return new Base.Fout(vol ? "erfenis.fout.vol" : "erfenis.fout.niks");
                }
                melding(p, "erfenis.ok.opgehaald", true,
                        ErfenisPayloads.Melding.tekst(ophaalRegel(som, weg), p.registryAccess()));
                geluid(p, SoundEvents.EXPERIENCE_ORB_PICKUP);
                return vol ? new Base.Fout("erfenis.fout.vol") : null;
            }
            case 21 -> {
                return DecoActies.doe(server, p, b, a);
            }
            case 22 -> { // goed weggeven
                // An unknown goods name is rejected before Base is asked to give anything away.
                Goed g = Goed.van(a.tekst());
                if (g == null) {
                    return new Base.Fout("erfenis.fout.weg");
                }
                Base.Fout f = b.weggeven(g, a.x());
                if (f == null) {
                    melding(p, "erfenis.ok.weggegeven", true, Integer.toString(a.x()), g.naamKey());
                    geluid(p, SoundEvents.BUNDLE_DROP_CONTENTS);
                }
                return f;
            }
            default -> {
                return null;
            }
        }
    }

    /** Stuur goederen naar huis op verzoek van de speler en meld het resultaat. */
    @Nullable
    private static Base.Fout naarHuis(MinecraftServer server, ServerPlayer p, Base b,
            @Nullable Goed g, int n, long nu) {
        // Past this check r is the Integer count sent. g is not null here, because stuurNaarHuis
        // returns a Fout for a null g.
        Object r = stuurNaarHuis(server, b, g, n, nu);
        if (r instanceof Base.Fout f) return f;
        melding(p, "erfenis.ok.naar_huis", true, Integer.toString((Integer) r), g.naamKey());
        geluid(p, SoundEvents.BUNDLE_INSERT);
        return null;
    }

    /**
     * Stuur {@code n} stuks van een goed via de leverkistpost naar huis, binnen
     * het leverkistplafond; wat niet mee mag gaat terug in de voorraad. Levert
     * het verstuurde aantal, of een {@link Base.Fout}.
     */
    private static Object stuurNaarHuis(MinecraftServer server, Base b, @Nullable Goed g, int n, long nu) {
        if (g == null) return new Base.Fout("erfenis.fout.weg");
        // Goods that go home need a resolvable item, except when thuisItem is "*" or the goods are
        // KAARS.
        if (g.naarHuis() && !"*".equals(g.thuisItem) && g != Goed.KAARS && Goed.item(g.thuisItem) == null)
            return new Base.Fout("erfenis.fout.item_ontbreekt", g.naamKey());
        // Per the note in haalOp, b.naarHuis takes the goods out of stock. On success its result
        // is a map from item id to count.
        Object r = b.naarHuis(g, n, nu);
        if (r instanceof Base.Fout f) return f;
        List<ItemStack> spul = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) r).entrySet()) {
            Item item = Goed.item((String) e.getKey());
            if (item == null) item = Items.BRICKS; // onbekend item: stenen in de plaats
            // Counts are split into stacks of at most the item's max stack size: 150 of a 64-stack
            // item becomes 64, 64 and 22.
            for (int over = (Integer) e.getValue(); over > 0;) {
                ItemStack st = new ItemStack(item);
                int neem = Math.min(over, st.getMaxStackSize());
                st.setCount(neem);
                spul.add(st);
                over -= neem;
            }
        }
        // The cap splits the stacks into those that may go (mee) and those that stay (blijft).
        // Items that stay go back into stock, and for goods with an hourly cap their count is also
        // added to leverTegoed.
        LeverkistPlafond.Beperkt mag = LeverkistPlafond.beperk(server, b.eigenaar, spul, nu);
        int terug = 0;
        for (ItemStack st : mag.blijft()) terug += st.getCount();
        if (terug > 0) {
            b.verander(g, terug);
            if (g.capPerUur > 0) b.leverTegoed.merge(g, (double) terug, Double::sum);
        }
        // The amount sent is the requested n minus what stayed. If nothing was accepted, the error
        // reports 0 and the larger of the goods' hourly cap and the per-hour cap for the first
        // stack's kind.
        int opgenomen = n - terug;
        if (opgenomen <= 0) {
            int sc = LeverkistPlafond.PER_UUR.getOrDefault(LeverkistPlafond.soort(spul.get(0)), 0);
            return new Base.Fout("erfenis.fout.leverkist_cap", "0", Integer.toString(Math.max(g.capPerUur, sc)));
        }
        // Only the accepted stacks are posted; the rest already went back into stock above.
        LeverkistPost.verstuur(server, b.eigenaar, mag.mee());
        return opgenomen;
    }

    /**
     * Haal de opbrengst van een gebouw op. Goederen waar in de voorraad geen
     * ruimte meer voor is, gaan zo veel mogelijk naar huis; de rest blijft in
     * de buffer van het gebouw. Levert {erin, weg} of een {@link Base.Fout}.
     */
    static Object haalOp(MinecraftServer server, Base b, int id, long nu) {
        // A map from b.ophalen becomes the collected goods. Any other result leaves that empty and
        // is kept as the possible error.
        Object r = b.ophalen(id, RNG);
        Map<Goed, Integer> erin = r instanceof Map<?, ?> m ? castGoed(m) : new LinkedHashMap<>();
        Map<Goed, Integer> weg = new LinkedHashMap<>();
        Gebouw g = b.gebouw(id);
        if (g != null && b.eigenaar != null) {
            // Walks a copy of the buffer keys because entries are rewritten in the loop. BOUWBLOK,
            // goods that never go home, and goods that still have room in stock are skipped.
            for (Goed goed : new ArrayList<>(g.buffer.keySet())) {
                if (goed == Goed.BOUWBLOK || !goed.naarHuis() || b.ruimte(goed) > 0) continue;
                // The 1e-9 lets a buffer of 2.9999999999 count as 3 whole units. The amount taken
                // is also capped by magNaarHuis.
                int neem = Math.min((int) Math.floor(g.inBuffer(goed) + 1e-9),
                        b.magNaarHuis(goed, nu));
                if (neem <= 0) continue;
                g.buffer.put(goed, g.inBuffer(goed) - neem);
                // The goods pass through stock so that stuurNaarHuis can take them out again. For
                // example: buffer 5, cap 3, 2 accepted by the post. Then 3 leave the buffer, 1
                // goes back, stock ends unchanged and the buffer holds 3.
                b.verander(goed, neem); // stuurNaarHuis haalt het weer uit de voorraad
                Object st = stuurNaarHuis(server, b, goed, neem, nu);
                int ging = st instanceof Integer i ? i : 0;
                int terug = neem - ging;
                if (terug > 0) {
                    b.verander(goed, -terug); // niet verstuurd: terug in de buffer
                    g.buffer.merge(goed, (double) terug, Double::sum);
                }
                if (ging > 0) weg.merge(goed, ging, Integer::sum);
            }
            // Drops entries that are now empty or hold only rounding remains.
            g.buffer.values().removeIf(v -> v < 1e-9);
        }
        if (erin.isEmpty() && weg.isEmpty()) {
            // When nothing was collected and nothing sent, the error from ophalen is returned, or
            // "full" if ophalen gave a map that was empty.
            return r instanceof Base.Fout f ? f : new Base.Fout("erfenis.fout.vol");
        }
        return new Object[]{erin, weg};
    }

    /** Ongecontroleerde kopie naar een map van goederen. */
    static Map<Goed, Integer> castGoed(Map<?, ?> m) {
        // The cast is unchecked; the copy keeps the source's iteration order. Wrong key types
        // would only fail later, when a key is used as Goed.
        return new LinkedHashMap<>((Map<Goed, Integer>) m);
    }

    /** De ophaalregel: opgehaalde goederen, gevolgd door wat naar huis ging. */
    static Component ophaalRegel(Map<Goed, Integer> erin, Map<Goed, Integer> weg) {
        // copy() gives a fresh mutable component, since the result is appended to. The "sent home"
        // part is wrapped in its own translation and separated by a space only when both parts are
        // present.
        MutableComponent c = erin.isEmpty() ? Component.empty() : ophaalTekst(erin).copy();
        if (!weg.isEmpty()) {
            if (!erin.isEmpty()) c.append(" ");
            c.append(Component.translatable("erfenis.ok.overloop", ophaalTekst(weg)));
        }
        return c;
    }

    // == het loket =============================================================

    /** Items die het loket aanneemt, afgeleid uit de Prijzen-tabel. */
    private static Set<String> loketItems;

    static Set<String> loketItems() {
        // Built on the first call and then kept: the union of main-world price items over every
        // building type and every level from 1 to its top level.
        if (loketItems == null) {
            Set<String> s = new LinkedHashSet<>();
            for (GebouwType t : GebouwType.values()) {
                for (int l = 1; l <= t.topLevel(); l++) {
                    s.addAll(Prijzen.gebouw(t, l).hoofdwereld().keySet());
                }
            }
            loketItems = s;
        }
        return loketItems;
    }

    /** Lever tot {@code n} stuks van een item uit de inventaris in bij het loket. */
    @Nullable
    private static Base.Fout loket(ServerPlayer p, Base b, String itemId, int n) {
        // Handing in needs a built LOKET. The item must resolve, appear in the price-derived item
        // set, and n must be positive.
        if (b.besteLevel(GebouwType.LOKET) <= 0) {
            return new Base.Fout("erfenis.fout.loket_nodig");
        }
        Item item = Goed.item(itemId);
        if (item == null || !loketItems().contains(itemId) || n <= 0) {
            return new Base.Fout("erfenis.fout.loket_niet");
        }
        int over = n;
        int gegeven = 0;
        Inventory inv = p.getInventory();
        // Inventory slots are taken in order until n items are removed. Fewer is accepted: asking
        // for 100 with stacks of 64 and 20 hands in 84, and only that amount is credited.
        for (int i = 0; i < inv.getContainerSize() && over > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(item)) {
                int neem = Math.min(over, st.getCount());
                st.shrink(neem);
                over -= neem;
                gegeven += neem;
            }
        }
        if (gegeven <= 0) {
            return new Base.Fout("erfenis.fout.loket_geen", item.getDescriptionId());
        }
        b.loket.merge(itemId, gegeven, Integer::sum);
        melding(p, "erfenis.ok.loket", true, Integer.toString(gegeven), item.getDescriptionId());
        geluid(p, SoundEvents.ITEM_PICKUP);
        return null;
    }

    private static void geluid(ServerPlayer p, SoundEvent s) {
        // Fixed volume 0.6 and pitch 1.1. The null player argument makes the sound play for
        // everyone nearby, the acting player included.
        p.level().playSound(null, p.blockPosition(), s, SoundSource.PLAYERS, 0.6f, 1.1f);
    }

    /** Overload voor een {@code Holder<SoundEvent>}. */
    private static void geluid(ServerPlayer p, Holder<SoundEvent> s) {
        // Unwraps the holder and plays its sound the same way.
        geluid(p, s.value());
    }

    // == bescherming van de erfenis-dimensie ===================================

    static void opBreken(BreakBlockEvent event) {
        // Cancels every block break in the plot dimension, whoever causes it.
        if (event.getLevel() instanceof Level l && l.dimension() == Plot.DIM) {
            event.setCanceled(true);
        }
    }

    static void opPlaatsen(BlockEvent.EntityPlaceEvent event) {
        // Only placements by players are cancelled; other entities are unaffected here.
        if (event.getEntity() instanceof Player && event.getLevel() instanceof Level l
                && l.dimension() == Plot.DIM) {
            event.setCanceled(true);
        }
    }

    static void opKlikBlok(PlayerInteractEvent.RightClickBlock event) {
        // Outside the dimension, right-clicks are left alone.
        if (!in(event.getEntity())) {
            return;
        }
        // Gates and hand-openable doors still open; only the held item's use is suppressed.
        if (magOpen(event.getLevel().getBlockState(event.getPos()))) {
            // het blok mag open, maar het item in de hand wordt niet gebruikt
            event.setUseItem(TriState.FALSE);
            return;
        }
        event.setCanceled(true);
        BlockState geklikt = event.getLevel().getBlockState(event.getPos());
        // The music box counts as handled, but only the main-hand event on the server is passed
        // on, so one click is not processed twice.
        if (geklikt.is(SlaapzorgFeature.MUZIEKDOOSJE.get())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer p
                    && event.getLevel() instanceof ServerLevel sl) {
                Base b = onder(p);
                ErfenisMuziek.klik(p, sl, event.getPos(), geklikt, b != null && eigen(p, b));
            }
            return;
        }
        // Holding a Vergrootglas skips building clicks, and so does clicking on a plot that is not
        // the player's own.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity() instanceof ServerPlayer p
                && !(event.getItemStack().getItem() instanceof Vergrootglas)) {
            // klik op een eigen gebouw opent het bureau of de bestellingen
            Base b = onder(p);
            if (b == null || !eigen(p, b)) {
                return;
            }
            BlockPos o = Plot.oorsprong(b.cx, b.cz);
            // b.op takes coordinates relative to the plot origin.
            Gebouw g = b.op(event.getPos().getX() - o.getX(), event.getPos().getZ() - o.getZ());
            if (g != null && g.level > 0 && g.type == GebouwType.DETECTIVEBUREAU) {
                Sherlock.openBureau(p);
            } else if (g != null && g.level > 0 && g.type == GebouwType.MARKTPLEIN) {
                Bestellingen.open(p);
            }
        }
    }

    /** Hekken en met de hand te openen deuren blijven bruikbaar. */
    public static boolean magOpen(BlockState s) {
        // Gates always qualify; doors only if their type allows opening by hand.
        return s.getBlock() instanceof FenceGateBlock || (s.getBlock() instanceof DoorBlock d && d.type().canOpenByHand());
    }

    /** Geen akkers vertrappen in de erfenis. */
    static void opVertrappen(BlockEvent.FarmlandTrampleEvent event) {
        // Farmland in the plot dimension cannot be trampled by anything.
        if (event.getLevel() instanceof Level l && l.dimension() == Plot.DIM) {
            event.setCanceled(true);
        }
    }

    static void opGriefen(EntityMobGriefingEvent event) {
        // Mobs inside the dimension cannot change blocks.
        if (event.getEntity() != null && event.getEntity().level().dimension() == Plot.DIM) {
            event.setCanGrief(false);
        }
    }

    static void opSlaBlok(PlayerInteractEvent.LeftClickBlock event) {
        // Left-clicking blocks is blocked outright for players in the dimension.
        if (in(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    static void opItem(PlayerInteractEvent.RightClickItem event) {
        // Only bucket items are stopped; other right-click item uses are allowed.
        if (in(event.getEntity()) && event.getItemStack().getItem() instanceof BucketItem) {
            event.setCanceled(true); // geen emmers in de erfenis
        }
    }

    static void opSchade(LivingIncomingDamageEvent event) {
        // Every living entity in the dimension is immune to incoming damage.
        if (in(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
