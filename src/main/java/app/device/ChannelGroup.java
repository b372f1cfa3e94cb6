/*
 * Models a logic group of video channels that loads its contents lazily from the CrClient
 * singleton and keeps that content consistent with the Domain tree. Two revision flags drive
 * sync(): appliedRevision covers the child-group query and confirmedRevision covers the
 * channel-resource query. isContainer() triggers sync(), and reset() clears both flags so the next
 * access queries again. During sync, channel children are swapped for the matching objects already
 * in the Domain, and devices that are not found are fetched in one batch query. Keys take the form
 * LOGICGROUP(major_minor) for group nodes and LOGICGROUP(major) otherwise, and
 * findByPath/findGroupById search by those keys.
 */
package app.device;

import protocol.ChannelLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelGroup extends Target {

    /**
     * Kept as text, but getKey parses it as an integer, and findGroupById compares it with the
     * leading digits of a key.
     */
    public String major;
    /**
     * Used in the key only when node is true, so a root group's key ignores it.
     */
    public String minor = "0";
    public String lastRefreshTime;
    public String refreshInterval;//todo 如果该字段没有使用，就删除了

    /**
     * Returns 0x2203 without querying when the client is not extended; otherwise returns the
     * query's own error code.
     */
    public static int validateGroups(CrClient client, List responseGroup){
        int error;

        if (!client.isExtended()) {
            error = 0x2203;
        } else {
            error = client.queryLogicGroups(responseGroup);
        }
        return error;
    }

    /**
     * For example, (true, 5, 3) gives "LOGICGROUP(5_3)" and (false, 5, 3) gives "LOGICGROUP(5)".
     */
    public static String formatId(boolean node, int major, int minor) {
        return String.format("%s(%s)", "LOGICGROUP",
                node ? major + "_" + minor : major + "");
    }

    /**
     * Returns 0 on success or the first nonzero client error code. A stage marks its flag COMPLETE
     * only when it succeeds, so a failed stage is retried on the next call.
     */
    public int sync(){
        int error = 0;

        // When both flags are already COMPLETE, no query is made and 0 is returned.
        if (COMPLETE != appliedRevision
                || COMPLETE != confirmedRevision) {
            CrClient client = CrClient.getInstance();

            //未启用时只查询下级逻辑组节点
            if (!isNode()) {
                // A non-node group never sets confirmedRevision, so once its children are loaded,
                // later calls pass the outer check but query nothing.
                if (appliedRevision != COMPLETE) {
                    if (0 == (error = client.queryChildNodes(this, 0, 2000))
                    ) {//主动询问这部分更新结果
                        appliedRevision = COMPLETE;
                    }
                }
            } else {
                //查询下级逻辑组节点
                if (appliedRevision != COMPLETE) {
                    if (0 == (error = client.queryChildNodes(this, 0, 2000))
                    ) {//主动询问这部分更新结果
                        appliedRevision = COMPLETE;
                    }
                }

                //查询通道信息
                if (0 == error && confirmedRevision != COMPLETE) {
                    if (0 == (error = client.queryLogicGroupResources(this, 0, 2000))) {
                        //问询完毕后检测通道是否真的存在
                        ArrayList devices = new ArrayList();
                        // Each channel child is swapped for the Domain's own object with the same
                        // key. Owner names of channels not found are collected once each for a
                        // single batch query.
                        for (int i = 0; i < children.size(); ) {
                            Target target = (Target) children.get(i);

                            if (target instanceof VideoChannel) {
                                VideoChannel channel = (VideoChannel) target;
                                VideoChannel realChannel = (VideoChannel) Domain.getInstance().findByPath(channel.getKey());

                                if (null == realChannel) {
                                    if (!devices.contains(channel.getOwnerName()))
                                        devices.add(channel.getOwnerName());
                                } else {
                                    realChannel.setGroup(this);
                                    children.set(i, realChannel);
                                }
                            }
                            i++;
                        }

                        if (!devices.isEmpty()) {
                            // After this query, the loop below treats each entry in devices as
                            // either a String or a SelfTarget.
                            if (0 == (error = CrClient.getInstance().queryPuidsInfo(devices))) {
                                Object o;
                                //去除掉看不到的 PU, 裸PU
                                for (Iterator obi = devices.iterator(); obi.hasNext(); ) {
                                    o = obi.next();
                                    //裸PU
                                    if (o instanceof String) {
                                        // A String entry counts as a bare PU. It is dropped from
                                        // devices, and every channel child it owns is removed from
                                        // the group.
                                        obi.remove();
                                        //删除,不添加
                                        String puid = (String) o;
                                        for (Iterator ci = children.iterator(); ci.hasNext(); ) {
                                            Target child = (Target) ci.next();
                                            if (child instanceof VideoChannel) {
                                                //删除该裸PU有关的
                                                if (puid.equals(((VideoChannel) child).getOwnerName())) {
                                                    ci.remove();
                                                }
                                            }
                                        }
                                        continue;
                                    }

                                    //判断是否可以看见
                                    SelfTarget selfTarget = (SelfTarget) o;
                                    SelfTarget newOne;
                                    // A SelfTarget found locally takes the local data and then
                                    // replaces its counterpart under that object's Domain parent.
                                    if (null != (newOne = ((SelfTarget) Domain.getInstance().findByPath(selfTarget.getKey()))))
                                        //id在本地
                                        selfTarget.copyFrom(newOne);//将PU的真实信息复制过来
                                    else {//id在本地没有
                                        // The entry stays in devices even though it was not found
                                        // locally, so the next loop still matches channels against
                                        // it.
                                        ChannelLogger.log("LOGICGROUP", true, "can't find pu(%s)in local", selfTarget.getKey());
                                        continue;
                                    }


                                    if (newOne != null)
                                        ((Domain) newOne.getParent()).replaceOrAddChild(selfTarget);
                                }

                                //根据device恢复连接
                                for (int i = children.size() - 1; i > -1; i--) {
                                    Target target = (Target) children.get(i);
                                    if (target instanceof VideoChannel) {
                                        for (SelfTarget selfTarget : (ArrayList<SelfTarget>) devices) {
                                            VideoChannel groupChannel = (VideoChannel) target;
                                            if (groupChannel.getOwnerName().equals(selfTarget.getPuid())) {
                                                // The channel is looked up under the device by its
                                                // key. A channel the device does not hold is removed
                                                // from the group.
                                                groupChannel = (VideoChannel) selfTarget.findByPath(groupChannel.getKey());
                                                if (null == groupChannel) {
                                                    children.remove(i);
                                                    continue;
                                                }
                                                children.set(i, groupChannel);

                                                groupChannel.setGroup(this);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // This also runs when no device lookup was needed, so the flag is set once the
                    // resource query succeeds.
                    if (0 == error) {
                        confirmedRevision = COMPLETE;
                    }
                }
            }
        }

        return error;
    }

    @Override
    public String getKey() {
        // The key form follows node. major and minor must parse as integers, or
        // NumberFormatException is thrown.
        return formatId(node, Integer.parseInt(major), Integer.parseInt(minor));
    }

    /**
     * A child group gets this group as its parent, and a channel gets this group as its group. Any
     * other type raises a RuntimeException.
     */
    public void insertChild(int ix, Target target){
        children.add(ix, target);
        if (target instanceof ChannelGroup){
            ((ChannelGroup)target).parent = this;
        }
        else if (target instanceof VideoChannel) {
            ((VideoChannel)target).setGroup(this);
        }
        else
            throw new RuntimeException(String.format("LogicGroup add one child : %s", target));
    }

    @Override
    public void addChild(Target target){
        // Appends at the end, so the same type checks and links as insertChild apply.
        insertChild(children.size(), target);
    }

    @Override
    public void reset(){
        // Clearing the flags to NONE makes the next sync or isContainer call query the client
        // again.
        appliedRevision = confirmedRevision = savedRevision = committedRevision = NONE;
        children.clear();
    }

    /**
     * Node state decides the key form, whether findByPath looks up channels, and whether sync
     * queries channel resources.
     */
    public void setNode(boolean node) {
        this.node = node;
    }

    @Override
    public int replaceOrAddChild(Target target){
        int replaced = super.replaceOrAddChild(target);

        // A -1 from the parent class skips the group link.
        if (replaced != -1 && target instanceof VideoChannel) {
            ((VideoChannel)target).setGroup(this);
        }

        return replaced;
    }

    /**
     * The path must contain '(' or substring throws, and the text before it chooses the search.
     * Channel lookup happens only on group nodes; anything else gives null.
     */
    @Override
    public Target findByPath(String path) {
        //取组ID
        String tid = path.substring(0, path.indexOf('('));
        // For example, "LOGICGROUP(5_3)" gives the prefix "LOGICGROUP" and "IV(…)" gives "IV". Any
        // other prefix falls through to null.
        if (tid.equals("LOGICGROUP"))
            return findGroupById(path);
        else if (tid.equals("IV")) {
            if (this.node)
            return findChannel(path);
        }
        return null;
    }

    /**
     * A group node scans its direct channel children. A root group asks its sub groups
     * recursively.
     */
    public VideoChannel findChannel(String id) {
        VideoChannel channel = null;
        if (this.node) {
            for (Object child : getChildrenByType("IV")) {
                if (id.equals(((VideoChannel)child).getKey())) {
                    channel = (VideoChannel)child;
                    break;
                }
            }
        } else {
            for (Object subGroup : getChildrenByType("LOGICGROUP")) {
                channel = ((ChannelGroup)subGroup).findChannel(id);
                if (channel != null)
                    return channel;
            }
        }

        // Null here means that no direct channel, or no sub-group search, matched the id.
        return channel;
    }

    @Override
    public boolean isContainer() {
        // A group that is not yet fully loaded is synced before the container check, and the sync
        // error code is ignored.
        if (COMPLETE!= appliedRevision || COMPLETE!= confirmedRevision)
            sync();

        return super.isContainer();
    }

    private ChannelGroup findGroupById(String id) {
        // The first digits_digits run is taken from the id. An id without an underscore, such as
        // "LOGICGROUP(5)", finds nothing and returns null.
        Pattern pattern = Pattern.compile("\\d+_\\d+");
        Matcher matcher = pattern.matcher(id);
        ChannelGroup destination = null;

        if (matcher.find()){
            String group = matcher.group();

            matcher = Pattern.compile("\\d+").matcher(group);
            // For "LOGICGROUP(5_3)", the leading "5" must equal major before any child is
            // examined.
            if (matcher.lookingAt() &&
                    matcher.group().equals(this.major)) {
                List groups = getChildrenByType("LOGICGROUP");
                for (Object declare: groups) {
                    // Direct child groups are checked before any recursion, so a direct match is
                    // preferred over a deeper one.
                    if (((ChannelGroup)declare).getKey().equals(id))
                        return (ChannelGroup)declare;
                }
                for (Object anotherBro: groups) {
                    if ((destination = ((ChannelGroup)anotherBro).findGroupById(id)) != null)
                        return destination;
                }

                destination = null;
            }
        }
        return destination;
    }

//操作辅助
    private byte appliedRevision = NONE;

    public boolean isNode() {
        return node;
    }
    /**
     * Set to COMPLETE only after a successful channel-resource stage in sync.
     */
    private byte confirmedRevision = NONE;
    /**
     * Both this flag and the next are only cleared, by reset, in this class.
     */
    private byte savedRevision = NONE;
    private byte committedRevision = NONE;


//属性
    private boolean node = true;



    public ChannelGroup() {
        // This type string is the prefix that findByPath matches and that getChildrenByType uses
        // to select child groups.
        this.type = "LOGICGROUP";
    }
}
