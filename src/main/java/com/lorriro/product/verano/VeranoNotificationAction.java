package com.lorriro.product.verano;

/**
 * Contains some values of enumerators that are used in Verano Application.
 */
public enum VeranoNotificationAction {
    SCHEDULE_1,
    SCHEDULE_2,
    MANUAL_TEMPERATURE;

    /**
     * Unknown or null names fall back to SCHEDULE_1, and so do stored names after a constant is
     * renamed.
     */
    public static VeranoNotificationAction toVeranoActionEnum(String myEnumString) {
        try {
            return valueOf(myEnumString);
        } catch (Exception e) {
            //For error cases
            return SCHEDULE_1;
        }
    }
}
