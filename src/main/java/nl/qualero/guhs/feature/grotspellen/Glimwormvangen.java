/*
 * Runs a timed catching game in a cave hall, driven by hooks from the GrotSpel base class. zoek
 * scans the hall's air for glow plants and surrounding glow pots and derives the flying box zaal;
 * maak spawns nothing until zaal is set, so zoek must succeed first. begin spawns the starting
 * worms, and speelTick adds gold beetles, replaces caught worms after a delay and prunes vanished
 * ones. zwaai picks worms in front of the player and hands each to vang, which scores it and
 * updates the pot blocks and the back-jar item. Each worm UUID is kept both in the shared static
 * WORMEN set and in this game's wormen list, and both are updated together.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.spelen.Niveau;

/// De **Glimwormvangen** — kijk uit naar de goudkever. Grot vol gloedplanten: glimwormen
/// fladderen rond en pauzeren soms even op een gloedplant. Met het glimnetje zwaai je er
/// enkele in één slag; je glimpotje (rugslot) licht op naarmate er meer in vliegen. Af en toe vliegt
/// een **goudkever** voorbij die veel waard is. Punten komen je tegoed bij de uitslag.
///
/// De zaal wordt begrensd door de glimpotten rond de lucht van de zaal; er zijn er minstens vier nodig.
public final class Glimwormvangen extends GrotSpel {

    /// UUID's van alle actieve vangglimwormen, over alle spellen heen.
    static final Set<UUID> WORMEN = ConcurrentHashMap.newKeySet();

    public static final int SPEELTICKS = 20 * 60;
    public static final int GOUD_PUNTEN = 5;
    /// Afkoeltijd van het glimnetje na een zwaai (ticks).
    public static final int ZWAAI_PAUZE = 8;
    /// Ticks na een vangst waarna een nieuwe worm verschijnt.
    public static final int NIEUW_NA = 40;
    public static final int PER_ZWAAI = 3;
    public static final double VANG_AFSTAND = 3.2;
    public static final double VLIEG_HOOGTE = 4.5;

    /**
     * Number of worms spawned at the start; begin splits them into fast ones first, then hiders,
     * then plain ones.
     */
    public static int aantal(Niveau n) {
        return switch (n) {
            case MAKKELIJK -> 10;
            case MEDIUM -> 14;
            case LASTIG -> 18;
        };
    }

    /// Hoeveel van de wormen zijn snelle glippers.
    public static int snelle(Niveau n) {
        return switch (n) {
            case MAKKELIJK -> 1;
            case MEDIUM -> 4;
            case LASTIG -> 7;
        };
    }

    /// Hoeveel wormen als verstopper op een gloedplant beginnen.
    public static int verstoppers(Niveau n) {
        return switch (n) {
            case MAKKELIJK -> 2;
            case MEDIUM -> 3;
            case LASTIG -> 4;
        };
    }

    /// Hoeveel goudkevers er per spel voorbijvliegen.
    public static int gouden(Niveau n) {
        // Only LASTIG gets a single gold beetle; every other level gets two.
        return n == Niveau.LASTIG ? 1 : 2;
    }

    /// Basissnelheid van de wormen.
    public static double snelheid(Niveau n) {
        return switch (n) {
            case MAKKELIJK -> 0.05;
            case MEDIUM -> 0.07;
            case LASTIG -> 0.09;
        };
    }

    /// Beginstand van het licht in de glimpotten.
    public static int startLicht(Niveau n) {
        return switch (n) {
            case MAKKELIJK -> 2;
            case MEDIUM -> 1;
            case LASTIG -> 0;
        };
    }

    /// Licht-stand (0..4) in het rugpotje naar gelang er gevangen is.
    public static int lichtStand(Niveau n, int gevangen) {
        // Adds one light step per four catches on top of the level's start value and caps the
        // result at 4; for example, MEDIUM with 9 catches gives 1 + 9/4 = 3, and LASTIG with 20
        // catches gives min(4, 5) = 4.
        return Math.min(4, startLicht(n) + gevangen / 4);
    }

    public static int munten(Niveau n, int punten, boolean record) {
        // Scales points by a level percentage with integer division before the shared coin rule;
        // for example, 13 points on MEDIUM gives 13 * 170 / 100 = 22.
        int pct = switch (n) {
            case MAKKELIJK -> 90;
            case MEDIUM -> 170;
            case LASTIG -> 230;
        };
        return GrotSpel.munten(n, punten * pct / 100, record);
    }

    private final List<BlockPos> planten = new ArrayList<>();
    private final List<BlockPos> potten = new ArrayList<>();
    /**
     * UUIDs of this game's living worms; zwaai uses it to ignore worms belonging to other games,
     * and vang uses it to refuse a worm it has already counted.
     */
    private final List<UUID> wormen = new ArrayList<>();
    /**
     * One tick countdown per caught normal worm; when a countdown runs out, a replacement is
     * spawned.
     */
    private final List<Integer> wacht = new ArrayList<>();

    private int gevangen;
    private int goudGevangen;
    private int punten;
    /**
     * Last light value written to the pots; -1 means none, which forces zetLicht to write.
     */
    private int licht = -1;
    private int goudOver;
    /**
     * Last light value sent to the client; -1 forces the first send.
     */
    private int gestuurd = -1;
    @Nullable
    private AABB zaal;

    Glimwormvangen(UUID npcId) {
        super(npcId);
    }

    @Override
    public Soort soort() {
        return Soort.GLIMWORMVANGEN;
    }

    public int gevangen() {
        return gevangen;
    }

    public int goudGevangen() {
        return goudGevangen;
    }

    @Nullable
    public AABB zaal() {
        return zaal;
    }

    public List<BlockPos> potten() {
        return potten;
    }

    public List<UUID> wormen() {
        return wormen;
    }

    @Override
    protected boolean zoek(ServerLevel world, GuhNpcEntity npc) {
        planten.clear();
        potten.clear();
        BlockPos npcPos = npc.blockPosition();
        // Plants are matched on the air positions themselves, while pots are taken from the six
        // neighbours of each air block; the pot set stops a pot touching several air blocks from
        // being listed twice.
        Set<BlockPos> lucht = zaalLucht(world, npc);
        Set<BlockPos> pot = new HashSet<>();
        for (BlockPos pos : lucht) {
            if (world.getBlockState(pos).is(GrotSpellenFeature.GLIMPLANT.get())) {
                planten.add(pos);
            }
            for (Direction d : Direction.values()) {
                BlockPos buur = pos.relative(d);
                if (world.getBlockState(buur).is(GrotSpellenFeature.GLIMPOT.get()) && pot.add(buur)) {
                    potten.add(buur);
                }
            }
        }
        // Fewer than four bounding pots means the hall is not accepted and zaal keeps its old
        // value.
        if (potten.size() < 4) return false;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : potten) {
            minX = Math.min(minX, p.getX());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxZ = Math.max(maxZ, p.getZ());
        }
        double vloer = npcPos.getY();
        // Keeps half a block clear of the pot walls; for example, pots at x = 0 and x = 10 give a
        // box from 1.5 to 9.5. The height runs from just above the NPC's floor up to VLIEG_HOOGTE.
        zaal = new AABB(minX + 1.5, vloer + 0.4, minZ + 1.5,
                maxX - 0.5, vloer + 4.5, maxZ - 0.5);
        return true;
    }

    @Override
    protected boolean heel(ServerLevel world) {
        int teller = 0;
        for (BlockPos p : potten) teller += world.getBlockState(p).is(GrotSpellenFeature.GLIMPOT.get()) ? 1 : 0;
        // The hall counts as intact only while at least four of the recorded pots are still glow
        // pots.
        return zaal != null && teller >= 4;
    }

    @Override
    protected int speelTicks() {
        return SPEELTICKS;
    }

    @Override
    protected void begin(ServerLevel world, ServerPlayer p, GuhNpcEntity npc) {
        // Removes worms and pending replacements from any previous round before the counters are
        // reset.
        weg(world);
        punten = 0;
        goudGevangen = 0;
        gevangen = 0;
        wacht.clear();
        goudOver = gouden(niveau);
        gestuurd = -1;
        int n = aantal(niveau);
        int snel = snelle(niveau);
        // Hiders are capped by the number of plants. For example, on MEDIUM with enough plants,
        // indices 0 to 3 are fast, 4 to 6 hide on a plant and 7 to 13 are plain.
        int verstop = Math.min(verstoppers(niveau), planten.size());
        for (int i = 0; i < n; i++) {
            maak(world, i < snel, i >= snel && i < snel + verstop, false);
        }
        // Resetting the cache forces the start light to be written even if the pots already hold
        // that value.
        licht = -1;
        zetLicht(world, startLicht(niveau));
    }

    @Nullable
    private VangGlimwormEntity maak(ServerLevel world, boolean snel, boolean verstopper, boolean goud) {
        // Returns null without spawning if no hall is known or the entity type fails to create
        // one.
        if (zaal == null) return null;
        VangGlimwormEntity worm = GrotSpellenFeature.VANGGLIMWORM.get().create(world, EntitySpawnReason.TRIGGERED);
        if (worm == null) return null;
        RandomSource random = world.getRandom();
        BlockPos plant = verstopper && !planten.isEmpty()
                ? planten.get(random.nextInt(planten.size())) : null;
        // For example, a fast worm on MEDIUM gets 0.07 * 1.8 = 0.126, and a gold beetle on MEDIUM
        // gets 0.07 * 1.3 = 0.091.
        double snelheidWaarde = snelheid(niveau) * (snel ? 1.8 : 1.0) * (goud ? 1.3 : 1.0);
        // The first matching case wins: gold, then fast, then hider, then plain.
        double schrik = goud ? 4.5 : snel ? 4.0 : verstopper ? 2.5 : 3.0;
        worm.zet(zaal, snelheidWaarde, schrik, goud, plant);
        // A hider starts just below its plant's centre; every other worm starts at a uniformly
        // random point inside zaal.
        Vec3 plek = plant != null
                ? Vec3.atCenterOf(plant).add(0, -0.15, 0)
                : new Vec3(zaal.minX + random.nextDouble() * (zaal.maxX - zaal.minX),
                zaal.minY + random.nextDouble() * (zaal.maxY - zaal.minY),
                zaal.minZ + random.nextDouble() * (zaal.maxZ - zaal.minZ));
        worm.snapTo(plek.x, plek.y, plek.z, random.nextFloat() * 360f, 0f);
        // The UUID is registered before the entity is added to the world.
        WORMEN.add(worm.getUUID());
        wormen.add(worm.getUUID());
        world.addFreshEntity(worm);
        return worm;
    }

    @Override
    protected void speelTick(ServerLevel world, ServerPlayer p, GuhNpcEntity npc) {
        // Zolang er nog goudkevers over zijn, verschijnt er periodiek een.
        if (goudOver > 0 && over % 300 == 150) {
            goudOver--;
            maak(world, false, false, true);
            flits(p, Component.translatable("gui.guhs.glimwormvangen.goud_daar")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
        }
        // Gevangen wormen worden na een korte wachttijd door een nieuwe vervangen.
        for (int i = wacht.size() - 1; i >= 0; i--) {
            int resterend = wacht.get(i) - 1;
            if (resterend <= 0) {
                wacht.remove(i);
                // A replacement is fast with chance snelle/aantal (4 in 14 on MEDIUM) and hides
                // with chance 1 in 4 when there are plants.
                maak(world, world.getRandom().nextInt(aantal(niveau)) < snelle(niveau),
                        !planten.isEmpty() && world.getRandom().nextInt(4) == 0, false);
            } else {
                wacht.set(i, resterend);
            }
        }
        if (over % 10 == 0) {
            // Every ten ticks, worms whose entity can no longer be found are dropped from both
            // this list and the shared set.
            wormen.removeIf(id -> {
                boolean weg = !(world.getEntity(id) instanceof VangGlimwormEntity);
                if (weg) WORMEN.remove(id);
                return weg;
            });
            potje(p);
        }
    }

    private void potje(ServerPlayer p) {
        int stand = lichtStand(niveau, gevangen);
        // The stand is sent when it changes, and again on every hundredth tick of over as a
        // resend.
        if (stand != gestuurd || over % 100 == 0) {
            gestuurd = stand;
            GrotSpellenPayloads.stuur(p, stand);
        }
        // Werk ook de stand in het rugpotje bij.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stapel = p.getInventory().getItem(i);
            if (stapel.is(GrotSpellenFeature.GLIMPOTJE_RUG.get())
                    && GrotSpelItems.stand(stapel) != stand) {
                GrotSpelItems.zetStand(stapel, stand);
            }
        }
    }

    private void zetLicht(ServerLevel world, int stand) {
        // Skips the block writes when the pots already show this stand according to the cache.
        if (stand == licht) return;
        licht = stand;
        for (BlockPos pos : potten) {
            BlockState toestand = world.getBlockState(pos);
            // Pots that have been replaced by another block are skipped, so only real glow pots
            // get the LICHT property.
            if (toestand.is(GrotSpellenFeature.GLIMPOT.get())
                    && toestand.getValue(GrotSpellenBlocks.LICHT) != stand) {
                world.setBlock(pos, toestand.setValue(GrotSpellenBlocks.LICHT, stand), Block.UPDATE_CLIENTS);
            }
        }
    }

    /// **Zwaai** met het glimnetje: trek de wormen binnen je kijklijn 'de lamp in' — tot [#PER_ZWAAI]
    /// op één zwaai, waar je op richt. Geeft het aantal gevangen wormen terug.
    public static int zwaai(ServerPlayer p) {
        // Returns 0 unless the player's game is a Glimwormvangen in the SPELEN phase.
        if (!(spelVan(p) instanceof Glimwormvangen spel) || spel.fase != Fase.SPELEN) return 0;
        ServerLevel world = p.level();
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        world.playSound(null, p.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.6F, 1.6F);
        List<VangGlimwormEntity> raak = new ArrayList<>();
        for (VangGlimwormEntity worm : world.getEntitiesOfClass(VangGlimwormEntity.class,
                p.getBoundingBox().inflate(VANG_AFSTAND + 1))) {
            if (!spel.wormen.contains(worm.getUUID())) continue;
            Vec3 naar = worm.position().add(0, 0.2, 0).subtract(oog);
            double d = naar.length();
            // A worm within 1.3 blocks of the eye is caught whatever the facing. Up to
            // VANG_AFSTAND, it must lie within the cone where the cosine to the look direction is
            // at least 0.55, roughly 57 degrees.
            if (d <= 1.3 || (d <= VANG_AFSTAND && naar.normalize().dot(kijk) >= 0.55)) raak.add(worm);
        }
        // Nearest first, so the PER_ZWAAI limit keeps the closest worms.
        raak.sort(Comparator.comparingDouble(w -> w.distanceToSqr(oog)));
        int vangsten = 0;
        for (VangGlimwormEntity worm : raak) {
            if (vangsten >= PER_ZWAAI) break;
            spel.vang(world, p, worm);
            vangsten++;
        }
        return vangsten;
    }

    public void vang(ServerLevel world, ServerPlayer p, VangGlimwormEntity w) {
        // Removal from wormen doubles as the guard, so a worm already counted or from another game
        // scores nothing.
        if (!wormen.remove(w.getUUID())) return;
        WORMEN.remove(w.getUUID());
        boolean goud = w.isGoud();
        gevangen++;
        punten += goud ? GOUD_PUNTEN : 1;
        // Gold beetles are not queued for replacement; normal worms come back after NIEUW_NA
        // ticks.
        if (goud) {
            goudGevangen++;
        } else {
            wacht.add(NIEUW_NA);
        }
        world.sendParticles(goud ? ParticleTypes.TOTEM_OF_UNDYING : ParticleTypes.GLOW,
                w.getX(), w.getY() + 0.2, w.getZ(), goud ? 16 : 6, 0.2, 0.2, 0.2, 0.05);
        world.playSound(null, w.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                1f, goud ? 2f : 1.2f + world.getRandom().nextFloat() * 0.4f);
        w.discard();
        flits(p, goud
                ? Component.translatable("gui.guhs.glimwormvangen.goud", GOUD_PUNTEN)
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                : Component.translatable("gui.guhs.glimwormvangen.vang", punten)
                .withStyle(ChatFormatting.GREEN));
        zetLicht(world, lichtStand(niveau, gevangen));
        potje(p);
    }

    @Override
    protected boolean klaar() {
        // The game never reports itself finished early, so it runs until the play ticks set by
        // speelTicks are used up.
        return false;
    }

    @Override
    protected Component balk() {
        return Component.translatable("gui.guhs.glimwormvangen.balk",
                gevangen, goudGevangen, klok(), punten).withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    protected int punten() {
        return punten;
    }

    @Override
    protected int munten(boolean record) {
        return munten(niveau, punten, record);
    }

    @Override
    protected List<net.minecraft.network.chat.Component> uitslagRegels() {
        return List.of(
                net.minecraft.network.chat.Component.translatable("quest.guhs.glimwormvangen.uitslag", gevangen - goudGevangen),
                net.minecraft.network.chat.Component.translatable(goudGevangen > 0
                                ? "quest.guhs.glimwormvangen.uitslag_goud" : "quest.guhs.glimwormvangen.uitslag_geen_goud",
                        goudGevangen, goudGevangen * GOUD_PUNTEN));
    }

    private void weg(ServerLevel world) {
        for (UUID id : wormen) {
            WORMEN.remove(id);
            if (world.getEntity(id) instanceof VangGlimwormEntity w) w.discard();
        }
        wormen.clear();
        wacht.clear();
    }

    @Override
    protected void opruimen(ServerLevel world) {
        weg(world);
        // The cache is reset so the pots are always set back to stand 1 on cleanup.
        licht = -1;
        zetLicht(world, 1);
    }

    @Override
    protected List<ItemStack> leen() {
        return List.of(new ItemStack(GrotSpellenFeature.GLIMNETJE.get()),
                new ItemStack(GrotSpellenFeature.GLIMPOTJE_RUG.get()));
    }

    /// Test-haakje: vang de gegeven worm direct.
    public void testVang(ServerLevel world, ServerPlayer p, VangGlimwormEntity w) {
        // Goes through the same guarded vang path as a real swing.
        vang(world, p, w);
    }

    public int licht() {
        return licht;
    }
}
