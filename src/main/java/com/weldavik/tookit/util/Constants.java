package com.weldavik.tookit.util;

/**
 * Toolkit settings.
 */
public class Constants {

    /**
     * Where ToolKitSdk posts app_id, client_id and app_key. The toolkit's real address is kept out
     * of this tree; this placeholder names a host under the reserved .example domain that nothing
     * maps to this machine, so the request fails and the check's own error path decides.
     */
    public static final String VALIDITY_CHECK_URL = "https://toolkit-validity.example/api/v1/validity";
}
