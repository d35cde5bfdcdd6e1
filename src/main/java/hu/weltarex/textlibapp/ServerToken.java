/*
 * Holds a server session as three strings plus an expiry time counted from construction or the
 * last extend(). isValid needs only a user session, hasLoginData needs both session and user name,
 * and isLoggedIn also requires the expiry not to have passed. getLogoutToken keeps the user
 * session but drops the login data.
 */
package hu.weltarex.textlibapp;

import androidx.annotation.NonNull;

import java.util.Date;

public class ServerToken {
    public static final int ExpirationDefaultSeconds = 30 * 60;

    private final String Session;
    private final String UserSession;
    private final String UserName;
    private Date Expiration;

    public ServerToken(String session, String userSession, String UserName, int expirationSeconds) {
        this.Session = session;
        this.UserSession = userSession;
        this.UserName = UserName;
        extend(expirationSeconds);
    }

    public ServerToken(String userSession, int expirationSeconds) {
        this.Session = "";
        this.UserSession = userSession;
        this.UserName = "";
        extend(expirationSeconds);
    }

    /**
     * Empty token expiring now, so isValid is false and isExpired turns true as soon as the clock
     * moves on.
     */
    public ServerToken() {
        this.Session = "";
        this.UserSession = "";
        this.UserName = "";
        extend(0);
    }

    public String getSession() {
        return Session;
    }

    public String getUserSession() {
        return UserSession;
    }

    public String getUserName() {
        return UserName;
    }

    public boolean isValid() {
        return !UserSession.isEmpty();
    }

    /**
     * Strictly after: at the exact expiry millisecond the token still counts as unexpired.
     */
    public boolean isExpired() {
        final Date now = new Date(System.currentTimeMillis());
        return now.after(Expiration);
    }

    public boolean hasLoginData() {
        return !Session.isEmpty() && !UserName.isEmpty();
    }

    public boolean isLoggedIn() {
        return hasLoginData() && !isExpired();
    }

    /**
     * Counts from the current time, not from the old expiry; extend(ExpirationDefaultSeconds)
     * gives now plus 1,800,000 ms.
     */
    public void extend(int expirationSeconds) {
        Expiration = new Date(System.currentTimeMillis() + expirationSeconds * 1000);
    }

    /**
     * The result is valid, with a fresh 30-minute expiry, but hasLoginData is false.
     */
    public ServerToken getLogoutToken() {
        return new ServerToken("", this.getUserSession(), "", ExpirationDefaultSeconds);
    }

    @NonNull
    @Override
    public String toString() {
        return "UserSession=" + UserSession + "\n"
                + "Session=" + Session + "\n"
                + "UserName=" + UserName + "\n"
                + "Expires=" + Expiration;
    }
}
