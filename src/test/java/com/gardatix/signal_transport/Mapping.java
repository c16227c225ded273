package com.gardatix.signal_transport;

/** Builds signal mapping JSON of the tests' own. */
public final class Mapping {
    private Mapping() {
    }

    /** One entry; each of extra is one more JSON member, such as "\"interlockedSignalId\":\"7\"". */
    public static String entry(String name, String signalType, String signalId, String direction, String... extra) {
        // Values go in unescaped, so they must hold no quotes or backslashes.
        StringBuilder json = new StringBuilder(String.format(
                "{\"name\":\"%s\",\"signalType\":\"%s\",\"signalId\":\"%s\",\"direction\":\"%s\"",
                name, signalType, signalId, direction));
        for (String member : extra) {
            json.append(',').append(member);
        }
        return json.append('}').toString();
    }

    public static String of(int version, String... entries) {
        // With no entries this gives an empty signalMapping array.
        return "{\"version\":" + version + ",\"signalMapping\":[" + String.join(",", entries) + "]}";
    }
}
