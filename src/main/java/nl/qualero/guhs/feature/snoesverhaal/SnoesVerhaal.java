/*
 * Runs a per-player story in which Snoes appears beside a dream bed, is tucked in, follows the
 * player into the Droom with a guide bell, and ends in a finale on the plein. All progress lives
 * in one compound tag inside the player's quest data: the phase, the UUIDs of Snoes and the guide,
 * the bed position and one-time flags. A bed click, talking, sleeping, dimension changes, progress
 * pieces and the server tick each move the phase forward. Delayed chat lines wait in an in-memory
 * per-player queue, and the tick sends them once they are due. The tick also starts the finale and
 * calls back a lost guide once per second.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubKleding;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomReis;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.feature.piep.Schouder;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Snoes en de Droomgids: de proloog bij het bed in de overworld, de reis
 * naar de Droom met de bel-gids, en de finale op het plein.
 */
public final class SnoesVerhaal {
    private SnoesVerhaal() {}

    /**
     * Name of the sub-tag in the player's quest data. Every value of this story is stored under
     * it, so vergeet can drop the whole story at once by removing it.
     */
    static final String KEY = "guhs_snoes_verhaal";
    /**
     * Marks the overworld Snoes. praatSnoes and opladen only treat an NPC as a player's home Snoes
     * when it carries this tag.
     */
    public static final String TAG_THUIS = "guhs_snoes_thuis";
    /**
     * Marks the guide bell. It is checked on live entities and also in the "Tags" list stored in
     * the custom data of carried items.
     */
    public static final String TAG_GIDS = "guhs_droomgids";
    /**
     * Marks the happy Snoes on the plein. pleinSnoes counts entities by this tag to keep exactly
     * one.
     */
    public static final String TAG_PLEIN = "guhs_snoes_plein";

    /**
     * roleData key that holds the owner's UUID as a string.
     */
    static final String VAN = "SnoesVan";
    /**
     * roleData key that holds how many prologue lines have been spoken. verhuis copies it to the
     * new entity.
     */
    static final String STAP = "SnoesStap";

    /** Binnen dit aantal blokken van het bed ligt Snoes er al bij. */
    static final int BED_BEREIK = 6;
    /** Binnen dit aantal blokken van het plein start de finale. */
    static final int FINALE_BEREIK = 24;
    /** Straal waarbinnen Snoes een slaapplek zoekt. */
    static final int SLAAPPLEK_ZOEK = 6;

    /** Plekken van het hoekje, gemeten vanaf het pleinanker. */
    static final net.minecraft.core.BlockPos DOOS = new net.minecraft.core.BlockPos(-2, 0, 5);
    static final net.minecraft.core.BlockPos KATTENHUISJE = new net.minecraft.core.BlockPos(2, 0, 5);
    /**
     * Three cookie spots in a row at z+8 from the anchor. hoekje tries each of them, and zet fills
     * a spot only if it is air above sturdy ground.
     */
    static final net.minecraft.core.BlockPos[] KOEKEN = {
            new net.minecraft.core.BlockPos(-1, 0, 8),
            new net.minecraft.core.BlockPos(0, 0, 8),
            new net.minecraft.core.BlockPos(1, 0, 8)
    };

    /** Waar de dromer met Snoes in is. */
    public enum Fase {
        /** Voor de proloog, of opnieuw gereset. */
        NIETS,
        /** Snoes staat bij het bed en praat de proloog. */
        BIJ_BED,
        /** Ingestopt, wacht tot de dromer gaat slapen. */
        INGESTOPT,
        /** Mee de Droom in; de gids-bel gaat mee. */
        DROOMT,
        /** De finale is gespeeld. */
        KLAAR;

        /**
         * An empty, missing or unknown name maps to NIETS. A player without saved data therefore
         * starts at the beginning, and renaming a constant would reset stored players to NIETS.
         */
        static Fase van(String s) {
            for (Fase f : values()) if (f.name().equals(s)) return f;
            return NIETS;
        }
    }

    /** Een uitgestelde zin. */
    private record Regel(long op, UUID spreker, String key, Object[] args) {}
    /**
     * Lines still waiting to be said, keyed by player UUID. Lines are appended in call order, and
     * tick only checks the head of each queue. A line due earlier but added later therefore waits
     * behind the ones in front of it. For example, the welcome lines at +30…+240 ticks hold back a
     * +10 piece line queued right after them. The map is not saved, so queued lines are lost when
     * the server stops.
     */
    private static final Map<UUID, java.util.Deque<Regel>> LATER = new ConcurrentHashMap<>();

    // ---- data ------------------------------------------------------------

    static CompoundTag data(ServerPlayer p) {
        // The sub-tag is written back on every call, so edits to the returned tag persist even
        // when it was newly created because the key was missing.
        CompoundTag saved = GuhQuests.saved(p);
        CompoundTag t = saved.getCompoundOrEmpty(KEY);
        saved.put(KEY, t);
        return t;
    }

    public static Fase fase(ServerPlayer p) {
        return Fase.van(data(p).getStringOr("Fase", ""));
    }

    static void zetFase(ServerPlayer p, Fase f) {
        data(p).putString("Fase", f.name());
    }

    @Nullable
    private static UUID uuid(ServerPlayer p, String key) {
        // A missing value or a string that does not parse as a UUID both give null, so callers
        // treat corrupt data as "no entity".
        String s = data(p).getStringOr(key, "");
        try { return s.isEmpty() ? null : UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Zoek een levende entity in alle levels van de server. */
    @Nullable
    private static Entity zoek(ServerPlayer p, @Nullable UUID id) {
        if (id == null) return null;
        // Checks every level because Snoes stays in the overworld while the player may be in the
        // Droom. Dead entities are skipped, so a killed entity counts as gone.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e != null && e.isAlive()) return e;
        }
        return null;
    }

    /** Snoes en de bel-gids zijn per speler; null als ze niet geladen zijn. */
    @Nullable
    public static GuhNpcEntity snoesThuis(ServerPlayer p) {
        return zoek(p, uuid(p, "Snoes")) instanceof GuhNpcEntity n ? n : null;
    }

    @Nullable
    public static BlubGuhEntity gids(ServerPlayer p) {
        // Fast path through the stored UUID. It only succeeds while the guide is loaded in some
        // level.
        if (zoek(p, uuid(p, "Gids")) instanceof BlubGuhEntity b) return b;
        // UUID kwijt: zoek een getagde gids van deze speler in de Droom en hier.
        ServerLevel droom = p.level().getServer().getLevel(nl.qualero.guhs.feature.dromen.DromenFeature.DIM);
        // Dream first, then the player's own level. When the player is already in the Droom, only
        // that level is scanned, so it is not searched twice.
        List<ServerLevel> levels = droom != null && droom != p.level()
                ? java.util.List.of(droom, p.level()) : java.util.List.of(p.level());
        for (ServerLevel level : levels) for (BlubGuhEntity b : level.getEntities(
                EntityTypeTest.forClass(BlubGuhEntity.class),
                b -> b.isAlive() && b.entityTags().contains(TAG_GIDS) && b.isOwnedBy(p))) {
            // Stores the UUID that was found, so the next call takes the fast path again.
            data(p).putString("Gids", b.getUUID().toString());
            return b;
        }
        return null;
    }

    static boolean isGids(CompoundTag t) {
        // Reads an entity as saved to NBT. A missing "Tags" list reads as empty, which gives
        // false.
        ListTag l = t.getListOrEmpty("Tags");
        for (int i = 0; i < l.size(); i++) if (TAG_GIDS.equals(l.getStringOr(i, ""))) return true;
        return false;
    }

    /** Draagt de speler de bel-gids, op de schouder of in de inventory? */
    public static boolean draagtGids(ServerPlayer p) {
        // The shoulder slot is checked first, then every inventory slot's custom data. Items
        // without custom data are skipped.
        if (Schouder.heeft(p) && isGids(p.getPersistentData().getCompoundOrEmpty("guhs_piep_schouder"))) return true;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            CustomData cd = inv.getItem(i).get(DataComponents.CUSTOM_DATA);
            if (cd != null && isGids(cd.copyTag())) return true;
        }
        return false;
    }

    /** Haal de gedragen bel-gids weg; true als er een was. Met {@code gewoon}
     *  blijft hij, maar zonder gidstag; anders verdwijnt hij. */
    static boolean gedragenGids(ServerPlayer p, boolean gewoon) {
        // Keeps scanning after the first match, so the shoulder and every tagged inventory stack
        // are all handled. The return value is true if any of them was a guide.
        boolean was = false;
        CompoundTag pd = p.getPersistentData();
        if (Schouder.heeft(p) && isGids(pd.getCompoundOrEmpty("guhs_piep_schouder"))) {
            was = true;
            if (gewoon) {
                // Edits a copy and puts it back, so the stored compound is replaced as a whole.
                CompoundTag t = pd.getCompoundOrEmpty("guhs_piep_schouder").copy();
                zonderGidsTag(t);
                pd.put("guhs_piep_schouder", t);
            } else pd.remove("guhs_piep_schouder");
            // Called after the shoulder compound changes, in both the stripping and the removal
            // branch.
            Schouder.sync(p);
        }
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            CustomData cd = st.get(DataComponents.CUSTOM_DATA);
            if (cd == null || !isGids(cd.copyTag())) continue;
            was = true;
            if (gewoon) {
                // copyTag yields a copy, so the edited tag has to be set back as new CustomData.
                // Changing the copy alone would leave the stack untouched.
                CompoundTag t = cd.copyTag();
                zonderGidsTag(t);
                st.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            } else inv.setItem(i, ItemStack.EMPTY);
        }
        return was;
    }

    /**
     * Rebuilds the list without every occurrence of the guide tag and keeps all other strings in
     * their order.
     */
    private static void zonderGidsTag(CompoundTag t) {
        ListTag l = t.getListOrEmpty("Tags");
        ListTag nieuw = new ListTag();
        for (int i = 0; i < l.size(); i++) {
            String s = l.getStringOr(i, "");
            if (!TAG_GIDS.equals(s)) nieuw.add(StringTag.valueOf(s));
        }
        t.put("Tags", nieuw);
    }

    /** Zet het verhaal voor deze speler helemaal terug. */
    public static void vergeet(ServerPlayer p) {
        // Removes the live Snoes and a tagged guide, then the whole saved sub-tag and any queued
        // lines. The player ends up back at NIETS.
        GuhNpcEntity s = snoesThuis(p);
        if (s != null) s.discard();
        BlubGuhEntity g = gids(p);
        if (g != null && g.entityTags().contains(TAG_GIDS)) g.discard();
        GuhQuests.saved(p).remove(KEY);
        LATER.remove(p.getUUID());
    }

    // ---- het bed ---------------------------------------------------------

    /** Rechts-klik op een droombed. */
    static void onKlik(PlayerInteractEvent.RightClickBlock event) {
        // Only server players count. The main-hand check stops the handler from running a second
        // time for the off hand.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (DroomReis.inDroom(p)) return;
        ServerLevel level = (ServerLevel) event.getLevel();
        // Only blocks in the dream-bed tag start or move the story, and only outside the Droom.
        if (!level.getBlockState(event.getPos()).is(DroomSlapen.DROOMBEDDEN)) return;

        // While Snoes is still at a bed, clicking another dream bed moves her there. The event is
        // not cancelled, so the bed still reacts as usual.
        if (fase(p) == Fase.BIJ_BED) {
            verhuis(p, event.getPos());
            return;
        }
        // A new Snoes appears only from NIETS, at bedtime, and with a tame Guh of this player
        // nearby.
        if (fase(p) != Fase.NIETS || !DroomSlapen.bedtijd(level) || !heeftTammeGuh(p)) return;
        if (verschijn(p, event.getPos()) != null) {
            // Cancelled only when Snoes actually appeared, so the click does not also use the bed.
            // Without a free spot the bed works as normal.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Heeft de speler een tamme Guh binnen 64 blokken? */
    static boolean heeftTammeGuh(ServerPlayer p) {
        // inflate(64) grows the player's box by 64 on every axis, so this searches a cube, not a
        // sphere.
        return !p.level().getEntitiesOfClass(GuhEntity.class,
                p.getBoundingBox().inflate(64),
                g -> g.isAlive() && g.isTame() && g.isOwnedBy(p)).isEmpty();
    }

    /** Laat Snoes naast het bed verschijnen; null als er geen plek is. */
    @Nullable
    public static GuhNpcEntity verschijn(ServerPlayer p, BlockPos bed) {
        ServerLevel level = p.level();
        net.minecraft.core.BlockPos plek = vrijePlek(level, bed);
        if (plek == null) return null;

        // Any earlier Snoes is discarded first, so each player has at most one home Snoes.
        GuhNpcEntity oud = snoesThuis(p);
        if (oud != null) oud.discard();

        Vec3 at = Vec3.atBottomCenterOf(plek);
        // Minecraft yaw is atan2(-dx, dz) in degrees, which turns her to face the bed's centre.
        // Example: with the bed centre 1 block east (dx = 1, dz = 0), atan2(-1, 0) gives -90°,
        // which faces east.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(bed.getX() + 0.5 - at.x),
                (bed.getZ() + 0.5) - at.z));
        GuhNpcEntity snoes = DroomNpc.spawn(level, at, yaw, GuhNpcEntity.Kind.SNOES);
        snoes.addTag(TAG_THUIS);
        // The owner's UUID lets praatSnoes and opladen tell this Snoes apart from those of other
        // players.
        snoes.roleData.putString(VAN, p.getUUID().toString());
        snoes.setInvulnerable(true);
        snoes.setPersistenceRequired();

        // The UUID and bed are written before the phase, so a BIJ_BED phase always comes with a
        // stored Snoes.
        data(p).putString("Snoes", snoes.getUUID().toString());
        data(p).putLong("Bed", bed.asLong());
        zetFase(p, Fase.BIJ_BED);

        p.sendSystemMessage(Component.translatable("gui.guhs.snoes.verschijnt")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        level.playSound(null, snoes, ModSounds.GUH_AMBIENT.get(), SoundSource.NEUTRAL, 0.6f, 0.75f);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                at.x, at.y + 0.5, at.z, 6, 0.3, 0.3, 0.3, 0.01);
        nl.qualero.guhs.quest.GuhAdvancements.grant(p, "snoes_proloog");
        return snoes;
    }

    /** Een vrije plek naast een van beide bedhelften, of bovenop het bed. */
    @Nullable
    static net.minecraft.core.BlockPos vrijePlek(ServerLevel level, BlockPos bed) {
        // Candidates are the four horizontal neighbours of the clicked half, then those of the
        // other half, then the block above the bed. If the block is not a BedBlock, the "other
        // half" is simply the block to the north. The list order decides the result, because the
        // first candidate that fits wins.
        List<net.minecraft.core.BlockPos> rond = new ArrayList<>();
        for (net.minecraft.core.BlockPos b : new net.minecraft.core.BlockPos[]{bed,
                bed.relative(level.getBlockState(bed).getBlock() instanceof net.minecraft.world.level.block.BedBlock
                        ? net.minecraft.world.level.block.BedBlock.getConnectedDirection(level.getBlockState(bed))
                        : net.minecraft.core.Direction.NORTH)}) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                rond.add(b.relative(d));
            }
        }
        rond.add(bed.above());

        for (net.minecraft.core.BlockPos c : rond) {
            // A spot needs two blocks of air, for the body and the head, and a sturdy upward face
            // below it.
            if (level.getBlockState(c).isAir()
                    && level.getBlockState(c.above()).isAir()
                    && level.getBlockState(c.below()).isFaceSturdy(level, c.below(), net.minecraft.core.Direction.UP)) {
                // immutable() makes sure the returned position cannot be changed by later code.
                return c.immutable();
            }
        }
        return null;
    }

    // ---- praten ----------------------------------------------------------

    /** Gesprek met Snoes; true als het gesprek hier is afgehandeld. */
    static boolean praatSnoes(ServerPlayer p, GuhNpcEntity snoes) {
        // A Snoes without the home tag is the Droom one. She only talks here in DROOMT; otherwise
        // false lets other dialogue handle her.
        if (!snoes.entityTags().contains(TAG_THUIS)) {
            // Snoes in de Droom
            if (fase(p) == Fase.DROOMT) {
                // One of three random lines, given the player's count of collected pieces.
                GuhQuests.say(p, snoes, "gui.guhs.snoes.droom." + p.getRandom().nextInt(3), DroomVoortgang.aantal(p));
                return true;
            }
            return false;
        }
        // Snoes van een andere speler
        if (!snoes.roleData.getStringOr(VAN, "").equals(p.getUUID().toString())) {
            // Talking to someone else's Snoes is handled here with a short line, so nothing of
            // that player's story changes.
            GuhQuests.say(p, snoes, "gui.guhs.snoes.ander");
            return true;
        }
        switch (fase(p)) {
            case BIJ_BED -> {
                int stap = snoes.roleData.getIntOr(STAP, 0);
                if (stap < 2) {
                    GuhQuests.say(p, snoes, "gui.guhs.snoes.proloog." + stap);
                    snoes.roleData.putInt(STAP, stap + 1);
                } else if (DroomSlapen.bedtijd((ServerLevel) snoes.level())) {
                    instoppen(p, snoes);
                } else {
                    GuhQuests.say(p, snoes, "gui.guhs.snoes.geen_bedtijd");
                }
            }
            case INGESTOPT -> GuhQuests.say(p, snoes, "gui.guhs.snoes.wakker_liggen");
            case DROOMT -> GuhQuests.say(p, snoes, "gui.guhs.snoes.thuis." + p.getRandom().nextInt(3),
                    DroomVoortgang.aantal(p));
            // Covers NIETS and KLAAR, which both repeat the first prologue line and leave STAP
            // unchanged.
            default -> GuhQuests.say(p, snoes, "gui.guhs.snoes.proloog." + 0);
        }
        return true;
    }

    /** Stop Snoes in op de dichtstbijzijnde slaapplek, of op de vloer. */
    static void instoppen(ServerPlayer p, GuhNpcEntity snoes) {
        // Searches a 13×5×13 box around Snoes for the nearest sleeping spot by squared distance.
        // Because the comparison is strict, the first spot in iteration order wins ties.
        ServerLevel level = (ServerLevel) snoes.level();
        net.minecraft.core.BlockPos beste = null;
        double d = Double.MAX_VALUE;
        for (net.minecraft.core.BlockPos b : net.minecraft.core.BlockPos.betweenClosed(
                snoes.blockPosition().offset(-SLAAPPLEK_ZOEK, -2, -SLAAPPLEK_ZOEK),
                snoes.blockPosition().offset(SLAAPPLEK_ZOEK, 2, SLAAPPLEK_ZOEK))) {
            if (level.getBlockState(b).is(nl.qualero.guhs.feature.dromen.DromenFeature.SLAAPPLEKKEN)
                    && b.distSqr(snoes.blockPosition()) < d) {
                d = b.distSqr(snoes.blockPosition());
                beste = b.immutable();
            }
        }
        if (beste != null) {
            // Centres her on the spot, 0.4 above its base, keeps her yaw and levels her pitch.
            snoes.snapTo(beste.getX() + 0.5, beste.getY() + 0.4, beste.getZ() + 0.5,
                    snoes.getYRot(), 0f);
        }
        // The phase becomes INGESTOPT even without a spot. Only the spoken line differs, floor
        // versus sleeping spot.
        zetFase(p, Fase.INGESTOPT);
        GuhQuests.say(p, snoes, beste != null ? "gui.guhs.snoes.ingestopt" : "gui.guhs.snoes.ingestopt_vloer");
        p.sendSystemMessage(Component.translatable("gui.guhs.snoes.ga_slapen").withStyle(ChatFormatting.LIGHT_PURPLE));
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                snoes.getX(), snoes.getY() + 0.7, snoes.getZ(), 4, 0.3, 0.2, 0.3, 0.0);
    }

    /** Snoes bij dit bed, zo nodig verhuisd; null als ze niet mee kan. */
    @Nullable
    static Entity snoesBijBed(ServerPlayer p, BlockPos bed) {
        // Returns Snoes if she is loaded in the player's level and within 6 blocks of the bed's
        // centre (squared 36). Otherwise it tries verhuis, so null means she could not be moved
        // here.
        Fase f = fase(p);
        if (f != Fase.INGESTOPT && f != Fase.DROOMT) return null;
        GuhNpcEntity snoes = snoesThuis(p);
        return snoes != null && snoes.level() == p.level()
                && snoes.distanceToSqr(Vec3.atCenterOf(bed)) <= BED_BEREIK * BED_BEREIK
                        ? snoes : verhuis(p, bed);
    }

    /** Verplaats Snoes naar een ander bed; null als ze er al ligt of er geen plek is. */
    @Nullable
    static GuhNpcEntity verhuis(ServerPlayer p, BlockPos bed) {
        Fase f = fase(p);
        // NIETS and KLAAR have no home Snoes to move.
        if (f != Fase.BIJ_BED && f != Fase.INGESTOPT && f != Fase.DROOMT) return null;
        GuhNpcEntity oud = snoesThuis(p);
        // Returning null here means "already there", not a failure. onKlik ignores the result, and
        // snoesBijBed checks this case before calling.
        if (oud != null && oud.level() == p.level()
                && oud.distanceToSqr(Vec3.atCenterOf(bed)) <= BED_BEREIK * BED_BEREIK) {
            return null; // ze ligt al bij je
        }
        ServerLevel level = p.level();
        net.minecraft.core.BlockPos plek = vrijePlek(level, bed);
        if (plek == null) return null;
        // The prologue step carries over, so a move does not restart her lines.
        int stap = oud != null ? oud.roleData.getIntOr(STAP, 0) : 0;
        if (oud != null) {
            ((ServerLevel) oud.level()).sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    oud.getX(), oud.getY() + 0.5, oud.getZ(), 6, 0.3, 0.3, 0.3, 0.01);
            oud.discard();
        }
        Vec3 at = Vec3.atBottomCenterOf(plek);
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(bed.getX() + 0.5 - at.x), bed.getZ() + 0.5 - at.z));
        GuhNpcEntity snoes = DroomNpc.spawn(level, at, yaw, GuhNpcEntity.Kind.SNOES);
        snoes.addTag(TAG_THUIS);
        snoes.roleData.putString(VAN, p.getUUID().toString());
        snoes.roleData.putInt(STAP, stap);
        snoes.setInvulnerable(true);
        snoes.setPersistenceRequired();
        data(p).putString("Snoes", snoes.getUUID().toString());
        data(p).putLong("Bed", bed.asLong());
        // A tucked-in Snoes is tucked in again at the new bed, which also repeats the tuck-in
        // messages. The other phases only get a "moved" message.
        if (f == Fase.INGESTOPT) {
            instoppen(p, snoes);
        } else {
            p.sendSystemMessage(Component.translatable("gui.guhs.snoes.verhuisd").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                at.x, at.y + 0.5, at.z, 6, 0.3, 0.3, 0.3, 0.01);
        level.playSound(null, snoes, ModSounds.GUH_AMBIENT.get(), SoundSource.NEUTRAL, 0.6f, 0.85f);
        return snoes;
    }

    /** Een oude Snoes van een online eigenaar die niet meer de huidige is, komt niet binnen. */
    static void opladen(EntityJoinLevelEvent event) {
        // Stops an old copy of a home Snoes, such as one saved in a chunk that loads later, from
        // entering a level. This only applies while the owner is online and the entity's UUID is
        // not the stored one. After naFinale the stored UUID is gone, so any home Snoes of that
        // owner is refused. With the owner offline it is let in.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof GuhNpcEntity n)
                || !n.entityTags().contains(TAG_THUIS)) return;
        String van = n.roleData.getStringOr(VAN, "");
        if (van.isEmpty()) return;
        if (event.getLevel().getServer() == null) return;
        net.minecraft.server.level.ServerPlayer baas;
        try {
            baas = event.getLevel().getServer().getPlayerList()
                    .getPlayer(UUID.fromString(van));
        } catch (IllegalArgumentException e) { return; }
        // UUID.equals(null) is false, so a removed "Snoes" entry also leads to cancelling.
        if (baas == null || n.getUUID().equals(uuid(baas, "Snoes"))) return;
        event.setCanceled(true);
    }

    // ---- dromen ----------------------------------------------------------

    /** Ga met Snoes de Droom in; bij mislukken blijft de fase zoals hij was. */
    static boolean droomMetSnoes(ServerPlayer p) {
        // Uses the bed the player sleeps in, or else the block they stand on.
        BlockPos bed = p.getSleepingPos().orElse(p.blockPosition());
        if (snoesBijBed(p, bed) == null) return false;
        // The phase is set to DROOMT before the trip and put back if naarDroom fails, so a failed
        // trip leaves the story as it was.
        Fase was = fase(p);
        zetFase(p, Fase.DROOMT);
        if (!DroomReis.naarDroom(p, "plein")) { zetFase(p, was); return false; }
        return true;
    }

    /** Roep de gids bij aankomst in de Droom, ruim hem op bij vertrek. */
    static void onDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Arriving in the Droom calls the guide in DROOMT, and in KLAAR until the guide has gone
        // home once.
        if (event.getTo().equals(nl.qualero.guhs.feature.dromen.DromenFeature.DIM)) {
            Fase f = fase(p);
            if (f == Fase.DROOMT || (f == Fase.KLAAR && !data(p).getBooleanOr("GidsThuis", false))) {
                roepGids(p);
            }
        } else if (event.getFrom().equals(nl.qualero.guhs.feature.dromen.DromenFeature.DIM)) {
            // Leaving the Droom for any other dimension clears the bell away through gidsWeg.
            gidsWeg(p);
        }
    }

    /** Laat de gids-bel bij de speler verschijnen, met eenmalig een welkom. */
    @Nullable
    public static BlubGuhEntity roepGids(ServerPlayer p) {
        ServerLevel level = p.level();
        BlubGuhEntity gids = gids(p);
        // Draagt de speler de gids al, dan geen tweede bel.
        if (gids == null && draagtGids(p)) return null;
        // A guide in another level is discarded and replaced by a new one beside the player, so
        // the bell always ends up in the player's level.
        if (gids == null || gids.level() != level) {
            if (gids != null) gids.discard();
            gids = maakBubbels(level, p);
            // One block off on x and z, turned 180° from the player's yaw.
            gids.snapTo(p.getX() + 1, p.getY(), p.getZ() + 1, p.getYRot() + 180f, 0f);
            gids.addTag(TAG_GIDS);
            level.addFreshEntity(gids);
            data(p).putString("Gids", gids.getUUID().toString());
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.BUBBLE_POP,
                gids.getX(), gids.getY() + 0.4, gids.getZ(), 16, 0.3, 0.3, 0.3, 0.02);

        // The welcome runs once per saved story: four lines at +30, +100, +170 and +240 ticks.
        // Later arrivals in DROOMT get a return line and the status overlay instead.
        if (!data(p).getBooleanOr("Welkom", false)) {
            data(p).putBoolean("Welkom", true);
            for (int i = 0; i < 4; i++) later(p, gids, 30 + i * 70, "gui.guhs.snoes.gids.welkom." + i);
        } else if (fase(p) == Fase.DROOMT) {
            later(p, gids, 30, "gui.guhs.snoes.gids.terug", DroomVoortgang.aantal(p));
            status(p);
        }
        return gids;
    }

    /** Maak een tamme blauwe Blub met roze strik, nog niet in de wereld gezet. */
    static BlubGuhEntity maakBubbels(ServerLevel level, ServerPlayer p) {
        // create only builds the entity. Callers must place it and call addFreshEntity themselves.
        BlubGuhEntity b = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.EVENT);

        b.zetWaarden(new BlubTrekking.Waarden(35, BlubTrekking.Soort.BLAUW, 0, 1.0f));
        b.tame(p);
        BlubKleding.Stuk strik = BlubKleding.stuk("strik_" + DyeColor.PINK.getName());
        // If no pink bow is found, the Blub is simply left without one.
        if (strik != null) b.kleedAan(BlubKleding.Plek.STRIK, strik);
        b.setCustomName(Component.translatable("gui.guhs.snoes.gids.naam"));
        b.setPersistenceRequired();
        return b;
    }

    /** Bij het verlaten van de Droom: na de finale gaat de gids eenmalig mee naar huis. */
    static void gidsWeg(ServerPlayer p) {
        // naFinale is true only on the first exit after KLAAR; the GidsThuis flag then turns it
        // off for good.
        BlubGuhEntity gids = gids(p);
        boolean naFinale = fase(p) == Fase.KLAAR && !data(p).getBooleanOr("GidsThuis", false);
        // gedragenGids always runs, before the && is checked. A carried guide is stripped of its
        // tag after the finale and removed otherwise. Only after the finale does a carried guide
        // count as "taken home".
        if (gedragenGids(p, naFinale) && naFinale) {
            data(p).putBoolean("GidsThuis", true);
            p.sendSystemMessage(Component.translatable("gui.guhs.snoes.gids.thuis_mee")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            if (gids != null) gids.discard();
            data(p).remove("Gids");
            return;
        }
        if (naFinale) {
            ServerLevel thuis = p.level();
            var mee = maakBubbels(thuis, p);
            // The home Blub takes over the Droom guide's values when that guide could still be
            // found.
            if (gids != null) mee.zetWaarden(gids.waarden());
            mee.snapTo(p.getX() + 0.8, p.getY(), p.getZ() + 0.8, p.getYRot(), 0f);
            // This Blub gets no guide tag, so gids and draagtGids never treat it as the guide.
            thuis.addFreshEntity(mee); // zonder gidstag
            data(p).putBoolean("GidsThuis", true);
            GuhQuests.say(p, mee, "gui.guhs.snoes.gids.thuis");
            thuis.sendParticles(ParticleTypes.HEART, mee.getX(), mee.getY() + 0.6,
                    mee.getZ(), 6, 0.3, 0.2, 0.3, 0.0);
        }
        // Every exit that reaches this point discards the Droom bell and forgets its UUID.
        // roepGids makes a new one on the next arrival.
        if (gids != null) gids.discard();
        data(p).remove("Gids");
    }

    /** Toon het aantal stukjes en welke nog ontbreken. */
    static void status(ServerPlayer p) {
        // Collects the ids of the missing pieces in enum order.
        List<String> nog = new ArrayList<>();
        for (DroomVoortgang.Stukje s : DroomVoortgang.Stukje.values()) {
            if (!DroomVoortgang.heeft(p, s)) nog.add(s.id());
        }
        Component lijst = Component.empty();
        for (int i = 0; i < nog.size(); i++) {
            // copy() gives a mutable component that can be appended to. The names are joined with
            // ", " and there is no comma after the last one, so missing a and b shows as "a, b".
            lijst = lijst.copy().append(Component.translatable("gui.guhs.snoes.stukje." + nog.get(i)));
            if (i < nog.size() - 1) lijst = lijst.copy().append(", ");
        }
        // Shows in the overlay (action bar), not in chat.
        p.sendOverlayMessage((nog.isEmpty()
                ? Component.translatable("gui.guhs.snoes.status.alles")
                : Component.translatable("gui.guhs.snoes.status", DroomVoortgang.aantal(p), lijst))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ---- de regel-wachtkamer ---------------------------------------------

    static void later(ServerPlayer p, Entity spreker, int ticks, String key, Object... args) {
        // The due time is the player's current level game time plus the delay. tick compares it
        // against the game time of the level the player is in at that moment.
        LATER.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>())
                .add(new Regel(p.level().getGameTime() + ticks, spreker.getUUID(), key, args));
    }

    /** Een nieuw stukje voortgang, of "reset" om opnieuw te beginnen. */
    static void opVoortgang(ServerPlayer p, String wat) {
        // "reset" wipes the whole story through vergeet instead of adding a piece.
        if ("reset".equals(wat)) {
            vergeet(p);
            return;
        }
        DroomVoortgang.Stukje s = DroomVoortgang.Stukje.van(wat);
        // Unknown piece names are ignored.
        if (s == null) return;
        // Relies on enum order: NIETS, BIJ_BED and INGESTOPT are raised to DROOMT, while DROOMT
        // and KLAAR stay as they are.
        if (fase(p).ordinal() < Fase.DROOMT.ordinal()) zetFase(p, Fase.DROOMT);
        DroomBronnen.geef(p, DroomBronnen.weertjeVoor(s));
        GuhAdvancements.grant(p, "snoes_" + s.id());
        BlubGuhEntity gids = gids(p);
        // When there is no guide, the player becomes the speaker of the "all pieces" line.
        Entity spreker = gids != null ? gids : p;
        if (gids != null) {
            later(p, gids, 10, "gui.guhs.snoes.gids.stukje." + s.id(), DroomVoortgang.aantal(p));
        } else {
            p.sendSystemMessage(Component.translatable("gui.guhs.snoes.gids.stukje." + s.id(),
                    DroomVoortgang.aantal(p)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // The "all pieces" line is queued 90 ticks out, behind the piece line.
        if (DroomVoortgang.alleStukjes(p)) later(p, spreker, 90, "gui.guhs.snoes.gids.alles");
        status(p);
    }

    // ---- de finale -------------------------------------------------------

    static BlockPos pleinAnker() {
        // The plein anchor is the arrival point of the "plein" island, converted to world
        // coordinates.
        return BlockPos.containing(DroomEilanden.wereld("plein", DroomEilanden.opzet("plein").aankomst().plek()));
    }

    public static boolean startFinale(ServerPlayer p) {
        // Refused outside the Droom or while a cutscene is already playing.
        if (!(p.level() instanceof ServerLevel level) || !DromenFeature.isDroom(level) || Cutscenes.bezig(p)) {
            return false;
        }
        BlockPos anker = pleinAnker();
        // The corner is placed before the cutscene, so the scene plays with the box, cat house and
        // cookies in place.
        hoekje(level, anker);
        return Cutscenes.speel(p, SnoesScenes.FINALE, anker, Rotation.NONE, SnoesVerhaal::naFinale);
    }

    /** Eenmalig het knuffeltje; bij een volle inventory valt het op de grond. */
    static void knuffeltje(ServerPlayer p) {
        CompoundTag d = data(p);
        // The flag is set before the item is given, so it is handed out at most once even if
        // giving fails.
        if (d.getBooleanOr("KnuffeltjeGekregen", false)) return;
        d.putBoolean("KnuffeltjeGekregen", true);
        ItemStack k = new ItemStack(ModItems.clothingItem(GuhClothes.KNUFFELTJE));
        // If the inventory cannot take it, the item is dropped at the player instead.
        if (!p.getInventory().add(k)) p.drop(k, false);
        p.sendSystemMessage(Component.translatable("gui.guhs.snoes.knuffeltje").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    public static void naFinale(ServerPlayer p) {
        // Rewards come first, then the phase becomes KLAAR.
        DroomVoortgang.zetFinale(p);
        DroomBronnen.geef(p, Weertje.REGENBOOG);
        knuffeltje(p);
        GuhAdvancements.grant(p, "snoes_finale");
        zetFase(p, Fase.KLAAR);
        GuhNpcEntity thuis = snoesThuis(p);
        // The home Snoes is removed and her UUID dropped, so opladen refuses any saved copy of her
        // later.
        if (thuis != null) thuis.discard();
        data(p).remove("Snoes");
        p.sendSystemMessage(Component.translatable("gui.guhs.snoes.klaar").withStyle(ChatFormatting.GOLD));
        if (p.level() instanceof ServerLevel level && DromenFeature.isDroom(level)) {
            BlockPos anker = pleinAnker();
            hoekje(level, anker);
            pleinSnoes(level, anker);
            // The effect is centred 6 blocks above and 5 along z from the anchor, which is the row
            // of the box and the cat house.
            Vec3 m = Vec3.atCenterOf(anker.offset(0, 6, 5));
            level.sendParticles(ParticleTypes.END_ROD, m.x, m.y, m.z, 80, 5.0, 2.0, 5.0, 0.02);
            level.sendParticles(ParticleTypes.FIREWORK, m.x, m.y, m.z, 40, 4.0, 2.0, 4.0, 0.05);
            BlubGuhEntity gids = gids(p);
            if (gids != null) later(p, gids, 40, "gui.guhs.snoes.gids.mee");
        }
    }

    /** Zet doos, kattenhuisje en koeken op het plein als ze er nog niet zijn. */
    static void hoekje(ServerLevel level, BlockPos anker) {
        // The box and the cat house are each placed only if none of that block exists in vind's
        // search box. Cookies are tried every time, but zet skips spots that are taken.
        if (vind(level, anker, DromenFeature.DOOS_KNABBELS.get()) == null) {
            zet(level, anker.offset(DOOS), DromenFeature.DOOS_KNABBELS.get().defaultBlockState());
        }
        if (vind(level, anker, DromenFeature.KATTENHUISJES.get("roze").get()) == null) {
            zet(level, anker.offset(KATTENHUISJE),
                    DromenFeature.KATTENHUISJES.get("roze").get().defaultBlockState());
        }
        Block koek = BuiltInRegistries.BLOCK.getValue(Guhs.id("roze_guh_koek"));
        // The extra check skips cookies when the lookup yields nothing or air, which is what the
        // registry returns for an id it does not know.
        if (koek != null && koek != Blocks.AIR) {
            for (BlockPos k : KOEKEN) zet(level, anker.offset(k), koek.defaultBlockState());
        }
    }

    /** Alleen in lucht op een stevige ondergrond. */
    private static void zet(ServerLevel level, BlockPos pos, BlockState state) {
        // Flag 3 updates neighbours and sends the change to clients.
        if (level.getBlockState(pos).isAir()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            level.setBlock(pos, state, 3);
        }
    }

    @Nullable
    static BlockPos vind(ServerLevel level, BlockPos anker, Block block) {
        // Scans 41×11×41 = 18,491 positions and returns the first match in iteration order.
        for (BlockPos b : BlockPos.betweenClosed(anker.offset(-20, -4, -20), anker.offset(20, 6, 20))) {
            if (level.getBlockState(b).is(block)) return b.immutable();
        }
        return null;
    }

    /** Zorg voor precies één blije Snoes op het plein. */
    static void pleinSnoes(ServerLevel level, BlockPos anker) {
        BlockPos doos = vind(level, anker, DromenFeature.DOOS_KNABBELS.get());
        // She sits on the box if one was found, 0.4 above its base, or else at the box's planned
        // spot.
        Vec3 plek = doos != null ? new Vec3(doos.getX() + 0.5, doos.getY() + 0.4, doos.getZ() + 0.5)
                : Vec3.atBottomCenterOf(anker.offset(DOOS));
        // Counts tagged Snoes within 48 blocks of the anchor. The first one is kept and any extras
        // are discarded.
        List<GuhNpcEntity> er = level.getEntitiesOfClass(GuhNpcEntity.class, new AABB(anker).inflate(48.0),
                n -> n.entityTags().contains(TAG_PLEIN));
        if (!er.isEmpty()) {
            for (int i = 1; i < er.size(); i++) er.get(i).discard();
            return;
        }
        // A new one is spawned only when none was found, facing 180°.
        GuhNpcEntity s = DroomNpc.spawn(level, plek, 180f, GuhNpcEntity.Kind.SNOES_BLIJ);
        s.addTag(TAG_PLEIN);
        s.setInvulnerable(true);
        s.setPersistenceRequired();
    }

    static boolean praatSnoesBlij(ServerPlayer p, GuhNpcEntity snoes) {
        // Players who finished the finale get one of four lines with their name. Others get the
        // line for strangers.
        if (DroomVoortgang.finaleKlaar(p)) {
            GuhQuests.say(p, snoes, "gui.guhs.snoes.blij." + p.getRandom().nextInt(4), p.getDisplayName());
        } else {
            GuhQuests.say(p, snoes, "gui.guhs.snoes.blij.vreemde");
        }
        return true;
    }

    /** Soms een hint van een droomwezen over zijn stukje. */
    static boolean hint(ServerPlayer p, GuhNpcEntity npc, DroomVoortgang.Stukje stukje) {
        // Only in DROOMT and with a two-in-three chance (nextInt(3) of 1 or 2). Otherwise false
        // lets the creature's normal dialogue run.
        if (fase(p) == Fase.DROOMT && p.getRandom().nextInt(3) != 0) {
            // The key is built from the lower-cased kind name plus ".klaar" or ".nog", depending
            // on whether the piece is held.
            String wie = npc.getKind().name().toLowerCase(Locale.ROOT);
            GuhQuests.say(p, npc, "gui.guhs.snoes.hint." + wie + (DroomVoortgang.heeft(p, stukje) ? ".klaar" : ".nog"));
            return true;
        }
        return false;
    }

    static boolean praatWekker(ServerPlayer p, GuhNpcEntity npc) {
        if (fase(p) != Fase.DROOMT) return false;
        // Passes 5 minus the player's piece count as the line's argument.
        GuhQuests.say(p, npc, "gui.guhs.snoes.hint.wekkerguh", 5 - DroomVoortgang.aantal(p));
        return true;
    }

    // ---- tick ------------------------------------------------------------

    static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The overworld time is used only for the once-per-second gate below.
        long nu = server.overworld().getGameTime();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Deque<Regel> q = LATER.get(p.getUUID());
            // Sends every due line from the head of the queue in order. It stops at the first line
            // that is not yet due.
            while (q != null && !q.isEmpty() && p.level().getGameTime() >= q.peek().op()) {
                Regel r = q.poll();
                // The speaker is looked up only in the player's current level. If it is not found,
                // the line goes out as plain chat.
                Entity spreker = p.level().getEntity(r.spreker());
                if (spreker != null) {
                    GuhQuests.say(p, spreker, r.key(), r.args());
                } else {
                    p.sendSystemMessage(Component.translatable(r.key(), r.args()).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        // De rest eens per seconde.
        if (nu % 20L != 7L) return;
        // The once-per-second work below only runs when the Droom exists and has players.
        ServerLevel droom = server.getLevel(DromenFeature.DIM);
        if (droom == null || droom.players().isEmpty()) return;
        BlockPos anker = pleinAnker();
        boolean iemandKlaar = false;
        for (ServerPlayer p : droom.players()) {
            iemandKlaar |= DroomVoortgang.finaleKlaar(p);
            // Starts the finale for a player who is dreaming, has all pieces, has not finished, is
            // within 24 blocks (squared 576) of the anchor and has no cutscene running.
            if (fase(p) == Fase.DROOMT && DroomVoortgang.alleStukjes(p) && !DroomVoortgang.finaleKlaar(p)
                    && p.blockPosition().distSqr(anker) < FINALE_BEREIK * FINALE_BEREIK && !Cutscenes.bezig(p)) {
                startFinale(p);
            }
            // Calls a missing guide back in the same phases onDimensie uses, so a bell that was
            // lost or unloaded comes back within a second.
            if ((fase(p) == Fase.DROOMT || (fase(p) == Fase.KLAAR && !data(p).getBooleanOr("GidsThuis", false)))
                    && gids(p) == null) {
                roepGids(p);
            }
        }
        // Keeps the plein Snoes in place once any player in the Droom has finished, but only while
        // the anchor's chunk is loaded.
        if (iemandKlaar && droom.isLoaded(anker)) pleinSnoes(droom, anker);
    }

    static boolean wachtRegel(ServerPlayer p) {
        // True while any line of this player is still queued, whether due or not.
        Deque<Regel> q = LATER.get(p.getUUID());
        return q != null && !q.isEmpty();
    }

    static int stap(GuhNpcEntity snoes) {
        return snoes.roleData.getIntOr(STAP, 0);
    }

    public static boolean klaar(ServerPlayer p) {
        // Finished means KLAAR and also BlubSnoes.heeft for the player.
        return fase(p) == Fase.KLAAR && BlubSnoes.heeft(p);
    }
}
