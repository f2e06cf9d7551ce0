package com.atlassian.confluence.test.api.model.person;

import java.util.Optional;

import com.atlassian.confluence.api.model.people.Subject;
import com.atlassian.sal.api.user.UserKey;

/**
 * Replacement of the outside test framework's user with its details, as the host made it.
 */
public class UserWithDetails implements Subject {
    private final String username;
    private final String password;
    private final String fullName;
    private final UserKey userKey;

    public UserWithDetails(String username, String password, String fullName, UserKey userKey) {
        this.username = username;
        this.password = password;
        this.fullName = fullName;
        this.userKey = userKey;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public Optional<UserKey> optionalUserKey() {
        return Optional.ofNullable(userKey);
    }
}
