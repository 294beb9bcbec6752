/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

/** One call of an endpoint: its form parameters and its session. */
public class Request
{
    private final Backend b;
    private final HttpExchange ex;
    private final Map<String, String> params;

    Request(Backend b, HttpExchange ex, Map<String, String> params)
    {
        this.b = b;
        this.ex = ex;
        this.params = params;
    }

    /** The parameter's value, or null if it is absent or empty. */
    public String param(String name)
    {
        String value = params.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    /** True if any of the parameters is absent or empty. */
    public boolean missing(String... names)
    {
        for (String name : names)
        {
            if (param(name) == null)
                return true;
        }
        return false;
    }

    /** The user of the live session the request's JSESSIONID cookie names, or null. */
    public User user()
    {
        Backend.Session s = session();
        return s == null ? null : s.user;
    }

    /** Starts a session for the user, sets its cookie on the answer and returns its id. */
    public String startSession(User user)
    {
        String id = b.newSession(user).id;
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return id;
    }

    /** Ends the request's session; false if it had none. */
    public boolean endSession()
    {
        Backend.Session s = session();
        if (s == null)
            return false;
        b.sessions.remove(s.id);
        return true;
    }

    private Backend.Session session()
    {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String header : headers)
        {
            for (String cookie : header.split("[;,]"))
            {
                cookie = cookie.trim();
                if (cookie.startsWith("JSESSIONID="))
                {
                    Backend.Session s = b.liveSession(cookie.substring("JSESSIONID=".length()));
                    if (s != null)
                        return s;
                }
            }
        }
        return null;
    }
}
