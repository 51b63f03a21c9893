/*
 * Carries only the language sent with a user registration.
 */
package com.galrivia.emojidom.models;

public class UserRegistrationRequest {

    public final String language;

    public UserRegistrationRequest(String language) {
        this.language = language;
    }

}
