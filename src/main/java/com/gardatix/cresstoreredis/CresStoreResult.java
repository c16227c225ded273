/*
 * Names the integer result codes that the store client returns: zero for success and a distinct
 * negative number for each failure, convertible in both directions.
 */
package com.gardatix.cresstoreredis;

public enum CresStoreResult {
    /**
     * Codes run from 0 down to -17 with no gaps; each new constant needs a value here and a
     * matching case in getEnum.
     */
    CRESSTORE_SUCCESS(0),
    CRESSTORE_FAILURE_UNSPECIFIED(-1),
    CRESSTORE_FAILURE_INVALID_KEY(-2),
    CRESSTORE_FAILURE_VALUE_TOO_BIG(-3),
    CRESSTORE_FAILURE_INVALID_JSON(-4),
    CRESSTORE_FAILURE_TIMEOUT(-5),
    CRESSTORE_FAILURE_NOT_IMPLEMENTED_YET(-6),
    CRESSTORE_FAILURE_NOT_CONNECTED(-7),
    CRESSTORE_FAILURE_SET_PROXY_ERROR(-8),
    CRESSTORE_FAILURE_JSONSET(-9),
    CRESSTORE_FAILURE_JSONPUBLISH(-10),
    CRESSTORE_FAILURE_NULL_REPLY(-11),
    CRESSTORE_FAILURE_ERROR_REPLY(-12),
    CRESSTORE_FAILURE_UNEXPECTED_REPLY_TYPE(-13),
    CRESSTORE_FAILURE_NULL_OBJECT(-14),
    CRESSTORE_FAILURE_GET_PROXY_ERROR(-15),
    CRESSTORE_FAILURE_NULL_LIST(-16),
    CRESSTORE_FAILURE_NULL_BUFFER(-17);

    /**
     * The int code given at construction, returned unchanged by getValue.
     */
    private int value;

    private CresStoreResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Converts an int code back to its constant through an explicit switch rather than a search
     * over values(); for example, -9 gives CRESSTORE_FAILURE_JSONSET.
     */
    public static CresStoreResult getEnum(int value) {
        switch(value) {
            case 0:
                return CRESSTORE_SUCCESS;
            case -17:
                return CRESSTORE_FAILURE_NULL_BUFFER;
            case -16:
                return CRESSTORE_FAILURE_NULL_LIST;
            case -15:
                return CRESSTORE_FAILURE_GET_PROXY_ERROR;
            case -14:
                return CRESSTORE_FAILURE_NULL_OBJECT;
            case -13:
                return CRESSTORE_FAILURE_UNEXPECTED_REPLY_TYPE;
            case -12:
                return CRESSTORE_FAILURE_ERROR_REPLY;
            case -11:
                return CRESSTORE_FAILURE_NULL_REPLY;
            case -10:
                return CRESSTORE_FAILURE_JSONPUBLISH;
            case -9:
                return CRESSTORE_FAILURE_JSONSET;
            case -8:
                return CRESSTORE_FAILURE_SET_PROXY_ERROR;
            case -7:
                return CRESSTORE_FAILURE_NOT_CONNECTED;
            case -6:
                return CRESSTORE_FAILURE_NOT_IMPLEMENTED_YET;
            case -5:
                return CRESSTORE_FAILURE_TIMEOUT;
            case -4:
                return CRESSTORE_FAILURE_INVALID_JSON;
            case -3:
                return CRESSTORE_FAILURE_VALUE_TOO_BIG;
            case -2:
                return CRESSTORE_FAILURE_INVALID_KEY;
            // Both -1 and any code not listed, such as 1 or -18, fall through to
            // CRESSTORE_FAILURE_UNSPECIFIED, so an unknown code never throws.
            case -1:
            default:
                return CRESSTORE_FAILURE_UNSPECIFIED;
        }
    }
}
