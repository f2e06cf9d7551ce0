package com.atlassian.confluence.test.mail;

import javax.mail.internet.MimeMessage;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Replacement of the outside test framework's mail sink: an SMTP server (GreenMail) on 127.0.0.1
 * at a free port that the host's mail server setting points at while it runs.
 */
public class MailFacade {
    private static final long WAIT_MILLIS = 20_000;
    private final ConfluenceRpcClient rpcClient;
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    public MailFacade(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
    }

    public void start() {
        greenMail.start();
        rpcClient.getAdminSession().getFunctestComponent().setMailServer("127.0.0.1", greenMail.getSmtp().getPort());
    }

    /** Makes the host send the mail it has queued. */
    public void flushMailQueue() {
        rpcClient.getAdminSession().getFunctestComponent().flushMailQueue();
    }

    /** The first message received, waiting up to 20 s for one. */
    public MimeMessage waitForMessage() {
        if (!greenMail.waitForIncomingEmail(WAIT_MILLIS, 1)) {
            throw new AssertionError("No mail arrived within " + WAIT_MILLIS / 1000 + " s");
        }
        return greenMail.getReceivedMessages()[0];
    }

    /** Stops the server and unsets the host's mail server. */
    public void stop() {
        try {
            rpcClient.getAdminSession().getFunctestComponent().setMailServer(null, 0);
        } finally {
            greenMail.stop();
        }
    }
}
