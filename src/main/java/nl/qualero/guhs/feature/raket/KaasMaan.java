/*
 * Runs the Kaasmaan dimension. naarMaan stores a return point in the player's persistent data,
 * calls zorg so the base exists, and teleports the player to AANKOMST; terug reads that point back
 * or falls back to the respawn position. zorg rebuilds the floor plate, glass dome, capsule and
 * craters whenever the capsule block is missing, and spawns the Kaasje when none is near. The
 * handlers taking NeoForge events do the rest: tick sets moon gravity per player each second,
 * opKlik trades crystals with the Kaasje, and opNeerzetten rewards a flag planted on the moon.
 */
package nl.qualero.guhs.feature.raket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModEntities;

/** De Kaasmaan: de dimensie, de reis heen en terug, de basis en het Kaasje.*/
public final class KaasMaan {
    private KaasMaan() {
    }

    /** De dimensie van de Kaasmaan.*/
    public static final ResourceKey<Level> DIM =
            ResourceKey.create(Registries.DIMENSION, Guhs.id("kaasmaan"));

    /** De hoogte van het maanoppervlak.*/
    public static final int GROND = 54;

    /** Tag van het Kaasje, het handelende guhje op de maan.*/
    public static final String TAG_KAASJE = "guhs_kaasmaan_kaasje";

    /** Tag voor de bemanning van de raket.*/
    public static final String TAG_BEMANNING = "guhs_raket_bemanning";

    /** De teruggehaal-plek, aan de speler zelf bewaard.*/
    private static final String TERUG = "guhs_kaasmaan_terug";

    /**
     * ZWAARTE (gravity) and ZACHT (safe fall) are always added and removed together, but zwaarte
     * only checks ZWAARTE to decide, so the pair must stay in step.
     */
    private static final Identifier ZWAARTE = Guhs.id("kaasmaan_zwaarte");

    private static final Identifier ZACHT = Guhs.id("kaasmaan_zacht");

    /** Zwaartekracht-modifier op de maan: 70% lichter.*/
    static final double LICHTER = -0.7;

    /** Zoveel blokken extra veilige valafstand op de maan.*/
    static final double VAL_EXTRA = 12.0;

    /** Ruilprijzen bij het Kaasje, in kaasmaankristallen.*/
    static final int PRIJS_VLAG = 4;

    /**
     * opKlik tries the tiers from PRIJS_RAKETJE down to PRIJS_VLAG and takes the first that the
     * held stack covers, so the prices must stay ascending or a cheaper tier becomes unreachable.
     */
    static final int PRIJS_MAANSTEEN = 8;

    static final int PRIJS_RAKETJE = 16;

    /** Waar de terugkeercapsule staat, net boven de vloer van de basis.*/
    public static final BlockPos CAPSULE = new BlockPos(0, GROND + 1, -5);

    /** De aankomstplek, op de vloer binnen de koepel voor de capsule.*/
    public static final Vec3 AANKOMST = new Vec3(0.5, GROND + 1, 4.5);

    /** Voorvoegsel van de vertaalsleutels.*/
    private static final String G = "gui.guhs.kaasmaan.";

    /** Of deze wereld de Kaasmaan is.*/
    public static boolean isMaan(Level level) {
        // Compared with ==, which relies on ResourceKey.create handing out one interned instance
        // per dimension id.
        return level.dimension() == DIM;
    }

    /** Stuurt de speler naar de Kaasmaan en onthoudt waar hij terug moet komen.*/
    public static void naarMaan(ServerPlayer p, BlockPos platform) {
        ServerLevel maan = p.level().getServer().getLevel(DIM);

        // With the dimension absent, nothing is stored, sent or teleported.
        if(maan == null) {
            return;
        }

        // De terugkeerplek, naast het lanceerplatform.
        CompoundTag t = new CompoundTag();
        // Worked example: a platform at (10, 64, 20) has bottom center (10.5, 64, 20.5), so the
        // return point is (14.5, 65, 24.5).
        Vec3 terug = Vec3.atBottomCenterOf(platform).add(4, 1, 4);

        t.putString("Dim", p.level().dimension().identifier().toString());
        t.putDouble("X", terug.x);
        t.putDouble("Y", terug.y);
        t.putDouble("Z", terug.z);
        // Overwrites any earlier return point. A launch made on the moon itself stores the moon as
        // Dim, which terug rejects in favour of the respawn position.
        p.getPersistentData().put(TERUG, t);

        // Runs before the teleport so the floor, dome and capsule exist under the arriving player.
        zorg(maan);
        // Yaw 180 faces toward negative Z, so from z 4.5 the player looks at the capsule at z -5.
        p.teleport(new TeleportTransition(maan, AANKOMST, Vec3.ZERO, 180f, 0f, TeleportTransition.DO_NOTHING));
        p.resetFallDistance();
        p.sendSystemMessage(Component.translatable(G + "aankomst").withStyle(ChatFormatting.GOLD));
        GuhAdvancements.grant(p, "kaasmaan_bezocht");
        maan.playSound(null, BlockPos.containing(AANKOMST), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /** Terug naar de opgeslagen plek, of anders naar het respawnpunt.*/
    public static void terug(ServerPlayer p) {
        // With no stored tag this is empty, "Dim" is absent, and the player goes to the respawn
        // position.
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(TERUG);
        TeleportTransition tr = null;

        if(t.contains("Dim")) {
            Identifier dim = Identifier.tryParse(t.getStringOr("Dim", ""));
            ServerLevel level = dim == null ? null
                    : p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dim));

            // An unloaded dimension or the moon itself is refused as a destination, leaving tr
            // null.
            if(level != null && level.dimension() != DIM) {
                tr = new TeleportTransition(level,
                        new Vec3(t.getDoubleOr("X", 0), t.getDoubleOr("Y", 0), t.getDoubleOr("Z", 0)),
                        Vec3.ZERO, p.getYRot(), 0f, TeleportTransition.DO_NOTHING);
            }
        }

        if(tr == null) {
            tr = p.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
        }

        // Removes the moon gravity at once instead of waiting up to a second for tick to notice
        // the player left.
        zwaarte(p, false);
        p.teleport(tr);
        p.resetFallDistance();
        p.sendSystemMessage(Component.translatable(G + "terug").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Looks up a mod block by id; the block registry answers air for an unknown id, and then the
     * vanilla block anders is used instead.
     */
    private static BlockState guhs(String id, net.minecraft.world.level.block.Block anders) {
        net.minecraft.world.level.block.Block b = BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
        return (b == net.minecraft.world.level.block.Blocks.AIR ? anders : b).defaultBlockState();
    }

    /** Zorgt dat de basis, de capsule en het Kaasje op de maan staan.*/
    public static void zorg(ServerLevel maan) {
        // The capsule block is the only marker checked: if it is gone, the whole base and the
        // craters are rebuilt, overwriting whatever now stands in that area.
        if(!maan.getBlockState(CAPSULE).is(RaketFeature.TERUGKEERCAPSULE.get())) {
            bouwBasis(maan);
        }

        if(kaasje(maan) == null) {
            zetKaasje(maan);
        }
    }

    static void bouwBasis(ServerLevel maan) {
        BlockState vloer = guhs("belegen_kaas_tegels", net.minecraft.world.level.block.Blocks.YELLOW_TERRACOTTA);
        BlockState koepel = net.minecraft.world.level.block.Blocks.WHITE_STAINED_GLASS.defaultBlockState();
        BlockState lamp = net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState();
        BlockState rand = guhs("gatenkaas_stenen", net.minecraft.world.level.block.Blocks.SMOOTH_SANDSTONE);

        // Radius of the plate and dome; the loops run to 9 on each side so the rim fits.
        int r = 8;

        // De plaat, een echte ronde rand, en een glazen koepel erboven.
        for(int x = -r - 1; x <= r + 1; x++) {
            for(int z = -r - 1; z <= r + 1; z++) {
                // Example: (8, 0) has d 8, at most 8.5, so it gets floor; (9, 0) has d 9, at most
                // 9.5, so it gets rim; (9, 9) has d about 12.7 and is left as it is.
                double d = Math.sqrt(x * x + z * z);

                if(d <= r + 0.5) {
                    // Lamps go where (x + z) % 4 == 0 and 2 < d < 7, for example (4, 0) or (2, 2)
                    // (d about 2.83); the center (0, 0) is excluded by d > 2.
                    maan.setBlock(new BlockPos(x, GROND, z), (x + z) % 4 == 0 && d < r - 1 && d > 2 ? lamp : vloer, 3);
                } else if(d <= r + 1.5) {
                    maan.setBlock(new BlockPos(x, GROND, z), rand, 3);
                }

                for(int y = 1; y <= r + 1; y++) {
                    double dd = Math.sqrt(x * x + z * z + y * y);
                    BlockPos p = new BlockPos(x, GROND + y, z);
                    // The door slot on the +Z side (|x| at most 1, y at most 3) is kept out of the
                    // glass. For example (0, 1, 8) has dd about 8.06, inside the shell, so it is
                    // cleared to air.
                    boolean deur = z > 0 && Math.abs(x) <= 1 && y <= 3;

                    if(dd >= r - 0.5 && dd <= r + 0.5 && !deur) {
                        maan.setBlock(p, koepel, 3);
                    } else if(dd < r - 0.5 || (deur && dd <= r + 0.5)) {
                        maan.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Placed after the dome loop, because that loop clears (0, GROND+1, -5) to air: dd there
        // is about 5.1. The lamp below replaces the floor tile under it.
        maan.setBlock(CAPSULE, RaketFeature.TERUGKEERCAPSULE.get().defaultBlockState(), 3);
        maan.setBlock(CAPSULE.below(), lamp, 3);
        kraters(maan);
    }

    /**
     * Kraters rond de basis, met hier en daar kaasmaankristal-erts op de bodem. Vaste seed, dus
     * steeds dezelfde kraters.
     */
    static void kraters(ServerLevel maan) {
        // The fixed seed draws the same angles, distances, radii and ore rolls on every rebuild.
        RandomSource rnd = RandomSource.create(1_802_026L);
        BlockState rand = guhs("gatenkaas_stenen", net.minecraft.world.level.block.Blocks.SMOOTH_SANDSTONE);
        BlockState erts = RaketFeature.KAASMAANKRISTAL_ERTS.get().defaultBlockState();

        for(int i = 0; i < 8; i++) {
            // Each crater sits at i × 45 degrees plus up to 0.5 rad, at distance 18 to 39, with
            // radius 4 to 7.
            double hoek = i * Math.PI / 4 + rnd.nextDouble() * 0.5;
            int afstand = 18 + rnd.nextInt(22);
            int straal = 4 + rnd.nextInt(4);
            int cx = (int) Math.round(Math.cos(hoek) * afstand);
            int cz = (int) Math.round(Math.sin(hoek) * afstand);

            for(int x = -straal - 1; x <= straal + 1; x++) {
                for(int z = -straal - 1; z <= straal + 1; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // Columns between straal and straal + 1.2 get a raised rim block one above the
                    // surface; columns inside are dug out.
                    if(d > straal + 1.2) {
                        continue;
                    }

                    BlockPos top = new BlockPos(cx + x, GROND, cz + z);

                    if(d > straal) {
                        maan.setBlock(top.above(), rand, 3);
                    } else {
                        // Depth follows a flattened half-sphere. For straal 5, the center gives
                        // round(5 × 0.6) = 3, so GROND down to GROND-2 are cleared; d 4 gives
                        // round(3 × 0.6) = 2; at d 5 the depth is 0 and nothing is dug.
                        int diepte = (int) Math.round(Math.sqrt(Math.max(0, straal * straal - d * d)) * 0.6);

                        for(int y = 0; y < diepte; y++) {
                            maan.setBlock(top.below(y), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        }

                        // Af en toe een kristalader op de kraterbodem.
                        BlockPos bodem = top.below(diepte);

                        // A one-in-six roll per dug column. With depth 0, bodem is the surface
                        // block itself, so ore can replace the surface there.
                        if(rnd.nextInt(6) == 0) {
                            maan.setBlock(bodem, erts, 3);
                        }
                    }
                }
            }
        }
    }

    @Nullable
    static GuhEntity kaasje(ServerLevel maan) {
        // Searches a box around the capsule grown by 12 blocks each way and returns the first guh
        // carrying the tag.
        for(GuhEntity g : maan.getEntitiesOfClass(GuhEntity.class, new AABB(CAPSULE).inflate(12))) {
            if(g.entityTags().contains(TAG_KAASJE)) {
                return g;
            }
        }

        return null;
    }

    /**
     * Kaasje: een guhje in ruimtepak en helm, zonder AI, dat handelt.
     */
    static void zetKaasje(ServerLevel maan) {
        GuhEntity g = ModEntities.GUH.get().create(maan, EntitySpawnReason.STRUCTURE);

        // If creation fails, nothing is spawned; zorg tries again on its next check.
        if(g == null) {
            return;
        }

        // Naast de capsule, naar het oosten (boven de plaat).
        g.snapTo(3.5, GROND + 1, -2.5, 200f, 0f);
        g.wear(GuhClothes.ASTRONAUTENPAKJE);
        g.wear(GuhClothes.ASTRONAUTENHELM);
        g.setCustomName(Component.translatable(G + "kaasje"));
        g.setCustomNameVisible(true);
        // Without AI it stays where it was placed, and the persistence flag keeps it from
        // despawning, so kaasje() keeps finding it near the capsule.
        g.setNoAi(true);
        g.setInvulnerable(true);
        g.setPersistenceRequired();
        // kaasje() and opKlik recognise the trader by this tag alone.
        g.addTag(TAG_KAASJE);
        maan.addFreshEntity(g);
    }

    /**
     * Elke seconde de maanzwaartekracht bijwerken; elke tien seconden de basis nakijken als er
     * spelers op de maan zijn.
     */
    static void tick(ServerTickEvent.Post event) {
        // Runs only on ticks where count % 20 == 3, so once a second. The % 200 == 3 check below
        // lands on one of those ticks, for example 203 or 403, so every ten seconds.
        if(event.getServer().getTickCount() % 20 != 3) {
            return;
        }

        for(ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            // Every online player is set each second, on or off the moon, so anyone who reaches or
            // leaves the moon by other means is adjusted within a second.
            zwaarte(p, isMaan(p.level()));
        }

        ServerLevel maan = event.getServer().getLevel(DIM);

        if(maan != null && !maan.players().isEmpty() && event.getServer().getTickCount() % 200 == 3) {
            zorg(maan);
        }
    }

    /**
     * Op de maan: lichtere zwaartekracht, veilig naar beneden. Anders precies andersom.
     */
    static void zwaarte(ServerPlayer p, boolean aan) {
        AttributeInstance z = p.getAttribute(Attributes.GRAVITY);
        AttributeInstance v = p.getAttribute(Attributes.SAFE_FALL_DISTANCE);

        // Without either attribute, the player keeps whatever modifiers it has.
        if(z == null || v == null) {
            return;
        }

        // The hasModifier guard makes the once-a-second calls change nothing while the state
        // already matches. Transient modifiers are not saved with the player, so tick re-adds them
        // after a rejoin.
        if(aan && !z.hasModifier(ZWAARTE)) {
            // ADD_MULTIPLIED_TOTAL with -0.7 leaves 30% of gravity, for example 0.08 becomes
            // 0.024. The safe fall distance gains 12, so 3 becomes 15.
            z.addTransientModifier(new AttributeModifier(ZWAARTE, LICHTER, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            v.addTransientModifier(new AttributeModifier(ZACHT, VAL_EXTRA, AttributeModifier.Operation.ADD_VALUE));
        } else if(!aan && z.hasModifier(ZWAARTE)) {
            z.removeModifier(ZWAARTE);
            v.removeModifier(ZACHT);
        }
    }

    /** Het Kaasje is geen blok: klik hem (rechts), en het brabbelt en verkoopt.*/
    static void opKlik(PlayerInteractEvent.EntityInteract event) {
        if(!event.getTarget().entityTags().contains(TAG_KAASJE) || !(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }

        // The click is cancelled for both hands before the hand check, so an off-hand click also
        // does nothing else, and only the main-hand click can trade.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if(event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ItemStack hand = p.getMainHandItem();
        // Only crystals in the main hand count; any other held item counts as zero.
        int n = hand.is(RaketFeature.KAASMAANKRISTAL.get()) ? hand.getCount() : 0;
        Item ruil = null;
        int prijs = 0;

        // Sneaking skips the two dearer tiers. With 20 crystals, a normal click buys the rare item
        // for 16, while a sneaking click buys a flag for 4.
        if(n >= PRIJS_RAKETJE && !p.isShiftKeyDown()) {
            ruil = item("reisbureau_zeldzaam_kaasmaan");
            prijs = PRIJS_RAKETJE;
        } else if(n >= PRIJS_MAANSTEEN && !p.isShiftKeyDown()) {
            ruil = item("reisbureau_souvenir_kaasmaan");
            prijs = PRIJS_MAANSTEEN;
        } else if(n >= PRIJS_VLAG) {
            ruil = RaketFeature.MAANVLAGGETJE.get().asItem();
            prijs = PRIJS_VLAG;
        }

        // An unknown item id comes back as air, so that tier falls through to the chatter below,
        // as does holding fewer than PRIJS_VLAG.
        if(ruil != null && ruil != Items.AIR) {
            hand.shrink(prijs);
            ItemStack s = new ItemStack(ruil);

            // When the inventory cannot take the item, it is dropped at the player.
            if(!p.getInventory().add(s)) {
                p.drop(s, false);
            }

            GuhAdvancements.grant(p, "kaasmaan_ruil");
            p.sendSystemMessage(Component.translatable(G + "kaasje.gekocht", new ItemStack(ruil).getHoverName()).withStyle(ChatFormatting.GOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.6f, 1.6f);
            return;
        }

        // Niet genoeg op tafel: het Kaasje brabbelt en wijst de prijslijst.
        p.sendSystemMessage(Component.translatable(G + "kaasje.praat." + p.getRandom().nextInt(3)).withStyle(ChatFormatting.YELLOW));
        // The prices are passed in the order VLAG, MAANSTEEN, RAKETJE to fill the translation's
        // placeholders.
        p.sendSystemMessage(Component.translatable(G + "kaasje.ruil", PRIJS_VLAG, PRIJS_MAANSTEEN, PRIJS_RAKETJE).withStyle(ChatFormatting.GRAY));
    }

    private static Item item(String id) {
        // The item registry answers air for an unknown id, which opKlik treats as no trade.
        return BuiltInRegistries.ITEM.getValue(Guhs.id(id));
    }

    /** Een vlaggetje op de maan: gehuldigd.*/
    static void opNeerzetten(BlockEvent.EntityPlaceEvent event) {
        // Rewards only a flag placed by a server player in the Kaasmaan; flags placed elsewhere or
        // by others are ignored.
        if(!event.getPlacedBlock().is(RaketFeature.MAANVLAGGETJE.get())
                || !(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl) || !isMaan(sl)) {
            return;
        }

        GuhAdvancements.grant(p, "kaasmaan_vlag");
        BlockPos pos = event.getPos();
        // 30 firework particles, spread 0.6, 0.8 and 0.6 around a point 1.5 above the block's
        // center, with speed 0.05.
        sl.sendParticles(ParticleTypes.FIREWORK, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5, 30, 0.6, 0.8, 0.6, 0.05);
        sl.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
        p.sendSystemMessage(Component.translatable(G + "vlag").withStyle(ChatFormatting.GOLD));
    }
}
