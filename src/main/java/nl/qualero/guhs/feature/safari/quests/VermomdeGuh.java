package nl.qualero.guhs.feature.safari.quests;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.guhpixel.Aandenken;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModSounds;

/**
 * "De Vermomde Guh" — drie guhs verkleed als dieren: de zebra (zebrapakje), de
 * reuzenpanda (pandapakje) en de pinguin (pinguinpakje), te vinden in die volgorde.
 * De hoofdranger begint de quest; wie klaar is krijgt een tamme guh in zebrapakje.
 *
 * Eén guh per soort, op een vaste plek naast het verblijf van die soort — bewaakt, zodat een
 * verdwenen guh vanzelf terugkomt.
 */
public final class VermomdeGuh {

    public static final String QUEST = "vermomde_guh";

    /**
     * soort must equal a ParkData plek soort; woord is the translation-key suffix named in the
     * "niet_nu" message.
     */
    record Plek(String soort, GuhClothes pak, String woord) {}

    /**
     * The list order is the order of finding. Index i is both the quest step and the suffix of the
     * TAG + "_" + i tag, so reordering changes the tags of guhs already placed.
     */
    static final List<Plek> PLEKKEN = List.of(
            new Plek("zebra", GuhClothes.ZEBRAPAKJE, "zebra"),
            new Plek("reuzenpanda", GuhClothes.PANDAPAKJE, "panda"),
            new Plek("pinguin", GuhClothes.PINGUINPAKJE, "pinguin"));

    /**
     * Every placed guh carries TAG and TAG_i. klik checks TAG, while plekVan and bewaak look for
     * TAG_i.
     */
    public static final String TAG = "guhs_safari_vermomd";
    /** Vlag: de ranger heeft voor deze quest al bedankt. */
    static final String BEDANKT = "vermomd_bedankt";
    public static final int MUNTEN = 150;

    /** Nog geen quest? Dan start-ie nu. Klaar en nog niet bedankt? Dan bedankt de ranger. */
    static boolean ranger(ServerPlayer p, @Nullable Entity ranger) {
        MinecraftServer srv = p.level().getServer();
        // An empty stand means the quest was never started.
        String stand = SafariSpeler.quest(srv, p.getUUID(), QUEST);
        if (stand.isEmpty()) {
            SafariSpeler.zetQuest(srv, p.getUUID(), QUEST, "gevraagd");
            SafariDialoog.zeg(p, ranger, "gui.guhs.safari.dialoog.hoofdranger", "gui.guhs.safari.vermomd.ranger");
            SafariDialoog.zeg(p, ranger, "gui.guhs.safari.dialoog.hoofdranger", "gui.guhs.safari.vermomd.ranger_2");
            return true;
        }
        // The BEDANKT flag makes the thanks happen once. After that this returns false, so the
        // ranger's other dialogue can run.
        if (stand.equals("klaar") && !SafariSpeler.vlag(srv, p.getUUID(), BEDANKT)) {
            SafariSpeler.zetVlag(srv, p.getUUID(), BEDANKT, true);
            SafariDialoog.zeg(p, ranger, "gui.guhs.safari.dialoog.hoofdranger", "gui.guhs.safari.vermomd.ranger_klaar");
            return true;
        }
        return false;
    }

    /** Klik op een entity: true als het een vermomde guh is, die dan gevonden wordt. */
    static boolean klik(ServerPlayer p, Entity e) {
        if (!e.entityTags().contains(TAG)) return false;
        int i = plekVan(e);
        // A tagged guh without an index still uses up the click.
        if (i < 0) return true; // zonder plek: niets doen
        vind(p, i, e);
        return true;
    }

    static void vind(ServerPlayer p, int i, @Nullable Entity e) {
        MinecraftServer srv = p.level().getServer();
        // Maps the stored stand to the index that is due next. "" counts as 0, so the zebra can be
        // found before talking to the ranger. "klaar" gives -1, so every guh says niet_nu
        // afterwards.
        int nu = switch (SafariSpeler.quest(srv, p.getUUID(), QUEST)) {
            case "" , "gevraagd" -> 0;
            case "1" -> 1;
            case "2" -> 2;
            default -> -1; // klaar of anders
        };
        if (nu != i) {
            // deze guh is nog niet aan de beurt
            SafariDialoog.zeg(p, e, "gui.guhs.safari.dialoog.verkleed", "gui.guhs.safari.vermomd.niet_nu",
                    Component.translatable("gui.guhs.safari.vermomd." + PLEKKEN.get(i).woord()));
            return;
        }
        // i 0..2 picks the keys vermomd.1 to vermomd.3.
        SafariDialoog.zeg(p, e, "gui.guhs.safari.dialoog.verkleed", "gui.guhs.safari.vermomd." + (i + 1));
        // e may be null; then the effects are skipped but progress still counts.
        if (e != null && p.level() instanceof ServerLevel lvl) {
            lvl.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 14, 0.3, 0.3, 0.3, 0.02);
            lvl.playSound(null, e.blockPosition(), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1f, 1.2f);
        }
        // The literal 2 is the last index of the three PLEKKEN. Earlier finds store the next index
        // as a string; the last one finishes the quest.
        if (i < 2) {
            SafariSpeler.zetQuest(srv, p.getUUID(), QUEST, String.valueOf(i + 1));
        } else {
            klaar(p);
        }
    }

    static void klaar(ServerPlayer p) {
        MinecraftServer srv = p.level().getServer();
        SafariSpeler.zetQuest(srv, p.getUUID(), QUEST, "klaar");
        if (p.level() instanceof ServerLevel lvl) {
            // If create returns null, no reward guh appears, but clothes, coins and the
            // advancement are still given.
            GuhEntity girl = ModEntities.GUH.get().create(lvl, EntitySpawnReason.TRIGGERED);
            if (girl != null) {
                girl.setVariant(GuhVariant.NORMAL);
                // Half a block beside the player, facing the player (yaw + 180).
                girl.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, p.getYRot() + 180f, 0f);
                girl.setCustomName(Component.translatable("gui.guhs.safari.vermomd.naam"));
                girl.tame(p);
                girl.wear(GuhClothes.ZEBRAPAKJE);
                girl.setPersistenceRequired();
                lvl.addFreshEntity(girl);
            }
        }
        Aandenken.kleding(p, GuhClothes.ZEBRAPAKJE, GuhClothes.PANDAPAKJE, GuhClothes.PINGUINPAKJE);
        SafariMunten.verdienEens(p, "quest_vermomde_guh", MUNTEN, "vermomde guh");
        SafariDialoog.zeg(p, null, "gui.guhs.safari.dialoog.verkleed", "gui.guhs.safari.vermomd.klaar", MUNTEN);
        Beloningen.adv(p, "safari_vermomde_guh");
    }

    private static int plekVan(Entity e) {
        for (int i = 0; i < PLEKKEN.size(); i++) {
            // The first matching index wins.
            if (e.entityTags().contains(TAG + "_" + i)) return i;
        }
        return -1;
    }

    // --- de vaste plekken ------------------------------------------------------------

    /** De plek voor soort i: naast het centrum van zijn verblijf, op de eerste stevige grond. */
    @Nullable
    static BlockPos plek(ServerLevel lvl, int i) {
        String soort = PLEKKEN.get(i).soort();
        for (ParkData.Plek p : ParkData.get().plekken) {
            if (!p.soort().equals(soort)) continue;
            // Fixed offset from the enclosure centre. For example, centrum (10, 64, 20) gives
            // column x 13, z 22.
            int x = p.centrum().getX() + 3;
            int z = p.centrum().getZ() + 2;
            // Starts at the top of the column, ignoring leaves. It then steps down until the block
            // below has a sturdy top, stopping at the world's minimum Y.
            BlockPos pos = new BlockPos(x, lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            while (pos.getY() > lvl.getMinY()
                    && !lvl.getBlockState(pos.below()).isFaceSturdy(lvl, pos.below(), Direction.UP)) {
                pos = pos.below();
            }
            // Only the first ParkData plek of this soort is used; null if there is none.
            return pos;
        }
        return null;
    }

    /** Is er een speler in de buurt en staat de guh er niet, dan komt 'ie terug. */
    static void bewaak(MinecraftServer server) {
        ServerLevel lvl = Safari.level(server);
        if (lvl == null || lvl.players().isEmpty()) return;
        for (int i = 0; i < PLEKKEN.size(); i++) {
            BlockPos pos = plek(lvl, i);
            // Skips spots whose chunk isn't loaded.
            if (pos == null || !lvl.hasChunkAt(pos)) continue;
            // Only respawns when some player is within 96 blocks.
            if (lvl.getNearestPlayer(pos.getX(), pos.getY(), pos.getZ(), 96, false) == null) continue;
            int nr = i;
            List<Entity> er = lvl.getEntities((Entity) null, new AABB(pos).inflate(24),
                    e -> e.entityTags().contains(TAG + "_" + nr));
            // Keeps the first one found and discards the rest.
            for (int k = 1; k < er.size(); k++) er.get(k).discard(); // dubbelen opruimen
            // A guh further than 24 blocks from its spot counts as missing, so a new one is
            // placed.
            if (er.isEmpty()) zet(lvl, i, pos);
            // Runs every pass, even when the guh is already there.
            ruimOp(lvl, pos);
        }
    }

    /** Vervangbare blokken en bamboe op de plek weghalen; vloeistoffen blijven staan. */
    static void ruimOp(ServerLevel lvl, BlockPos pos) {
        for (BlockPos p : new BlockPos[] { pos, pos.above() }) {
            BlockState s = lvl.getBlockState(p);
            // Leaves air and any block holding fluid, so waterlogged blocks stay.
            if (!s.isAir() && (s.canBeReplaced() || s.is(Blocks.BAMBOO)) && s.getFluidState().isEmpty()) {
                lvl.removeBlock(p, false);
            }
        }
    }

    /** Zet de guh van soort i hier neer: in zijn pakje, zonder AI en onkwetsbaar. */
    static GuhEntity zet(ServerLevel lvl, int i, BlockPos pos) {
        GuhEntity g = ModEntities.GUH.get().create(lvl, EntitySpawnReason.TRIGGERED);
        if (g == null) return null;
        g.setVariant(GuhVariant.NORMAL);
        // Clears the two-block space before placing.
        ruimOp(lvl, pos);
        g.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, lvl.getRandom().nextFloat() * 360f, 0f);
        g.wear(PLEKKEN.get(i).pak());
        // No AI keeps it on its spot. Persistence stops despawning, so bewaak only refills real
        // losses.
        g.setNoAi(true);
        g.setInvulnerable(true);
        g.setPersistenceRequired();
        g.addTag(TAG);
        g.addTag(TAG + "_" + i);
        lvl.addFreshEntity(g);
        return g;
    }

    private VermomdeGuh() {}
}
