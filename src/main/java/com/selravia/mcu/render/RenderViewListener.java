package com.selravia.mcu.render;

/**
 * Callbacks for a render view being attached and detached.
 */
public interface RenderViewListener {
    void onAttached(RealtimeRenderView view);

    void onDetached(RealtimeRenderView view);
}
