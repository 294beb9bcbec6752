/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 */
package backend;

import org.json.JSONObject;

/** One endpoint: answers a request with {resultCode, resultDesc, resultData} (see Backend.answer). */
public interface Api
{
    JSONObject handle(Request r) throws Exception;
}
