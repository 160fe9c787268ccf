package yo.lib.model.server;

import java.io.IOException;

import server.WeatherServer;

/**
 * Starts the server stand-in on 127.0.0.1 and points the app's servers at it.
 */
public class TestServer {

    public static WeatherServer start() throws IOException {
        WeatherServer server = new WeatherServer(0, "stubs/server/places.txt");
        // The main and the location server URLs both go to the same local server.
        YoServer.geti().setServerUrl(server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        return server;
    }
}
