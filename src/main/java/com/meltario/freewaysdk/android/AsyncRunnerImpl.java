/*
 * Runs each client socket handler on its own new daemon thread and keeps a synchronized list of
 * the handlers in flight, so closeAll can shut them down. A handler stays in that list until
 * remove is called for it, which also keeps it out of later closeAll calls.
 */
package com.meltario.freewaysdk.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncRunnerImpl implements AsyncRunner {

    private final List<ClientSocketHandler> runningRequests = Collections
            .synchronizedList(new ArrayList<>());

    protected long requestCount;

    @Override
    public void closeAll() {
        // Iterates a snapshot copy, so removals that happen while handlers shut down do not
        // disturb the loop.
        for (ClientSocketHandler clientSocketHandler : new ArrayList<>(this.runningRequests)) {
            clientSocketHandler.shutdown();
        }
    }

    @Override
    public void remove(ClientSocketHandler clientSocketHandler) {
        this.runningRequests.remove(clientSocketHandler);
    }

    @Override
    public void exec(ClientSocketHandler clientSocketHandler) {
        // The count is bumped before the thread is made so its name carries the new value; for
        // example, the third exec names its thread with #3.
        ++this.requestCount;
        this.runningRequests.add(clientSocketHandler);
        createThread(clientSocketHandler).start();
    }

    protected Thread createThread(ClientSocketHandler clientSocketHandler) {
        Thread t = new Thread(clientSocketHandler);
        // Daemon threads do not keep the JVM alive once only request threads remain.
        t.setDaemon(true);
        t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        return t;
    }
}
