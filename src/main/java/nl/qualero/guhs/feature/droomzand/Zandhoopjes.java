/*
 * Loads the heap positions from a bundled JSON file once, maps their world positions back to
 * heaps, and handles scooping. A click goes klik → id → schep → stand, and the once-per-dream
 * flags are kept in the player's GuhQuests saved data, stamped with the dream session. Once
 * register() has posted the tick, the server checks the dream dimension every 20 ticks: zorg
 * places missing heap blocks on built islands, then each nearby unscooped heap sparkles for that
 * player only.
 */
package nl.qualero.guhs.feature.droomzand;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.TikWacht;

/**
 * Data and state of the droomzand heaps on the dream islands
 * (data/guhs/dromen/zandhoopjes.json). Each heap gives 3-5 droomzand once
 * per person per dream; state is kept in GuhQuests saved data (guhs_zandhoopjes),
 * stamped with the session id so a new dream is a new chance.
 */
public final class Zandhoopjes {

    /**
     * Inclusive bounds of one scoop.
     */
    public static final int MIN = 3;
    public static final int MAX = 5;
    /** This close, a heap sparkles for players who haven't scooped it yet. */
    static final double GLITTER_BIJ = 28.0;

    /**
     * KEY holds the compound in saved data; SESSIE is the session stamp stored inside it next to
     * the per-heap flags.
     */
    static final String KEY = "guhs_zandhoopjes";
    static final String SESSIE = "Sessie";

    /**
     * rel is relative to the island centre; wereld() adds it to DroomEilanden.midden(eiland) on
     * every call.
     */
    public record Hoopje(String id, String eiland, BlockPos rel) {
        public BlockPos wereld() {
            return DroomEilanden.midden(eiland).offset(rel);
        }
    }

    /**
     * Filled lazily and then reused; concurrent first calls may each build a copy, and the last
     * write is kept.
     */
    private static volatile List<Hoopje> alle;
    private static volatile Map<BlockPos, Hoopje> opPlek;

    private Zandhoopjes() {}

    static void register() {
        TikWacht.post("Zandhoopjes.tick", Zandhoopjes::tick);
    }

    // ---- the list -----------------------------------------------------------

    public static List<Hoopje> alle() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same list.
        List<Hoopje> a = alle;
        if (a == null) {
            List<Hoopje> lijst = new ArrayList<>();
            // A missing resource leaves the list empty without logging.
            try (InputStream in = Zandhoopjes.class.getResourceAsStream("/data/guhs/dromen/zandhoopjes.json")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // Ids are island key plus the index within its array, e.g. the third entry
                    // under "sterren" becomes sterren_2.
                    for (var e : o.getAsJsonObject("eilanden").entrySet()) {
                        int i = 0;
                        for (var p : e.getValue().getAsJsonArray()) {
                            JsonArray xyz = p.getAsJsonArray();
                            lijst.add(new Hoopje(e.getKey() + "_" + (i++), e.getKey(),
                                    new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt())));
                        }
                    }
                }
            } catch (Exception ex) {
                // Heaps parsed before the error stay in the list, and that list is cached like a
                // normal result.
                LogUtils.getLogger().error("Zandhoopjes: data/guhs/dromen/zandhoopjes.json unreadable: {}", ex.toString());
            }
            // The cached list is immutable.
            a = List.copyOf(lijst);
            alle = a;
        }
        return a;
    }

    @Nullable
    public static Hoopje op(BlockPos pos) {
        // Built once from the world positions of all heaps; a position shared by two heaps keeps
        // the later one.
        Map<BlockPos, Hoopje> m = opPlek;
        if (m == null) {
            m = new HashMap<>();
            for (Hoopje h : alle()) {
                m.put(h.wereld(), h);
            }
            opPlek = m;
        }
        return m.get(pos);
    }

    static String id(BlockPos pos) {
        Hoopje h = op(pos);
        // A heap block at an unlisted spot still gets its own flag id, e.g. plek_10_64_-3 for (10,
        // 64, -3).
        return h != null ? h.id() : "plek_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
    }

    // ---- scooping -----------------------------------------------------------

    static void klik(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        // Outside a dream the player only gets a message, and no heap state is read or written.
        if (!DroomReis.inDroom(p)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.zandhoopje.geen_droom")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        int n = schep(p, id(pos), DroomReis.sessie(p));
        if (n <= 0) {
            // An already scooped heap answers with a quiet sand step and a message.
            level.playSound(null, pos, SoundEvents.SAND_STEP, SoundSource.BLOCKS, 0.5F, 1.2F);
            p.sendOverlayMessage(Component.translatable("gui.guhs.zandhoopje.al")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Success plays sounds, shows particles to everyone nearby, and reports the amount n to
        // the player.
        level.playSound(null, pos, SoundEvents.SAND_BREAK, SoundSource.BLOCKS, 0.8F, 1.3F);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.6F);
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                12, 0.3, 0.2, 0.3, 0.05);
        level.sendParticles(ParticleTypes.WAX_OFF, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5,
                10, 0.3, 0.2, 0.3, 0);
        p.sendOverlayMessage(Component.translatable("gui.guhs.zandhoopje.geschept", n)
                .withStyle(ChatFormatting.YELLOW));
    }

    /** Scoop this heap for this dream: 3-5 droomzand, once. @return the amount. */
    public static int schep(ServerPlayer p, String id, long sessie) {
        // stand() makes sure the tag belongs to this session before the flag is read.
        CompoundTag t = stand(p, sessie);
        if (t.getBooleanOr(id, false)) {
            return 0;
        }
        // The flag is set before the sand is handed out.
        t.putBoolean(id, true);
        // nextInt(3) gives 0 to 2, so n runs from 3 to 5.
        int n = MIN + p.getRandom().nextInt(MAX - MIN + 1);
        nl.qualero.guhs.feature.Minigames.give(p, new ItemStack(DroomblokkenFeature.DROOMZAND.get(), n));
        return n;
    }

    public static boolean geschept(ServerPlayer p, String id, long sessie) {
        // Read-only: with no stored state the stamp reads -1 and the flags default to false.
        CompoundTag t = GuhQuests.saved(p).getCompoundOrEmpty(KEY);
        return t.getLongOr(SESSIE, -1L) == sessie && t.getBooleanOr(id, false);
    }

    /** The heap state, reset when the dream is a new one. */
    private static CompoundTag stand(ServerPlayer p, long sessie) {
        var saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        // A different session discards every earlier flag and starts a new tag stamped with this
        // session.
        if (t.getLongOr(SESSIE, -1L) != sessie) {
            t = new CompoundTag();
            t.putLong(SESSIE, sessie);
        }
        // The tag is always put back, so writes to it are kept in saved data even when it was
        // missing or replaced.
        saved.put(KEY, t);
        return t;
    }

    // ---- the world -----------------------------------------------------------

    static boolean staat(ServerLevel level, String eiland) {
        var o = DroomEilanden.opzet(eiland);
        // An island counts as standing only with a template, a positive version, and a built
        // version equal to it.
        return o.template() != null && o.versie() > 0
                && DroomEilanden.gebouwd(level, eiland) == o.versie();
    }

    /** Set the heaps on loaded air spots wherever their island stands. @return true if any were set. */
    public static boolean zorg(ServerLevel level) {
        boolean gezet = false;
        for (Hoopje h : alle()) {
            BlockPos pos = h.wereld();
            // Only loaded air spots are filled, so existing blocks are never overwritten and no
            // chunks are loaded.
            if (staat(level, h.eiland()) && level.isLoaded(pos) && level.getBlockState(pos).isAir()) {
                // Flags 2 and 16 send the change to clients and skip neighbour shape updates.
                level.setBlock(pos, DroomzandFeature.ZANDHOOPJE.get().defaultBlockState(), 2 | 16);
                gezet = true;
            }
        }
        return gezet;
    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs on ticks 13, 33, 53 and so on: once per second.
        if (event.getServer().getTickCount() % 20 != 13) {
            return;
        }
        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        // Nothing to do when the dream dimension is missing or nobody is in it.
        if (level == null || level.players().isEmpty()) {
            return;
        }
        // Heaps that have gone missing are placed again on each run.
        zorg(level);
        // Glimmer around the heaps this dream has not scooped yet.
        for (ServerPlayer p : level.players()) {
            // Each player has their own session, so the sparkles reflect their own scoops.
            long sessie = DroomReis.sessie(p);
            for (Hoopje h : alle()) {
                BlockPos pos = h.wereld();
                if (pos.distToCenterSqr(p.position()) < GLITTER_BIJ * GLITTER_BIJ
                        && !geschept(p, h.id(), sessie)
                        && level.getBlockState(pos).is(DroomzandFeature.ZANDHOOPJE.get())) {
                    // This overload sends the particles to player p alone.
                    level.sendParticles(p, ParticleTypes.END_ROD, false, false,
                            pos.getX() + 0.5, pos.getY() + 0.55, pos.getZ() + 0.5, 2, 0.25, 0.15, 0.25, 0.01);
                }
            }
        }
    }
}
