package com.galrivia.emojidom;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import server.EmojidomServer;

/** Starts the server stand-in, once per test JVM, on the port of the server setting (emojidom.server, set by the pom). */
public final class TestServer {

    /**
     * Can be called from every test. A port that is already bound is taken to mean the server is
     * running.
     */
    public static void start() throws IOException {
        try {
            // Without the emojidom.server property, URI.create fails on null.
            EmojidomServer.start(URI.create(System.getProperty("emojidom.server")).getPort());
        } catch (BindException alreadyRunning) {
            // started by an earlier test
        }
    }
}
