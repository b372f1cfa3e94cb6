package com.selravia.mcu.render;

/**
 * Callbacks for a render view being attached and detached.
 */
public interface RenderViewListener {
    void onAttached(RealtimeRenderView paramRealtimeRenderView);

    void onDetached(RealtimeRenderView paramRealtimeRenderView);
}
