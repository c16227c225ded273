/*
 * Converts between a signal string and a high/low pair: "3.7" ↔ (3,7), and "5" ↔ (0,5), since a
 * zero high part is omitted.
 */
package com.gardatix.signal_transport;

import androidx.core.util.Pair;

import java.util.Locale;

public class SignalTransportHelper {

    public static String signalFromJoin(int nHigh, int nLow) {
        return nHigh != 0 ? String.format(Locale.ENGLISH, "%d.%d", nHigh, nLow) : String.format(Locale.ENGLISH, "%d", nLow);
    }

    public static Pair<Integer, Integer> joinFromSignal(String signal) {
        int nHigh = 0;
        int nLow = 0;

        // Strings with more than two parts yield (0,0). Non-numeric parts throw
        // NumberFormatException.
        String[] parts = signal.split("\\.");
        if (parts.length == 1) {
            nLow = Integer.parseInt(parts[0]);
        } else if (parts.length == 2) {
            nHigh = Integer.parseInt(parts[0]);
            nLow = Integer.parseInt(parts[1]);
        }

        return Pair.create(nHigh, nLow);
    }
}
