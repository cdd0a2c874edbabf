/*
 * Hooks ResourceManagerTemplateSource so that each structure template load first asks
 * StructuurPakLader, using this source's resource manager. The listing of templates gets the
 * loader's ids appended after the vanilla ones, so both load and list see the same extra
 * structures.
 */
package nl.qualero.guhs.mixin;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.loader.ResourceManagerTemplateSource;

import nl.qualero.guhs.feature.vadsrijk.grootte.StructuurPakLader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laat {@link ResourceManagerTemplateSource} ook structuren uit {@link StructuurPakLader} laden
 * en opsommen.
 */
@Mixin(ResourceManagerTemplateSource.class)
public abstract class StructuurPakMixin {

    @Shadow
    private ResourceManager resourceManager;

    // null van de lader betekent: niet uit een pak, gewoon verder laden
    @Inject(method = "load(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true)
    private void guhs$uitPak(Identifier id, CallbackInfoReturnable<Optional<StructureTemplate>> cir) {
        // Any non-null Optional, even an empty one, replaces the vanilla lookup and ends it; only
        // null lets loading continue as normal.
        Optional<StructureTemplate> uitPak = StructuurPakLader.laad(resourceManager, id);
        if (uitPak != null) {
            cir.setReturnValue(uitPak);
        }
    }

    @Inject(method = "list", at = @At("RETURN"), cancellable = true)
    private void guhs$lijst(CallbackInfoReturnable<Stream<Identifier>> cir) {
        // The vanilla stream comes first and the loader's ids follow, and an id that appears in
        // both is listed twice.
        cir.setReturnValue(Stream.concat(cir.getReturnValue(), StructuurPakLader.lijst(resourceManager)));
    }
}
