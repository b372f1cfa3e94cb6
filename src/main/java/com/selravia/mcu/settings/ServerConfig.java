/*
 * Holds one media server's connection and stream settings, serialized as a Server XML element and
 * stored in the default SharedPreferences under keys of the form server_ plus a millisecond time.
 * A static array caches parsed entries by position in sorted key order. countServers sizes that
 * cache from the number of server keys, getServer fills slots lazily from preferences, and
 * addServer and removeServer keep it in step with the stored keys. countServers has to run before
 * getServer, which indexes the cache directly.
 */
package com.selravia.mcu.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravia.android.fuxin.babyonline.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.Assert;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XmlDocument;

public class ServerConfig {
    public String epid;
    public String password;
    public String time;
    public boolean p2p;
    public String resolution;
    public StreamType streamType;
    public int frameRate;
    public int bitRate;
    public int maxDelay;
    public String name;

    private String maker;
    /**
     * Cache indexed like the sorted server keys; it stays null until countServers runs, and each
     * slot stays null until getServer loads it.
     */
    private static ServerConfig[] servers = null;
    public String address;
    public Integer port;
    public String user;
    public String algorithm;
    public boolean fixAddress;

    public ServerConfig(Context context) {
        maker = "mcu itself";
        streamType = StreamType.TRANSCODE;

        algorithm = "H264";
        // The default resolution is the third entry of the resolution_entries array, and the time
        // is the moment of construction, formatted in the default locale.
        resolution = context.getResources().getStringArray(R.array.resolution_entries)[2];
        bitRate = 200;
        frameRate = 10;
        maxDelay = 1000;

        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dt = new Date();
        time = sim.format(dt);
    }

    public static int countServers(Context context) {
        // Only the first call reads preferences; later calls return the cached length.
        if (servers == null) {
            int count = 0;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> all = pref.getAll();
            for (String key : all.keySet()) {
                // server_count shares the prefix but is not an entry, so it is skipped here and
                // wherever keys are scanned.
                if (!key.equals("server_count") && key.startsWith("server_")) {
                    count++;
                }
            }

            servers = new ServerConfig[count];

            return count;
        }

        return servers.length;
    }

    public static int addServer(Context context, ServerConfig server) {
        // This call also ensures the cache exists before the copy below.
        int index = countServers(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // A millisecond key sorts after the existing ones, so the new entry takes position index,
        // the old count: with three servers stored it gets index 3, and the cache grows to four
        // slots.
        String key = "server_" + System.currentTimeMillis();

        editor.putString(key, server.toString());
        editor.commit();
        ServerConfig[] backup = new ServerConfig[index + 1];
        System.arraycopy(servers, 0, backup, 0, index);
        backup[index] = server;
        servers = backup;

        return index;
    }

    public static ServerConfig getServer(Context context, int index) {
        ServerConfig server = null;

        // Needs countServers to have run, because servers is indexed directly; an index outside it
        // throws ArrayIndexOutOfBoundsException.
        if (servers[index] != null) {
            server = servers[index];
        } else {
            String key = getPrefKey(context, index);
            if (key != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String xml = pref.getString(key, null);
                // A missing key or value returns null and leaves the slot empty, so the next call
                // tries preferences again.
                if (xml != null) {
                    server = parseServer(context, xml);
                    servers[index] = server;
                }
            }
        }

        return server;
    }

    public static ServerConfig parseServer(Context context, String xml) {
        ServerConfig server = new ServerConfig(context);

        // Constructor defaults are returned when parsing yields nothing or there is no top-level
        // Server element; only the first Server element is used.
        NodeList items = XmlDocument.parse(xml);
        if (items == null) {
            return server;
        }

        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("Server")) {
                continue;
            }

            server = parseServer(context, node);
            break;
        }

        return server;
    }

    public static ServerConfig parseServer(Context context, Node node) {
        ServerConfig server = new ServerConfig(context);

        server.maker = XmlDocument.getValue(node, "Maker");
        server.name = XmlDocument.getValueOrDefault(node, "Name", "Server");
        server.address = XmlDocument.getValue(node, "Addr");

        // Port has no default, so a value that is not a decimal integer makes parseInt throw
        // NumberFormatException, which is not caught here.
        server.port = Integer.parseInt(XmlDocument.getValue(node, "Port"));
        server.algorithm = XmlDocument.getValue(node, "Alg");
        server.fixAddress = Boolean.parseBoolean(XmlDocument.getValueOrDefault(node, "FixAddr", "false"));
        server.p2p = Boolean.parseBoolean(XmlDocument.getValueOrDefault(node, "p2p", "false"));
        server.epid = XmlDocument.getValue(node, "EPID");

        // A missing BitRate or FrameRate becomes 0 here, not the constructor's 200 and 10.
        server.bitRate = Integer.parseInt(XmlDocument.getValueOrDefault(node, "BitRate", "0"));
        server.maxDelay = Integer.parseInt(XmlDocument.getValueOrDefault(node, "MaxDelay", "1000"));
        server.frameRate = Integer.parseInt(XmlDocument.getValueOrDefault(node, "FrameRate", "0"));
        server.password = XmlDocument.getValue(node, "Password");
        server.resolution = XmlDocument.getValue(node, "Resolution");
        try {
            server.streamType = StreamType.valueOf(XmlDocument.getValue(node, "StreamType"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            server.streamType = StreamType.TRANSCODE;
        }
        server.user = XmlDocument.getValue(node, "User");
        server.time = XmlDocument.getValue(node, "Time");

        return server;
    }

    public static String streamTypeName(StreamType type) {
        return type.toString();
    }

    public static String toResolutionName(String resolution) {
        if (resolution != null) {
            // Order matters because the tests use contains: QVGA also contains VGA, QCIF contains
            // CIF, and D1/3 contains D1. The longer name is therefore checked first, so a label
            // containing D1/3 yields D1/3 rather than D1.
            if (resolution.contains("QVGA")) {
                return "QVGA";
            } else if (resolution.contains("VGA")) {
                return "VGA";
            } else if (resolution.contains("QCIF")) {
                return "QCIF";
            } else if (resolution.contains("CIF")) {
                return "CIF";
            } else if (resolution.contains("D1/3")) {
                return "D1/3";
            } else if (resolution.contains("D1")) {
                return "D1";
            }
        }

        // Null or unrecognized input fails here with AssertionFailedError, which carries the input
        // in its message.
        Assert.assertTrue("param2streamResolution:" + resolution, false);

        return null;
    }

    @Override
    public String toString() {
        XmlDocument doc = new XmlDocument();
        writeXml(doc, null);

        return doc.toString();
    }

    public void writeXml(XmlDocument doc, Node owner) {
        // The tag names match those parseServer reads, so toString output parses back into the
        // same fields; numbers and booleans are written as decimal or true/false text, and
        // streamType must be non-null.
        doc.addElement(owner, "Server", "Time", time, "Maker", maker, "Name", name, "Addr", address,
                "Port", "" + port, "User", user, "EPID", epid, "Password", password, "Resolution", resolution,
                "StreamType", streamType.toString(), "FrameRate", "" + frameRate, "BitRate", "" + bitRate,
                "MaxDelay", "" + maxDelay, "Alg", algorithm, "FixAddr", "" + fixAddress, "p2p", "" + p2p);
    }

    public static void saveServer(Context context, int index, ServerConfig server) {
        // Overwrites the entry at that position in key order and leaves the cache slot as it is;
        // nothing is written if index has no key.
        String key = getPrefKey(context, index);

        if (key != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString(key, server.toString());
            editor.commit();
        }
    }

    public static void removeServer(Context context, int index) {
        // -1 clears every server entry and drops the cache, so the next countServers counts again
        // from preferences.
        if (index == -1) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Iterator<String> iter = pref.getAll().keySet().iterator();
            SharedPreferences.Editor editor = pref.edit();

            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("server_count") && key.startsWith("server_")) {
                    editor.remove(key);
                }
            }
            editor.commit();
            servers = null;

            return;
        }

        // The key is looked up before removal, so index refers to the order as it was.
        String key = getPrefKey(context, index);
        if (key != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            editor.remove(key);
            editor.commit();
        }

        // Compacts the cache by copying every other slot down, unloaded ones too, so each keeps
        // its index order.
        ServerConfig[] backup = new ServerConfig[servers.length - 1];
        int pos = 0;
        for (int i = 0; i < servers.length; i++) {
            if (i != index) {
                backup[pos++] = servers[i];
            }
        }
        servers = backup;
    }

    // returns the preference key of the index-th stored server entry
    private static String getPrefKey(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Positions follow the order of the keys, which is the order the servers were added in, as
        // in the cache. Null is returned when index is past the last server key.
        Iterator<String> iter = new TreeMap<String, Object>(pref.getAll()).keySet().iterator();

        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.equals("server_count") && key.startsWith("server_")) {
                // index counts down on each server key, and the key reached at 0 is returned, so
                // index 1 gives the second key in sorted order.
                if (index == 0) {
                    return key;
                }
                index--;
            }
        }

        return null;
    }

}
