/*
 * Stream modes a server can use, stored in XML by constant name.
 */
package com.selravia.mcu.settings;

public enum StreamType {
    REALTIME, TRANSCODE, MOBILE3G, HD
}
