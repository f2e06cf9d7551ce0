package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's user: a user of the host, known by name and password.
 */
public class User {
    public static final User ADMIN = new User("admin", "admin", "Administrator", "admin@example.com");
    public static final User TEST = new User("test", "test", "Test User", "test@example.com");
    public static final User TEST2 = new User("test2", "test2", "Second Test User", "test2@example.com");
    /** No credentials: requests go out anonymously. */
    public static final User ANONYMOUS = new User("", "", "Anonymous", "");

    private final String username;
    private final String password;
    private final String fullName;
    private final String email;

    public User(String username, String password, String fullName, String email) {
        this.username = username;
        this.password = password;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() {
        return username;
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

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return username.isEmpty();
    }
}
