package com.seldalio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the booking server: an HTTP server on loopback, on a port that the system picks.
 * A POST to /booking is answered with 200 and the posted body, or with 403 when the bearer token
 * is not the one the server was started with; other paths give 404. Its URL is published as the
 * booking.url system property.
 */
public class BookingServer {

    private final HttpServer server;

    public BookingServer(String token) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/booking", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(403, -1);
            }
            exchange.close();
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        System.setProperty("booking.url", "http://" + address.getHostString() + ":" + address.getPort() + "/booking");
    }

    public void stop() {
        server.stop(0);
    }
}
