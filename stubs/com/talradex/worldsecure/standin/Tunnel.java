/*
 * Stand-in for the IKEv2 engine and the device's VPN interface, which are not part of this app.
 * It takes a profile and reports it connected, or the error that a test's own call has set.
 */
package com.talradex.worldsecure.standin;

import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.logic.VpnStateService;
import com.talradex.worldsecure.logic.VpnStateService.ConnectionError;
import com.talradex.worldsecure.logic.assessment.SecurityAssessment;

public class Tunnel {
    private static ConnectionError failure = ConnectionError.NO_ERROR;
    private static SecurityAssessment assessment;
    private static VpnProfile up;

    /**
     * Makes every following connection fail with this error (NO_ERROR: succeed).
     */
    public static void setFailure(ConnectionError error, SecurityAssessment assessmentResult) {
        failure = error;
        assessment = assessmentResult;
    }

    /**
     * The profile whose tunnel is up, null when none is.
     */
    public static VpnProfile getConnectedProfile() {
        return up;
    }

    public void connect(VpnProfile profile, VpnStateService service) {
        up = failure == ConnectionError.NO_ERROR ? profile : null;
        service.onTunnelResult(failure, assessment);
    }

    public void disconnect() {
        up = null;
    }
}
