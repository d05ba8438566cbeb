/*
 * Holds constants naming the hosts and ports of the services and devices the program reaches.
 * Several service hosts are aliases of the single host constants, so changing one of those moves
 * every service that refers to it. Every field is a static final primitive or String set from a
 * constant, so the Java compiler copies each value into the classes that use it. Those classes
 * must be recompiled after a value here changes.
 */
package de.milaro.core.config;

/**
 * Central configuration: static host names and ports.
 */
public class Config {

    /* ******* Single Host names ******** */

    public static final String JAYNES = "host-a.example";
    public static final String KILDALL = "host-b.example";
    public static final String CODD = "host-c.example";
    public static final String LOVELACE = "host-d.example";
    public static final String DIJKSTRA = "host-e.example";

    public static final String BABBAGE = "host-f.example";

    /* ******* Portserver names ******** */
    public static final String PORTSERVER1 = "relay-1.example";
    public static final String PORTSERVER2 = "relay-2.example";

    /* ******* SmartSpace ******** */
    public static final int INFRASTRUCTURE_PORT = 21800;

    /**
     * SmartSpace runs on JAYNES, and its three ports follow INFRASTRUCTURE_PORT consecutively,
     * from 21801 to 21803.
     */
    public static final String SMART_SPACE_HOST = JAYNES;
    public static final int SMART_SPACE_PORT = 21801;
    public static final int SMART_SPACE_TELNET = 21802;
    public static final int SMART_SPACE_HTTP = 21803;

    /* ******* EIB Konnektor ******** */
    public static final String EIB_HOST = JAYNES;
    /**
     * EIB_GATEWAY_PORT also has the value 10001, but the two are independent constants, so
     * changing one leaves the other as is.
     */
    public static final int EIB_PORT = 10001;
    public static final int EIB_PORT_TELNET = 10002;
    public static final int EIB_PORT_HTTP = 10003;
    public static final String EIB_GATEWAY_HOST = "bus-bridge.example";
    public static final int EIB_GATEWAY_PORT = 10001;

    /* ******* Ubisense ******** */
    public static final String UBISENSE_HOST = Config.CODD;
    /**
     * UBISENSE_HOST is an alias of CODD; the class-qualified reference resolves to the same
     * constant as an unqualified one would.
     */
    public static final int UBISENSE_PORT = 7147;

    /* ******* Philips Lumenactive Beamer ******** */
    public static final String PORTSERVER_HOST = PORTSERVER1;
    public static final int CANON1_PORT = 7001;

    public static final int EPS_STATUS_PORT = 7002;

    public static final int CANON3_PORT = 7003;

    public static final int CANON4_PORT = 7004;

    public static final int LUMENACTIVE_PORT = 7005;

    public static final int CANON6_PORT = 7006;

    public static final int EPS_VD1_PORT = 7007;

    /* **** Panasonic Beamer ******* */
    public static final int PANASONIC_PORT = 7008;

    public static final String PORTSERVER2_HOST = PORTSERVER2;

    /**
     * Shares the value 7002 with EPS_STATUS_PORT, and this class ties neither port to a host, so
     * users must pair each port with the right host constant.
     */
    public static final int MOVING_HEAD_PORT = 7002;

    /* ******* Extron Beamer ******** */
    public static final String EXTRON_DEVICE_HOST = PORTSERVER2;
    /**
     * Also equals CANON4_PORT (7004), while EXTRON_DEVICE_HOST is PORTSERVER2 and PORTSERVER_HOST
     * is PORTSERVER1.
     */
    public static final int EXTRON_DEVICE_PORT = 7004;

    /* ******* Extron Switch ******** */
    public static final String EXTRON_HOST = JAYNES;
    /**
     * The Extron switch ports, 21810 to 21812, are on JAYNES, the same host as SmartSpace and EIB,
     * so they must not collide with 21800 to 21803 or 10001 to 10003.
     */
    public static final int EXTRON_PORT = 21810;
    public static final int EXTRON_PORT_TELNET = 21811;
    public static final int EXTRON_PORT_HTTP = 21812;

    /* ******* NEC MT Beamer ******** */
    public static final String NEC_MT1065_HOST = "display-unit.example";
    public static final int NEC_MT1065_PORT = 7142;

    /* ******* Settings for Projectors ******** */
    public static final int PROJECTOR_CONNECTION_TIMEOUT = 10000;
    /**
     * Both settings are 10000 and this class gives no unit, so check how callers use them before
     * changing either.
     */
    public static final int PROJECTOR_POLLING_DELAY = 10000;

}
