package com.talradex.worldsecure.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talradex.worldsecure.data.VpnProfile;
import com.talradex.worldsecure.logic.assessment.SecurityAssessment;
import com.talradex.worldsecure.standin.Tunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the state of the VPN connection: which profile, which connection (the id grows with each
 * one), its state and error. The tunnel reports back through onTunnelResult, and every change is
 * told to the listeners.
 */
public class VpnStateService extends Service {

    public enum State {DISABLED, CONNECTING, CONNECTED}

    public enum ConnectionError {NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR}

    public interface VpnConnectionListener {
        void onStateRefresh();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnConnectionListener> listeners = new ArrayList<>();
    private final Tunnel tunnel = new Tunnel();
    private long connectionId = 0;
    private VpnProfile profile;
    private State state = State.DISABLED;
    private ConnectionError error = ConnectionError.NO_ERROR;
    private SecurityAssessment assessment;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public State getState() {
        return state;
    }

    public ConnectionError getErrorState() {
        return error;
    }

    public SecurityAssessment getAssessmentResult() {
        return assessment;
    }

    public void registerListener(VpnConnectionListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a new connection, unless the profile is already up or on its way.
     */
    public void connect(VpnProfile newProfile) {
        if (state != State.DISABLED && profile != null && profile.getTitle().equals(newProfile.getTitle())) {
            return;
        }
        connectionId++;
        profile = newProfile;
        state = State.CONNECTING;
        error = ConnectionError.NO_ERROR;
        assessment = null;
        notifyListeners();
        tunnel.connect(newProfile, this);
    }

    public void disconnect() {
        if (state == State.DISABLED) {
            return;
        }
        tunnel.disconnect();
        state = State.DISABLED;
        notifyListeners();
    }

    /**
     * The tunnel's outcome for the current connection.
     */
    public void onTunnelResult(ConnectionError result, SecurityAssessment assessmentResult) {
        error = result;
        assessment = assessmentResult;
        state = result == ConnectionError.NO_ERROR ? State.CONNECTED : State.DISABLED;
        notifyListeners();
    }

    private void notifyListeners() {
        for (VpnConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onStateRefresh();
        }
    }
}
