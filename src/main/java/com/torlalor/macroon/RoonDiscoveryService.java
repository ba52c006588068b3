package com.torlalor.macroon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

public class RoonDiscoveryService extends JobIntentService {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public static final int JOB_ID = 1;
    public static final String ACTION_DISCOVER = "ACTION_DISCOVER";
    // Target of the SOOD query, from the default shared preferences (strings, like the host port)
    public static final String PREF_KEY_DISCOVERY_ADDRESS = "pref_key_discovery_address";
    public static final String PREF_KEY_DISCOVERY_PORT = "pref_key_discovery_port";

    // Start a discovery (or other work) with an intent carrying the action
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, RoonDiscoveryService.class, JOB_ID, intent);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        if(action == null) {
            return;
        }
        if(action.equals(ACTION_DISCOVER)) {
            DebugLog.log("RoonDiscoveryService", "onDiscover...");
            DatagramSocket sock = null;
            try {
                // Construct SOOD request
                int ofs = 0;
                byte[] soodreq = new byte[1024];
                byte[] s;
                // Magic header
                s = "SOOD".getBytes();
                System.arraycopy(s, 0, soodreq, ofs, s.length);
                ofs += s.length;
                // SOOD version
                soodreq[ofs++] = 2;
                // Message type ("Q")
                soodreq[ofs++] = 'Q';
                // Property name ("query_service_id")
                s = "query_service_id".getBytes();
                soodreq[ofs++] = (byte)s.length;
                System.arraycopy(s, 0, soodreq, ofs, s.length);
                ofs += s.length;
                // Property value ("00720724-5143-4a9b-abac-0e50cba674bb")
                s = "00720724-5143-4a9b-abac-0e50cba674bb".getBytes();
                soodreq[ofs++] = (byte)(s.length >> 8);
                soodreq[ofs++] = (byte)(s.length);
                System.arraycopy(s, 0, soodreq, ofs, s.length);
                ofs += s.length;
                // Property name ("_tid")
                s = "_tid".getBytes();
                soodreq[ofs++] = (byte)s.length;
                System.arraycopy(s, 0, soodreq, ofs, s.length);
                ofs += s.length;
                // Property value (TID in UUID format)
                UUID uuid = UUID.randomUUID();
                DebugLog.log("RoonDiscoveryService", "uuid = " + uuid.toString());
                s = uuid.toString().getBytes();
                soodreq[ofs++] = (byte)(s.length >> 8);
                soodreq[ofs++] = (byte)(s.length);
                System.arraycopy(s, 0, soodreq, ofs, s.length);
                ofs += s.length;

                // Debug hex dump
                DebugLog.log("RoonDiscoveryService", "soodmsg = " + RoonDiscoveryService.bytesToHex(soodreq, ofs));

                // Send the SOOD request as multicast packet to 239.255.90.90, or where the
                // discovery settings point
                byte[] addrbytes = new byte[4];
                addrbytes[0] = (byte)0xef; addrbytes[1] = (byte)0xff; addrbytes[2] = (byte)0x5a; addrbytes[3] = (byte)0x5a;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                InetAddress addrsoodout = InetAddress.getByName(prefs.getString(PREF_KEY_DISCOVERY_ADDRESS, InetAddress.getByAddress(addrbytes).getHostAddress()));
                DatagramPacket pktout = new DatagramPacket(soodreq, ofs, addrsoodout, Integer.parseInt(prefs.getString(PREF_KEY_DISCOVERY_PORT, "9003")));
                sock = new DatagramSocket();
                sock.setSoTimeout(2500);
                DebugLog.log("RoonDiscoveryService", "sending...");
                sock.send(pktout);
                DebugLog.log("RoonDiscoveryService", "sending... done");

                // Wait for response
                byte[] soodresp = new byte[1024];
                DatagramPacket pktin = new DatagramPacket(soodresp, soodresp.length);
                DebugLog.log("RoonDiscoveryService", "receiving...");
                sock.receive(pktin);
                DebugLog.log("RoonDiscoveryService", "receiving... done");
                DebugLog.log("RoonDiscoveryService", "receiving: length = " + pktin.getLength());
                DebugLog.log("RoonDiscoveryService", "receiving: buffer = " + RoonDiscoveryService.bytesToHex(soodresp, pktin.getLength()));
                DebugLog.log("RoonDiscoveryService", "receiving: addr = " + pktin.getAddress().toString());

                if(pktin.getLength() < soodresp.length) {
                    // Parse SOOD response
                    parseSoodResponse(soodresp, pktin.getLength());
                }
            }
            catch(IOException e) {
                DebugLog.log("RoonDiscoveryService", "sending: e = " + e.getMessage());
            }
            finally {
                if(sock != null) {
                    sock.close();
                }
            }
        }
    }

    // Convert byte array to hex
    public static String bytesToHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 2];
        for(int i = 0; i < length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = RoonDiscoveryService.HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = RoonDiscoveryService.HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Parse SOOD response
    public final void parseSoodResponse(byte[] buff, int len) {
        if(len <= 6 || len > buff.length) {
            return;
        }
        String msg = null;
        // Check for header
        byte[] refheader = "SOOD\u0002R".getBytes();
        int ofs = 0;
        for(int refhi = 0; refhi < refheader.length; refhi++) {
            if(refheader[refhi] != buff[refhi]) {
                msg = "ParseSoodResponse: response header not found";
                break;
            }
        }
        if(msg == null) {
            // Parse properties
            ofs = refheader.length;
            DebugLog.log("RoonDiscoveryService", "ParseSoodResponse: response header found");
            while(ofs < len - 5) {
                // Read key
                int keylen = buff[ofs] & 0xff;
                ofs++;

                if(ofs + keylen <= len) {
                    DebugLog.log("RoonDiscoveryService", "ParseSoodResponse: key = " + (new String(buff, ofs, keylen)));
                    ofs += keylen;
                }
                else {
                    break;
                }

                // Read value
                if(ofs + 2 < len) {
                    int vallen = ((buff[ofs] & 0xff) << 8);
                    ofs += 1;
                    vallen += buff[ofs] & 0xff;
                    ofs += 1;

                    if(ofs + vallen <= len) {
                        DebugLog.log("RoonDiscoveryService", "ParseSoodResponse: value = " + (new String(buff, ofs, vallen)));
                        ofs += vallen;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
            msg = "ParseSoodResponse: done";
        }
        DebugLog.log("RoonDiscoveryService", msg);
    }
}
