// Stand-in for the older release of the cloud-link controller: only which cloud site it talks to.
package com.zendavel.common.connectivity;

/**
 * The cloud-link service has a public site and an internal test site. This build talks to no
 * cloud site at all, and never to the internal one.
 */
public class VlinkController {

    /**
     * True when the internal test site is used; always false here.
     */
    public static boolean useAlphaSite() {
        return false;
    }
}
