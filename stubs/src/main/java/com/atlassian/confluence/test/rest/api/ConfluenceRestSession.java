package com.atlassian.confluence.test.rest.api;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.ext.MessageBodyReader;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.longtasks.LongTaskSubmission;
import com.atlassian.confluence.api.model.people.Subject;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.it.rpc.delegates.admin.DarkFeatureRpc;
import com.atlassian.confluence.rest.client.RemoteContentServiceImpl;
import com.atlassian.confluence.rest.client.RemoteSpaceServiceImpl;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.scheduler.QuartzJob;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import static com.atlassian.confluence.rest.client.proxy.RemoteServiceProxyCreator.createProxy;

/**
 * Replacement of the outside test framework's REST session: the host's REST calls as one user.
 */
public class ConfluenceRestSession {
    private final AuthenticatedWebResourceProvider provider;

    private final String baseUrl;
    private final String username;
    private final String password;

    ConfluenceRestSession(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
        DefaultClientConfig config = new DefaultClientConfig();
        config.getClasses().add(JsonValueReader.class);
        provider = new AuthenticatedWebResourceProvider(Client.create(config), baseUrl, "");
        provider.setAuthContext(username, password.toCharArray());
    }

    /**
     * Logs in through the host's login form and returns a resource at a path under the base URL
     * that carries only that login session's cookie.
     */
    public WebResource.Builder loggedInResource(String contextRelativePath) {
        Client client = Client.create();
        ClientResponse login = client.resource(baseUrl + "/dologin.action").type("application/x-www-form-urlencoded")
                .post(ClientResponse.class, "os_username=" + username + "&os_password=" + password);
        if (login.getStatus() != 200) {
            throw new IllegalStateException("Login as " + username + " failed with " + login.getStatus());
        }
        WebResource.Builder resource = client.resource(baseUrl + contextRelativePath).getRequestBuilder();
        for (NewCookie cookie : login.getCookies()) {
            resource = resource.cookie(cookie);
        }
        return resource;
    }

    /** A resource at a path under the base URL, sent with this session's credentials. */
    public WebResource resource(String contextRelativePath) {
        return provider.newWebResource(contextRelativePath);
    }

    public Scheduler scheduler() {
        return new Scheduler();
    }

    public Cache cache() {
        return new Cache();
    }

    public ContentService contentService() {
        return createProxy(new RemoteContentServiceImpl(provider, Executors.newSingleThreadExecutor()));
    }

    public SpaceService spaceService() {
        return createProxy(new RemoteSpaceServiceImpl(provider, Executors.newSingleThreadExecutor()));
    }

    /** Reads a JSON number or boolean answer, e.g. of resource(..).delete(Integer.class). */
    @Consumes("application/json")
    public static class JsonValueReader implements MessageBodyReader<Object> {
        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return Number.class.isAssignableFrom(type) || type == Boolean.class;
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream entity) throws IOException {
            return new ObjectMapper().readValue(entity, type);
        }
    }

    public Bandana bandana() {
        return new Bandana();
    }

    /** The host's store of plugin data by context and key. */
    public class Bandana {
        /** The stored value as text, "" when there is none. */
        public String get(String context, String key) {
            return resource("/rest/api/bandana").queryParam("context", context).queryParam("key", key)
                    .accept("text/plain").get(String.class);
        }
    }

    public LongTask longTask() {
        return new LongTask();
    }

    /** The host's dark features, asked over its RPC calls as this session's user. */
    public DarkFeatureRpc darkFeature() {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(baseUrl);
        rpc.logIn(new User(username, password, username, ""));
        return new DarkFeatureRpc(rpc);
    }

    public Permissions permissions() {
        return new Permissions();
    }

    /** The host's space permissions. */
    public class Permissions {
        /** Grants the permissions in the space to the user, or to anonymous users for any other subject. */
        public void addSpacePermissions(Space space, Subject subject, SpacePermission... permissions) {
            ObjectNode grant = JsonNodeFactory.instance.objectNode()
                    .put("username", subject instanceof UserWithDetails ? ((UserWithDetails) subject).getUsername() : null);
            ArrayNode names = grant.putArray("permissions");
            for (SpacePermission permission : permissions) {
                names.add(permission.getValue());
            }
            ClientResponse response = resource("/rest/api/space/" + space.getKey() + "/permission")
                    .type("application/json").post(ClientResponse.class, grant.toString());
            if (response.getStatus() >= 300) {
                throw new UniformInterfaceException(response.getEntity(String.class), response, false);
            }
        }
    }

    /** The host's long tasks. */
    public class LongTask {
        /**
         * Submits the task and waits, 30 s at the most, until the host reports it finished; fails
         * with the message unless it succeeded. Answers the task's last status.
         */
        public Object doLongTaskAndWaitForResult(Supplier<LongTaskSubmission> task, String message) {
            WebResource status = resource("/rest/api/longtask/" + task.get().getId());
            long end = System.currentTimeMillis() + 30000;
            try {
                while (true) {
                    JsonNode answer = new ObjectMapper().readTree(status.accept("application/json").get(String.class));
                    if (answer.path("finished").asBoolean()) {
                        if (!answer.path("successful").asBoolean()) {
                            throw new AssertionError(message + ": " + answer);
                        }
                        return answer;
                    }
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError(message + ": not finished within 30 s");
                    }
                    Thread.sleep(200);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(message, e);
            }
        }
    }

    /** The host's job scheduler. */
    public class Scheduler {
        public void triggerJob(QuartzJob job) {
            resource("/rest/scheduler/1.0/jobs/run").queryParam("group", job.getGroup())
                    .queryParam("name", job.getName()).post();
        }

        public void pauseAllJobs() {
            resource("/rest/scheduler/1.0/jobs/pause").post();
        }

        public void resumeAllJobs() {
            resource("/rest/scheduler/1.0/jobs/resume").post();
        }
    }

    /** The host's caches. */
    public class Cache {
        public void flushAllCaches() {
            resource("/rest/cache/1.0/flush").post();
        }
    }
}
