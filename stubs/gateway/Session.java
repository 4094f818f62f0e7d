// Part of the stand-in gateway (see StandInGateway): one signed-in session, opened by a sign-in
// (otagtoken) or by the OAuth token endpoint (access token). Tests read copies of these.
package gateway;

public final class Session {
    public final String uuid;
    public final String user;
    public String otagToken;
    public String otdsTicket;
    public String accessToken;
    public String refreshToken;
    public String clientId;
    public String device;
    /** clientData.clientInfo of the sign-in request. */
    public Object clientInfo;
    public long lastSeen;
    public long expires;
    /** Set once the session has listed the concurrent sessions; its next profile call takes over. */
    boolean sawConcurrent;

    Session(String uuid, String user) {
        this.uuid = uuid;
        this.user = user;
    }

    Session copy() {
        Session s = new Session(uuid, user);
        s.otagToken = otagToken;
        s.otdsTicket = otdsTicket;
        s.accessToken = accessToken;
        s.refreshToken = refreshToken;
        s.clientId = clientId;
        s.device = device;
        s.clientInfo = clientInfo;
        s.lastSeen = lastSeen;
        s.expires = expires;
        s.sawConcurrent = sawConcurrent;
        return s;
    }
}
