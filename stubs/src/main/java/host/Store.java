/*
 * Holds the whole server state in plain in-memory collections, so a restart loses it and reset()
 * rebuilds only the fixed users, groups, global grants and space shown there.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in host: the in-memory state of the wiki server that the suites run against (users,
 * groups, permissions, spaces, content, settings). Everything the host answers is read from here.
 * Callers synchronize on the store.
 */
public class Store {
    public static final String LICENSED_GROUP = "confluence-users";
    public static final String USERS_GROUP = "users";
    public static final String ADMIN_GROUP = "confluence-administrators";
    public static final String USE = "USECONFLUENCE";
    public static final String ADMINISTER = "ADMINISTRATECONFLUENCE";
    public static final String CREATE_SPACE = "CREATESPACE", PERSONAL_SPACE = "PERSONALSPACE";
    public static final String VIEW = "VIEWSPACE";
    public static final String EDIT = "EDITSPACE";
    public static final String SPACE_ADMIN = "SETSPACEPERMISSIONS";
    public static final String ANONYMOUS = "";
    static final List<String> SPACE_PERMISSIONS = List.of(VIEW, EDIT, "EDITBLOG", "COMMENT", "REMOVEPAGE", SPACE_ADMIN);

    public static final Store INSTANCE = new Store();

    public static class User {
        public String name, key, fullName, email, password;
    }

    public static class Space {
        public String key, name, description, creator;
        public long homePageId;
        public boolean personal;
        /** the sidebar's navigation choice ("pages"), null for none */
        public String navigation;
        /** principal (username, "group:name" or "" for anonymous) to permissions */
        public final Map<String, Set<String>> permissions = new LinkedHashMap<>();
        /** usernames of the users who watch the space */
        public final Set<String> watchers = new LinkedHashSet<>();
    }

    public static class Content {
        public long id;
        public String type = "page", status = "current", title, spaceKey, body = "", creator;
        /**
         * created comes from System.nanoTime(), so it only orders contents within one process run
         * and is not a wall-clock date such as a real server records for content.
         */
        public long parentId, created = System.nanoTime();
        public int version = 1;
        public boolean shared;
        public final List<String> labels = new ArrayList<>();
        public final Map<String, String> textProperties = new LinkedHashMap<>();
        public final Map<String, String> stringProperties = new LinkedHashMap<>();
        /** users who alone may view it; empty for no restriction */
        public final Set<String> readers = new LinkedHashSet<>();
    }

    /** A user's page template: global when its space key is null. */
    public static class Template {
        public long id;
        public String title, body, spaceKey;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Set<String>> groups = new LinkedHashMap<>();
    /** principal to global permissions; groups as "group:name", anonymous as "" */
    public final Map<String, Set<String>> globalPermissions = new LinkedHashMap<>();
    public final Map<String, Space> spaces = new LinkedHashMap<>();
    public final Map<Long, Content> contents = new LinkedHashMap<>();
    public final Map<Long, Template> templates = new LinkedHashMap<>();
    public final Set<String> darkFeatures = new LinkedHashSet<>();
    public final Map<String, String> systemProperties = new LinkedHashMap<>();
    public boolean unlicensedAuthenticatedUse;
    public String baseUrl;
    /** "host:port" of the SMTP server mail is sent to, null for none */
    public String mailServer;
    public final List<Notifications.Mail> mailQueue = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(65536);

    /** Lays down the standard data: users admin and test, space TST with its home page. */
    public synchronized void reset() {
        users.clear();
        groups.clear();
        globalPermissions.clear();
        spaces.clear();
        contents.clear();
        templates.clear();
        darkFeatures.clear();
        systemProperties.clear();
        unlicensedAuthenticatedUse = false;
        mailServer = null;
        mailQueue.clear();
        for (String group : List.of(LICENSED_GROUP, USERS_GROUP, ADMIN_GROUP)) {
            groups.put(group, new LinkedHashSet<>());
        }
        grantGlobal("group:" + LICENSED_GROUP, USE);
        grantGlobal("group:" + USERS_GROUP, USE);
        grantGlobal("group:" + ADMIN_GROUP, USE);
        grantGlobal("group:" + ADMIN_GROUP, ADMINISTER);
        grantGlobal("group:" + ADMIN_GROUP, CREATE_SPACE);
        grantGlobal("group:" + ADMIN_GROUP, PERSONAL_SPACE);
        createUser("admin", "admin", "Administrator", "admin@example.com");
        groups.get(ADMIN_GROUP).add("admin");
        groups.get(LICENSED_GROUP).add("admin");
        createUser("test", "test", "Test User", "test@example.com");
        groups.get(LICENSED_GROUP).add("test");
        createSpace("TST", "Test Space", "admin", false);
    }

    public synchronized User createUser(String name, String password, String fullName, String email) {
        User user = new User();
        user.name = name;
        user.password = password;
        user.fullName = fullName;
        user.email = email;
        user.key = UUID.nameUUIDFromBytes(("user:" + name + ":" + ids.incrementAndGet()).getBytes()).toString().replace("-", "");
        users.put(name, user);
        return user;
    }

    public synchronized void removeUser(String name) {
        users.remove(name);
        groups.values().forEach(members -> members.remove(name));
        globalPermissions.remove(name);
        spaces.values().forEach(space -> space.permissions.remove(name));
    }

    public synchronized User userByKeyOrName(String keyOrName) {
        User user = users.get(keyOrName);
        if (user != null) {
            return user;
        }
        return users.values().stream().filter(u -> u.key.equals(keyOrName)).findFirst().orElse(null);
    }

    public synchronized void grantGlobal(String principal, String permission) {
        globalPermissions.computeIfAbsent(principal, p -> new LinkedHashSet<>()).add(permission);
    }

    public synchronized void revokeGlobal(String principal, String permission) {
        Set<String> permissions = globalPermissions.get(principal);
        if (permissions != null) {
            permissions.remove(permission);
        }
    }

    /** Whether the user (null for anonymous) holds a global permission, directly or by a group. */
    public synchronized boolean hasGlobal(String username, String permission) {
        if (username == null) {
            return globalPermissions.getOrDefault(ANONYMOUS, Set.of()).contains(permission);
        }
        return principalsOf(username).stream()
                .anyMatch(p -> globalPermissions.getOrDefault(p, Set.of()).contains(permission));
    }

    public synchronized boolean isLicensed(String username) {
        return username != null && users.containsKey(username) && hasGlobal(username, USE);
    }

    public synchronized boolean isSiteAdmin(String username) {
        return username != null && hasGlobal(username, ADMINISTER);
    }

    public synchronized boolean anonymousUse() {
        return hasGlobal(null, USE);
    }

    private List<String> principalsOf(String username) {
        List<String> principals = new ArrayList<>();
        principals.add(username);
        groups.forEach((group, members) -> {
            if (members.contains(username)) {
                principals.add("group:" + group);
            }
        });
        return principals;
    }

    /** Whether the user (null for anonymous) holds a permission in a space. */
    public synchronized boolean hasSpacePermission(String username, String spaceKey, String permission) {
        Space space = spaces.get(spaceKey);
        if (space == null) {
            return false;
        }
        if (username == null) {
            return anonymousUse() && space.permissions.getOrDefault(ANONYMOUS, Set.of()).contains(permission);
        }
        return principalsOf(username).stream()
                .anyMatch(p -> space.permissions.getOrDefault(p, Set.of()).contains(permission));
    }

    /** Whether the user (null for anonymous) may view the content: the space's view permission and its readers. */
    public synchronized boolean canView(String username, Content content) {
        return hasSpacePermission(username, content.spaceKey, VIEW)
                && (content.readers.isEmpty() || content.readers.contains(username));
    }

    public synchronized void grantSpace(String principal, String spaceKey, String permission) {
        spaces.get(spaceKey).permissions.computeIfAbsent(principal, p -> new LinkedHashSet<>()).add(permission);
    }

    public synchronized void revokeSpace(String principal, String spaceKey, String permission) {
        Set<String> permissions = spaces.get(spaceKey).permissions.get(principal);
        if (permissions != null) {
            permissions.remove(permission);
        }
    }

    /** Creates a space whose creator holds every space permission, with a home page ("About Me" for a personal one). */
    public synchronized Space createSpace(String key, String name, String creator, boolean personal) {
        if (spaces.containsKey(key)) {
            throw new IllegalArgumentException("A space already exists with key " + key);
        }
        Space space = new Space();
        space.key = key;
        space.name = name;
        space.creator = creator;
        space.personal = personal;
        spaces.put(key, space);
        if (creator != null) {
            SPACE_PERMISSIONS.forEach(permission -> grantSpace(creator, key, permission));
        }
        space.homePageId = createContent("page", "current", name + " Home", key, 0,
                personal ? "<p>About Me (" + Html.esc(name) + ")</p>" : "", creator).id;
        return space;
    }

    public synchronized Content createContent(String type, String status, String title, String spaceKey,
                                              long parentId, String body, String creator) {
        Content content = new Content();
        content.id = ids.incrementAndGet();
        content.type = type;
        content.status = status;
        content.title = title;
        content.spaceKey = spaceKey;
        content.parentId = parentId;
        content.body = body == null ? "" : body;
        content.creator = creator;
        contents.put(content.id, content);
        return content;
    }

    public synchronized Content findCurrent(String spaceKey, String title) {
        return contents.values().stream()
                .filter(c -> c.status.equals("current") && c.spaceKey.equals(spaceKey) && c.title.equals(title))
                .findFirst().orElse(null);
    }

    /** The current children of a page, in the order they were created. */
    public synchronized List<Content> children(long pageId) {
        List<Content> children = new ArrayList<>();
        for (Content content : contents.values()) {
            if (content.parentId == pageId && content.status.equals("current")) {
                children.add(content);
            }
        }
        return children;
    }

    /** Ancestors of a content, the root first. */
    public synchronized List<Content> ancestors(Content content) {
        List<Content> ancestors = new ArrayList<>();
        for (Content parent = contents.get(content.parentId); parent != null; parent = contents.get(parent.parentId)) {
            ancestors.add(0, parent);
        }
        return ancestors;
    }

    public long nextId() {
        return ids.incrementAndGet();
    }
}
