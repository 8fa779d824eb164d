/*
 * Holds shared, mutable port numbers and a log tag. TunnelCore overwrites the port fields at run
 * time when a default port is busy.
 */
package net.melvono.tunnelingbase.services;

public class Configurations {
    public static  final  String TAG="TunnelCore";

    public static int _ZebedeeHttpPort=8080;
    public static int _PdnsdListenPort=7053;
    public static int _JsocksListenPort=1080;
    public static int _PdnsdForwardPort=8053;

    public static int _StunnelListenPort=8080;

    public static final boolean debug = true;
}
