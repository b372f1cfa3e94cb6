package com.selravia.mcu.render;

/**
 * Callbacks for a horizontal fling on a render view: to the previous or the next channel.
 */
public interface RenderViewListener {
    void onPrevChannel(RealtimeRenderView view);

    void onNextChannel(RealtimeRenderView view);
}
