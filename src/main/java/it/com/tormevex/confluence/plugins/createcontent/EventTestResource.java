package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.rest.common.security.AnonymousSiteAccess;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * This REST API is a test-only REST resource.  These methods
 * will be registered in a servlet and they will register listeners
 * to record the execution of a certain event fired by the server.
 */
@Path("/")
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
public class EventTestResource implements DisposableBean {
    // Injected by JAX-RS after construction, so it is still null while the constructor runs.
    @Context
    private ServletContext servletContext;
    // Servlet context attribute name under which the registry map is shared between resource
    // instances.
    private static final String CONTEXT_ATTR = "eventRegistry";
    private static final Logger log = LoggerFactory.getLogger(EventTestResource.class);

    private final EventPublisher eventPublisher;

    // Registers this instance with the publisher so handleEvent receives events; destroy undoes
    // this.
    @Inject
    public EventTestResource(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        this.eventPublisher.register(this);
    }

    // Returns the map of whether each listened event name has fired, stored under CONTEXT_ATTR and
    // created and stored on first use. It is looked up on each call, once the servlet context has
    // been injected; without one, a private map is returned that nothing else sees.
    private Map<String, Boolean> getEventRegistry() {
        if (servletContext == null) {
            return new HashMap<String, Boolean>();
        }
        @SuppressWarnings("unchecked")
        Map<String, Boolean> eventRegistry = (Map<String, Boolean>) servletContext.getAttribute(CONTEXT_ATTR);
        if (eventRegistry == null) {
            eventRegistry = new HashMap<String, Boolean>();
            servletContext.setAttribute(CONTEXT_ATTR, eventRegistry);
        }
        return eventRegistry;
    }

    // Forgets every event being listened for, so later events are no longer recorded until listen
    // is called again.
    @POST @AnonymousSiteAccess @Path("/clear")
    public Response clear() {
        log.debug("clear listeners");
        getEventRegistry().clear();
        return Response.ok().build();
    }

    // Starts tracking eventName, or re-arms it if it was already fired. The name must be the fully
    // qualified class name of the event, because handleEvent matches on that.
    @POST @AnonymousSiteAccess @Path("/{eventName}/listen")
    public Response listenToEvent(@PathParam("eventName") String eventName) {
        log.debug("start to listen " + eventName);
        getEventRegistry().put(eventName, false);
        return Response.ok().build();
    }

    // Answers 200 only if eventName was listened for and has fired since. It answers 204 both when
    // it has not fired and when it was never listened for.
    @GET @AnonymousSiteAccess @Path("/{eventName}/verify")
    public Response verifyEventFired(@PathParam("eventName") String eventName) {
        log.debug("verify " + eventName + " fired");
        Map<String, Boolean> eventRegistry = getEventRegistry();
        return (eventRegistry.containsKey(eventName) && eventRegistry.get(eventName))
                ? Response.ok().build() : Response.noContent().build();
    }

    // Records only events whose exact runtime class name is already a key. A subclass of a
    // listened class is not matched.
    @EventListener
    public void handleEvent(ConfluenceEvent event) {
        String eventName = event.getClass().getName();
        Map<String, Boolean> eventRegistry = getEventRegistry();
        if (eventRegistry.containsKey(eventName)) {
            log.debug("received " + eventName);
            eventRegistry.put(eventName, true);
        }
    }

    // Unregisters first so no event can be recorded while the registry is being cleared.
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
        getEventRegistry().clear();
    }
}
