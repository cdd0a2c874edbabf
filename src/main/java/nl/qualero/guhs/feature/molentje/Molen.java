package nl.qualero.guhs.feature.molentje;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGeluid;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.feature.droomwezens.DroomwezensFeature;
import nl.qualero.guhs.feature.droomwezens.SterrenvisjeEntity;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.storage.GuhSavedData;

import org.slf4j.Logger;

/**
 * Het maanmolentje: tandwielen die op nul moeten, blubs die vanaf hun kussentje de wieken
 * aanblazen, en een zandguh die droomzand geeft zolang de wieken draaien.
 */
public final class Molen {

    private static final Logger LOG = LogUtils.getLogger();

    /** Hoe lang de wieken draaien, in game-ticks. */
    public static final int DUUR = 30 * 60;

    /** Om de hoeveel ticks de molen bijgewerkt wordt. */
    public static final int RONDE = 10;

    /** Zoveel wilde blubs houdt {@link #zorg} rond de molen. */
    public static final int BLUBS = 5;

    /** Zoveel sterrenvisjes houdt {@link #zorg} rond de molen. */
    public static final int VISJES = 4;

    /** Zand per zakje. */
    public static final int ZANDGUH_ZAND = 9;

    /** Welk kussentje ze bezet houdt (index + 1). */
    public static final String KUSSEN = "guhs_molen_kussen";

    /** Hoe lang ze al onderweg is naar haar kussentje, in ticks. */
    public static final String WACHT = "guhs_molen_wacht";

    /** Hoe vaak de zandguh al een hint heeft gegeven. */
    static final String HINT = "guhs_molen_hint";

    // --- plekken -------------------------------------------------------------------------

    /**
     * Alles wat bij één molen hoort.
     *
     * @param kussentjes {@code kussentjes[i]} is de zitplek van de i-de blub
     * @param goot       waar de deeltjes verschijnen zolang de wieken draaien
     * @param blubs      waar nieuwe blubs verschijnen
     * @param visjes     idem, voor de visjes
     */
    public record Plekken(List<BlockPos> tandwielen, List<BlockPos> kussentjes, BlockPos wieken,
                          Vec3 zandguh, float zandguhYaw, Vec3 goot,
                          List<Vec3> blubs, List<Vec3> visjes) {

        /**
         * Only wheels, kussentjes and the wieken count for vind; the goot and spawn points do not.
         */
        boolean bevat(BlockPos pos) {
            return tandwielen.contains(pos) || kussentjes.contains(pos) || wieken.equals(pos);
        }

        AABB gebied() {
            // A block is 1x1x1, and 36 on each side makes a box 73 blocks wide around the wieken.
            return new AABB(wieken).inflate(36);
        }
    }

    /** Molens buiten het eiland. Die gaan in {@link #vind} en {@link #bij} voor het eiland. */
    static final List<Plekken> EXTRA = new CopyOnWriteArrayList<>();

    /** De molen op het eiland, uit {@code molentje_plekken.json}; {@code null} als die geen wieken kent. */
    @Nullable
    public static Plekken opEiland() {
        var krt = laad();
        // Without wieken there is no molen. With wieken, tandwielen, kussentjes, zandguh with
        // plek, and goot are also read, and a missing one stops the read with an exception. blubs
        // and visjes may be left out.
        if (!krt.has("wieken")) return null;
        // All positions in the file are offsets from the middle of the molentje island.
        BlockPos eiland = DroomEilanden.midden("molentje");

        var zg = krt.getAsJsonObject("zandguh");
        return new Plekken(
                blokken(eiland, krt.getAsJsonArray("tandwielen")),
                blokken(eiland, krt.getAsJsonArray("kussentjes")),
                blok(eiland, krt.getAsJsonArray("wieken")),
                punt(eiland, zg.getAsJsonArray("plek")),
                zg.has("yaw") ? zg.get("yaw").getAsFloat() : 0f,
                punt(eiland, krt.getAsJsonArray("goot")),
                punten(eiland, krt.getAsJsonArray("blubs")),
                punten(eiland, krt.getAsJsonArray("visjes")));
    }

    /**
     * Een molen waar je zelf de plekken erbij neemt. Geen blubs of visjes, en de goot zit
     * midden in de wieken.
     */
    public static Plekken van(List<BlockPos> tandwielen, List<BlockPos> kussentjes,
                              BlockPos wieken, Vec3 zandguh) {
        // The lists are copied, so later changes to the caller's lists do not affect the molen.
        return new Plekken(List.copyOf(tandwielen), List.copyOf(kussentjes),
                wieken, zandguh, 0f, Vec3.atCenterOf(wieken), List.of(), List.of());
    }

    @Nullable
    private static JsonObject laad;
    private static final Object LAAD_LOCK = new Object();

    /**
     * Read only once. A missing or broken file is also cached as an empty object, so opEiland then
     * keeps returning null.
     */
    private static JsonObject laad() {
        // The lock makes sure the file is read only once, even when several threads ask for it at
        // the same time.
        synchronized (LAAD_LOCK) {
            if (laad != null) return laad;
            try (InputStream in = Molen.class
                    .getResourceAsStream("/data/guhs/dromen/molentje_plekken.json")) {
                laad = in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                                .getAsJsonObject();
            } catch (Exception fout) {
                LOG.error("Maanmolentje: molentje_plekken.json is broken: {}", fout.toString());
                laad = new JsonObject();
            }
            return laad;
        }
    }

    private static BlockPos blok(BlockPos eiland, JsonArray plek) {
        // Whole-block offsets: [2, -1, 3] from a middle of (100, 64, 200) gives (102, 63, 203).
        return eiland.offset(plek.get(0).getAsInt(), plek.get(1).getAsInt(), plek.get(2).getAsInt());
    }

    private static List<BlockPos> blokken(BlockPos eiland, JsonArray plekken) {
        var lijst = new java.util.ArrayList<BlockPos>();
        plekken.forEach(p -> lijst.add(blok(eiland, p.getAsJsonArray())));
        return List.copyOf(lijst);
    }

    private static Vec3 punt(BlockPos eiland, JsonArray plek) {
        // Unlike blok, fractional offsets are allowed here, for exact entity positions.
        return new Vec3(eiland.getX() + plek.get(0).getAsDouble(),
                eiland.getY() + plek.get(1).getAsDouble(),
                eiland.getZ() + plek.get(2).getAsDouble());
    }

    /** Ontbreekt de lijst, dan blijft hij leeg. */
    private static List<Vec3> punten(BlockPos eiland, @Nullable JsonArray figuren) {
        var lijst = new java.util.ArrayList<Vec3>();
        if (figuren != null) figuren.forEach(p -> lijst.add(punt(eiland, p.getAsJsonArray())));
        return List.copyOf(lijst);
    }

    /** De molen waar dit blok bij hoort. Een extra molen gaat voor het eiland. */
    @Nullable
    static Plekken vind(ServerLevel level, BlockPos pos) {
        // EXTRA is checked first, so an extra molen takes the block even when it also lies on the
        // island.
        for (var plekken : EXTRA)
            if (plekken.bevat(pos)) return plekken;
        if (level.dimension() == DromenFeature.DIM) {
            var eiland = opEiland();
            if (eiland != null && eiland.bevat(pos)) return eiland;
        }
        return null;
    }

    /** De molen in wiens gebied dit punt ligt. */
    @Nullable
    static Plekken bij(ServerLevel level, Vec3 pos) {
        for (var plekken : EXTRA)
            if (plekken.gebied().contains(pos)) return plekken;
        if (level.dimension() == DromenFeature.DIM) {
            var eiland = opEiland();
            if (eiland != null && eiland.gebied().contains(pos)) return eiland;
        }
        return null;
    }

    // --- de regel ------------------------------------------------------------------------

    /** Wat elk wiel nu toont; -1 als het blok geen tandwiel is. */
    public static int[] standen(Level level, Plekken plekken) {
        // stand[i] belongs to tandwielen.get(i).
        var stand = new int[plekken.tandwielen().size()];
        for (int i = 0; i < stand.length; i++) {
            var staat = level.getBlockState(plekken.tandwielen().get(i));
            stand[i] = staat.hasProperty(MolenBlokken.Tandwiel.STAND)
                    ? staat.getValue(MolenBlokken.Tandwiel.STAND) : -1;
        }
        return stand;
    }

    /** Staan alle wielen op nul? Dan is het goed. */
    public static boolean opgelost(Level level, Plekken plekken) {
        for (int s : standen(level, plekken)) if (s != 0) return false;
        return true;
    }

    /** Eén klik draait het wiel en ook het volgende wiel, als dat er is. */
    public static void klik(Level level, Plekken plekken, int index) {
        MolenBlokken.Tandwiel.draai(level, plekken.tandwielen().get(index));
        if (index + 1 < plekken.tandwielen().size())
            MolenBlokken.Tandwiel.draai(level, plekken.tandwielen().get(index + 1));
    }

    /**
     * Een speler klikt een tandwiel. Buiten een molen draait alleen dat wiel; zolang de wieken
     * draaien gebeurt er niets.
     */
    static void klikTandwiel(ServerLevel level, BlockPos pos, ServerPlayer speler) {
        var plekken = vind(level, pos);
        // Outside a molen there is no neighbour to turn along.
        if (plekken == null) { MolenBlokken.Tandwiel.draai(level, pos); return; }
        // While the wieken are turning the wheels are locked, so the solved state holds for the
        // whole run.
        if (loopt(level, plekken)) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.draait")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        int index = plekken.tandwielen().indexOf(pos);
        klik(level, plekken, index);

        // The stand after the click picks the text key, so a key is needed for 0 to 3 and also for
        // -1.
        int stand = standen(level, plekken)[index];
        speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.tandwiel.klik",
                index + 1,
                Component.translatable("gui.guhs.molentje.richting." + stand))
                .withStyle(ChatFormatting.GOLD));

        if (opgelost(level, plekken)) {
            speler.sendSystemMessage(Component.translatable("gui.guhs.molentje.tandwielen_goed")
                    .withStyle(ChatFormatting.GREEN));
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1f, 1.3f);
        }
    }

    /** Zet alle wielen op nul en verdraai dan willekeurige paren, tot het niet meer opgelost is. */
    public static void schud(ServerLevel level, Plekken plekken) {
        for (var t : plekken.tandwielen()) {
            var staat = level.getBlockState(t);
            // Blocks that are not a wheel are left alone here; standen reports them as -1, so they
            // keep the puzzle from being solved.
            if (staat.hasProperty(MolenBlokken.Tandwiel.STAND))
                level.setBlock(t, staat.setValue(MolenBlokken.Tandwiel.STAND, 0), 3);
        }
        int n = plekken.tandwielen().size();
        // Without wheels nothing can be shuffled, and nextInt(0) below would throw.
        if (n == 0) return;

        // Between 4 and 8 moves.
        int zetten = 4 + level.getRandom().nextInt(5);
        // Keeps going past the planned number of moves for as long as the shuffle has landed back
        // on all zeros. Each move is three steps, which is minus one modulo 4, so one click on the
        // same wheel undoes it.
        for (int k = 0; k < zetten || opgelost(level, plekken); k++) {
            // Drie stappen op hetzelfde paar dat een klik ook raakt, zodat het oplosbaar blijft.
            int i = level.getRandom().nextInt(n);
            for (int r = 0; r < 3; r++) {
                zetStil(level, plekken.tandwielen().get(i));
                // The last wheel has no partner, the same as in klik.
                if (i + 1 < n) zetStil(level, plekken.tandwielen().get(i + 1));
            }
        }
    }

    /** Draait een wiel één stand verder, zonder geluid of melding. */
    private static void zetStil(Level level, BlockPos pos) {
        var staat = level.getBlockState(pos);
        if (staat.hasProperty(MolenBlokken.Tandwiel.STAND))
            level.setBlock(pos, staat.setValue(MolenBlokken.Tandwiel.STAND,
                    (staat.getValue(MolenBlokken.Tandwiel.STAND) + 1) % 4), 3);
    }

    // --- de wieken -----------------------------------------------------------------------

    /** Roep een blub naar een kussentje. De dichtstbijzijnde gaat. */
    static void roepBlub(ServerLevel level, BlockPos kussen, ServerPlayer speler) {
        var plekken = vind(level, kussen);
        if (plekken == null) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.kussen.niet_hier")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        int index = plekken.kussentjes().indexOf(kussen);
        if (bezetter(level, plekken, index) != null) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.kussen.bezet")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }

        BlubGuhEntity beste = null;
        double dichtbij = Double.MAX_VALUE;
        var naaf = Vec3.atBottomCenterOf(kussen);
        // Searches 24 blocks around the kussentje, not the whole area of the molen.
        for (var blub : level.getEntitiesOfClass(BlubGuhEntity.class,
                new AABB(kussen).inflate(24), LivingEntity::isAlive)) {
            // Blubs that already have a kussentje are not taken away from it.
            if (blub.getPersistentData().getIntOr(KUSSEN, 0) != 0) continue;
            if (blub.isBaby()) continue;
            // Een tamme blub komt alleen voor zijn eigen baas.
            if (blub.isTame() && !blub.isOwnedBy(speler)) continue;
            // Squared distance is enough to compare which one is nearer.
            double d = blub.distanceToSqr(naaf);
            if (d < dichtbij) { dichtbij = d; beste = blub; }
        }

        if (beste == null) {
            speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.kussen.geen_blub")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        stuur(beste, index);
        level.sendParticles(ParticleTypes.HEART, beste.getX(), beste.getY() + beste.getBbHeight() + 0.2,
                beste.getZ(), 3, 0.2, 0.1, 0.2, 0.0);
        speler.sendOverlayMessage(Component.translatable("gui.guhs.molentje.kussen.komt")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public static void stuur(BlubGuhEntity blub, int kussen) {
        // Stored as index + 1, so 0 or a missing value means no kussentje. WACHT starts again from
        // 0 for the timeout.
        blub.getPersistentData().putInt(KUSSEN, kussen + 1);
        blub.getPersistentData().putInt(WACHT, 0);
        // Navigation only moves a blub that has AI.
        blub.setNoAi(false);
    }

    static void laatGaan(BlubGuhEntity blub) {
        blub.getPersistentData().remove(KUSSEN);
        blub.getPersistentData().remove(WACHT);
        if (blub.isNoAi()) {
            blub.setNoAi(false);
            // Only a blub that was sitting gets a small jump up off its seat.
            blub.setDeltaMovement(0, 0.32, 0);
        }
    }

    /** De blub die dit kussentje al heeft. */
    @Nullable
    static BlubGuhEntity bezetter(ServerLevel level, Plekken plekken, int kussen) {
        for (var blub : blubsVan(level, plekken))
            if (blub.getPersistentData().getIntOr(KUSSEN, 0) == kussen + 1) return blub;
        return null;
    }

    static List<BlubGuhEntity> blubsVan(ServerLevel level, Plekken plekken) {
        return level.getEntitiesOfClass(BlubGuhEntity.class, plekken.gebied(),
                b -> b.isAlive() && b.getPersistentData().getIntOr(KUSSEN, 0) > 0);
    }

    // --- het hart ------------------------------------------------------------------------

    /** Waar een blub op zijn kussentje zit. */
    private static Vec3 zitplek(Plekken plekken, int kussen) {
        return Vec3.atBottomCenterOf(plekken.kussentjes().get(kussen)).add(0, 0.25, 0);
    }

    /** Draaien de wieken nu? */
    public static boolean loopt(ServerLevel level, Plekken plekken) {
        // draaiTot is a game time. 0 or a time in the past means the wieken are still.
        return Stand.van(level).run(plekken.wieken()).draaiTot > level.getGameTime();
    }

    /**
     * Eén ronde: stuur de blubs naar hun kussentje en laat ze blazen. Zitten ze er allemaal en
     * staan de wielen op nul, dan gaan de wieken draaien; na {@link #DUUR} ticks houden ze op.
     */
    public static void stap(ServerLevel level, Plekken plekken) {
        var stand = Stand.van(level);
        Run run = stand.run(plekken.wieken());
        long nu = level.getGameTime();

        // De eerste keer dat deze molen bijgewerkt wordt, eerst de wielen schudden.
        if (!run.geschud) { schud(level, plekken); run.geschud = true; stand.setDirty(); }

        int voorzien = 0;
        for (BlubGuhEntity blub : blubsVan(level, plekken)) {
            int kussen = blub.getPersistentData().getIntOr(KUSSEN, 0) - 1;
            // KUSSEN holds index + 1. A value that is no longer a valid kussentje releases the
            // blub.
            if (kussen < 0 || kussen >= plekken.kussentjes().size()) { laatGaan(blub); continue; }

            Vec3 plaats = zitplek(plekken, kussen);
            // 0.81 is 0.9 squared, so a blub within 0.9 blocks of its seat counts as seated.
            if (blub.distanceToSqr(plaats) > 0.81) {
                // Nog niet op zijn plek: lopen.
                if (blub.isNoAi()) blub.setNoAi(false);
                blub.getNavigation().moveTo(plaats.x, plaats.y, plaats.z, 1.1);
                // WACHT grows by RONDE every round, so it counts ticks. After 21 rounds it passes
                // 200 and the blub is placed on its seat.
                int w = blub.getPersistentData().getIntOr(WACHT, 0) + RONDE;
                blub.getPersistentData().putInt(WACHT, w);
                // Duurt het te lang, zet hem er dan neer.
                if (w > 200) blub.snapTo(plaats.x, plaats.y, plaats.z, blub.getYRot(), 0);
                continue;
            }

            // Hij zit: kijk naar de wieken en blaas.
            Vec3 naaf = Vec3.atCenterOf(plekken.wieken());
            // Turns the atan2 angle into a Minecraft yaw, where 0 looks towards +Z. Wieken
            // straight along +Z give atan2(1, 0) = 90°, minus 90 = 0.
            float yaw = (float) (Mth.atan2(naaf.z - plaats.z, naaf.x - plaats.x) * Mth.RAD_TO_DEG) - 90f;
            blub.getNavigation().stop();
            // Without AI the blub stays put on its seat. laatGaan turns the AI back on.
            blub.setNoAi(true);
            blub.snapTo(plaats.x, plaats.y, plaats.z, yaw, 0);
            blub.setYHeadRot(yaw);
            blub.setYBodyRot(yaw);
            blub.setDeltaMovement(Vec3.ZERO);
            blaas(level, blub, naaf);
            voorzien++;
        }

        boolean draait = run.draaiTot != 0;

        if (draait) {
            level.sendParticles(ParticleTypes.END_ROD, plekken.goot().x, plekken.goot().y, plekken.goot().z,
                    3, 0.4, 0.3, 0.4, 0.01);

            // Stops one round early: if the end would come before the next round, it stops now.
            // Stop, with releasing the blubs and reshuffling, only happens while stap is running.
            if (nu + RONDE >= run.draaiTot) { stop(level, plekken, stand, run); draait = false; }
        } else if (voorzien >= plekken.kussentjes().size() && opgelost(level, plekken)) {
            start(level, plekken, stand, run, nu);
            draait = true;
        }

        // Only writes the block when DRAAIT differs, so it does not cause a block update every
        // round.
        var staat = level.getBlockState(plekken.wieken());
        if (staat.hasProperty(MolenBlokken.Wieken.DRAAIT)
                && staat.getValue(MolenBlokken.Wieken.DRAAIT) != draait)
            level.setBlock(plekken.wieken(), staat.setValue(MolenBlokken.Wieken.DRAAIT, draait), 3);
    }

    private static void blaas(ServerLevel level, BlubGuhEntity blub, Vec3 naar) {
        // Een spoor van bellen van de mond naar de wieken.
        Vec3 van = blub.position().add(0, blub.getBbHeight() * 0.6, 0);
        for (int i = 1; i <= 5; i++) {
            Vec3 punt = van.lerp(naar, i / 6.0);
            level.sendParticles(KnuffelbadFeature.ZEEPBELLETJE.get(),
                    punt.x, punt.y, punt.z, 1, 0.15, 0.15, 0.15, 0.01);
        }
        if (blub.getRandom().nextInt(4) == 0) BlubGeluid.BELLEN.speel(blub);
    }

    private static void start(ServerLevel level, Plekken plekken, Stand stand, Run run, long nu) {
        // Clearing gemalen means every player can get droomzand once per run.
        run.draaiTot = nu + DUUR;
        run.gemalen.clear();
        stand.setDirty();
        level.playSound(null, plekken.wieken(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1.5f, 0.8f);
        level.playSound(null, plekken.wieken(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 1.2f, 1.2f);
        // Only players within 48 blocks of the wieken get the message.
        for (ServerPlayer p : level.getPlayers(pl -> pl.distanceToSqr(Vec3.atCenterOf(plekken.wieken())) < 48 * 48))
            p.sendSystemMessage(Component.translatable("gui.guhs.molentje.draait")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static void stop(ServerLevel level, Plekken plekken, Stand stand, Run run) {
        // 0 means still.
        run.draaiTot = 0;
        run.gemalen.clear();
        stand.setDirty();
        for (BlubGuhEntity blub : blubsVan(level, plekken)) laatGaan(blub);
        // Reshuffles, so the next run needs the puzzle solved again.
        schud(level, plekken);

        for (ServerPlayer p : level.getPlayers(pl -> pl.distanceToSqr(Vec3.atCenterOf(plekken.wieken())) < 48 * 48))
            p.sendSystemMessage(Component.translatable("gui.guhs.molentje.stil")
                    .withStyle(ChatFormatting.GRAY));
    }

    /** Zet de molen stil, laat de blubs gaan en schud de wielen opnieuw. */
    public static void reset(ServerLevel level, Plekken plekken) {
        var stand = Stand.van(level);
        // stop does not touch the block, so DRAAIT is set here directly.
        stop(level, plekken, stand, stand.run(plekken.wieken()));

        var staat = level.getBlockState(plekken.wieken());
        if (staat.hasProperty(MolenBlokken.Wieken.DRAAIT))
            level.setBlock(plekken.wieken(), staat.setValue(MolenBlokken.Wieken.DRAAIT, false), 3);
    }

    // --- de zandguh ----------------------------------------------------------------------

    /**
     * Praat met de zandguh: draaien de wieken, dan één zakje droomzand per speler per ronde,
     * anders een hint. Geeft {@code false} als er geen molen in de buurt is.
     */
    public static boolean praatZandguh(ServerPlayer speler, GuhNpcEntity guh) {
        ServerLevel level = (ServerLevel) guh.level();
        var plekken = bij(level, guh.position());
        if (plekken == null) return false;

        var stand = Stand.van(level);
        Run run = stand.run(plekken.wieken());
        boolean draait = run.draaiTot > level.getGameTime();

        if (draait) {
            // One zakje per player per run. The set is saved, so a restart does not give a second
            // one.
            if (run.gemalen.contains(speler.getUUID())) {
                GuhQuests.say(speler, guh, "gui.guhs.molentje.zandguh.al");
                return true;
            }
            run.gemalen.add(speler.getUUID());
            stand.setDirty();

            ItemStack zand = new ItemStack(DroomblokkenFeature.DROOMZAND.get(), ZANDGUH_ZAND);
            // If it does not fit in the inventory, the zand lands at the player's feet.
            if (!speler.getInventory().add(zand)) speler.drop(zand, false);
            GuhQuests.say(speler, guh, "gui.guhs.molentje.zandguh.droomzand");
            level.sendParticles(ParticleTypes.END_ROD, guh.getX(), guh.getY() + 1.2, guh.getZ(),
                    12, 0.4, 0.4, 0.4, 0.02);
            if (DroomVoortgang.geef(speler, DroomVoortgang.Stukje.DROOMZAND))
                speler.sendSystemMessage(Component.translatable("gui.guhs.molentje.stukje")
                        .withStyle(ChatFormatting.GOLD));
            return true;
        }

        // The count is kept on this zandguh and cycles through three hints: 0, 1, 2, 0. floorMod
        // keeps the index non-negative even if the count overflows.
        int hint = guh.roleData.getIntOr(HINT, 0);
        guh.roleData.putInt(HINT, hint + 1);
        GuhQuests.say(speler, guh, "gui.guhs.molentje.zandguh.hint." + Math.floorMod(hint, 3));
        return true;
    }

    // --- beheer --------------------------------------------------------------------------

    /** Houdt de zandguh, wilde blubs en sterrenvisjes rond de molen op peil, één per keer. */
    static void zorg(ServerLevel level, Plekken plekken) {
        var gebied = plekken.gebied();

        // At most one of each kind per call, so a shortage fills up one every RONDE ticks.
        if (level.getEntitiesOfClass(GuhNpcEntity.class, gebied,
                n -> n.getKind() == GuhNpcEntity.Kind.ZANDGUH).isEmpty()) {
            GuhNpcEntity guh = DroomNpc.spawn(level, plekken.zandguh(), plekken.zandguhYaw(),
                    GuhNpcEntity.Kind.ZANDGUH);
            guh.setPersistenceRequired();
        }

        if (!plekken.blubs().isEmpty()
                && level.getEntitiesOfClass(BlubGuhEntity.class, gebied,
                        b -> !b.isTame()).size() < BLUBS) {
            Vec3 waar = plekken.blubs().get(level.getRandom().nextInt(plekken.blubs().size()));
            BlubGuhEntity blub = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.EVENT);
            if (blub != null) {
                blub.snapTo(waar.x, waar.y, waar.z, level.getRandom().nextFloat() * 360f, 0);
                blub.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(waar)),
                        EntitySpawnReason.EVENT, null);
                blub.setPersistenceRequired();
                level.addFreshEntity(blub);
            }
        }

        if (!plekken.visjes().isEmpty()
                && level.getEntitiesOfClass(SterrenvisjeEntity.class, gebied, v -> true).size() < VISJES) {
            Vec3 waar = plekken.visjes().get(level.getRandom().nextInt(plekken.visjes().size()));
            // Alleen in bronwater verschijnt een visje.
            if (level.getFluidState(BlockPos.containing(waar)).isSource()) {
                SterrenvisjeEntity visje = DroomwezensFeature.STERRENVISJE.get().create(level, EntitySpawnReason.EVENT);
                if (visje != null) {
                    visje.snapTo(waar.x, waar.y, waar.z, level.getRandom().nextFloat() * 360f, 0);
                    visje.setKleur(SterrenvisjeEntity.Kleur.values()[
                            level.getRandom().nextInt(SterrenvisjeEntity.Kleur.values().length)]);
                    visje.setPersistenceRequired();
                    level.addFreshEntity(visje);
                }
            }
        }
    }

    /** Werkt de eilandmolen bij zolang er een speler in de buurt is en de wieken geladen zijn. */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every RONDE ticks.
        if (server.getTickCount() % RONDE != 0) return;
        ServerLevel droom = server.getLevel(DromenFeature.DIM);
        if (droom == null) return;
        var plekken = opEiland();
        if (plekken == null) return;

        Vec3 midden = Vec3.atCenterOf(plekken.wieken());
        // Only with a player within 80 blocks, the wieken loaded and really a Wieken block.
        if (!droom.getPlayers(pl -> pl.distanceToSqr(midden) < 80 * 80).isEmpty()
                && droom.isLoaded(plekken.wieken())
                && droom.getBlockState(plekken.wieken()).getBlock() instanceof MolenBlokken.Wieken) {
            zorg(droom, plekken);
            stap(droom, plekken);
        }
    }

    // --- binnenkant ----------------------------------------------------------------------

    /** De toestand van één molen. */
    static final class Run {
        long draaiTot;
        /** Of de wielen voor deze molen al eens geschud zijn. */
        boolean geschud;
        /** Wie deze ronde al droomzand heeft gekregen. */
        final Set<UUID> gemalen = new HashSet<>();
    }

    /** {@link SavedData} met de toestand per molen, op de positie van de wieken. */
    public static final class Stand extends SavedData {

        public static final SavedDataType<Stand> TYPE = GuhSavedData.tagType("dromen_molentje", Stand::new, Stand::load, Stand::save);

        /**
         * Keyed by BlockPos.asLong of the wieken, so each molen has its own Run.
         */
        final java.util.Map<Long, Run> runs = new java.util.HashMap<>();

        static Stand van(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(TYPE);
        }

        Run run(BlockPos wieken) {
            // A molen without saved state starts as a new Run: still and not yet shuffled.
            return runs.computeIfAbsent(wieken.asLong(), k -> new Run());
        }

        private static Stand load(CompoundTag tag) {
            var stand = new Stand();
            for (String sleutel : tag.keySet()) {
                var t = tag.getCompoundOrEmpty(sleutel);
                var run = new Run();
                run.draaiTot = t.getLongOr("DraaiTot", 0L);
                run.geschud = t.getBooleanOr("Geschud", false);
                // Gemalen is a comma-separated list. An empty string splits into one empty part,
                // which is skipped, and broken UUIDs are dropped.
                for (String u : t.getStringOr("Gemalen", "").split(","))
                    if (!u.isEmpty()) {
                        try { run.gemalen.add(UUID.fromString(u)); } catch (IllegalArgumentException ignored) {}
                    }
                // Keys that are not a number are skipped.
                try { stand.runs.put(Long.parseLong(sleutel), run); } catch (NumberFormatException ignored) {}
            }
            return stand;
        }

        private CompoundTag save() {
            var tag = new CompoundTag();
            runs.forEach((pos, run) -> {
                var t = new CompoundTag();
                t.putLong("DraaiTot", run.draaiTot);
                t.putBoolean("Geschud", run.geschud);
                // Stored as one string that load splits again on commas.
                t.putString("Gemalen", String.join(",", run.gemalen.stream().map(UUID::toString).toList()));
                tag.put(Long.toString(pos), t);
            });
            return tag;
        }
    }
}
