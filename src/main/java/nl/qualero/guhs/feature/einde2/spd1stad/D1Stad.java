package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * Gedeelde kern van de stad-stappen van het sponsguh-recept in de bikinibodem-structuur:
 * de verhaallijn, de plekken in de structuur en helpers voor tekst, geluid, cutscenes,
 * hints en eigen acteurs.
 */
public final class D1Stad {

    public static final String LIJN = "sponsguh_recept";
    public static final String STRUCTUUR = "bikinibodem";

    /** Stap van de kwallen. */
    public static final int KWALLEN = 5;
    /** Stap van het proefexamen. */
    public static final int EXAMEN = 6;

    /** Vertaalsleutels: {@code gui.guhs.einde2_sp_d1_stad.<sleutel>}. */
    public static final String P = "gui.guhs.einde2_sp_d1_stad.";

    /** Vlaggen die de tweede helft van een stap aangeven. */
    public static final String V_NET = "sp_d1_stad_net";
    public static final String V_EXAMEN = "sp_d1_stad_examen";

    public static final String V_GESLAAGD = "sp_d1_stad_geslaagd";

    public static final String T_KWALLEN = "sp_d1_stad_kwallen";
    /** Tag op acteurs die voor één speler gespawnd zijn. */
    public static final String EIGEN = "guhs_einde2_sp_d1_stad_eigen";

    /** Proefdraai: de cutscenes worden overgeslagen en {@code daarna} loopt meteen. */
    static volatile boolean PROEF = false;

    private D1Stad() {
    }

    static Verhaallijn lijn() {
        return SpVerhaal.RECEPT_LIJN;
    }

    /**
     * True only when SpVerhaal is open, this line is active, and the player is exactly on stap.
     */
    static boolean aanZet(ServerPlayer p, int stap) {
        return SpVerhaal.open(p) && SpVerhaal.actief(p, LIJN) && lijn().stap(p) == stap;
    }

    /** Bij de kwallen telt de net-vlag, anders de examen-vlag. */
    static boolean tweedeHelft(ServerPlayer p, int stap) {
        // Every step other than KWALLEN reads V_EXAMEN.
        return lijn().vlag(p, stap == KWALLEN ? V_NET : V_EXAMEN);
    }

    /** Sleutel van een stap, met {@code _b} in de tweede helft. */
    static String sleutel(ServerPlayer p, int stap) {
        // For example, step 6 gives "6", and "6_b" once its flag is set.
        return tweedeHelft(p, stap) ? stap + "_b" : String.valueOf(stap);
    }

    @Nullable
    static ServerLevel guheinde(MinecraftServer server) {
        // A null server, or a server without the dimension, gives null.
        return server == null ? null : server.getLevel(GuheindeFeature.GUHEINDE);
    }

    @Nullable
    static BlockPos wereld(@Nullable ServerLevel g, String plek) {
        // Null until Plekken knows the structure in this level.
        return g != null && Plekken.bekend(g, STRUCTUUR) ? Plekken.wereld(g, STRUCTUUR, plek) : null;
    }

    @Nullable
    static Vec3 midden(@Nullable ServerLevel g, String plek) {
        BlockPos b = wereld(g, plek);
        // Centre of the block's floor, so x + 0.5, y, z + 0.5.
        return b == null ? null : Vec3.atBottomCenterOf(b);
    }

    /** Punt {@code dx,dy,dz} vanaf het voetpunt van {@code plek}. */
    @Nullable
    static Vec3 bij(@Nullable ServerLevel g, String plek, double dx, double dy, double dz) {
        Vec3 m = midden(g, plek);
        return m == null ? null : m.add(dx, dy, dz);
    }

    /** Staat {@code pos} in de doos van {@code zone} (van {@code pos} t/m {@code tot}), met {@code rand} extra? */
    static boolean inZone(@Nullable ServerLevel g, String zone, Vec3 pos, double rand) {
        if (g == null || !Plekken.bekend(g, STRUCTUUR)) {
            return false;
        }
        Plekken.Plek z = Plekken.plek(STRUCTUUR, zone);
        BlockPos o = Plekken.oorsprong(g, STRUCTUUR);
        if (z == null || o == null) {
            return false;
        }
        BlockPos a = o.offset(z.pos());
        // Without tot, the zone is the single block at pos.
        BlockPos b = o.offset(z.tot() == null ? z.pos() : z.tot());
        // The upper corner gets +1 so the box covers the last block fully. rand widens all six
        // sides. For example, pos (0,0,0) to (2,1,0) gives x 0..3, y 0..2 and z 0..1 before
        // inflating.
        AABB doos = new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                        Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1,
                        Math.max(a.getZ(), b.getZ()) + 1)
                        .inflate(rand);
        return doos.contains(pos);
    }

    /** Alle punten van {@code plek} als wereld-voetpunten. */
    static List<Vec3> pad(@Nullable ServerLevel g, String plek) {
        if (g == null || !Plekken.bekend(g, STRUCTUUR)) {
            return List.of();
        }
        Plekken.Plek z = Plekken.plek(STRUCTUUR, plek);
        BlockPos o = Plekken.oorsprong(g, STRUCTUUR);
        // Empty when the structure, zone or origin is unknown. Otherwise the points keep their
        // listed order.
        return z == null || o == null ? List.of()
                        : z.punten().stream().map(b -> Vec3.atBottomCenterOf(o.offset(b))).toList();
    }

    /** Chatregel "&lt;acteur&gt; tekst" met de naam van de entiteit. */
    static void zeg(ServerPlayer p, Entity wie, String key, Object... args) {
        p.sendSystemMessage(Component.literal("<").append(wie.getDisplayName()).append("> ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.translatable(P + key, args).withStyle(ChatFormatting.WHITE)));
    }

    /** Chatregel "&lt;NAAM&gt; tekst" met een vertaalde naam, voor sprekers zonder entiteit. */
    static void zegAls(ServerPlayer p, String naamKey, String key, Object... args) {
        p.sendSystemMessage(Component.literal("<").append(Component.translatable(naamKey)).append("> ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.translatable(P + key, args).withStyle(ChatFormatting.WHITE)));
    }

    static void geluid(ServerPlayer p, SoundEvent geluid, float volume, float toon) {
        if (p.connection != null) {
            // Sent only to this player, at their own position, on the player sound channel. The
            // seed comes from the player's random.
            p.connection.send(new ClientboundSoundPacket(
                            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(geluid), SoundSource.PLAYERS, p.getX(),
                            p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
        }
    }

    static void balk(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable(P + key, args).withStyle(ChatFormatting.AQUA));
    }

    static void titel(ServerPlayer p, String key, @Nullable String onder, Object... args) {
        if (p.connection == null) {
            return;
        }
        // Fade in 8, stay 50, fade out 14 ticks. args fill only the subtitle.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 14));
        // The subtitle is sent before the title, because the client shows both when the title
        // arrives.
        if (onder != null) {
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.translatable(P + onder, args).withStyle(ChatFormatting.YELLOW)));
        }
        p.connection.send(new ClientboundSetTitleTextPacket(
                        Component.translatable(P + key).withStyle(ChatFormatting.GOLD)));
    }

    /**
     * Speelt {@code scene} vanaf de plek {@code anker} en daarna {@code daarna}; lukt de
     * cutscene niet (of is het een proefdraai), dan loopt {@code daarna} meteen.
     */
    static void speel(ServerPlayer p, Cutscene scene, String anker, Consumer<ServerPlayer> daarna) {
        // PROEF forces the fallback, so daarna runs at once.
        BlockPos a = PROEF ? null : wereld(guheinde(p.level().getServer()), anker);
        // On every failing path daarna runs before this method returns.
        if (a == null || p.connection == null || !Cutscenes.speel(p, scene, a, Rotation.NONE, daarna)) {
            daarna.accept(p);
        }
    }

    /**
     * Geeft na {@code wacht} ticks een richting-hint naar {@code marker}, met eerst de kijk-cutscene
     * {@code kijk}, zolang de speler nog aan stap {@code stap} zit.
     */
    static void hint(ServerPlayer p, int stap, Cutscene kijk, String marker, String tekst, int wacht) {
        // By default up to 15 retries.
        hint(p, stap, kijk, marker, tekst, wacht, 15);
    }

    /** Loopt er nog een cutscene, dan wordt het zo vaak als {@code pogingen} later opnieuw geprobeerd. */
    private static void hint(ServerPlayer p, int stap, Cutscene kijk, String marker, String tekst, int wacht,
                    int pogingen) {
        StapHint.later(p, wacht, s -> {
            // The hint is dropped once the player has moved past stap.
            if (!aanZet(s, stap)) {
                return;
            }
            if (Cutscenes.bezig(s)) {
                // Retries one second later while a cutscene runs. After the last try the hint is
                // dropped.
                if (pogingen > 0) {
                    hint(s, stap, kijk, marker, tekst, 20, pogingen - 1);
                }
                return;
            }
            BlockPos doel = wereld(guheinde(s.level().getServer()), marker);
            // Only in the guheinde dimension, because doel is a position there.
            if (doel == null || s.level().dimension() != GuheindeFeature.GUHEINDE) {
                return;
            }
            Consumer<ServerPlayer> regel =
                            q -> regel(q, tekst, Vec3.atCenterOf(doel));
            // If the look cutscene does not start, the line is given straight away.
            if (!StapHint.speelKijk(s, kijk, doel, regel)) {
                regel.accept(s);
            }
        });
    }

    static void regel(ServerPlayer p, String tekst, Vec3 doel) {
        MutableComponent richting = Richting.van(p.getEyePosition(), doel);
        p.sendSystemMessage(Component.literal("➜ ").withStyle(ChatFormatting.GOLD)
                        .append(Component.translatable(P + tekst, richting).withStyle(ChatFormatting.YELLOW)));
        // The overlay gets its own copy rather than the component already placed in the chat line.
        p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_verhaal.hint.balk", richting.copy())
                        .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Spawnt een stilstaand wezen op {@code plek}, alleen zichtbaar voor {@code voor} (zie
     * {@link Zicht}). Geeft {@code null} als het wezen niet aan te maken is.
     */
    @Nullable
    static <T extends SponsguhWezen> T wezen(ServerLevel level, EntityType<T> type, Vec3 plek, float yaw,
                    ServerPlayer voor) {
        // Null when the type cannot be created.
        T e = type.create(level, EntitySpawnReason.TRIGGERED);
        if (e == null) {
            return null;
        }
        e.snapTo(plek.x, plek.y, plek.z, yaw, 0);
        e.setYHeadRot(yaw);
        e.setYBodyRot(yaw);
        e.zetStil(true);
        // Tagged and hidden before it is added, so the entity enters the world already limited to
        // voor.
        eigen(e, voor);
        level.addFreshEntity(e);
        return e;
    }

    /** Tag {@code e} als eigen acteur van {@code voor} en verberg 'm voor de rest. */
    static void eigen(Entity e, ServerPlayer voor) {
        e.addTag(EIGEN);
        Zicht.alleenVoor(e, voor.getUUID());
    }

    /** De entiteit met {@code id}, als die nog leeft; anders {@code null}. */
    @Nullable
    static Entity levend(@Nullable ServerLevel level, @Nullable UUID id) {
        if (level != null && id != null) {
            Entity e = level.getEntity(id);
            // A missing or dead entity gives null.
            return e != null && e.isAlive() ? e : null;
        }
        return null;
    }

    /** Haalt de entiteit met {@code id} weg; een lesboot ruimt zichzelf op. */
    static void weg(@Nullable ServerLevel level, @Nullable UUID id) {
        Entity e = levend(level, id);
        // A boat is removed through its own weg instead of discard.
        if (e instanceof LesbootEntity boot) {
            boot.weg();
        } else if (e != null) {
            e.discard();
        }
    }

}
