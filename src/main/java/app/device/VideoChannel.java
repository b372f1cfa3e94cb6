/*
 * Represents one video channel in the device tree, with a screen position, a stream quality and a
 * link to its logic group. findNext and findPrev walk the tree through next/previous and filter by
 * type, enabled state and visibility. nextChannel and prevChannel wrap around: they search to the
 * end first, then restart from the other end and stop on reaching this channel.
 */
package app.device;

/**
 * 代表通道
 */
public class VideoChannel extends Device{

    private int posX;
    private int posY;

    /**
     * The search returns null when it reaches terminal, when next() runs out (the final cast of
     * null), or when the thread is interrupted at a match. A null terminal means the search runs
     * to the end of the tree.
     */
    public static VideoChannel findNext(Target start, Target terminal, boolean skipStateless, boolean skipInVisible, boolean acrossDomain){
        Target target = start;

        while ((target = target.next(acrossDomain)) != null){
            if (target == terminal)
                return null;
            if (target instanceof VideoChannel &&
                    (!skipStateless||target.isEnabled()) &&
                    (!skipInVisible||target.isVisible()))
                return Thread.currentThread().isInterrupted()? null : (VideoChannel)target;
        }

        return (VideoChannel)target;
    }

    /**
     * Mirrors findNext but moves through previous() instead.
     */
    public static VideoChannel findPrev(Target start, Target terminal, boolean skipStateless, boolean skipInVisible, boolean acrossDomain){
        Target target = start;

        while ((target = target.previous(acrossDomain)) != null){
            if (target == terminal)
                return null;
            if (target instanceof VideoChannel &&
                    (!skipStateless||target.isEnabled()) &&
                    (!skipInVisible||target.isVisible()))
                return Thread.currentThread().isInterrupted() ? null : (VideoChannel)target;
        }

        return (VideoChannel)target;
    }

    private Target resolveStart(boolean acrossDomain) {
        // When crossing domains, the search starts from the root of this channel's group rather
        // than its own root.
        return (acrossDomain ? getGroup() : this).getRoot();
    }

    public StreamQuality getQuality() {
        return this.quality;
    }

    public PtzDevice getPtz() {
        // The PTZ device is looked up by type among devices related to this channel, and the
        // result is null when there is none.
        Device ptz = this.findSameDevice("PTZ");
        return ptz == null ? null : (PtzDevice)ptz;
    }

    public VideoChannel nextChannel(boolean skipStateless, boolean skipInVisible, boolean acrossDomain) {
        VideoChannel next = findNext(this, null, skipStateless, skipInVisible, acrossDomain);
        // The wrap is skipped after an interrupt, so the caller gets null.
        if (next == null && !Thread.currentThread().isInterrupted()) {
            Target rootToStart = resolveStart(acrossDomain);
            Target startFrom = rootToStart;
            // Across domains the wrap begins at the first logic group, and falls back to the root
            // when there is none.
            if (acrossDomain && (startFrom = Domain.getInstance().firstLogicGroup()) == null) {
                startFrom = rootToStart;
            }

            // Passing this as the terminal stops the search before it comes back around, so this
            // channel itself is never returned.
            next = findNext(startFrom, this, skipStateless, skipInVisible, acrossDomain);
        }
        return next;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setQuality(StreamQuality qualityIn) {
        this.quality = qualityIn;
    }

    public void setGroup(ChannelGroup groupIn) {
        this.group = groupIn;
    }

    /**
     * The caller supplies an array of at least two elements, which receives x then y.
     */
    public void getPosition(int[] xyPos) {
        xyPos[0] = this.posX;
        xyPos[1] = posY;
    }

    public VideoChannel prevChannel(boolean skipStateless, boolean skipInVisible, boolean acrossDomain) {
        VideoChannel prev = findPrev(this, null, skipStateless, skipInVisible, acrossDomain);
        if (prev == null && !Thread.currentThread().isInterrupted()) {
            Domain domain = Domain.getInstance();
            // The wrap restarts at the last leaf, either of the last logic group or of the whole
            // domain.
            Target startFrom = acrossDomain ? domain.lastLogicGroup().getLastLeaf() : domain.getLastLeaf();
            boolean isVideoChannel = startFrom instanceof VideoChannel;
            // The leaf is tested directly because findPrev starts with previous() and would skip
            // it.
            if (isVideoChannel && skipStateless && !startFrom.isEnabled()) {
                isVideoChannel = false;
            }

            //起点本身不符合条件时才继续向前查找
            if (!isVideoChannel || (skipInVisible && !startFrom.isVisible())) {
                startFrom = findPrev(startFrom, this, skipStateless, skipInVisible, acrossDomain);
            }

            // At this point startFrom is either a qualifying leaf, a channel found by findPrev, or
            // null.
            prev = (VideoChannel)startFrom;
        }
        return prev;
    }

    @Override
    public String getOwnerName() {
        // Channels under a SelfTarget report that parent's PUID; all others fall back to title.
        return this.parent instanceof SelfTarget?((SelfTarget)this.parent).getPuid():this.title;
    }


    protected VideoChannel() {
        this.type= "IV";
    }

    public ChannelGroup getGroup() {
        return this.group;
    }

    private StreamQuality quality = StreamQuality.baseline;
    /**
     * Excluded from Java serialization, so a deserialized channel has no group until setGroup is
     * called.
     */
    private transient ChannelGroup group;
}
