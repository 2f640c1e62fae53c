/*
 * Stand-in for com.twitter.sdk.android.core.TwitterApiClient (Twitter Kit for Android), which no
 * registry here serves. No Twitter API is reached: the account service answers with the User a
 * test handed TwitterCore.setTestAccount, and fails without one; every other service's calls fail.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.io.IOException;
import java.lang.reflect.Proxy;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Response;

public class TwitterApiClient {
    private static final String NO_SERVICE = "The Twitter API is not available in this build";

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public AccountService getAccountService() {
        return new AccountService() {
            @Override
            public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
                User user = null;
                if (session != null && session == TwitterCore.getTestSession())
                    user = TwitterCore.getTestUser();
                return new LocalCall<>(user);
            }
        };
    }

    /**
     * In Twitter Kit this returns a Retrofit service that calls the API. This proxy calls nothing:
     * each Callback argument gets failure at once, a Call return fails when run, and Object
     * methods run on the client itself.
     */
    protected <T> T getService(Class<T> cls) {
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            if (args != null) {
                for (Object arg : args) {
                    if (arg instanceof Callback)
                        ((Callback<?>) arg).failure(new TwitterException(NO_SERVICE));
                }
            }
            return method.getReturnType() == Call.class ? new LocalCall<>(null) : null;
        }));
    }

    /** A call answered here: with its body, or with a failure when it has none. */
    private static class LocalCall<T> implements Call<T> {
        private final T body;
        private boolean executed;
        private boolean canceled;

        LocalCall(T body) {
            this.body = body;
        }

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            if (body == null)
                throw new IOException(NO_SERVICE);
            return Response.success(body);
        }

        @Override
        public void enqueue(retrofit2.Callback<T> callback) {
            executed = true;
            if (body == null)
                callback.onFailure(this, new IOException(NO_SERVICE));
            else
                callback.onResponse(this, Response.success(body));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new LocalCall<>(body);
        }

        @Override
        public Request request() {
            // A fixed request for the API root, unlike a Retrofit call, whose request() describes
            // the HTTP request it sends.
            return new Request.Builder().url("https://api.twitter.com/").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
