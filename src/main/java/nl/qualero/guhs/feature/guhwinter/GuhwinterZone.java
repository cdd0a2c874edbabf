package nl.qualero.guhs.feature.guhwinter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.guhwinter.kern.KernRegistry;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Bescherming van het winterplein: bouwen, breken en spullen gebruiken op het plein is
 * geweigerd, behalve voor spelers in creative met gamemaster-rechten en voor wie door een
 * geregistreerde uitzondering wordt toegelaten.
 *
 * Twee lagen:
 *  - De centrale protected-oracle (feature.Protected) krijgt {@link #isPlein} mee.
 *  - Directe event-handlers: breken, plaatsen, rechtsklikken op blokken en met emmers,
 *    hangende entiteiten en armor stands, ontploffingen, mob-griefing, zuigers,
 *    vertrappen van akkerland en monster-spawns op het plein.
 */
public final class GuhwinterZone {

    // De grenzen van het plein in blokken (inclusief).
    public static final int MIN_X = -350, MAX_X = -276, MIN_Z = -735, MAX_Z = -661;
    /**
     * All bounds are inclusive: X and Z each span 75 blocks (-350..-276, -735..-661) and Y spans
     * 71. That is why PLEIN adds 1.0 to each maximum, so the box also covers the far faces of the
     * last blocks.
     */
    public static final int MIN_Y = 20, MAX_Y = 90;

    /** Het plein als vak: X -350..-276, Z -735..-661, Y 20..90 (blokken inclusief). */
    public static final AABB PLEIN = new AABB(MIN_X, MIN_Y, MIN_Z, MAX_X + 1.0, MAX_Y + 1.0, MAX_Z + 1.0);

    /**
     * isPlein compares this key with ==, by identity.
     */
    public static final ResourceKey<Level> DIMENSIE = ModDimensions.GUHMENSION;

    /** Geregistreerde toelatingen. Standaard leeg. Predicaatargumenten: de speler en het
     *  vak van de actie. */
    private static final List<BiPredicate<Player, BlockPos>> UITZONDERINGEN = new CopyOnWriteArrayList<>();

    private GuhwinterZone() {
    }

    /** Server-side, in de guhmension en binnen het plein-vak. */
    public static boolean isPlein(Level level, BlockPos pos) {
        // A client level never counts as plein, so every check built on this can only block on the
        // server side.
        return !level.isClientSide() && level.dimension() == DIMENSIE && binnen(pos);
    }

    /** Alleen het vak (X -350..-276, Z -735..-661, Y 20..90), zonder dimensie-check. */
    public static boolean binnen(BlockPos pos) {
        return pos.getX() >= MIN_X && pos.getX() <= MAX_X
                && pos.getZ() >= MIN_Z && pos.getZ() <= MAX_Z
                && pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }

    /** Voeg een toelatingsuitzondering toe (true = mág bouwen op het plein). */
    public static void uitzondering(BiPredicate<Player, BlockPos> mag) {
        // Nothing is ever removed, and adding the same predicate twice keeps both. The
        // copy-on-write list lets handlers iterate while new exceptions are registered.
        UITZONDERINGEN.add(mag);
    }

    /**
     * The first predicate that returns true wins. With an empty list the answer is false.
     */
    public static boolean uitzondering(Player player, BlockPos pos) {
        for (BiPredicate<Player, BlockPos> u : UITZONDERINGEN) {
            if (u.test(player, pos)) {
                return true;
            }
        }
        return false;
    }

    /** Mag deze speler op dit vak op het plein muteren (breken/plaatsen/gebruik)? Buiten het
     *  plein altijd ja. Binnen: creative met gamemaster-rechten = ja, daarna de
     *  uitzonderingen, anders nee. */
    public static boolean mag(Player player, BlockPos pos) {
        // This also covers other dimensions and the client side, because isPlein is false there.
        if (!isPlein(player.level(), pos)) {
            return true;
        }
        // Both conditions are required: creative alone is not enough, and a gamemaster in survival
        // falls through to the exceptions.
        if (player.getAbilities().instabuild && player instanceof ServerPlayer sp
                && sp.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            return true;
        }
        return uitzondering(player, pos);
    }

    /** true = blokkeren, met optioneel een overlay-bericht aan de speler. */
    private static boolean geweigerd(Player player, BlockPos pos, boolean melden) {
        if (mag(player, pos)) {
            return false;
        }
        if (melden) {
            player.sendOverlayMessage(Component.translatable("guhwinter.kern.geen_bouw")
                    .withStyle(ChatFormatting.AQUA));
        }
        return true;
    }

    public static void register() {
        // The shared oracle gets only the position test, so it never sees player permissions or
        // exceptions.
        Protected.add(GuhwinterZone::isPlein);

        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opBreek);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opPlaats);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opGebruik);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opItem);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opAanval);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opEntiteit);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opExplosie);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opGriefing);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opZuiger);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opVertrappen);
        NeoForge.EVENT_BUS.addListener(GuhwinterZone::opSpawn);
    }

    // ====================================== HANDLERS ======================================

    /** Breken van een blok door een speler. */
    static void opBreek(BreakBlockEvent event) {
        if (geweigerd(event.getPlayer(), event.getPos(), true)) {
            event.setCanceled(true);
        }
    }

    /** Plaatsen van een blok: spelers via de toestemming, andere entiteiten nooit op het plein. */
    static void opPlaats(BlockEvent.EntityPlaceEvent event) {
        Entity e = event.getEntity();
        // Non-player entities are always refused on the plein. An event without an entity is let
        // through.
        if (e instanceof Player p ? geweigerd(p, event.getPos(), true) : e != null && isPlein(e.level(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Onschuldige voorwerpen: lege hand, eten, vuurwerkraketten en items met de plein-tag. */
    static boolean onschuldig(ItemStack stack) {
        // Any item with a food component counts as harmless, not only vanilla food.
        return stack.isEmpty() || stack.has(DataComponents.FOOD) || stack.is(Items.FIREWORK_ROCKET)
                || stack.is(KernRegistry.PLEIN_MAG);
    }

    /** Rechtsklik op een blok met een item. Bij blokken en emmers telt het vak ernaast
     *  (in de richting van het aangeklikte vlak); een bericht volgt alleen bij blokken,
     *  emmers en spawn-eieren. */
    static void opGebruik(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Harmless items skip the check completely. Only the item use is denied below; the block's
        // own interaction is left as is.
        if (event.getLevel().isClientSide() || onschuldig(stack)) {
            return;
        }
        boolean ernaast = stack.getItem() instanceof BlockItem || stack.getItem() instanceof BucketItem;
        // A block or bucket aimed at a block just outside the edge can still land inside the
        // plein, so the adjacent cell is what counts. A missing face falls back to UP.
        BlockPos pos = ernaast ? event.getPos().relative(event.getFace() == null ? Direction.UP : event.getFace())
                : event.getPos();
        // Other items, such as tools, are refused without a message.
        boolean melden = ernaast || stack.getItem() instanceof SpawnEggItem;
        if (geweigerd(event.getEntity(), pos, melden)) {
            event.setUseItem(TriState.FALSE);
        }
    }

    /** Emmers in de lucht: het bekeken blok en het vak ervoor worden gecontroleerd, zonder
     *  raak-blok de positie van de speler. */
    static void opItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide() || !(event.getItemStack().getItem() instanceof BucketItem)) {
            return;
        }
        Player player = event.getEntity();
        Vec3 oog = player.getEyePosition();
        Vec3 eind = oog.add(player.getLookAngle().scale(player.blockInteractionRange()));
        // Fluid.ANY lets a liquid surface stop the ray, so the targeted fluid block is checked
        // too.
        BlockHitResult hit = event.getLevel().clip(new ClipContext(oog, eind,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, player));
        // If nothing is hit, the player's own block is checked instead.
        BlockPos doel = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection()) : player.blockPosition();
        // The || short-circuits, so at most one message is sent. Both checks are needed: one
        // catches pouring into the plein, the other catches scooping fluid out of it.
        if (geweigerd(player, doel, true)
                || (hit.getType() == HitResult.Type.BLOCK && geweigerd(player, hit.getBlockPos(), true))) {
            event.setCanceled(true);
        }
    }

    /** Aanvallen van hangende entiteiten en armor stands telt als breken. */
    static void opAanval(AttackEntityEvent event) {
        Entity t = event.getTarget();
        // The entity's own block position decides this, not the position of the player.
        if ((t instanceof HangingEntity || t instanceof ArmorStand)
                && geweigerd(event.getEntity(), t.blockPosition(), true)) {
            event.setCanceled(true);
        }
    }

    /** Interactie met hangende entiteiten en armor stands op het plein, zonder bericht. */
    static void opEntiteit(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity t = event.getTarget();
        if (event.getLevel().isClientSide()
                || !(t instanceof HangingEntity || t instanceof ArmorStand)) {
            return;
        }
        if (geweigerd(event.getEntity(), t.blockPosition(), false)) {
            event.setCanceled(true);
        }
    }

    /** Ontploffingen: getroffen blokken op het plein worden uit de lijst geschrapt. */
    static void opExplosie(ExplosionEvent.Detonate event) {
        // The dimension is checked once, so the position-only binnen is enough per block. Only
        // blocks are filtered; entities are still hit.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == DIMENSIE) {
            event.getAffectedBlocks().removeIf(GuhwinterZone::binnen);
        }
    }

    /** Mob-griefing door niet-spelers op het plein of er direct boven. */
    static void opGriefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        // below() covers a mob standing on the top layer: feet at Y 91 on a block at Y 90.
        if (e != null && !(e instanceof Player)
                && (isPlein(e.level(), e.blockPosition()) || isPlein(e.level(), e.blockPosition().below()))) {
            event.setCanGrief(false);
        }
    }

    /** Zuigers die blokken op het plein verschuiven, erop duwen of vernietigen. */
    static void opZuiger(PistonEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == DIMENSIE) {
            BlockPos pos = event.getPos();
            // Goedkope voorcheck: zuigers ver van het plein worden niet verder bekeken.
            if (!PLEIN.inflate(14).contains(Vec3.atCenterOf(pos))) {
                return;
            }
            PistonStructureResolver r = event.getStructureHelper();
            // Without a resolver nothing is checked and the piston is allowed.
            if (r == null) {
                return;
            }
            // This is the cell the piston head moves into or out of.
            boolean raakt = binnen(pos.relative(event.getDirection()));
            // If resolve fails the piston won't move blocks, and only the head cell counts.
            if (r.resolve()) {
                // Bij uitschuiven bewegen blokken in de zuigerrichting, bij intrekken tegengesteld.
                Direction d = event.getPistonMoveType().isExtend ? event.getDirection()
                        : event.getDirection().getOpposite();
                for (BlockPos p : r.getToPush()) {
                    // Both the start cell and the target cell count, so moving blocks into or out
                    // of the plein is refused.
                    raakt |= binnen(p) || binnen(p.relative(d));
                }
                for (BlockPos p : r.getToDestroy()) {
                    raakt |= binnen(p);
                }
            }
            if (raakt) {
                event.setCanceled(true);
            }
        }
    }

    /** Akkerland op het plein wordt niet vertrapt. */
    static void opVertrappen(BlockEvent.FarmlandTrampleEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isPlein(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Monsters spawnen niet op het plein via natuurlijke spawns, chunk-generatie, patrouilles,
     *  versterkingen en (trial-)spawners. */
    static void opSpawn(net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck event) {
        Entity e = event.getEntity();
        EntitySpawnReason r = event.getSpawnType();
        // Spawns for other reasons, such as spawn eggs, commands or TRIGGERED, are not blocked
        // here.
        if ((e instanceof Enemy || e.getType().getCategory() == MobCategory.MONSTER)
                && (r == EntitySpawnReason.NATURAL || r == EntitySpawnReason.CHUNK_GENERATION
                || r == EntitySpawnReason.PATROL || r == EntitySpawnReason.REINFORCEMENT
                || r == EntitySpawnReason.SPAWNER || r == EntitySpawnReason.TRIAL_SPAWNER)
                && isPlein(event.getLevel().getLevel(), e.blockPosition())) {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }
}
