package cc.ralsazo.vpn.common.util;

public enum BlockReason {
    VPN_USE,
    GEO_BLOCK,
    NONE; // might also be used if an error occurred
}
