/*
 * Transport choices for sending a signal; Gson serializes each constant under its own name.
 */
package com.gardatix.cresstore;

import com.google.gson.annotations.SerializedName;

public enum CresStoreInterfaceType {
    @SerializedName("CPH")
    CPH, 
    @SerializedName("DeviceInterface")
    DeviceInterface, 
    @SerializedName("Direct")
    Direct
}
