package nl.qualero.guhs.feature.park.plek;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.bio.bouwmeer.BouwMeerSlice;
import nl.qualero.guhs.feature.bio.bouwmeer.MeerpaalBlock;
import nl.qualero.guhs.feature.bio.bouwmeer.RoeibootjeEntity;
import nl.qualero.guhs.feature.waterdiertjes.GuhEendjeEntity;
import nl.qualero.guhs.feature.waterdiertjes.WaterdiertjesFeature;
import nl.qualero.guhs.feature.wereld.Bescherming;
import nl.qualero.guhs.feature.wereld.Bezetting;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Plek A --- zorg van het bewoonde deel van knabbelpark: de eenden bij de vijver, de dansers in de muziektuin, de koi in de japanse tuin,
 * het bootje bij de steiger en de park-jukebox. Alleen parken in de buurt van een speler worden verzorgd.
 */
public final class PlekAEvents {
    private PlekAEvents() {}

    /** De NBT-tag die een muziekplaat tot park-plaatje maakt. */
    public static final String PLAATJE = "guhs_parkplek_plaatje";
    /** De platen waaruit een park-plaatje gekozen wordt. */
    public static final List<Item> PLATEN = List.of(Items.MUSIC_DISC_CAT, Items.MUSIC_DISC_CHIRP, Items.MUSIC_DISC_MALL, Items.MUSIC_DISC_MELLOHI,
            Items.MUSIC_DISC_STAL, Items.MUSIC_DISC_BLOCKS, Items.MUSIC_DISC_FAR, Items.MUSIC_DISC_STRAD, Items.MUSIC_DISC_WARD);

    /** Elke 40 tikken (elke twee seconden) kijkt de speler-tick even naar het park. */
    public static final int ZORG_STAP = 40;
    /** Binnen zoveel blokken van de speler worden parken verzorgd. */
    public static final int ZORG_BEREIK = 64;
    /** Binnen zoveel blokken (horizontaal) van haar plekje hoeft een eend niet terug te lopen. */
    public static final int EEND_THUIS = 7;
    /** Binnen zoveel blokken (horizontaal) van haar plekje hoeft een danser niet terug te lopen. */
    public static final int DANSER_THUIS = 3;
    /** Binnen zoveel blokken van hun plekje hoeven de koi niet terug te zwemmen. */
    public static final int KOI_THUIS = 6;
    /** Wat de park-eendjes lusten, naast kaasknabbels. */
    public static final List<Item> EENDENVOER = List.of(Items.BREAD, Items.WHEAT_SEEDS);

    /** Verzorgt elke zorgstap de parken in de buurt van een speler in de guhmension. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.isSpectator()) return;
        // Adding the entity id spreads players over different ticks of the 40-tick cycle, and each
        // player runs the care once per cycle. The phase compared against is EEND_THUIS (7). Any
        // value from 0 to 39 fires once per cycle; 40 or more would never match.
        if ((p.tickCount + p.getId()) % ZORG_STAP != EEND_THUIS) return;
        if (p.level().dimension() != ModDimensions.GUHMENSION) return;
        Structure park = Kopieen.structuur(p.level(), "knabbelpark");
        if (park == null) return;
        // When several players are near the same park, zorg runs once for each of them. Each step
        // only acts past a threshold, so running it again mostly repeats a moveTo.
        for (StructureStart start : Kopieen.bij(p.level(), park, p.blockPosition(), ZORG_BEREIK)) {
            zorg(p.level(), start);
        }
    }

    /**
     * Legt het bootje aan, stuurt de bewoners van dit park terug naar hun plekje en vult de eendenrijtjes aan.
     *
     * @return hoeveel er gebeurde
     */
    public static int zorg(ServerLevel level, StructureStart start) {
        int n = 0;
        // Het bootje bij de steiger.
        BlockPos ligplaats = Kopieen.wereld(start, PlekAPlekken.EENDENVIJVER, PlekAPlekken.LIGPLAATS);
        // Counts only a newly placed boat. Re-homing an existing boat is not counted.
        if (ligplaats != null) n += boot(level, ligplaats, Kopieen.draai(start, PlekAPlekken.EENDENVIJVER)) ? 1 : 0;

        for (int i = 0; i < PlekAPlekken.EENDEN.size(); i++) {
            // Ids are one-based and follow the order of EENDEN, so parka_eend_1 is EEND_1. The
            // "parka_eend_" prefix is also what isParkEendje looks for.
            Mob mama = bewoner(level, start, "parka_eend_" + (i + 1), PlekAPlekken.EENDENVIJVER, PlekAPlekken.EENDEN.get(i));
            // Only a GuhEendjeEntity has a row of chicks. A null or other mob is skipped.
            if (mama instanceof GuhEendjeEntity eend) {
                n += thuis(eend, Kopieen.wereld(start, PlekAPlekken.EENDENVIJVER, PlekAPlekken.EENDEN.get(i)), EEND_THUIS) ? 1 : 0;
                n += rijtje(level, eend);
            }
        }
        for (int i = 0; i < PlekAPlekken.DANSERS.size(); i++) {
            Mob danser = bewoner(level, start, "parka_danser_" + (i + 1), PlekAPlekken.MUZIEKTUIN, PlekAPlekken.DANSERS.get(i));
            n += thuis(danser, Kopieen.wereld(start, PlekAPlekken.MUZIEKTUIN, PlekAPlekken.DANSERS.get(i)), DANSER_THUIS) ? 1 : 0;
        }
        for (int i = 0; i < PlekAPlekken.KOIEN.size(); i++) {
            Mob koi = bewoner(level, start, "parka_koi_" + (i + 1), PlekAPlekken.JAPANSE_TUIN, PlekAPlekken.KOIEN.get(i));
            n += thuis(koi, Kopieen.wereld(start, PlekAPlekken.JAPANSE_TUIN, PlekAPlekken.KOIEN.get(i)), KOI_THUIS) ? 1 : 0;
        }
        return n;
    }

    /** Het hier levende exemplaar van een parkbewoner, als hij binnen 40 blokken van zijn plekje ronddoolt. */
    @Nullable
    static Mob bewoner(ServerLevel level, StructureStart start, String id, String stuk, BlockPos lokaal) {
        BlockPos pos = Kopieen.wereld(start, stuk, lokaal);
        // Null when the section does not exist in this start or the spot is unloaded. Callers take
        // null as "nothing to do".
        if (pos == null || !level.isLoaded(pos)) return null;
        String tag = Bezetting.tag(id, start);
        // The box reaches 40 blocks along every axis, vertical included. A mob matches either this
        // start's tag or the bare id. The first match is used and any extra copies are left alone.
        List<Mob> l = level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(40.0), m -> {
            String t = m.getPersistentData().getStringOr("guhs_bezetting", "");
            return m.isAlive() && (t.equals(tag) || t.equals(id));
        });
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Stuurt een bewoner terug naar zijn plekje als hij (horizontaal) verder dan {@code straal} weg is en niet vastzit of meerijdt.
     *
     * @return of hij op pad gestuurd werd
     */
    public static boolean thuis(@Nullable Mob mob, @Nullable BlockPos plek, int straal) {
        if (mob == null || plek == null || mob.isPassenger() || mob.isLeashed()) return false;
        Vec3 doel = Vec3.atBottomCenterOf(plek);
        // The mob's own Y is used, so only horizontal distance counts. With straal 7 the limit is
        // 49. A mob 5 blocks off in both x and z gives 50, so it is sent back.
        if (mob.position().distanceToSqr(doel.x, mob.getY(), doel.z) <= straal * straal) return false;
        mob.getNavigation().moveTo(doel.x, doel.y, doel.z, 1.1D);
        return true;
    }

    /**
     * Houdt de kuikens van de moeder klein en vult het rijtje aan tot drie als er minder dan twee zijn.
     *
     * @return hoeveel kuikens erbij kwamen
     */
    static int rijtje(ServerLevel level, GuhEendjeEntity mama) {
        List<GuhEendjeEntity> rij = mama.rijtje();
        for (GuhEendjeEntity k : rij) {
            // Negative age means baby. Any chick past -36,000 is pushed back to -72,000, and with
            // care every 40 ticks it never reaches 0 and grows up.
            if (k.getAge() > -36_000) k.setAge(-72_000);
        }
        // The row is only topped up when fewer than two chicks are left, and then up to three. One
        // chick left adds two; none left adds three.
        if (rij.size() < 2 && level.areEntitiesLoaded(ChunkPos.pack(mama.blockPosition()))) {
            PlekA.kuikens(level, mama, 3 - rij.size());
            // Reports the requested number, not a counted result.
            return 3 - rij.size();
        }
        return 0;
    }

    /**
     * Het bootje bij de steiger: een roeibootje met de ligplaats als thuis. Alleen als de ligplaats tickt, geladen is en water is.
     *
     * @return of er nu een nieuw bootje gelegd werd
     */
    public static boolean boot(ServerLevel level, BlockPos ligplaats, Rotation draai) {
        // Water is required so a boat is never placed on land. The ticking and loaded checks keep
        // existing boats from being missed and duplicated.
        if (!level.isPositionEntityTicking(ligplaats) || !level.areEntitiesLoaded(ChunkPos.pack(ligplaats)) || !level.getFluidState(ligplaats).is(FluidTags.WATER))
            return false;
        // Overtallige bootjes verdwijnen; het eerste houdt deze ligplaats als thuis.
        List<RoeibootjeEntity> liggend = MeerpaalBlock.liggend(level, ligplaats);
        // Starts at 1: the first boat stays and every extra one is removed.
        for (int i = 1; i < liggend.size(); i++) liggend.get(i).verdwijn(level);
        if (!liggend.isEmpty()) {
            if (liggend.get(0).thuis() == null || !liggend.get(0).thuis().equals(ligplaats)) liggend.get(0).zetThuis(ligplaats);
            return false;
        }
        RoeibootjeEntity boot = BouwMeerSlice.ROEIBOOTJE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (boot == null) return false;
        boot.zetThuis(ligplaats);
        // Centred on the block, 0.9 up so it floats on the water block.
        boot.setInitialPos(ligplaats.getX() + 0.5D, ligplaats.getY() + 0.9D, ligplaats.getZ() + 0.5D);
        // NORTH turned by the section's rotation keeps the boat facing the same way relative to
        // the pier however the park was rotated.
        boot.setYRot(draai.rotate(Direction.NORTH).toYRot());
        level.addFreshEntity(boot);
        return true;
    }

    // --- De jukebox van het park -----------------------------------------------------------------------------------------------------------------------------

    /** Of deze plaat een park-plaatje is. */
    public static boolean isPlaatje(ItemStack stock) {
        CustomData d = stock.get(DataComponents.CUSTOM_DATA);
        // A missing key reads as false, so ordinary discs are never park discs.
        return d != null && d.copyTag().getBooleanOr(PLAATJE, false);
    }

    /** Een willekeurige plaat uit {@link #PLATEN}, gemerkt als park-plaatje. */
    public static ItemStack plaatje(RandomSource random) {
        // Uniform pick from the nine discs.
        ItemStack stock = new ItemStack(PLATEN.get(random.nextInt(PLATEN.size())));
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(PLAATJE, true);
        stock.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stock;
    }

    /** Rechtsklikken met de hoofdhand op een jukebox in het park zet de park-muziek aan of uit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer p)) return;
        // The event fires once per hand; limiting it to the main hand keeps one click from
        // toggling twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        ServerLevel level = p.level();
        BlockPos pos = event.getPos();
        if (!level.getBlockState(pos).is(Blocks.JUKEBOX)) return;
        // Only jukeboxes that lie inside a knabbelpark structure are handled.
        if (!"knabbelpark".equals(Bescherming.structuurBij(level, pos))) return;
        // Cancelled only when jukebox() handled the click. Otherwise vanilla jukebox behaviour
        // runs. HIGH priority lets this come before normal listeners.
        if (jukebox(p, pos, event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Returns true when the click was handled here. An empty box with a playable item in hand is
     * left to vanilla. An empty box otherwise gets a park disc. A player's own disc is left alone.
     * A playing park disc is switched off, and a finished one is replaced.
     */
    public static boolean jukebox(ServerPlayer p, BlockPos pos, ItemStack hand) {
        if (!(p.level().getBlockEntity(pos) instanceof JukeboxBlockEntity box)) return false;
        ItemStack in = box.getTheItem();
        if (in.isEmpty()) {
            // Met een eigen plaat in de hand gelden de gewone jukebox-regels.
            if (hand.has(DataComponents.JUKEBOX_PLAYABLE)) {
                GuhAdvancements.grant(p, "parkplek_muziek");
                return false;
            }
            speel(p, box);
            return true;
        }
        if (!isPlaatje(in)) return false;   // een zelf meegebrachte plaat blijft maar gewoon staan spelen.
        if (box.getSongPlayer().isPlaying()) {
            // Cleared instead of ejected, so a park disc never drops into the world.
            box.setTheItem(ItemStack.EMPTY);
            p.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.muziek.uit").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            speel(p, box);
        }
        return true;
    }

    private static void speel(ServerPlayer p, JukeboxBlockEntity box) {
        ItemStack plaat = plaatje(p.getRandom());
        box.setTheItem(plaat);
        p.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.muziek.aan").withStyle(ChatFormatting.LIGHT_PURPLE));
        GuhAdvancements.grant(p, "parkplek_muziek");
    }

    // --- Eendjes voeren ---------------------------------------------------------------------------------------------------------------------------------------

    /** Park-eend of -kuiken: alleen die laten zich hier voeren. */
    public static boolean isParkEendje(Entity e) {
        // Chicks carry their own flag. Mothers are recognised by the ids zorg builds.
        return e instanceof GuhEendjeEntity && (e.getPersistentData().getBooleanOr("guhs_parkplek_kuiken", false)
            || e.getPersistentData().getStringOr("guhs_bezetting", "").startsWith("parka_eend_"));
    }

    /** Eendenvoer op een park-eendje wordt afgevangen in beide handen; alleen de hoofdhand voert echt. */
    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getLevel().isClientSide() || !isParkEendje(event.getTarget()) || !isEendenvoer(event.getItemStack())) return;
        // Cancelled for both hands so vanilla feeding never runs on a park duck. Only the main
        // hand then feeds, so one click feeds once.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer p)
            voerEendje(p, (GuhEendjeEntity) event.getTarget(), event.getItemStack());
    }

    public static boolean isEendenvoer(ItemStack stack) {
        return stack.is(ModItems.KAAS_KNABBELS.get()) || EENDENVOER.stream().anyMatch(stack::is);
    }

    /** Voert een eendje: een hapje minder, een kwak, hartjes, en het hele rijtje van de moeder springt op. */
    public static void voerEendje(ServerPlayer p, GuhEendjeEntity eend, ItemStack stack) {
        ServerLevel level = p.level();
        // ItemStack.consume does not shrink the stack for a player with infinite materials.
        stack.consume(1, p);
        level.playSound(null, eend, WaterdiertjesFeature.KWAK.get(), SoundSource.NEUTRAL, 1.0F, eend.isBaby() ? 1.5F : 1.1F);
        level.sendParticles(ParticleTypes.HEART, eend.getX(), eend.getY() + 0.7, eend.getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        // A chick without a mother nearby gets hearts but no jumping row.
        GuhEendjeEntity mama = eend.isBaby() ? eend.mamaHier() : eend;
        if (mama != null) {
            for (GuhEendjeEntity k : mama.rijtje()) {
                k.setDeltaMovement(k.getDeltaMovement().add(0.0, 0.32, 0.0));
                // hurtMarked makes the server send the new velocity to clients.
                k.hurtMarked = true;
            }
        }
        // Picks translation keys .0, .1 or .2, which must all exist.
        p.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.eendjes." + level.getRandom().nextInt(3)).withStyle(ChatFormatting.YELLOW));
        GuhAdvancements.grant(p, "parkplek_eendjes");
    }

}
