package android.codec;

/**
 * Asked once per decode loop pass with the current queue size.
 */
public interface BacklogPolicy {
    /**
     * Returns 0 to let the decoder drop queued frames when the backlog grows too large.
     */
    int evaluateBacklog(VideoDecodeThread videoDecodeThread, int backlogSize);
}
