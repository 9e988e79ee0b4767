// Stand-in for GeckoLib's RenderPassInfo: the render state and pose stack of one render pass.
package software.bernie.geckolib.renderer.base;

import net.minecraft.class_4587;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public record RenderPassInfo<R extends GeoRenderState>(R renderState, class_4587 poseStack) {
    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        return renderState.getOrDefaultGeckolibData(ticket, defaultValue);
    }
}
