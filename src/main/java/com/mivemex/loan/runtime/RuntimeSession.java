/*
 * Holds the persisted authentication state for one local session and issues access tokens through
 * a Store and a Transport. importToken starts a session from an older token. ensure exchanges or
 * refreshes tokens, recording an in-progress rotation before any network call. request sends
 * authorized calls and renews the token after a 401. Callers pass the handle they obtained
 * earlier, and each step re-checks it with require, so work started for a session that was cleared
 * or replaced fails with StaleSession. The rotation lock serializes token rotation while the
 * instance lock guards state, so network calls never hold the instance lock.
 */
package com.mivemex.loan.runtime;

import java.io.IOException;
import java.util.UUID;

final class RuntimeSession {
    interface Store { State load() throws Exception; void save(State state) throws Exception; }
    interface Transport { Tokens exchange(State request) throws Exception; Tokens refresh(State request) throws Exception; Response send(String method, String path, String body, String bearer) throws Exception; }
    private final Object rotation = new Object();
    private final Store store;
    private final Transport transport;
    /**
     * Null when no session exists; replaced as a whole, and callers only receive copies.
     */
    private State state;

    static final class State {
        String handle = "", actor = "", legacy = "", device = "";
        String pendingId = "", pendingType = "";
        Tokens tokens;
        /**
         * Shallow copy: Tokens is shared, and its fields are final.
         */
        State copy() {
            State value = new State();
            value.handle = handle;
            value.actor = actor;
            value.legacy = legacy;
            value.device = device;
            value.pendingId = pendingId;
            value.pendingType = pendingType;
            value.tokens = tokens;
            return value;
        }
    }

    static final class Tokens {
        final String actor, sessionId, access, refresh; final long accessExpiry, sessionExpiry;
        Tokens(String actor, String sessionId, String access, String refresh, long accessExpiry, long sessionExpiry) { this.actor=actor; this.sessionId=sessionId; this.access=access; this.refresh=refresh; this.accessExpiry=accessExpiry; this.sessionExpiry=sessionExpiry; }
    }

    static final class Response { final int code; final String body; Response(int code, String body) { this.code=code; this.body=body; } }
    static class HttpFailure extends IOException { final int code; HttpFailure(int code, String body) { super("HTTP " + code + ": " + body); this.code = code; } }
    static final class AuthFailure extends HttpFailure { AuthFailure() { super(401, "auth_required"); } }
    static final class StaleSession extends IOException { StaleSession() { super("Session changed"); } }

    RuntimeSession(Store store, Transport transport) throws Exception { this.store = store; this.transport = transport; state = store.load(); }

    /**
     * 32 lowercase hex characters taken from a random UUID.
     */
    static String id() { return UUID.randomUUID().toString().replace("-", ""); }
    synchronized String handle() { return state == null ? "" : state.handle; }
    synchronized String actor() { return state == null ? "" : state.actor; }
    synchronized State snapshot() { return state == null ? null : state.copy(); }

    /**
     * Ignores empty tokens and tokens already imported. Otherwise it starts a fresh session with
     * new handle and device ids and no tokens, so the next ensure performs an exchange. The
     * session is saved before memory changes, so a failed save keeps the old session.
     */
    synchronized void importToken(String token, String actor) throws Exception {
        if (token == null || token.isEmpty()) return;
        if (token.equals(handle())) return;
        if (state != null && token.equals(state.legacy)) return;
        State next = new State();
        next.handle = id();
        next.device = id();
        next.actor = actor;
        next.legacy = token;
        store.save(next);
        state = next;
    }

    synchronized void clear() throws Exception { state = null; store.save(null); }
    Tokens access(String handle) throws Exception { return ensure(handle, null); }
    Tokens renewRejected(String handle, String rejected) throws Exception { return ensure(handle, rejected); }

    /**
     * Clears the session only if the rejected token is still current; a rejection of an already
     * rotated token does nothing. A passing require guarantees state is not null.
     */
    synchronized void rejectAccess(String handle, String access) throws Exception {
        require(handle);
        if (state.tokens != null && state.tokens.access.equals(access)) { state = null; store.save(null); }
    }

    synchronized void require(String handle) throws StaleSession { if (handle == null || handle.isEmpty() || !handle.equals(handle())) throw new StaleSession(); }

    private Tokens ensure(String handle, String rejected) throws Exception {
        synchronized (rotation) {
            State snapshot;
            synchronized (this) {
                require(handle);
                snapshot = state.copy();
                // Current tokens are reused only when no rotation is pending, they stay valid for
                // more than 30 more seconds and they are not the token the caller saw rejected.
                if (snapshot.tokens != null && snapshot.pendingId.isEmpty() && snapshot.tokens.accessExpiry > System.currentTimeMillis() + 30000L && (rejected == null || !snapshot.tokens.access.equals(rejected))) return snapshot.tokens;
                if (snapshot.pendingId.isEmpty()) {
                    snapshot.pendingId = id();
                    snapshot.pendingType = snapshot.tokens == null ? "exchange" : "refresh";
                    // The pending id is persisted before the network call, so a rotation
                    // interrupted by a crash resumes with the same id on the next call.
                    store.save(snapshot);
                    state = snapshot.copy();
                }
            }
            Tokens result;
            try { result = snapshot.pendingType.equals("exchange") ? transport.exchange(snapshot) : transport.refresh(snapshot); }
            catch (AuthFailure failure) {
                synchronized (this) {
                    require(handle);
                    state = null;
                    store.save(null);
                }
                throw failure;
            }
            synchronized (this) {
                require(handle);
                // Refuses a token set issued for a different actor than the one already bound.
                if (!snapshot.actor.isEmpty() && !snapshot.actor.equals(result.actor)) throw new IOException("Actor changed during exchange");
                snapshot.actor = result.actor;
                snapshot.tokens = result;
                snapshot.pendingId = "";
                snapshot.pendingType = "";
                store.save(snapshot);
                state = snapshot;
            }
            return result;
        }
    }

    String request(String method, String path, String body, String handle, boolean refreshOnceOnAuth) throws Exception {
        require(handle);
        Tokens tokens = ensure(handle, null);
        require(handle);
        Response response = transport.send(method, path, body, tokens.access);
        require(handle);
        if (response.code == 401) {
            Tokens renewed = ensure(handle, tokens.access);
            if (refreshOnceOnAuth && "GET".equalsIgnoreCase(method)) {
                require(handle);
                response = transport.send(method, path, body, renewed.access);
                require(handle);
            }
        }
        // A GET still rejected after one renewal ends the session.
        if (response.code == 401 && refreshOnceOnAuth && "GET".equalsIgnoreCase(method)) { synchronized (this) { require(handle); state = null; store.save(null); } throw new AuthFailure(); }
        if (response.code >= 400) throw new HttpFailure(response.code, response.body);
        return response.body;
    }
}
