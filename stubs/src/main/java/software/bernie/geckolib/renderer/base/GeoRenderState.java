// Stand-in for GeckoLib's GeoRenderState (mixed into the game's render states): typed per-frame data.
// An interface can't hold fields, so the data lives in a weak side table keyed by the state object.
package software.bernie.geckolib.renderer.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public interface GeoRenderState {
    Map<GeoRenderState, Map<DataTicket<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

    default Map<DataTicket<?>, Object> getDataMap() {
        return DATA.computeIfAbsent(this, s -> new HashMap<>());
    }

    default <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data) {
        getDataMap().put(ticket, data);
    }

    @SuppressWarnings("unchecked")
    default <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return (D) getDataMap().get(ticket);
    }

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = getGeckolibData(ticket);
        return value == null ? defaultValue : value;
    }
}
