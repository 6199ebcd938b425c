/*
 * Action strings for both directions: the first pair is received from other programs, and the
 * second pair is broadcast back through IntentActionSender.
 */
package com.valsalor.dnschangerh.api;

/**
 * Keys which other programs can use to interact with the DNS Changer.
 */

public class APIKeys {
    public static final String START_ADBLOCK_APIKEY = "START_DNS_CHANGER";
    public static final String STOP_ADBLOCK_APIKEY = "STOP_DNS_CHANGER";

    public static final String ADBLOCK_STARTED_APIKEY = "DNS_CHANGER_STARTED";
    public static final String ADBLOCK_STOPPED_APIKEY = "DNS_CHANGER_STOPPED";
}
