/*
 * Maps each numeric result code the library returns to a short text with one switch. Callers print
 * the text beside the code, as EchoExample does after connecting.
 */
package com.lanrelin.aidaResponseCode;

/*
 * Short texts for the codes the PPR library returns
 */
public class PPRResponseCode {

    public static String getDescription(int code) {
        switch (code) {
            case 21000: return "Client Not Registered";
            case 21100: return "Connection Succeeded";
            case 21101: return "Connection Failed or Not Connected";
            case 21102: return "Destination Not Found in Registry";
            case 21104: return "Already Connected";
            case 21105: return "Sequence Number Generation Failed";
            case 21106: return "Not Logged In";
            case 21107: return "Socket Shut Down";
            case 21108: return "Socket Connect Failed";
            case 21109: return "Socket Reader Initialization Failed";
            case 21110: return "Socket Writer Initialization Failed";
            case 21111: return "Send Succeeded";
            case 21112: return "Send Failed";
            case 21120: return "Reply Received";
            case 21124: return "Reply Timed Out";
            case 21900: return "Registration Succeeded";
            case 21901: return "Registration Service Failed";
            case 21910: return "Statistics Updated";
            case 21911: return "Statistics Update Failed";
            // Any code not listed, for example 21103, gives "Unknown Response Code: 21103" and
            // never null; the test checks known codes against this "Unknown" prefix.
            default: return "Unknown Response Code: " + code;
        }
    }
}
