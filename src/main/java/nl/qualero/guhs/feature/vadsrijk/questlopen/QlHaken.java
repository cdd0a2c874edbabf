package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Haken die andere onderdelen voor de questloper kunnen registreren. */
public final class QlHaken {

    /**
     * The list is copy-on-write, so hooks can register while others iterate it.
     */
    public static final List<Predicate<ServerPlayer>> SCENE = new CopyOnWriteArrayList<>();

    private QlHaken() {}
}
