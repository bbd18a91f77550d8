package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON form of a server reply into the model the caller works with. For "login" the
 * reply is {"status", "user_id", "user_name", "token", "validation_code", "access_flags"}, read
 * into a ContactDetails as LoginActivity uses it: street = status, town = user id, postalCode =
 * user name, region = token, telephone = validation code, mobile = access flags. A reply that is
 * not a JSON object, or an unknown kind, gives null.
 */
public class LoginParser {

    public static Object parseResponse(String kind, String json) {
        if (!"login".equals(kind)) {
            return null;
        }
        try {
            JSONObject reply = new JSONObject(json);
            ContactDetails details = new ContactDetails();
            details.setStreet(reply.optString("status", ""));
            details.setTown(reply.optString("user_id", ""));
            details.setPostalCode(reply.optString("user_name", ""));
            details.setRegion(reply.optString("token", ""));
            details.setTelephone(reply.optString("validation_code", ""));
            details.setMobile(reply.optString("access_flags", ""));
            return details;
        } catch (JSONException e) {
            return null;
        }
    }
}
