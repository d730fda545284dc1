package com.meltario.freewaysdk.android;

/**
 * Hands each request to the server's serve method.
 */
class RequestRouter implements Converter<ClientSession, HttpResponse> {
    final HttpServer server;

    RequestRouter(HttpServer server) {
        this.server = server;
    }

    @Override
    public HttpResponse route(ClientSession session) {
        // Every request goes to the same server instance; nothing is dispatched here.
        return server.serve(session);
    }
}
