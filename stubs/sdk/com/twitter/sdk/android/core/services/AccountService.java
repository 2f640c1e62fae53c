/*
 * Stand-in for com.twitter.sdk.android.core.services.AccountService (Twitter Kit for Android):
 * the signed-in account's profile. TwitterApiClient answers it without a server.
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;

public interface AccountService {
    Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail);
}
