package nl.qualero.guhs.feature.dromen;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.slaapkleding.Droompyjama;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Een guhje instoppen op een slaapplek en samen de droom in.
 *
 * <p>Klik 's avonds of 's nachts op een slaapplek en je eigen guhje gaat erop
 * liggen, met eventueel een item uit je hand mee. Ga je daarna zelf slapen met
 * het guhje vlak bij je bed, dan vraagt het of je wilt dromen.</p>
 */
public final class DroomSlapen {
    /** In de data van het guhje: de plek waar het ingestopt ligt. */
    static final String TAG_PLEK = "guhs_droom_ingestopt";
    static final String TAG_BAAS = "guhs_droom_baas";

    /** Hoe ver we een guhje zoeken rond de slaapplek. */
    public static final int ZOEK = 10;
    public static final int BED_BEREIK = 6;
    public static final int INSLAAP_TICKS = 40;
    /**
     * Read from other threads too. When true, tucking in is allowed at any time of day and the
     * morning wake-up in tick is skipped.
     */
    public static volatile boolean altijd;
    /**
     * Conversation key for Praat; it connects the bed question to antwoord.
     */
    static final String SLEUTEL = "dromen_bed";
    public static final int VRAAG_TICKS = 12;

    private DroomSlapen() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(DroomSlapen::onKlik);
        NeoForge.EVENT_BUS.addListener(DroomSlapen::onSpelerTick);
        TikWacht.post("DroomSlapen.tick", DroomSlapen::tick);
        Praat.luister(SLEUTEL, DroomSlapen::antwoord);
    }

    private static void onKlik(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!state.is(DromenFeature.SLAAPPLEKKEN)) {
            return;
        }
        // With shift, the click is consumed only when your own guh is woken. Otherwise the normal
        // shift-click goes ahead.
        if (p.isShiftKeyDown()) {
            // Met shift haal je je eigen guhje weer van de slaapplek.
            GuhEntity er = ingestoptOp((ServerLevel) event.getLevel(), event.getPos());
            if (er != null && er.isOwnedBy(p)) {
                wek(er, p, false);
                p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.instoppen.uit",
                        er.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // True also covers "not bedtime" and "spot taken", so the click is consumed. Only "no guh
        // nearby" lets the normal block use go ahead.
        if (instoppen(p, event.getPos())) {
            // Afgehandeld: de gewone klik op het blok blijft achterwege.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Mag er nu ingestopt worden? Alleen 's avonds en 's nachts, tenzij altijd aan staat. */
    public static boolean bedtijd(ServerLevel level) {
        if (altijd) {
            return true;
        }
        Dagdeel d = Dagdeel.huidig(level);
        return d == Dagdeel.AVOND || d == Dagdeel.NACHT;
    }

    /**
     * Stop het dichtstbijzijnde eigen guhje in op deze slaapplek.
     *
     * <p>Eén exemplaar van het item in je hand gaat mee en bepaalt op welk eiland de
     * droom begint.</p>
     *
     * <p><strong>True</strong> als de klik hiermee afgehandeld is; false als er geen
     * guhje in de buurt was.</p>
     */
    public static boolean instoppen(ServerPlayer p, BlockPos plek) {
        ServerLevel level = p.level();
        if (!bedtijd(level)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.instoppen.geen_bedtijd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        if (ingestoptOp(level, plek) != null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.instoppen.bezet")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        GuhEntity guh = kies(p, plek);
        if (guh == null) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.instoppen.geen_guh")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return false;
        }

        // Een ander guhje dat al ingestopt lag, wordt eerst gewekt.
        GuhEntity oud = ingestopt(p);
        if (oud != null && oud != guh) {
            wek(oud, p, false);
        }

        // Eén exemplaar uit je hand gaat mee; een eerder meegegeven item komt terug.
        ItemStack handItem = p.getMainHandItem();
        // The copy is taken before shrink, because shrinking a stack of one leaves handItem empty.
        // In creative mode the hand keeps its item, but a copy still goes along.
        ItemStack mee = handItem.isEmpty() ? ItemStack.EMPTY : handItem.copyWithCount(1);
        // The earlier item is handed back before the new one is stored, so it is not overwritten
        // and lost.
        DroomReis.geefMeeTerug(p);
        if (!mee.isEmpty() && !p.getAbilities().instabuild) {
            handItem.shrink(1);
        }
        DroomReis.bewaarMee(p, mee);

        leg(guh, plek, p);
        String eiland = DroomStart.eilandVoor(mee);
        Component waar = Component.translatable("gui.guhs.dromen.eiland." + eiland);
        p.sendSystemMessage((mee.isEmpty()
                ? Component.translatable("gui.guhs.dromen.instoppen.zonder", guh.getDisplayName(), waar)
                : Component.translatable("gui.guhs.dromen.instoppen.met", guh.getDisplayName(),
                        mee.getHoverName(), waar))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        level.playSound(null, plek, SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 1F, 1.2F);
        level.sendParticles(ParticleTypes.HEART,
                guh.getX(), guh.getY() + 0.6, guh.getZ(), 4, 0.3, 0.2, 0.3, 0);
        return true;
    }

    /** Het dichtstbijzijnde eigen, tamme guhje dat niet rijdt en niet bereden wordt. */
    @Nullable
    static GuhEntity kies(ServerPlayer p, BlockPos plek) {
        List<GuhEntity> guhs = p.level().getEntitiesOfClass(GuhEntity.class,
                new AABB(plek).inflate(ZOEK), g -> g.isAlive() && g.isTame() && g.isOwnedBy(p)
                        && !g.isPassenger() && !g.isVehicle());
        GuhEntity beste = null;
        double d = Double.MAX_VALUE;
        for (GuhEntity g : guhs) {
            double dd = g.distanceToSqr(Vec3.atCenterOf(plek));
            // Strict less-than, so on equal distance the first guh found stays. The box reaches
            // ZOEK = 10 blocks past the spot on every side.
            if (dd < d) {
                d = dd;
                beste = g;
            }
        }
        return beste;
    }

    static void leg(GuhEntity guh, BlockPos plek, ServerPlayer baas) {
        // Lighoogte uit het slaapplekblok, anders 0.6.
        double h = guh.level().getBlockState(plek).getBlock() instanceof SlaapplekBlock s
                ? s.lighoogte() : 0.6;
        // Navigation stops first so the guh does not walk off after the snap. It lands on the
        // block centre (x + 0.5, z + 0.5) at lying height, with pitch 0.
        guh.getNavigation().stop();
        guh.snapTo(plek.getX() + 0.5, plek.getY() + h, plek.getZ() + 0.5, guh.getYRot(), 0);
        guh.setOrderedToSit(true);
        guh.setInSittingPose(true);
        guh.getPersistentData().putLong(TAG_PLEK, plek.asLong());
        guh.getPersistentData().putString(TAG_BAAS, baas.getUUID().toString());
        DroomReis.data(baas).putString("Guh", guh.getUUID().toString());
        slaapIn(guh);
    }

    /** Start de slaap-emote als die nog niet loopt. */
    private static void slaapIn(GuhEntity guh) {
        if (guh.emotes.current() != Emote.SLAPEN) {
            guh.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
        }
    }

    /** Of dit guhje ergens ingestopt ligt. */
    public static boolean isIngestopt(GuhEntity guh) {
        return guh.getPersistentData().contains(TAG_PLEK);
    }

    /** Welk guhje ligt er op deze slaapplek, als er eentje is? */
    @Nullable
    static GuhEntity ingestoptOp(ServerLevel level, BlockPos plek) {
        long l = plek.asLong();
        List<GuhEntity> er = level.getEntitiesOfClass(GuhEntity.class,
                new AABB(plek).inflate(1.5),
                g -> g.getPersistentData().getLongOr(TAG_PLEK, Long.MIN_VALUE) == l);
        return er.isEmpty() ? null : er.get(0);
    }

    /** Het ingestopte guhje van deze speler, waar het ook ligt. Zoekt alle werelden. */
    @Nullable
    public static GuhEntity ingestopt(ServerPlayer p) {
        String id = DroomReis.data(p).getStringOr("Guh", "");
        if (id.isEmpty()) {
            return null;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Returns null for a missing or malformed id. It also returns null when the guh is found
        // but no longer tagged, for example after it was woken elsewhere.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            Entity e = level.getEntity(uuid);
            if (e instanceof GuhEntity g && isIngestopt(g)) {
                return g;
            }
        }
        return null;
    }

    /** Haal een guhje van zijn slaapplek. */
    static void wek(GuhEntity guh, @Nullable ServerPlayer baas, boolean gapen) {
        guh.getPersistentData().remove(TAG_PLEK);
        guh.getPersistentData().remove(TAG_BAAS);
        if (guh.emotes.current() == Emote.SLAPEN) {
            guh.emotes.stop();
        }
        guh.setOrderedToSit(false);
        guh.setInSittingPose(false);
        if (gapen && GuhEmotes.canStart(guh)) {
            guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        }
        // Without an owner the player's "Guh" link stays. Callers that know the player pass it in.
        if (baas != null) {
            DroomReis.data(baas).remove("Guh");
        }
    }

    /** Haal het guhje van deze speler van zijn slaapplek, waar het ook lag. */
    static void wekGuh(ServerPlayer p, boolean gapen) {
        GuhEntity guh = ingestopt(p);
        if (guh != null) {
            // Ligt het ver weg in dezelfde wereld, dan komt het naast de speler te staan.
            if (guh.level() == p.level() && guh.distanceToSqr(p) > 12 * 12) {
                guh.snapTo(p.getX() + 0.8, p.getY(), p.getZ() + 0.8, guh.getYRot(), 0);
            }
            wek(guh, p, gapen);
        } else {
            // Niet meer te vinden: vergeet de koppeling.
            DroomReis.data(p).remove("Guh");
        }
    }

    public static final TagKey<Block> DROOMBEDDEN = TagKey.create(Registries.BLOCK, Guhs.id("droombedden"));
    public static BiFunction<ServerPlayer, BlockPos, Entity> SNOES_BIJ_BED = (p, bed) -> null;
    public static Predicate<ServerPlayer> DROOM_MET_SNOES = p -> false;

    /** Wie er bij dit bed hoort: eerst je ingestopte guhje, anders wat SNOES_BIJ_BED geeft. */
    @Nullable
    static Entity maatjeBijBed(ServerPlayer p, BlockPos bed) {
        GuhEntity guh = ingestopt(p);
        // BED_BEREIK 6 means at most 36 in squared distance, measured from the bed block centre.
        // SNOES_BIJ_BED returns null by default.
        if (guh != null && guh.level() == p.level() && guh.distanceToSqr(Vec3.atCenterOf(bed)) <= BED_BEREIK * BED_BEREIK) {
            return guh;
        }
        return SNOES_BIJ_BED.apply(p, bed);
    }

    // Kort na het inslapen vraagt het maatje bij het bed of je wilt dromen.
    private static void onSpelerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // The sleep timer must equal the target exactly, so the question comes once per sleep: at
        // tick 4 with the full pyjama set, otherwise at tick 12. No question while the player is
        // already dreaming.
        if (p.isSleeping() && p.getSleepTimer() == (Droompyjama.draagtSet(p) ? 4 : 12) && !DroomReis.inDroom(p)) {
            BlockPos bed = p.getSleepingPos().orElse(p.blockPosition());
            Entity maatje = maatjeBijBed(p, bed);
            if (maatje == null) {
                return;
            }
            Praat.open(p, maatje, SLEUTEL, "gui.guhs.dromen.bed.vraag", new Object[]{maatje.getDisplayName()},
                    new Praat.Optie(1, "gui.guhs.dromen.bed.dromen"),
                    new Praat.Optie(0, "gui.guhs.dromen.bed.slapen"));
        }
    }

    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Option 1 is "dream"; option 0 is "just sleep" and does nothing.
        if (optie != 1) {
            return;
        }
        if (DroomReis.inDroom(p)) {
            return;
        }
        BlockPos bed = p.getSleepingPos().orElse(p.blockPosition());
        GuhEntity guh = ingestopt(p);
        // Distance is checked again because the guh may have moved between question and answer. If
        // it is too far, DROOM_MET_SNOES gets a turn. The message shows only when that returns
        // false.
        if (guh != null && guh.level() == p.level() && guh.distanceToSqr(Vec3.atCenterOf(bed)) <= BED_BEREIK * BED_BEREIK) {
            DroomReis.naarDroom(p, DroomStart.eilandVoor(DroomReis.mee(p)));
        } else if (!DROOM_MET_SNOES.test(p)){
            p.sendOverlayMessage(Component.translatable("gui.guhs.dromen.bed.weg").withStyle(ChatFormatting.GRAY));
        }
    }

    /** Elke seconde: houd ingestopte guhjes liggen en wek ze als het bed weg is of het ochtend wordt. */
    private static void tick(ServerTickEvent.Post event) {
        // Runs once per second, on tick 3 of each 20. Wekkerguh uses 11, so the two never share a
        // tick.
        if (event.getServer().getTickCount() % 20 != 3) {
            return;
        }
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            GuhEntity guh = ingestopt(p);
            if (guh == null || !(guh.level() instanceof ServerLevel level)) {
                continue;
            }
            // The 0L default is never used: ingestopt only returns guhs that still carry TAG_PLEK.
            BlockPos plek = BlockPos.of(guh.getPersistentData().getLongOr(TAG_PLEK, 0L));
            // De slaapplek is weg: wakker worden.
            if (!level.getBlockState(plek).is(DromenFeature.SLAAPPLEKKEN)) {
                wek(guh, p, false);
                continue;
            }
            // 's Ochtends wordt het guhje gapend wakker, tenzij de speler nog droomt; het meegegeven item komt terug.
            if (!DroomReis.inDroom(p) && !altijd && Dagdeel.huidig(level) == Dagdeel.OCHTEND) {
                // Both the guh and the carried item come back together. The item is returned only
                // on the morning wake-up, not when the spot has disappeared.
                wek(guh, p, true);
                DroomReis.geefMeeTerug(p);
                continue;
            }
            // Blijven liggen en slapen.
            slaapIn(guh);
            if (!guh.isInSittingPose()) {
                guh.setOrderedToSit(true);
                guh.setInSittingPose(true);
            }
            // Af en toe een muzieknootje.
            if (level.getRandom().nextInt(4) == 0) {
                level.sendParticles(ParticleTypes.NOTE,
                        guh.getX(), guh.getY() + 0.9, guh.getZ(), 1, 0.1, 0.05, 0.1, 0);
            }
        }
    }
}
