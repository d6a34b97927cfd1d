package login;

import android.content.Context;

import api.ApiCallback;
import api.ApiRequest;

public class LoginHelper {

    /**
     * Logs a member in with user name and password (mobileapi.passport.login); the reply, whose data
     * is the member object, goes to the listener. The session cookie comes with that reply.
     */
    public static class LoginRequest implements ApiCallback {
        private final String username;
        private final String password;
        private final ApiRequest.ResponseListener listener;

        public LoginRequest(Context context, String username, String password, String vcode,
                ApiRequest.ResponseListener listener) {
            this.username = username;
            this.password = password;
            this.listener = listener;
        }

        @Override
        public ApiRequest buildRequest() {
            return new ApiRequest("mobileapi.passport.login")
                    .addParam("uname", username)
                    .addParam("password", password);
        }

        @Override
        public void onResponse(String response) {
            listener.onResponse(response);
        }
    }
}
