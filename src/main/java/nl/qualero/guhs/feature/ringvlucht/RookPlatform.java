package nl.qualero.guhs.feature.ringvlucht;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.world.ModDimensions;

/** Het rookplatform: de speler plaatst er zelf één en het spel
 *  onthoudt per speler waar het staat. */
public final class RookPlatform {

    /** Opslagsleutel voor de plek van het platform, per speler. */
    public static final String KEY = "guhs_ringvlucht_platform";

    /** Halte-id van Guhrio. */
    public static final String GUHRIO = "#guhrio";

    /** Halte-id van het eigen platform. */
    public static final String PLATFORM = "#platform";

    /** Of het platform al aan de speler gegeven is. */
    public static final String GEGEVEN = KEY + "_gegeven";

    /** Ingang bij de poort van het Guhrio-kasteel. */
    public static final BlockPos GUHRIO_POORT = new BlockPos(63, 27, 111);

    /** Plek van de rookguh bij Guhrio. */
    public static final BlockPos GUHRIO_ROOKGUH = new BlockPos(68, 28, 116);

    private RookPlatform() {}

    // ── Jullie plek ───────────────────────────────────────

    public record Plek(ResourceKey<Level> dim, BlockPos pos) {}

    /** Hoe hoog de rookguh boven het platform zweeft. */
    static final double HOOGTE = 2.0;

    /** Guhrio als halte, voor het landen bij het kasteel. */
    static final Haltes.Halte GUHRIO_HALTE = new Haltes.Halte(
            "guhrio", "guhrio", "guhrio_kasteel", null,
            java.util.List.of(new Haltes.Ingang(GUHRIO_POORT, 0, 1)), 6);

    /** Testplekken, buiten de wereld om. */
    public static final java.util.Map<String, Vlucht.Doelplek> TEST_DOEL
            = new java.util.concurrent.ConcurrentHashMap<>();

    // ── Registratie ───────────────────────────────────────

    static void registreer() {
        // Wie ring 6 voltooit, krijgt het platform (één keer).
        Ring.lijn(6).opStap((p, oud, nieuw) -> {
            // Fires only on the step that reaches the last step of ring 6. A step that does not go
            // up, or ends below the total, gives nothing. geschenk itself makes sure this happens
            // once.
            if (oud >= nieuw || nieuw < Ring.lijn(6).stappen()) return;
            geschenk(p, false);
        });

        // Bij inloggen: wie de ring al klaar heeft, krijgt het alsnog.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            if (Ring.klaar(p)) geschenk(p, true);
        });

        // Af en toe zorgen dat er een rookguh boven het eigen platform
        // zweeft, zolang de speler in de buurt is.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer p)) return;
            // Runs on one tick in every 100 for each player (ticks 37, 137, 237, …), so the
            // lookups below stay cheap.
            if (p.tickCount % 100 != 37) return;
            Plek plek = van(p);
            // The platform must be in the player's current dimension. A stored place in another
            // world is skipped.
            if (plek == null || plek.dim() != p.level().dimension()) return;
            // The player must be within 64 blocks of the platform.
            if (!plek.pos().closerThan(p.blockPosition(), 64)) return;
            // Only when the chunk is already loaded, so this check never loads a chunk by itself.
            if (!p.level().isLoaded(plek.pos())) return;
            zorgRookguh(p.level(), plek.pos());
        });
    }

    /** Er zweeft precies één rookguh boven het platform, zolang het
     *  er staat. Overbodige zonder passagier worden opgeruimd. */
    static void zorgRookguh(ServerLevel level, BlockPos pos) {
        // Only when the block is still a platform. When the block is gone, no new rookguh appears,
        // and this method removes none either.
        if (!level.getBlockState(pos).is(RingVluchtFeature.PLATFORM.get())) return;
        // Alleen als de entities in die chunk geladen zijn
        if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(pos))) return;

        // The block's cell grown by 1 to each side and 4 up and down. It covers the spawn height
        // used below, 3 blocks above the block's base.
        net.minecraft.world.phys.AABB zoek = new net.minecraft.world.phys.AABB(pos)
                .inflate(1, 4, 1);
        // Copied into an ArrayList because the list is sorted below.
        java.util.List<VluchtRookguhEntity> er = new java.util.ArrayList<>(
                level.getEntitiesOfClass(VluchtRookguhEntity.class, zoek,
                        e -> e.isAlive() && PLATFORM.equals(e.halteId())
                                && pos.equals(e.blok())));

        // One matching rookguh is enough, so nothing new is spawned. Spare ones that carry a
        // passenger stay, so there can briefly be more than one.
        if (!er.isEmpty()) {
            // De oudste blijft staan
            er.sort(java.util.Comparator.<VluchtRookguhEntity>comparingInt(r -> r.tickCount).reversed());
            // Index 0 is the one with the highest tickCount and is kept. The rest go only when
            // nobody rides them.
            for (int i = 1; i < er.size(); i++) {
                if (er.get(i).getPassengers().isEmpty()) er.get(i).discard();
            }
            return;
        }

        // Centred over the block, HOOGTE above its top. For example, pos (10, 64, -3) gives (10.5,
        // 67.0, -2.5). maakExtra may return null, and then nothing is added.
        VluchtRookguhEntity r = VluchtRookguhEntity.maakExtra(level,
                new Vec3(pos.getX() + 0.5,
                        pos.getY() + 1 + HOOGTE,
                        pos.getZ() + 0.5),
                PLATFORM, pos);
        if (r != null) level.addFreshEntity(r);
    }

    // ── De twee rookguhs ──────────────────────────────────

    /**
     * Klik op een rookguh: die van het platform, of een gewone
     * halte-rookguh.
     */
    static void klikRookguh(ServerPlayer p, VluchtRookguhEntity r) {
        if (PLATFORM.equals(r.halteId())) {
            BlockPos blok = r.blok();
            // A platform rookguh whose block is gone or unknown does nothing when clicked.
            if (blok == null || !(p.level() instanceof ServerLevel level)
                    || !level.getBlockState(blok).is(RingVluchtFeature.PLATFORM.get())) {
                return;
            }
            // Niet het eigen platform: dan wordt het dat.
            if (!isVan(p, level, blok)) {
                // neem refuses players who may not use the platform yet. Otherwise it moves the
                // player's stored place to this block.
                RookPlatformBlok.neem(p, level, blok);
            } else if (mag(p)) {
                open(p);
            } else {
                p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.te_vroeg")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }

        String nee = Vlucht.waaromNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(Component.translatable(nee).withStyle(ChatFormatting.GRAY));
            return;
        }
        // Guhrio staat niet in het menu van een gewone rookguh.
        CompoundTag data = Vlucht.menu(p, null, false);
        // If "Haltes" is missing, this works on an empty list and changes nothing.
        data.getListOrEmpty("Haltes").removeIf(t -> t instanceof CompoundTag c
                && GUHRIO.equals(c.getStringOr("Id", "")));
        // Greyed-out entries alone do not count as a choice.
        if (!heeftKeuze(data)) {
            GuhQuests.say(p, r, "quest.guhs.ringvlucht.niks");
            return;
        }
        r.playSound(ModSounds.GUH_HAPPY.get(), 0.8f, r.getVoicePitch());
        ModNetworking.sendTo(p, new VluchtPayloads.Open(r.getId(), data));
    }

    // ── Geschenk ──────────────────────────────────────────

    /**
     * Geeft het platform één keer; true als het nu gegeven is.
     */
    public static boolean geschenk(ServerPlayer p, boolean later) {
        CompoundTag saved = GuhQuests.saved(p);
        // Once the flag is set, every later call returns false, both on ring completion and on
        // login.
        if (saved.getBooleanOr(GEGEVEN, false)) return false;
        // The flag is stored before the item is given.
        saved.putBoolean(GEGEVEN, true);

        Minigames.give(p, new ItemStack(RingVluchtFeature.PLATFORM_ITEM.get()));
        p.sendSystemMessage(Component.literal("<")
                .append(Component.translatable("entity.guhs.ringvlucht_rookguh"))
                .append("> ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(later
                        ? "quest.guhs.ringvlucht.platform.geschenk_later"
                        : "quest.guhs.ringvlucht.platform.geschenk").withStyle(ChatFormatting.WHITE)));
        p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.geschenk.2")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    // ── Jullie plek ───────────────────────────────────────

    /** Of de speler het platform mag gebruiken. */
    public static boolean mag(ServerPlayer p) {
        // The given flag alone is also enough to use the platform.
        return Ring.klaar(p) || GuhQuests.saved(p).getBooleanOr(GEGEVEN, false);
    }

    /** Guhrio is open als het eerste level van het kasteel gehaald is. */
    public static boolean guhrioOpen(ServerPlayer p) {
        return nl.qualero.guhs.feature.guhrio.GuhrioKasteel.gehaald(p,
                nl.qualero.guhs.feature.guhrio.GuhrioKasteel.LEVELS.get(0));
    }

    @Nullable
    public static Plek van(ServerPlayer p) {
        // Stored as "dimension|x|y|z", for example "minecraft:overworld|10|64|-3". A missing key
        // gives "", which splits into one part and returns null.
        String w = GuhQuests.saved(p).getStringOr(KEY, "");
        String[] d = w.split("\\|");
        if (d.length != 4) return null;
        Identifier id = Identifier.tryParse(d[0]);
        try {
            // An unreadable dimension or a non-numeric coordinate gives null rather than an
            // exception.
            return id == null ? null : new Plek(ResourceKey.create(Registries.DIMENSION, id),
                    new BlockPos(Integer.parseInt(d[1]), Integer.parseInt(d[2]), Integer.parseInt(d[3])));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void zet(ServerPlayer p, ResourceKey<Level> dim, BlockPos pos) {
        // Overwrites any earlier place, so a player has at most one platform.
        GuhQuests.saved(p).putString(KEY, dim.identifier() + "|"
                + pos.getX() + "|" + pos.getY() + "|" + pos.getZ());
    }

    public static void vergeet(ServerPlayer p) {
        GuhQuests.saved(p).remove(KEY);
    }

    static boolean isVan(ServerPlayer p, ServerLevel level, BlockPos pos) {
        Plek plek = van(p);
        return plek != null && plek.dim() == level.dimension() && plek.pos().equals(pos);
    }

    // ── Rookguhs ──────────────────────────────────────────

    static boolean isExtra(String id) {
        return GUHRIO.equals(id) || PLATFORM.equals(id);
    }

    static void extra(ServerPlayer p, ListTag haltes, boolean vanafPlatform) {
        CompoundTag g = new CompoundTag();
        g.putString("Id", GUHRIO);
        g.putString("Naam", "gui.guhs.ringvlucht.plek.guhrio");
        g.putString("Wereld", "gui.guhs.ringvlucht.wereld.barbecuether");
        // Guhrio is always listed. It is greyed out, with a reason, until the first castle level
        // is done.
        if (!guhrioOpen(p)) {
            g.putBoolean("Grijs", true);
            g.putString("Waarom", "gui.guhs.ringvlucht.guhrio_eerst");
        }
        haltes.add(g);

        // Het eigen platform, behalve als je er al vanaf vertrekt.
        Plek plek = van(p);
        // No platform entry when there is no stored place, or when leaving from the platform
        // itself.
        if (plek != null && !vanafPlatform) {
            CompoundTag t = new CompoundTag();
            t.putString("Id", PLATFORM);
            t.putString("Naam", "gui.guhs.ringvlucht.plek.platform");
            t.putString("Wereld", wereld(plek.dim()));
            haltes.add(t);
        }
    }

    static boolean heeftKeuze(CompoundTag data) {
        for (Tag t : data.getListOrEmpty("Haltes")) {
            if (t instanceof CompoundTag c && !c.getBooleanOr("Grijs", false)) return true;
        }
        return false;
    }

    static String wereld(ResourceKey<Level> dim) {
        if (dim == ModDimensions.GUHMENSION) return "gui.guhs.ringvlucht.wereld.guhmensie";
        if (dim == BarbecuetherFeature.BARBECUETHER) return "gui.guhs.ringvlucht.wereld.barbecuether";
        if (dim == GuheindeFeature.GUHEINDE) return "gui.guhs.ringvlucht.wereld.guheinde";
        if (dim == Level.OVERWORLD) return "gui.guhs.ringvlucht.wereld.overworld";
        if (dim == Level.NETHER) return "gui.guhs.ringvlucht.wereld.nether";
        if (dim == Level.END) return "gui.guhs.ringvlucht.wereld.end";
        // Any dimension not listed above gets the generic "elders" name.
        return "gui.guhs.ringvlucht.wereld.elders";
    }

    /** Waar een extra halte landt, of null. */
    @Nullable
    static Vlucht.Doelplek doelplek(ServerPlayer p, String id) {
        // Testplekken gaan voor.
        Vlucht.Doelplek test = TEST_DOEL.get(id);
        // Test places take precedence over Guhrio and the player's platform.
        if (test != null) return test;

        MinecraftServer server = p.level().getServer();
        if (server == null) return null;

        // Guhrio: het kasteel in de Barbecuether.
        if (GUHRIO.equals(id)) {
            ServerLevel level = Vlucht.level(server, BarbecuetherFeature.BARBECUETHER);
            StructureStart start = level == null ? null : Vlucht.kopie(p, level, "guhrio_kasteel");
            return start == null ? null : Vlucht.vanStart(level, GUHRIO_HALTE, start);
        }

        // Het eigen platform: landen vlak erboven.
        Plek plek = van(p);
        // When Vlucht.testLevel is set, it replaces the platform's own dimension.
        ServerLevel level = plek == null ? null
                : Vlucht.testLevel != null ? Vlucht.testLevel : server.getLevel(plek.dim());
        if (level == null) return null;
        // The area is loaded before the block is checked, so the check below reads the block at
        // that spot.
        Landing.laad(level, plek.pos(), 1);
        if (!level.getBlockState(plek.pos()).is(RingVluchtFeature.PLATFORM.get())) {
            // A stored place without a platform block is removed, so later menus no longer offer
            // it.
            vergeet(p); // het platform is weg
            return null;
        }
        // The landing spot is the block directly above the platform.
        return new Vlucht.Doelplek(level,
                java.util.List.of(new Landing.Ingang(plek.pos().above(), 0, 1)), null, 0);
    }

    /**
     * Vliegt naar Guhrio of naar het eigen platform; false als dat
     * niet kan.
     */
    static boolean vlieg(ServerPlayer p, String id, @Nullable net.minecraft.world.entity.Entity spreker,
                         boolean vanafPlatform) {
        if (GUHRIO.equals(id)) {
            if (!guhrioOpen(p)) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.ringvlucht.guhrio_eerst")
                        .withStyle(ChatFormatting.GRAY));
                return false;
            }
            return Vlucht.vliegNaar(p, Component.translatable("gui.guhs.ringvlucht.plek.guhrio"),
                    doelplek(p, id), spreker);
        }
        // The platform is only a destination when not already departing from it and a place is
        // stored.
        if (PLATFORM.equals(id) && !vanafPlatform && van(p) != null) {
            Vlucht.Doelplek doel = doelplek(p, id);
            if (doel == null) {
                p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.platform.weg")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                return false;
            }
            return Vlucht.vliegNaar(p, Component.translatable("gui.guhs.ringvlucht.plek.platform"), doel, spreker);
        }
        // Any other id, including the platform when leaving from it, does not fly.
        return false;
    }

    // ── Openen ────────────────────────────────────────────

    /** Opent het vluchtmenu vanaf het platform. */
    static void open(ServerPlayer p) {
        String nee = Vlucht.waaromNiet(p);
        if (nee != null) {
            p.sendOverlayMessage(Component.translatable(nee).withStyle(ChatFormatting.GRAY));
            return;
        }
        // true: departing from the platform, so the platform itself is left out of the menu.
        CompoundTag data = Vlucht.menu(p, null, true);
        if (!heeftKeuze(data)) {
            p.sendSystemMessage(Component.translatable("quest.guhs.ringvlucht.niks")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        p.level().playSound(null, p.blockPosition(), ModSounds.GUH_HAPPY.get(),
                SoundSource.NEUTRAL, 0.8f, 0.8f);
        // -1: geen rookguh-entity, het menu komt van het platform.
        ModNetworking.sendTo(p, new VluchtPayloads.Open(-1, data));
    }

    /** Keuze uit het menu, alleen vlak bij het eigen platform. */
    public static boolean kiesVanafPlatform(ServerPlayer p, String id) {
        Plek plek = van(p);
        // The squared distance 64 means at most 8 blocks from the platform's centre. The player
        // must also be allowed to use it, and the block must still be there.
        if (plek == null || plek.dim() != p.level().dimension()
                || p.distanceToSqr(plek.pos().getCenter()) > 64
                || !mag(p) || !p.level().getBlockState(plek.pos()).is(RingVluchtFeature.PLATFORM.get())) {
            return false;
        }
        if (isExtra(id)) return vlieg(p, id, null, true);

        Haltes.Halte naar = Haltes.van(id);
        // Only a halt that is among the player's own destinations can be chosen.
        return naar != null && Vlucht.bestemmingen(p, null).contains(naar)
                && Vlucht.vlieg(p, naar, null);
    }
}
