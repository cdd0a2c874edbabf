/*
 * Binds zone-2 role names to handlers in NpcRollen, and each role is bound only when it is not
 * bound yet, so an existing handler stays in place. The airship and gondola roles delegate to
 * Z2Verhaal. The jeweller and drill-master roles call static methods in classes found by name at
 * runtime through reflectie, trying the candidates in order. chocomelk hands out a quest item at
 * most once per 6000 game ticks per player, tracked in a shared map.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

import org.slf4j.Logger;

/**
 * Zone-2-rollen: juwelier, luchtschip/gondel, chocomelk en boormeester.
 * Rollen die in andere klassen leven, worden via reflectie op meerdere
 * mogelijke klassen gezocht; een mislukte aanroep wordt gelogd.
 */
public final class Z2Rollen {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Prefix placed before each "class#method" candidate. For example,
     * "zone2.systemen.Juwelier#open" loads the class
     * nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Juwelier.
     */
    private static final String V = "nl.qualero.guhs.feature.vadsrijk.";
    /**
     * Holds the game time of each player's last served chocomelk, keyed by UUID. In this class an
     * entry is only overwritten, never removed.
     */
    private static final Map<UUID, Long> CHOCO = new ConcurrentHashMap<>();

    private Z2Rollen() {
    }

    static void koppel() {
        // Juwelier -> juwelier-systeem openen, anders een melding
        if (!NpcRollen.gekoppeld("juwelier")) {
            // The handler always returns true, even when no jeweller class answers; in that case
            // the player gets the grey "later" message. reflectie receives "" as arg, so a
            // (ServerPlayer, boolean) candidate gets false.
            NpcRollen.koppelAls("juwelier", (p, arg) -> {
                if (!reflectie(p, "", "zone2.systemen.Juwelier#open",
                        "zone2.systemen.Sokjes#open", "zone2.systemen.edelsteen.Juwelier#open")) {
                    p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.juwelier.later")
                            .withStyle(ChatFormatting.GRAY));
                }
                return true;
            });
        }
        // Luchtschip-kapitein -> vlucht naar de haven
        if (!NpcRollen.gekoppeld("luchtschip_z2")) {
            NpcRollen.koppel("luchtschip_z2", p -> Z2Verhaal.vlieg(p, "haven"));
        }
        // Gondel heen en terug
        if (!NpcRollen.gekoppeld("gondel")) {
            NpcRollen.koppel("gondel", p -> Z2Verhaal.gondel(p, true));
        }
        if (!NpcRollen.gekoppeld("gondel_terug")) {
            NpcRollen.koppel("gondel_terug", p -> Z2Verhaal.gondel(p, false));
        }
        // Hooguit één chocomelk per 6000 ticks
        if (!NpcRollen.gekoppeld("chocomelk")) {
            NpcRollen.koppel("chocomelk", Z2Rollen::chocomelk);
        }
        // Boormeester -> ontgrendel via reflectie
        if (!NpcRollen.gekoppeld("z2_boormeester")) {
            // Unlike the jeweller handler, this one returns reflectie's result. That is false when
            // no candidate ran successfully.
            NpcRollen.koppelAls("z2_boormeester", (p, arg) -> reflectie(p, "",
                    "zone2.bazen.Boormeester#ontgrendel",
                    "zone2.bazen.boormeester.Boormeester#ontgrendel",
                    "zone2.bazen.mika.Boormeester#ontgrendel"));
        }
    }

    static void chocomelk(ServerPlayer p) {
        long nu = p.level().getGameTime();
        Long vorige = CHOCO.get(p.getUUID());
        // The cooldown is counted in game ticks. Served at 12000, a visit at 17999 gives a
        // difference of 5999, which is below 6000, so it is refused. A visit at 18000 is served. A
        // first visit finds no entry and is served.
        if (vorige != null && nu - vorige < 6000L) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.chocomelk.al")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The time is recorded before the item is given.
        CHOCO.put(p.getUUID(), nu);
        Questlog.geef(p, new ItemStack((ItemLike) Z2NpcRegistry.QUEST_ITEMS.get("chocomelk").get()));
        p.sendSystemMessage(Component.translatable("vadsrijk.z2npc.chocomelk")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Roept de eerste gevonden statische methode uit de lijst "klasse#methode" aan.
     * Een Boolean false als uitkomst telt als niet gelukt.
     */
    static boolean reflectie(ServerPlayer p, String arg, String... namen) {
        for (String naam : namen) {
            // Each name must contain '#'. The part before it is the class suffix and the part
            // after it is the method name.
            int h = naam.indexOf('#');
            Class<?> c;
            try {
                c = Class.forName(V + naam.substring(0, h));
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            // getMethods lists public methods, including inherited ones. Every public static
            // method with the wanted name is tried in the order the array holds them.
            for (Method m : c.getMethods()) {
                if (!m.getName().equals(naam.substring(h + 1))
                        || !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] t = m.getParameterTypes();
                try {
                    Object r;
                    // Only three shapes are accepted: (ServerPlayer or a supertype), the player
                    // plus a String that receives arg, or the player plus a boolean that is true
                    // only for arg "op" or "kandijkom". Other shapes are skipped.
                    if (t.length == 1 && t[0].isAssignableFrom(ServerPlayer.class)) {
                        r = m.invoke(null, p);
                    } else if (t.length == 2 && t[0].isAssignableFrom(ServerPlayer.class)
                            && t[1] == String.class) {
                        r = m.invoke(null, p, arg);
                    } else if (t.length == 2 && t[0].isAssignableFrom(ServerPlayer.class)
                            && t[1] == boolean.class) {
                        r = m.invoke(null, p, arg.equals("op") || arg.equals("kandijkom"));
                    } else {
                        continue;
                    }
                    // Any result that is not a Boolean counts as success, including the null a
                    // void method returns. Only Boolean false moves on to the next method or
                    // candidate.
                    if (!(r instanceof Boolean b) || b) {
                        return true;
                    }
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    // Failures are logged with the candidate name, including an exception thrown
                    // inside the invoked method, and the search then continues.
                    LOG.warn("Vadsrijk z2 npc: adapter {} failed", naam, ex);
                }
            }
        }
        return false;
    }
}
