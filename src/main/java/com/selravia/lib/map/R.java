package com.selravia.lib.map;

public final class R {
}
