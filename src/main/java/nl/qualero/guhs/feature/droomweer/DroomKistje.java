/*
 * Handles a chest that can be opened once per day, keeping its state per player in GuhQuests.saved
 * under DAG and OOIT. open compares the stored day with Band.dag and refuses a second opening that
 * day. Otherwise it records the day, plays sound and particles, and on the very first opening
 * grants the DROOM weather with a celebration if the player lacks it. Every other opening gives a
 * gift instead. zoek, zetNeer, plaats and vrij find the chest near the big star, or place it on
 * the nearest free spot, once the sterren island reports as built.
 */
package nl.qualero.guhs.feature.droomweer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.droomspul.DroomspulFeature;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het droomkistje ([[DroomweerFeature]]): eens per dag te openen. De allereerste keer geeft het
 * het droomweertje (als je dat nog niet had), met een feestje en een titel; anders een cadeautje.
 */
public final class DroomKistje {
    private DroomKistje() {
    }

    /**
     * Prefix for every translation key sent from here, e.g. T + "morgen" for the locked message.
     */
    static final String T = "gui.guhs.droomweer.kistje.";
    /**
     * Saved long holding the day number of the player's last successful opening.
     */
    public static final String DAG = "guhs_droomkistje_dag";
    /**
     * Saved flag set on the first opening, whether or not that opening grants the weather.
     */
    public static final String OOIT = "guhs_droomkistje_ooit";

    /** Het zoekgebied rond de grote ster. */
    static final int ZOEK_R = 7;
    /**
     * zoek scans ZOEK_R + 2 = 9 blocks sideways, 20 down and 4 up around the star, a 19 by 25 by
     * 19 box; zetNeer only places within ring 7 and from the star's level downward, so a placed
     * chest always falls inside the scanned box.
     */
    static final int ZOEK_OMLAAG = 20;
    static final int ZOEK_OMHOOG = 4;

    /** Hoeveel droomzand een cadeautje oplevert. */
    public static final int ZAND_MIN = 8;
    /**
     * nextInt(ZAND_MAX - ZAND_MIN + 1) is nextInt(5), giving 0..4, so a gift holds 8 to 12 dream
     * sand, both ends included.
     */
    public static final int ZAND_MAX = 12;

    /**
     * MORGEN is the result when the chest was already opened on the current day.
     */
    public enum Uitkomst { DROOMWEER, CADEAUTJE, MORGEN }

    /** Open! Eens per dag. */
    public static Uitkomst open(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        long dag = nl.qualero.guhs.feature.band.Band.dag(level.getServer());
        // The Long.MIN_VALUE default means a player with no saved day never matches, so their
        // first opening is always allowed.
        if (GuhQuests.saved(p).getLongOr(DAG, Long.MIN_VALUE) == dag) {
            p.sendOverlayMessage(Component.translatable(T + "morgen")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.6f, 1.4f);
            return Uitkomst.MORGEN;
        }
        // The day is stored before any reward, so a repeat call on the same day returns MORGEN
        // even if this call gives a gift.
        GuhQuests.saved(p).putLong(DAG, dag);

        // altijd: kistgekraak, zachte chime, sterretjes uit de klep
        level.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.7f, 1.3f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                20, 0.4, 0.4, 0.4, 0.05);

        // de eerste keer: officieel feestje
        if (!GuhQuests.saved(p).getBooleanOr(OOIT, false)) {
            GuhQuests.saved(p).putBoolean(OOIT, true);
            if (!WeerUnlocks.heeft(p, Weertje.DROOM)) {
                WeerUnlocks.potjeEenmalig(p, Weertje.DROOM);
                feest(p, pos);
                return Uitkomst.DROOMWEER;
            }
        }
        cadeautje(p, level.getRandom());
        return Uitkomst.CADEAUTJE;
    }

    /** De eerste keer: extra deeltjes, geluid, een bericht en een titel. */
    private static void feest(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5,
                60, 1.2, 1.0, 1.2, 0.12);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                16, 0.8, 0.6, 0.8, 0.0);
        level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.5f);
        p.sendSystemMessage(Component.translatable(T + "eerste").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Title packets need a real connection, so fake players and players without a connection
        // only get the sounds, particles and chat message.
        if (!(p instanceof net.neoforged.neoforge.common.util.FakePlayer) && p.connection != null) {
            // Timings are in ticks: 10 fade in, 70 shown, 20 fade out.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            // The subtitle is sent before the title packet, which is the packet that makes the
            // client show both.
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable(T + "eerste.sub")));
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable(T + "eerste.titel").withStyle(ChatFormatting.GOLD)));
        }
    }

    /** Een cadeautje: droomzand, plus een sterlampje, stuiterkussen, maanbloemetjes of Blub-kleding. */
    private static void cadeautje(ServerPlayer p, RandomSource r) {
        nl.qualero.guhs.feature.Minigames.give(p, new ItemStack(
                DroomblokkenFeature.DROOMZAND.get(), ZAND_MIN + r.nextInt(ZAND_MAX - ZAND_MIN + 1)));
        // Four equally likely branches, 1 in 4 each: a sterlampje, one random bounce cushion, 1 or
        // 2 moon flowers, or one random Blub clothing item.
        ItemStack extra = switch (r.nextInt(4)) {
            case 0 -> new ItemStack(DroomspulFeature.STERLAMPJE.get());
            case 1 -> new ItemStack(nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature
                    .STUITERKUSSENS.get(r.nextInt(
                    nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature.STUITERKUSSENS.size())).get());
            case 2 -> new ItemStack(DroomblokkenFeature.MAANBLOEMETJE.get(), 1 + r.nextInt(2));
            default -> new ItemStack(nl.qualero.guhs.feature.blub.BlubFeature.KLEDING_ITEMS
                    .get(nl.qualero.guhs.feature.blub.BlubKleding.KLEDING.get(
                            r.nextInt(nl.qualero.guhs.feature.blub.BlubKleding.KLEDING.size()))).get());
        };
        nl.qualero.guhs.feature.Minigames.give(p, extra);
        // The chat line names the extra item through its hover name; the sand is not mentioned.
        p.sendSystemMessage(Component.translatable(T + "cadeau", extra.getHoverName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Staat-ie al in de buurt van de grote ster? */
    @Nullable
    static BlockPos zoek(ServerLevel level) {
        // The star's position is a Vec3; containing turns it into the block that holds that point.
        BlockPos ster = BlockPos.containing(nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature.grooteSter());
        for (BlockPos b : BlockPos.betweenClosed(ster.offset(-(ZOEK_R + 2), -ZOEK_OMLAAG, -(ZOEK_R + 2)),
                ster.offset(ZOEK_R + 2, ZOEK_OMHOOG, ZOEK_R + 2))) {
            // betweenClosed reuses one mutable position, so the match is copied with immutable
            // before it is returned.
            if (level.getBlockState(b).is(DroomweerFeature.DROOMKISTJE.get())) return b.immutable();
        }
        return null;
    }

    /**
     * Zet het kistje bij de grote ster neer, zodra het eiland 'sterren' gebouwd is. Staat het er
     * al, dan blijft het daar.
     */
    @Nullable
    static BlockPos zetNeer(ServerLevel level) {
        // A negative result from gebouwd stops placement, and then nothing is searched or placed.
        if (nl.qualero.guhs.feature.dromen.DroomEilanden.gebouwd(level, "sterren") < 0) return null;
        BlockPos al = zoek(level);
        if (al != null) return al;
        Vec3 sterV = nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature.grooteSter();
        BlockPos ster = BlockPos.containing(sterV);

        // kring voor kring, dichtbij eerst, en per kring van boven naar beneden
        for (int r = 1; r <= ZOEK_R; r++) {
            for (int dy = 0; dy >= -ZOEK_OMLAAG; dy--) {
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                    // Cells inside the current ring were already tried in an earlier pass and are
                    // skipped.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos pos = ster.offset(dx, dy, dz);
                    if (vrij(level, pos)) {
                        return plaats(level, pos, sterV);
                    }
                }
            }
        }
        return null;
    }

    /** Zet 'm neer, met de voorkant naar de ster. */
    private static BlockPos plaats(ServerLevel level, BlockPos pos, Vec3 sterV) {
        // The facing follows the larger horizontal component of the vector from block centre to
        // star; for example vx 3, vz -1 gives EAST, and a tie such as vx 2, vz -2 goes to the z
        // axis and gives NORTH.
        double vx = sterV.x - (pos.getX() + 0.5), vz = sterV.z - (pos.getZ() + 0.5);
        Direction kijk = Math.abs(vx) > Math.abs(vz)
                ? (vx > 0 ? Direction.EAST : Direction.WEST)
                : (vz > 0 ? Direction.SOUTH : Direction.NORTH);
        BlockState st = DroomweerFeature.DROOMKISTJE.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, kijk);
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(pos, st, 3);
        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                12, 0.3, 0.3, 0.3, 0.02);
        return pos;
    }

    /** Twee vrije hokjes boven een stevige vloer die geen stuiterkussen is. */
    static boolean vrij(ServerLevel level, BlockPos pos) {
        // A spot counts as free only if it and the block above are air, and the floor below has a
        // sturdy top face and is not a bounce cushion.
        BlockState onder = level.getBlockState(pos.below());
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()
                && onder.isFaceSturdy(level, pos.below(), Direction.UP)
                && !(onder.getBlock() instanceof nl.qualero.guhs.feature.sterrenveld.Stuiterkussen);
    }
}
