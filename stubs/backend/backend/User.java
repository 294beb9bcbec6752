/*
 * Replacement of the app's backend (the server behind https://server.example:8080/Ifans_Server/, which is
 * not in this repository and can't be had), for the tests and the start command. See Backend.
 */
package backend;

/** An account: seeded from data.json "users" or created by SMSVerify.do + Regist.do. */
public class User
{
    public int id;
    public String phone;
    public String password;
    public String nickname;
    /** "m" or "f" */
    public String gender;
    /** image URL, see Backend.imgUrl */
    public String head;
    /** yyyyMMdd */
    public String born;
    /** the push client id last submitted with SubmitCId.do */
    public String cId;
    /** the lasting token given at login, traded for a new session by RefreshSession.do */
    public String token;
}
