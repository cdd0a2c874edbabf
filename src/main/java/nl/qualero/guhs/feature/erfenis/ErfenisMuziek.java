package nl.qualero.guhs.feature.erfenis;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.erfenis.vorm.DecoWezens;
import nl.qualero.guhs.feature.slaapzorg.SlaapBlokken;
import nl.qualero.guhs.feature.slaapzorg.Slapen;

/**
 * Dansje op de Speeldoos: tikken start een muziekje, en de Guhs en
 * deco-wezens in de buurt dansen mee, stap voor stap.
 */
public final class ErfenisMuziek {

    /** Het geluid van het dansje, geregistreerd als variable-range. */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");
    /**
     * Variable range: how far it carries follows the volume, here VOLUME 1.25.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DANSJE =
            SOUNDS.register("muziekdoosje.dansje",
                    () -> SoundEvent.createVariableRangeEvent(Guhs.id("muziekdoosje.dansje")));

    /** De items van de muziek. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /** De muziekplaat met het dansje, speelbaar in een jukebox. */
    public static final DeferredItem<Item> MUZIEKPLAAT = ITEMS.registerItem("music_disc_dansje",
            p -> new Item(p) {
                // One grey lore line under the disc's name.
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                            TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
                    tooltip.accept(Component.translatable("item.guhs.music_disc_dansje.lore")
                            .withStyle(ChatFormatting.GRAY));
                }
            },
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE)
                    .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, Guhs.id("dansje"))));

    /** Lengte van één stap van het muziekje. */
    public static final int STAP = 50;
    /** Zoveel stappen heeft het muziekje. */
    public static final int STAPPEN = 12;
    /** Totale duur: STAPPEN × STAP. */
    public static final int DUUR = STAPPEN * STAP;
    /** Straal waarbinnen gedanst wordt. */
    public static final double BEREIK = 15;

    /** Volume van het dansje. */
    static final float VOLUME = 1.25f;

    private ErfenisMuziek() {}

    /** Dozen buiten de Plot-dimensie waar toch gedanst wordt, per wereld. */
    private static final Map<ServerLevel, Set<BlockPos>> GEFORCEERD =
            Collections.synchronizedMap(new WeakHashMap<>());

    static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
        ITEMS.register(modBus);
    }

    public static boolean dansHier(Level level, BlockPos pos) {
        // In the Plot dimension every box dances; elsewhere only forced positions do, and never on
        // a client level.
        if (level.dimension() == Plot.DIM) return true;
        Set<BlockPos> s = level instanceof ServerLevel sl ? GEFORCEERD.get(sl) : null;
        return s != null && s.contains(pos);
    }

    /** Laat bij een doos buiten de Plot toch dansen. */
    public static void forceer(ServerLevel level, BlockPos pos) {
        // Stored immutable, so a mutable BlockPos passed in cannot later change the key.
        GEFORCEERD.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
    }

    /**
     * Only Speeldoos blocks are handled. The order is permission first, then one song at a time,
     * then start.
     */
    static void klik(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState state, boolean mag) {
        if (state.getBlock() instanceof SlaapBlokken.Speeldoos doos) {
            if (!mag) {
                // Alleen wie het mag, laat de doos spelen.
                p.sendOverlayMessage(Component.translatable("gui.guhs.muziekdoosje.niet_eigen"));
            } else if (doos.speelt(level, pos, state)) {
                // Eén nummer tegelijk.
                p.sendOverlayMessage(Component.translatable("gui.guhs.muziekdoosje.speelt_al"));
            } else {
                doos.speel(level, pos, state);
                p.sendOverlayMessage(Component.translatable("gui.guhs.muziekdoosje.dansen"));
            }
            return;
        }
    }

    /**
     * Start het dansje: geluid, noten en de eerste dansers. Geeft het
     * aantal Guhs terug dat begon te dansen.
     */
    public static int start(ServerLevel level, BlockPos pos) {
        // A null player sends the sound to everyone nearby, including whoever clicked.
        level.playSound(null, pos, DANSJE.get(), SoundSource.BLOCKS, VOLUME, 1f);
        noten(level, pos, 4);
        // Meteen op stap nul de dansers erbij.
        return dansers(level, pos, 0);
    }

    /** Elke stap: een golfje noten en de dansers bijwerken. */
    public static void stap(ServerLevel level, BlockPos pos, int stap) {
        noten(level, pos, 3);
        dansers(level, pos, stap);
    }
    public static void einde(ServerLevel level, BlockPos pos) {
        // Only Guhs dancing to music are stopped. The forced entry is removed so the box falls
        // back to the normal rule.
        for (var guh : level.getEntitiesOfClass(
                GuhEntity.class, gebied(pos),
                g -> g.emotes.dansOpMuziek())) {
            guh.emotes.stopMuziek();
        }
        // Een geforceerde doos is na afloop weer gewoon.
        Set<BlockPos> s = GEFORCEERD.get(level);
        if (s != null) s.remove(pos);
    }

    /** Het gebied rond de doos: BEREIK opzij, 6 blokken omhoog en omlaag. */
    private static AABB gebied(BlockPos pos) {
        // The box is 31 blocks wide and 13 high around the block; dansers then cuts it to a
        // sphere.
        return new AABB(pos).inflate(BEREIK, 6, BEREIK);
    }

    /** Zet de dansers in de buurt aan het dansen; geeft het aantal gestarte Guhs terug. */
    static int dansers(ServerLevel level, BlockPos pos, int stap) {
        Vec3 midden = Vec3.atCenterOf(pos);
        // Squared comparison avoids a square root: radius 15 becomes 225, measured from the block
        // centre.
        double r2 = BEREIK * BEREIK;
        int n = 0;
        List<Entity> ronde = level.getEntities((Entity) null, gebied(pos),
                e -> e.isAlive() && e.distanceToSqr(midden) <= r2);
        for (var e : ronde) {
            if (e instanceof GuhEntity guh) {
                // Een Guh die slaapt danst niet mee.
                if (Slapen.slaapt(guh)) continue;
                // Halverwege het muziekje wisselen de dansen.
                boolean wissel = stap >= STAPPEN / 2;
                // Om en om op entity-id een andere dans.
                Emote dans = ((guh.getId() & 1) == 0) != wissel
                        ? Emote.DANSEN : Emote.KNUFFELDANSJE;
                // Only Guhs that actually start count towards the returned number.
                if (guh.emotes.startMuziek(dans, 65)) n++;
            } else if (e instanceof Mob m) {
                // Deco-wezens op de grond springen af en toe mee.
                if (!(e instanceof GuhNpcEntity) && DecoWezens.isDeco(e) && m.onGround()
                        && level.getRandom().nextInt(3) > 0) {
                    m.push(0, 0.38, 0);
                }
            }
        }
        return n;
    }

    static void noten(ServerLevel level, BlockPos pos, int aantal) {
        RandomSource r = level.getRandom();
        for (int i = 0; i < aantal; i++) {
            // The notes spread over 0.2 to 0.8 of the block sideways and 0.8 to 1.2 up. With count
            // 0 the offsets become one particle's motion, and the note particle reads the x value
            // as its colour: nextInt(25) / 24.0 gives 25 steps from 0 to 1.
            level.sendParticles(ParticleTypes.NOTE,
                    pos.getX() + 0.2 + r.nextDouble() * 0.6,
                    pos.getY() + 0.8 + r.nextDouble() * 0.4,
                    pos.getZ() + 0.2 + r.nextDouble() * 0.6,
                    0, r.nextInt(25) / 24.0, 0, 0, 1.0);
        }
    }
}
