package nl.qualero.guhs.feature.vadsrijk.huizen;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Het knuffelkwartier: de dimensie met de wijken van {@link WijkPlan}. Hier
 * worden huizen gekocht, vergroot, verbouwd en verkocht, en reizen spelers
 * heen en terug.
 */
public final class Kwartier {

    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION,
            Guhs.id("knuffelkwartier"));

    private Kwartier() {
    }

    /** is iets in het knuffelkwartier? */
    public static boolean in(@Nullable Entity e) {
        return e != null && e.level().dimension() == DIM;
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(DIM);
    }

    public static HuizenData data(MinecraftServer server) {
        return HuizenData.get(server);
    }

    // ══ de wijken ═════════════════════════════════════════════════════════════

    /** bouwt alle wijken tot en met {@code wijk} — een voor een. */
    public static void zorgWijk(ServerLevel level, HuizenData d, int wijk) {
        // d.wijken is the number of wijken built so far. It is raised after each build, so wijken
        // are built strictly in order. A wijk below that count, or a negative one, does nothing.
        while (d.wijken <= wijk) {
            WijkBouw.bouw(level, d.wijken, d);
            d.wijken++;
            d.setDirty();
        }
    }

    // ══ de deurbel ════════════════════════════════════════════════════════════

    /** onthoudt waar de speler vandaan kwam. */
    static void onthoud(ServerPlayer p, HuizenData d) {
        // only the first entry from outside is stored. Hopping between houses keeps the original
        // spot outside.
        if (in(p)) {
            return; // van binnenuit is geen terugkeer
        }
        CompoundTag t = new CompoundTag();
        t.putString("dim", p.level().dimension().identifier().toString());
        t.putDouble("x", p.getX());
        t.putDouble("y", p.getY());
        t.putDouble("z", p.getZ());
        t.putFloat("yaw", p.getYRot());
        d.terug.put(p.getUUID(), t);
        d.setDirty();
    }

    /** de bel: de straat in. */
    public static boolean naarWijk(ServerPlayer p, int wijk) {
        ServerLevel l = level(p.level().getServer());
        if (l == null) {
            p.sendSystemMessage(
                    Component.translatable("vadsrijk.huizen.geen_dimensie").withStyle(ChatFormatting.RED));
            return false;
        }
        HuizenData d = data(p.level().getServer());
        // the return point is stored before the teleport, while the player is still at the old
        // position. The wijk is built first so the street exists on arrival.
        onthoud(p, d);
        zorgWijk(l, d, wijk);
        Vec3 a = WijkPlan.aankomst(wijk);
        p.teleport(new TeleportTransition(l, a, Vec3.ZERO, 0.0F, 0.0F,
                TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
        Regels.aangekomen(p);
        p.sendOverlayMessage(Component.translatable("vadsrijk.huizen.welkom", wijk + 1)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** naar een huis: de speler komt voor de voordeur te staan. */
    public static boolean naarHuis(ServerPlayer p, int sleutel) {
        ServerLevel l = level(p.level().getServer());
        if (l == null) {
            p.sendSystemMessage(
                    Component.translatable("vadsrijk.huizen.geen_dimensie").withStyle(ChatFormatting.RED));
            return false;
        }
        HuizenData d = data(p.level().getServer());
        onthoud(p, d);
        WijkPlan.Kavel k = WijkPlan.kavel(sleutel);
        zorgWijk(l, d, k.wijk());
        // vóór de voordeur, met de neus het huis in
        p.teleport(new TeleportTransition(l, k.voorDeur(), Vec3.ZERO,
                k.yawNaarBinnen(), 0.0F, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
        Regels.aangekomen(p);
        HuizenData.Huis h = d.huis(sleutel);
        if (h != null) {
            p.sendOverlayMessage(Component
                    .translatable(h.eigenaar.equals(p.getUUID())
                            ? "vadsrijk.huizen.thuis"
                            : "vadsrijk.huizen.bij",
                            h.naam)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    /**
     * de deurbel omgekeerd: terug waar je vandaan kwam. Anders naar het plein,
     * en anders naar het respawnpunt.
     */
    public static void terug(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        HuizenData d = data(server);
        // the return point is used once. It is removed even when the teleport falls back to the
        // plein or the respawn point.
        CompoundTag t = d.terug.remove(p.getUUID());
        d.setDirty();
        TeleportTransition tr = null;
        if (t != null) {
            Identifier id = Identifier.tryParse(t.getStringOr("dim", ""));
            ServerLevel l = id == null ? null
                    : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            // a stored target inside the kwartier is ignored. A missing y falls back to 64.
            if (l != null && l.dimension() != DIM) {
                tr = new TeleportTransition(l, new Vec3(
                        t.getDoubleOr("x", 0), t.getDoubleOr("y", 64), t.getDoubleOr("z", 0)),
                        Vec3.ZERO, t.getFloatOr("yaw", 0), 0.0F, TeleportTransition.DO_NOTHING);
            }
        }
        if (tr == null) {
            ServerLevel v = Vadsrijk.level(server);
            BlockPos plein = Poorten.plek("zwamzoet");
            if (v != null && plein != null) {
                tr = new TeleportTransition(v, Vec3.atBottomCenterOf(plein), Vec3.ZERO,
                        0.0F, 0.0F, TeleportTransition.DO_NOTHING);
            }
        }
        if (tr == null) {
            tr = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        }
        p.teleport(tr);
        p.resetFallDistance();
    }

    // ══ kopen ═════════════════════════════════════════════════════════════════

    /**
     * mag deze speler dit huis kopen? Geeft de reden terug als het niet mag,
     * anders {@code null}. {@code gratis} slaat de eisen aan level en munten over.
     */
    @Nullable
    public static Component magKopen(ServerPlayer p, HuizenData d, int sleutel, HuisSoort s, boolean gratis) {
        // one house per player, and this check applies even to free purchases.
        if (d.huisVan(p.getUUID()) != null) {
            return Component.translatable("vadsrijk.huizen.koop.al_een");
        }
        if (!d.vrij(sleutel)) {
            return Component.translatable("vadsrijk.huizen.koop.bezet");
        }
        if (gratis) {
            return null;
        }
        if (Spelers.level(p) < s.level) {
            return Component.translatable("vadsrijk.huizen.koop.level",
                    s.level, Component.translatable(s.naamKey()));
        }
        if (Spelers.data(p).munten < s.prijs) {
            return Component.translatable("vadsrijk.huizen.koop.munten", Spelers.munten(s.prijs));
        }
        return null;
    }

    /** koopt het kavel, bouwt het huis en zet de speler voor de deur. */
    public static boolean koop(ServerPlayer p, int sleutel, HuisSoort s, int variant, boolean gratis) {
        MinecraftServer server = p.level().getServer();
        HuizenData d = data(server);
        Component nee = magKopen(p, d, sleutel, s, gratis);
        if (nee != null) {
            p.sendSystemMessage(nee.copy().withStyle(ChatFormatting.RED));
            return false;
        }
        // coins are taken before the claim, so a failed payment leaves the plot free.
        if (!gratis && !Spelers.neemMunten(p, s.prijs)) {
            return false;
        }
        // a free claim records 0 paid.
        d.claim(sleutel, p.getUUID(), p.getGameProfile().name(), s, variant, gratis ? 0L : s.prijs);
        ServerLevel l = level(server);
        // without the dimension the claim and payment still stand, but nothing is built and the
        // player is not moved.
        if (l != null) {
            // there are 24 kavels per wijk. For example, sleutel 50 lies in wijk 2 and is reported
            // as kavel 3 in wijk 3, counting from 1.
            zorgWijk(l, d, Math.floorDiv(sleutel, 24));
            bouw(l, d, sleutel);
            naarHuis(p, sleutel);
            feest(l, WijkPlan.kavel(sleutel));
        }
        HuizenData.Huis h = d.huis(sleutel);
        if (h != null) {
            Figuranten.bijwerkenVan(p, h);
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.huizen.koop.gelukt",
                Component.translatable(s.naamKey()), sleutel % 24 + 1, sleutel / 24 + 1)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    // ══ het kavel opnieuw neerzetten ══════════════════════════════════════════

    /** zet een kavel opnieuw neer: te koop als het vrij is, anders het huis. */
    public static void bouw(ServerLevel l, HuizenData d, int sleutel) {
        WijkPlan.Kavel k = WijkPlan.kavel(sleutel);
        HuizenData.Huis h = d.huis(sleutel);
        Figuranten.weg(l, sleutel);
        if (h == null) {
            Ontwerp.teKoop(l, k);
        } else {
            ruimOp(l, d, h);
            Ontwerp.huis(l, k, h.soort, h.variant);
        }
    }

    /**
     * Ruimt de blokken op die de eigenaar in zijn huis heeft geplaatst. Wat ze
     * opleveren, belandt in zijn postvak.
     *
     * @return hoeveel spullen naar zijn postvak zijn gegaan
     */
    public static int ruimOp(ServerLevel l, HuizenData d, HuizenData.Huis h) {
        int n = 0;
        // over een kopie van de lijst, zodat het weghalen er niet tussen komt
        for (long v : List.copyOf(h.geplaatst)) {
            BlockPos pos = BlockPos.of(v);
            BlockState s = l.getBlockState(pos);
            // only the lower door or plant half and the bed foot are turned into an item, so a
            // two-block object yields one item rather than two.
            if (s.isAir() || tweedeHelft(s)) {
                continue; // de tweede helft telt niet apart mee
            }
            // if the block has no clone item and no item of its own, it is still removed but
            // nothing is returned for it. n counts only items whose tag could be written.
            ItemStack item = s.getCloneItemStack(l, pos, true);
            if (item.isEmpty()) {
                item = new ItemStack(s.getBlock().asItem());
            }
            // flag 34 is UPDATE_CLIENTS (2) plus UPDATE_SUPPRESS_DROPS (32). Clients see the
            // removal and nothing drops on the ground, but neighbours get no update. The other
            // half of a door, bed or tall plant therefore stays put until the second loop clears
            // it.
            l.setBlock(pos, Blocks.AIR.defaultBlockState(), 34);
            if (!item.isEmpty()) {
                CompoundTag t = EcoUtil.tag(l.registryAccess(), item);
                if (t != null) {
                    d.bewaarVoorPost(h.eigenaar, t);
                    n++;
                }
            }
        }
        // wat overblijft telt als puin
        for (long v : h.geplaatst) {
            BlockPos pos = BlockPos.of(v);
            if (!l.getBlockState(pos).isAir()) {
                l.setBlock(pos, Blocks.AIR.defaultBlockState(), 34);
            }
        }
        // after this the list is empty, so a second ruimOp on the same house removes nothing and
        // returns 0.
        h.geplaatst.clear();
        d.setDirty();
        return n;
    }

    /** de tweede helft van deur, hoge plant en bed. */
    static boolean tweedeHelft(BlockState s) {
        if (s.getBlock() instanceof DoorBlock
                || s.getBlock() instanceof DoublePlantBlock) {
            return s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                            == DoubleBlockHalf.UPPER;
        }
        if (s.getBlock() instanceof BedBlock) {
            // beds always carry PART, so no hasProperty check is needed.
            return s.getValue(BedBlock.PART)
                    == BedPart.HEAD;
        }
        return false;
    }

    // ══ het huis beheren ═════════════════════════════════════════════════════

    /** een maat groter: de speler betaalt het prijsverschil. */
    public static boolean vergroot(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        HuizenData d = data(server);
        Integer k = d.sleutelVan(p.getUUID());
        HuizenData.Huis h = k == null ? null : d.huis(k);
        // groter() is null for the largest size, which cannot be upgraded.
        if (h == null || h.soort.groter() == null) {
            return false;
        }
        HuisSoort nieuw = h.soort.groter();
        long verschil = nieuw.prijs - h.soort.prijs;
        // the level is checked before any coins are taken, so a refused upgrade costs nothing.
        if (Spelers.level(p) < nieuw.level) {
            p.sendSystemMessage(Component.translatable("vadsrijk.huizen.koop.level",
                            nieuw.level, Component.translatable(nieuw.naamKey()))
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!Spelers.neemMunten(p, verschil)) {
            p.sendSystemMessage(Component
                    .translatable("vadsrijk.huizen.koop.munten", Spelers.munten(verschil))
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        h.soort = nieuw;
        // betaald accumulates upgrades. For example, a purchase at 1000 followed by an upgrade to
        // a size costing 2500 gives betaald 2500, and a sale returns 1250.
        h.betaald += verschil;
        d.setDirty();
        herbouw(p, d, k);
        p.sendSystemMessage(Component.translatable("vadsrijk.huizen.groter.gelukt",
                Component.translatable(nieuw.naamKey())).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** kiest een ander palet voor het huis. */
    public static boolean uiterlijk(ServerPlayer p, int variant) {
        HuizenData d = data(p.level().getServer());
        Integer k = d.sleutelVan(p.getUUID());
        HuizenData.Huis h = k == null ? null : d.huis(k);
        if (h == null) {
            return false;
        }
        // floorMod wraps any index into the palette range. With 4 palettes, -1 becomes 3 and 5
        // becomes 1.
        h.variant = Math.floorMod(variant, Ontwerp.PALETTEN.size());
        d.setDirty();
        herbouw(p, d, k);
        return true;
    }

    /** bouwt een kavel na een verbouwing; geplaatste spullen gaan naar het postvak. */
    static void herbouw(ServerPlayer p, HuizenData d, int sleutel) {
        ServerLevel l = level(p.level().getServer());
        if (l == null) {
            return;
        }
        HuizenData.Huis h = d.huis(sleutel);
        // the count must come from this call. The ruimOp inside bouw then finds an empty list and
        // returns 0.
        int n = h == null ? 0 : ruimOp(l, d, h);
        bouw(l, d, sleutel);
        feest(l, WijkPlan.kavel(sleutel));
        if (n > 0) {
            p.sendSystemMessage(Component.translatable("vadsrijk.huizen.deco_terug", n)
                    .withStyle(ChatFormatting.GOLD));
        }
        // wie op het kavel stond, komt weer voor de deur te staan
        if (in(p) && WijkPlan.kavel(sleutel).bevat(p.getX(), p.getZ())) {
            naarHuis(p, sleutel);
        }
    }

    /** weg ermee: het kavel is weer te koop, de spullen gaan naar het postvak. */
    public static boolean verkoop(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        HuizenData d = data(server);
        Integer k = d.sleutelVan(p.getUUID());
        HuizenData.Huis h = k == null ? null : d.huis(k);
        if (h == null) {
            return false;
        }
        ServerLevel l = level(server);
        // clearing happens while the house still exists. After geefOp, bouw finds no house and
        // lays out the for-sale plot. Without the dimension nothing is cleared and n stays 0.
        int n = l == null ? 0 : ruimOp(l, d, h);
        // integer halving, so a house with betaald 1999 returns 999. A house claimed for free has
        // betaald 0, gets nothing back, and geefMunten is skipped.
        long terug = h.betaald / 2;
        d.geefOp(k);
        if (l != null) {
            bouw(l, d, k);
        }
        // de helft van wat hij betaalde
        if (terug > 0) {
            Spelers.geefMunten(p, terug);
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.huizen.verkocht",
                Spelers.munten(terug), n).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Zet het kavel van een eigenaar terug zonder hem iets te laten horen.
     */
    public static boolean reset(MinecraftServer server, UUID eigenaar) {
        HuizenData d = data(server);
        Integer k = d.sleutelVan(eigenaar);
        HuizenData.Huis h = k == null ? null : d.huis(k);
        if (h == null) {
            return false;
        }
        ServerLevel l = level(server);
        if (l != null) {
            ruimOp(l, d, h);
        }
        d.geefOp(k);
        if (l != null) {
            bouw(l, d, k);
        }
        return true;
    }

    // ══ de post ══════════════════════════════════════════════════════════════

    /** wat in zijn postvak ligt, in zijn handen. */
    public static int haalPost(ServerPlayer p) {
        HuizenData d = data(p.level().getServer());
        int n = Post.bezorg(p, true); // eerst de gewone post
        ListTag l = d.postvak.get(p.getUUID());
        // while binnen is set, only the ordinary post is delivered and the returned count covers
        // only that.
        if (l == null || Spelers.data(p).binnen) {
            return n; // binnen blijft het postvak liggen
        }
        ListTag rest = new ListTag();
        for (int i = 0; i < l.size(); i++) {
            CompoundTag t = l.getCompoundOrEmpty(i);
            ItemStack s = EcoUtil.stack(p.registryAccess(), t);
            // entries that do not decode to a stack stay in the postvak instead of being dropped.
            if (s.isEmpty()) {
                rest.add(t);
                continue;
            }
            // add shrinks the stack by what fit. An empty stack afterwards means the whole entry
            // was delivered, and only those entries count towards n.
            p.getInventory().add(s);
            if (s.isEmpty()) {
                n++;
            } else {
                // past niet alles: wat overblijft, blijft in het postvak
                CompoundTag over = EcoUtil.tag(p.registryAccess(), s);
                rest.add(over != null ? over : t);
            }
        }
        // the key is removed once the postvak is empty, so later lookups see null instead of an
        // empty list.
        if (rest.isEmpty()) {
            d.postvak.remove(p.getUUID());
        } else {
            d.postvak.put(p.getUUID(), rest);
        }
        d.setDirty();
        return n;
    }

    /** hoeveel post er ligt: de gewone post plus het postvak. */
    public static int postAantal(ServerPlayer p) {
        HuizenData d = data(p.level().getServer());
        ListTag l = d.postvak.get(p.getUUID());
        // this counts postvak entries, not items: a stack of 64 counts as one.
        return Post.aantal(p) + (l == null ? 0 : l.size());
    }

    /** deeltjes en geluid midden op het kavel. */
    static void feest(ServerLevel l, WijkPlan.Kavel k) {
        Vec3 m = k.midden();
        // 80 leaves spread over 6, 3, 6 blocks around a point 4 above the middle, then 12 hearts
        // higher up.
        l.sendParticles(ParticleTypes.CHERRY_LEAVES, m.x, m.y + 4, m.z, 80, 6, 3, 6, 0.05);
        l.sendParticles(ParticleTypes.HEART, m.x, m.y + 6, m.z, 12, 3, 1, 3, 0.0);
        l.playSound(null, BlockPos.containing(m), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8F, 1.3F);
    }
}
