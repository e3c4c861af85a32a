/*
 * Accepts launcher settings only when aspect is "source", "4:3" or "16:9", language is "ru" or
 * "en", and resolution and touch controls are each 0 to 2.
 */
package org.nortevik.port;

final class BeachSettings {
    static boolean valid(String aspect, String language, int resolution, int controls) {
        return ("source".equals(aspect) || "4:3".equals(aspect) || "16:9".equals(aspect))
                && ("ru".equals(language) || "en".equals(language))
                && resolution >= 0 && resolution <= 2
                && controls >= 0 && controls <= 2;
    }
}
